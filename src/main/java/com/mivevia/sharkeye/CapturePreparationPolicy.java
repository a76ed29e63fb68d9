/*
 * Decides whether capture preparation continues after each event. BEGIN always continues, the
 * helper-exit and capture-lock events continue only while the owner observer is active, and every
 * other event ends preparation.
 */
package com.mivevia.sharkeye;

final class CapturePreparationPolicy {
  enum Event {
    BEGIN, RAW_HELPER_EXIT_PENDING, CAPTURE_LOCK_UNAVAILABLE, CAPTURE_LOCK_ERROR,
    REQUEST_PUBLISHED, REQUEST_FAILED, RECORDING_PAUSED, LICENCE_LOST,
    HEAD_UNIT_SLEEP, FACTORY_CAMERA_PRIORITY, UPDATE_PAUSED, SENTRY_ACTIVE,
    STORAGE_BLOCKED, BRIDGE_UNAVAILABLE,
    OWNER_OBSERVED, ADMISSION_BLOCKED, CAMERA_FAULT,
    RAW_HELPER_TIMEOUT, LOOP_ERROR, SERVICE_DESTROYED
  }

  private CapturePreparationPolicy() {}

  static boolean next(boolean ownerObserverActive, Event event) {
    switch (event) {
      case BEGIN:
        return true;
      case RAW_HELPER_EXIT_PENDING:
      case CAPTURE_LOCK_UNAVAILABLE:
      case CAPTURE_LOCK_ERROR:
        return ownerObserverActive;
      // Any constant not listed here, including ones added later, stops preparation.
      default:
        return false;
    }
  }
}
