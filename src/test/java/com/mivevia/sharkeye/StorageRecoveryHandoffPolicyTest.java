/*
 * Pins both rules of StorageRecoveryHandoffPolicy by starting from the case that holds and
 * changing one argument at a time.
 */
package com.mivevia.sharkeye;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StorageRecoveryHandoffPolicyTest {
    /**
     * blocksPreview holds only for false, false and a positive count. Setting either flag, or a
     * count of 0, clears it.
     */
    @Test public void previewIsHeldOnlyForRefusedNonExclusivePassWithLockedPartials() {
        assertTrue(StorageRecoveryHandoffPolicy.blocksPreview(false, false, 1));
        assertFalse(StorageRecoveryHandoffPolicy.blocksPreview(true, false, 1));
        assertFalse(StorageRecoveryHandoffPolicy.blocksPreview(false, true, 1));
        assertFalse(StorageRecoveryHandoffPolicy.blocksPreview(false, false, 0));
    }

    /**
     * suppressesPreview holds for (true, false) and fails once either argument flips.
     */
    @Test public void handoffSuppressesPreviewUnlessBridgeRecords() {
        assertTrue(StorageRecoveryHandoffPolicy.suppressesPreview(true, false));
        assertFalse(StorageRecoveryHandoffPolicy.suppressesPreview(true, true));
        assertFalse(StorageRecoveryHandoffPolicy.suppressesPreview(false, false));
    }
}
