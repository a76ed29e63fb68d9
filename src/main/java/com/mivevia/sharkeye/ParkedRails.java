/*
 * The hold on the head unit's power rails that an armed, parked Sentry session would keep up.
 * Parked power is switched off in this build (SentryService.ensureParkedPower does nothing), so
 * nothing takes the hold: isHeld stays false, and tick, which SentryService calls only for a held
 * hold, has nothing to refresh.
 */
package com.mivevia.sharkeye;

import android.content.Context;

final class ParkedRails {
    ParkedRails(Context context) {}

    boolean isHeld() { return false; }

    void tick() {}
}
