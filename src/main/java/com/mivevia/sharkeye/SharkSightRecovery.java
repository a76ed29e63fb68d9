/*
 * Shows the recovery dialog for paused cameras and turns the user's choice into a camera-check
 * request or a recorded factory-camera report. When the fault gate is not paused it only shows an
 * information dialog. Otherwise it reports the stored fault and offers three choices: run a check,
 * record that the factory picture is blank, or keep paused. Every dialog goes through the private
 * show helper, which colours it once it is on screen. The optional callback runs after each action
 * that may have changed the pending state.
 */
package com.mivevia.sharkeye;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

final class SharkSightRecovery {
    /**
     * pendingChanged may be null; every call to it is guarded.
     */
    static void show(Activity activity, Runnable pendingChanged) {
        // With no paused fault there is nothing to retry, so only guidance and the support text
        // are shown, and the method returns early.
        if (!CameraFaultGate.paused(activity)) {
            AlertDialog dialog =
                new AlertDialog.Builder(activity)
                    .setTitle("Check paused cameras")
                    .setMessage(
                        "SharkSight has no saved camera fault to check. "
                        + "If the picture has stopped, allow its camera check to finish. "
                        + "If the BYD factory camera view is also blank, restart the head unit "
                        + "while parked and check BYD cameras first.\n\n"
                            + SharkSightSupport.contact(activity))
                    .setPositiveButton("OK", null)
                    .create();
            show(dialog);
            return;
        }
        // The stored fault is reported each time this dialog opens for a paused gate, before the
        // user picks a button.
        SharkSightDiagnostics.reportStoredFault(activity);
        AlertDialog dialog = new AlertDialog.Builder(activity)
            .setTitle("Check paused cameras")
            .setMessage(
                "While parked, this restarts the SharkSight camera check through the normal "
                    + "recording lifecycle. It does not depend on whether the BYD camera view "
                    + "is open.\n\n"
                    + "A previous check normally must have finished and a short safety cooldown "
                    + "must pass before another try. If a recording-save check was interrupted by "
                    + "process death, SharkSight permits one replacement only after every camera "
                    + "owner lock is free. Recording stays paused until fresh encoded frames from "
                    + "every selected camera, finalization and clean camera release pass.\n\n"
                    + "If the factory camera picture is also blank, restart the head unit while "
                    + "parked and contact support.\n\n"
                    + SharkSightSupport.contact(activity))
            .setPositiveButton("Run SharkSight check", (ignored, which) -> {
                // The gate is checked again at click time because the fault may have cleared while
                // the dialog was open; then no retry is requested, but the callback still runs.
                if (!CameraFaultGate.paused(activity)) {
                    if (pendingChanged != null) pendingChanged.run();
                    return;
                }
                boolean requested = DriveLoopService.requestCameraHealthRetry(activity);
                // The status is read after the request, so it reflects what that request did or
                // why it was refused.
                String status = DriveLoopService.cameraRetryStatus(activity);
                // The callback runs before the result dialog opens, so the caller sees the new
                // state whatever the status is.
                if (pendingChanged != null) pendingChanged.run();
                // Every retry status gets its own explanation for the user.
                String verdict;
                String title;
                // An accepted request and a "pending" status both count as queued. Every other
                // case keeps the "still paused" title and picks a message by status; for example,
                // requested false with status "cooldown" gives "Cameras still paused" with the
                // cooldown text.
                if (requested || "pending".equals(status)) {
                    title = "Camera check queued";
                    verdict = "SharkSight remains paused while the check is pending. Recording can "
                        + "resume only after fresh frames from every selected camera and clean "
                        + "release pass.";
                } else {
                    title = "Cameras still paused";
                    if ("running".equals(status)) {
                        verdict = "The camera check has started. SharkSight remains paused until "
                            + "its result is verified.";
                    } else if ("cooldown".equals(status)) {
                        verdict = "The previous check finished, but its safety cooldown has not. "
                            + "The pause remains; try again shortly.";
                    } else if ("retry_available".equals(status)) {
                        verdict = "The previous check finished and another try is available. No "
                            + "check started this time because a live safety condition changed; try "
                            + "again while parked.";
                    } else if ("consumed".equals(status)) {
                        verdict = "The previous check has no trustworthy terminal result. A "
                            + "recording-save check may receive one replacement after its safety "
                            + "cooldown, but only while no recovery or camera owner is active. The "
                            + "pause remains until a complete fresh check passes.";
                    } else if ("cancelled".equals(status)) {
                        verdict = "The camera check was cancelled by a safety or ownership change. "
                            + "The pause remains; try again after the safety cooldown.";
                    } else if ("expired".equals(status)) {
                        verdict = "The request expired before a check started. The pause remains; "
                            + "try again after the safety cooldown.";
                    } else if ("waiting_for_retirement".equals(status)) {
                        verdict = "SharkSight is still verifying that the previous camera owners "
                            + "have stopped. The pause remains; try again after they retire.";
                    } else if ("retired_quiet_wait".equals(status) || "boot_quiet_wait".equals(status)) {
                        verdict = "The cameras are still in their safety settling period. The pause "
                            + "remains; try again shortly.";
                    } else if ("native_reacquire_policy".equals(status)) {
                        verdict = "The guarded camera reacquisition since the last head-unit restart "
                            + "is exhausted. The pause remains. If BYD cameras work, restart the "
                            + "head unit while parked for a new check after restart.";
                    } else {
                        // Any status not matched above, including null, falls through to this
                        // generic message, which is the only one of these that adds the support
                        // contact.
                        verdict = "The recorder is busy, another camera owner has priority, or its "
                            + "safety state is not ready. Keep SharkSight paused and try again while "
                            + "parked.\n\n"
                            + SharkSightSupport.contact(activity);
                    }
                }
                AlertDialog result = new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(verdict)
                    .setPositiveButton("OK", null)
                    .create();
                show(result);
            })
            .setNeutralButton("BYD picture is blank", (ignored, which) -> {
                // Records the user's confirmation together with the current avm state; it does not
                // clear the pause or request a check.
                CameraDiagnosticJournal.factoryFailed(activity, DriveLoopService.avmState());
                if (pendingChanged != null) pendingChanged.run();
                AlertDialog result = new AlertDialog.Builder(activity)
                    .setTitle("Factory camera problem recorded")
                    .setMessage(
                        "SharkSight remains paused. This records only your confirmation for this "
                            + "fault and head-unit session; it does not diagnose or reset the BYD "
                            + "camera service. Restart the head unit while parked and check the "
                            + "factory cameras first.\n\n"
                            + SharkSightSupport.contact(activity))
                    .setPositiveButton("OK", null)
                    .create();
                show(result);
            })
            .setNegativeButton("Keep paused", null)
            .create();
        show(dialog);
    }

