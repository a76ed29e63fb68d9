/*
 * Stateful check that recording is actually progressing. Each observe call takes sample counts and
 * frame ages for one to four cameras. It returns true once two consecutive fresh samples in
 * the same session show every count larger and the bridge update newer, so it needs at least two
 * calls. Any invalid or stale sample resets all state; otherwise the proof holds until the session
 * or the camera count changes.
 */
package com.mivevia.sharkeye;

/** Proves that every recorded camera file has grown within the same session. */
final class RecordingProgressGate {
    private long session = -1;
    private long front = -1;
    private long rear = -1;
    private long updated = -1;
    private long[] prior;
    private boolean proven;
    private boolean dual;

    boolean observe(boolean fresh, String state, boolean busy,
                    boolean ready, long selectedSession,
                    long frontSamples, long rearSamples,
                    long frontAge, long rearAge,
                    long bridgeUpdated, boolean dual) {
        return observe(fresh, state, busy, ready, selectedSession,
                dual ? new long[] { frontSamples, rearSamples } : new long[] { frontSamples },
                dual ? new long[] { frontAge, rearAge } : new long[] { frontAge },
                bridgeUpdated);
    }

    boolean observe(boolean fresh, String state, boolean busy,
                    boolean ready, long selectedSession,
                    long[] samples, long[] ages, long bridgeUpdated) {
        boolean valid = fresh && "recording".equals(state) && busy
                && ready && selectedSession > 0
                && samples != null && ages != null && samples.length >= 1 && samples.length <= 4
                && samples.length == ages.length;
        // Each age must be within [0, 3500) ms.
        if (valid) for (long age : ages) valid = valid && age >= 0
                && age < 3500L;
        if (!valid) { reset(); return false; }

        // Progress needs the same session, the same camera count, a newer bridge update and a
        // strictly larger count for every camera. For example, going from prior {100, 200} to
        // now {150, 200} does not advance.
        boolean advanced = selectedSession == session && prior != null
                && samples.length == prior.length && bridgeUpdated > updated;
        if (advanced) for (int i = 0; i < samples.length; i++)
            advanced = advanced && samples[i] > prior[i];
        // A change of session or camera count withdraws an earlier proof. A non-advancing sample
        // in the same session keeps it.
        if (selectedSession != session || prior == null || samples.length != prior.length)
            proven = false;
        session = selectedSession;
        dual = samples.length > 1;
        front = samples[0];
        rear = samples.length > 1 ? samples[1] : -1;
        // The array is cloned so later changes to the caller's array do not alter the baseline.
        prior = samples.clone();
        updated = bridgeUpdated;
        if (advanced) proven = true;
        return proven;
    }

    private void reset() {
        session = -1; front = -1; rear = -1; updated = -1; prior = null;
        proven = false;
    }
}
