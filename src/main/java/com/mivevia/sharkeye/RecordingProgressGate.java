/*
 * Stateful check that recording is actually progressing. Each observe call takes byte counts and
 * update ages for one to four camera files. It returns true once two consecutive fresh samples in
 * the same session show every file larger and the editor timestamp newer, so it needs at least two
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

    boolean observe(boolean wanted, String state, boolean plumbingVisible,
                    boolean generationVisible, long selectedSession,
                    long frontBytes, long rearBytes,
                    long frontUpdated, long rearUpdated,
                    long editorUpdated, boolean paired) {
        return observe(wanted, state, plumbingVisible, generationVisible, selectedSession,
                paired ? new long[] { frontBytes, rearBytes } : new long[] { frontBytes },
                paired ? new long[] { frontUpdated, rearUpdated } : new long[] { frontUpdated },
                editorUpdated);
    }

    boolean observe(boolean wanted, String state, boolean plumbingVisible,
                    boolean generationVisible, long selectedSession,
                    long[] bytes, long[] updatedAt, long editorUpdated) {
        boolean samples = wanted && "recording".equals(state) && plumbingVisible
                && generationVisible && selectedSession > 0
                && bytes != null && updatedAt != null && bytes.length >= 1 && bytes.length <= 4
                && bytes.length == updatedAt.length;
        // Values in updatedAt are treated as ages, and each must be within [0, 3500) ms.
        if (samples) for (long age : updatedAt) samples = samples && age >= 0
                && age < 3500L;
        if (!samples) { reset(); return false; }

        // Progress needs the same session, the same file count, a newer editor time and a strictly
        // larger size for every file. For example, going from prior {100, 200} to now {150, 200}
        // does not advance.
        boolean advanced = selectedSession == session && prior != null
                && bytes.length == prior.length && editorUpdated > updated;
        if (advanced) for (int i = 0; i < bytes.length; i++)
            advanced = advanced && bytes[i] > prior[i];
        // A change of session or camera count withdraws an earlier proof. A non-advancing sample
        // in the same session keeps it.
        if (selectedSession != session || prior == null || bytes.length != prior.length)
            proven = false;
        session = selectedSession;
        dual = bytes.length > 1;
        front = bytes[0];
        rear = bytes.length > 1 ? bytes[1] : -1;
        // The array is cloned so later changes to the caller's array do not alter the baseline.
        prior = bytes.clone();
        updated = editorUpdated;
        if (advanced) proven = true;
        return proven;
    }

    private void reset() {
        session = -1; front = -1; rear = -1; updated = -1; prior = null;
        proven = false;
    }
}