    /**
     * Styling is done in the show listener because the dialog's buttons and decor view are looked
     * up only once it is showing; before that getButton can return null.
     */
    private static AlertDialog show(AlertDialog dialog) {
        dialog.setOnShowListener(ignored -> style(dialog));
        dialog.show();
        return dialog;
    }

    /**
     * paint runs before the button loop on purpose: Button is a TextView, so paint first gives it
     * the text colour and the loop then overrides it with the accent.
     */
    private static void style(AlertDialog dialog) {
        int background = Color.rgb(8, 20, 29);
        int text = Color.rgb(238, 246, 251);
        int accent = Color.rgb(28, 224, 187);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(background));
            paint(dialog.getWindow().getDecorView(), background, text);
        }
        for (int index : new int[] {
            AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE
        }) {
            Button button = dialog.getButton(index);
            if (button != null) button.setTextColor(accent);
        }
    }

    /**
     * Walks the view tree depth first: each ViewGroup gets the background and each TextView the
     * text colour, while other leaf views are left unchanged.
     */
    private static void paint(View view, int background, int text) {
        if (view instanceof TextView) ((TextView) view).setTextColor(text);
        if (view instanceof ViewGroup) {
            view.setBackgroundColor(background);
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                paint(group.getChildAt(i), background, text);
            }
        }
    }

    private SharkSightRecovery() {}
}
