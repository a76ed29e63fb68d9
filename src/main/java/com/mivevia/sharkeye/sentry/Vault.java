/*
 * Keeps one small secret encrypted at rest in the no-backup files directory, using an AES-GCM key
 * held in the Android Keystore under ALIAS. save creates the key on first use and writes
 * atomically through a temporary file. load never creates a key and fails if the file or key is
 * gone, while forget removes the file, any stray temporaries and the key. The file holds a 4-byte
 * IV length (always 12), the IV, then the ciphertext with its 16-byte tag. All three methods
 * synchronize on the class, so they never interleave within one process.
 */
package com.mivevia.sharkeye.sentry;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class Vault {
    private static final String ALIAS = "sharkeye-parked-cloud-v1";
    private static final int MAX_FILE_BYTES = 16 * 1024;
    /**
     * A 4-byte length field plus the 12-byte GCM IV.
     */
    private static final int HEADER_BYTES = 4 + 12;
    private static final int TAG_BYTES = 16;

    /**
     * load passes create false: a newly generated key could not decrypt the existing file, so a
     * missing entry throws instead.
     */
    private static SecretKey key(boolean create) throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        if (!keys.containsAlias(ALIAS)) {
            if (!create) {
                throw new IOException("Saved BYD account key unavailable; reconnect your account");
            }
            KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
            generator.generateKey();
        }
        SecretKey key = (SecretKey) keys.getKey(ALIAS, null);
        if (key == null) throw new IOException("Saved BYD account key unavailable");
        return key;
    }

    static File file(Context context) {
        return new File(context.getNoBackupFilesDir(), "sentry-cloud.enc");
    }

    static synchronized void save(Context context, byte[] secret) throws Exception {
        byte[] encrypted = null;
        File temporary = null;
        // The bound keeps the written file within MAX_FILE_BYTES, allowing at most 16384 - 16 - 16
        // = 16352 bytes of plaintext.
        if (secret == null || secret.length == 0
            || secret.length > MAX_FILE_BYTES - HEADER_BYTES - TAG_BYTES) {
            throw new IOException("Invalid account storage size");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is supplied, so the cipher generates one, which is read back with getIV and
            // stored in the file.
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            encrypted = cipher.doFinal(secret);
            byte[] iv = cipher.getIV();
            if (iv.length != 12) throw new IOException("Account encryption unavailable");
            // The temporary file sits in the same directory as the target, so ATOMIC_MOVE is a
            // rename within one file system and readers see either the old file or the complete
            // new one.
            temporary = File.createTempFile("sentry-cloud-", ".enc.tmp",
                context.getNoBackupFilesDir());
            try (FileOutputStream raw = new FileOutputStream(temporary);
                 DataOutputStream output = new DataOutputStream(raw)) {
                output.writeInt(iv.length);
                output.write(iv);
                output.write(encrypted);
                output.flush();
                // sync forces the bytes to storage before the rename, so the renamed file is not
                // left partly written after a crash.
                raw.getFD().sync();
            }
            Files.move(temporary.toPath(), file(context).toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } finally {
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
            // After a successful move the temporary path no longer exists, so this only removes
            // leftovers from a failed step.
            if (temporary != null) Files.deleteIfExists(temporary.toPath());
        }
    }

    static synchronized byte[] load(Context context) throws Exception {
        File stored = file(context);
        long length = stored.length();
        // A missing file reports length 0 and is rejected here, as is anything shorter than the
        // header plus the tag.
        if (length < HEADER_BYTES + TAG_BYTES || length > MAX_FILE_BYTES) {
            throw new IOException("Saved BYD account unavailable; reconnect your account");
        }
        byte[] encrypted = null;
        try (DataInputStream input = new DataInputStream(
                new FileInputStream(stored))) {
            int ivLength = input.readInt();
            if (ivLength != 12) throw new IOException("Invalid account storage");
            byte[] iv = new byte[ivLength];
            input.readFully(iv);
            // Everything after the header is ciphertext plus tag. The int cast cannot truncate
            // because length is capped at MAX_FILE_BYTES.
            encrypted = new byte[(int) length - HEADER_BYTES];
            input.readFully(encrypted);
            // An extra byte means the file grew while being read, and it is rejected.
            if (input.read() != -1) throw new IOException("Invalid account storage");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(false),
                new GCMParameterSpec(128, iv));
            // doFinal checks the 128-bit tag and throws if the data or key does not match. The
            // returned plaintext belongs to the caller.
            return cipher.doFinal(encrypted);
        } finally {
            if (encrypted != null) Arrays.fill(encrypted, (byte) 0);
        }
    }

    /**
     * Removes the stored file, a fixed-name temporary and any leftovers matching save's
     * createTempFile prefix and suffix. It then deletes the key, so no old ciphertext can be
     * decrypted afterward.
     */
    static synchronized void forget(Context context) throws Exception {
        Files.deleteIfExists(file(context).toPath());
        Files.deleteIfExists(new File(context.getNoBackupFilesDir(),
            "sentry-cloud.enc.tmp").toPath());
        File[] temporaries = context.getNoBackupFilesDir().listFiles((dir, name) ->
            name.startsWith("sentry-cloud-") && name.endsWith(".enc.tmp"));
        if (temporaries != null) {
            for (File temporary : temporaries) Files.deleteIfExists(temporary.toPath());
        }
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        keys.deleteEntry(ALIAS);
    }
}
