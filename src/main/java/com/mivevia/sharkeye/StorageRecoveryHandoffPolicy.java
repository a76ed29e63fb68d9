/*
 * Pure rules for handing storage recovery the capture locks: while admission is refused and
 * locked partial recordings wait for promotion, the live preview is held back so that the next
 * storage pass can take the locks.
 */
package com.mivevia.sharkeye;

final class StorageRecoveryHandoffPolicy {
    private StorageRecoveryHandoffPolicy() {}

    /**
     * Partials count as locked only when recovery was not exclusive, so an exclusive pass never
     * blocks the preview.
     */
    static boolean blocksPreview(boolean recordingAllowed, boolean recoveryExclusive, int lockedPartials) {
        return !recordingAllowed && !recoveryExclusive && lockedPartials > 0;
    }

    /** A handoff suppresses the preview while the bridge is not itself recording. */
    static boolean suppressesPreview(boolean storageRecoveryHandoff, boolean bridgeRecording) {
        return storageRecoveryHandoff && !bridgeRecording;
    }
}
