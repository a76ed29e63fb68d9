/*
 * Holds two fixed strings as compile-time constants. Their values are inlined into any class in
 * this package that reads them, so changing them requires recompiling those readers.
 */
package com.mivevia.sharkeye;

final class LicenseConfig {
    // Public RSA key and the SHA-256 digest of the signing certificate.
    static final String PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA1Zdp4zXZ503+8fWtbeO0zkYpQoXOIxaRheljvIVJKvTlQy3ENLP4jcKtkTgdhTmQSHHx0+Pgwup+D8y1KxTUxDMSO/TBOo+oLSFlmpcafuHdPGfo110XohMSY+JcH+LEz7OSfWzLLR0Bz/RaL8VOdRkWiqpSfDi0rSQ7wPPzqeezv1I+0hYEbVARZxvpms2vK66+N8M++2Egw66w6B3qCSX9lorLqWvcT4Vpcgi310GfPlOJwUB5PdyF5a85w5qRJvpHeV16yGN+eIT3dRT2pSt8bj8cCYghAQZVqhKKtSqpTUFm3aXGkP00/Ng8TAIks2qhlXm/in9o6BQXMh1tIQIDAQAB";
    static final String SIGNER = "38ea7431973215a22d03ce6f5d15d77c383399fb5e31ec1d1ef68a038cff535f";
}
