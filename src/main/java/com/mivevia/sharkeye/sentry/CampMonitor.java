/*
 * Turns two kinds of polled text, a scene value with a process id and a vehicle property dump,
 * into state that snapshot reduces to active and parked verdicts. A scene counts as active only
 * when scene 5 with a valid PID follows a scene 1 reading with no gap over 2.5 seconds between
 * readings. The vehicle dump must hold exactly one well-formed gear line and one speed line;
 * anything else leaves the previous parking state unchanged. Snapshot.allowed then combines both
 * verdicts with SignalMonitor signals. All updates are synchronized on the instance.
 */
package com.mivevia.sharkeye.sentry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CampMonitor {

    static final class Snapshot {
        final boolean active;
        final boolean parked;
        final String evidence;
        Snapshot(boolean active, boolean parked, String evidence) {
            this.active = active;
            this.parked = parked;
            this.evidence = evidence;
        }
        boolean allowed(SignalMonitor.Snapshot signals) {
            return active && parked && signals.vehicleFresh
                    && signals.signals.locked
                    && (signals.power == SessionPolicy.Power.ON
                    || signals.power == SessionPolicy.Power.OFF)
                    && signals.foregroundKnown && !signals.avm
                    && !signals.otherCamera;
        }
    }

    /**
     * Each pattern must match to the end of the line; group 1 is the timestamp, and group 2 is an
     * integer for gear and a decimal float for speed.
     */
    private static final Pattern GEAR = Pattern.compile(
            "lastEvent:Property:0x21403a0a,status: 0,timestamp:([0-9]+),zone:0x0,"
                    + "floatValues: \\[\\],int32Values: \\[([0-9]+)\\],int64Values: \\[\\],"
                    + "bytes: \\[\\],string:\\s*$");
    private static final Pattern SPEED = Pattern.compile(
            "lastEvent:Property:0x11600207,status: 0,timestamp:([0-9]+),zone:0x0,"
                    + "floatValues: \\[([-+0-9.eE]+)\\],int32Values: \\[\\],int64Values: \\[\\],"
                    + "bytes: \\[\\],string:\\s*$");

    /**
     * -1 means no scene has been accepted yet; a scenePid of 0 means no PID or an unparsable one.
     */
    private int scene = -1;
    private int scenePid;
    private long sceneAt;
    private boolean sawNormal;
    private boolean transitionConfirmed;
    private boolean parked;
    private long parkingAt;
    private String parkingEvidence = "unavailable";

    synchronized void scene(String output, String pid, long now) {
        // A reading timestamped before the last accepted one is dropped, so a late result cannot
        // overwrite newer state.
        if (output == null || now < sceneAt) return;
        String result = output.trim();
        // Output that is none of these six values, blank output included, is ignored and changes
        // no state.
        if (!result.matches("1|2|3|5|8|10")) return;
        int value = Integer.parseInt(result);
        int nextPid = 0;
        if (value == 5) {
            // A scene 5 reading with a null pid is discarded entirely.
            if (pid == null) return;
            String number = pid.trim();
            // Ten digits can still exceed int range, as 9999999999 does; the parse then fails, the
            // PID stays 0, and the reading clears both flags below.
            if (number.matches("[1-9][0-9]{0,9}")) {
                try { nextPid = Integer.parseInt(number); }
                catch (NumberFormatException ignored) {}
            }
        }
        // A gap over 2.5 s since the previous reading breaks the chain, so an old scene 1 cannot
        // confirm a later scene 5.
        if (sceneAt > 0L && !SessionPolicy.fresh(sceneAt, now, 2_500L)) {
            sawNormal = false;
            transitionConfirmed = false;
        }
        if (value == 1) {
            sawNormal = true;
            transitionConfirmed = false;
        } else if (value == 5 && nextPid != 0) {
            if (scene == 5 && scenePid != nextPid) {
                // A new PID may begin immediately at normal. Require a fresh
                // normal observation before it can satisfy this test.
                sawNormal = false;
                transitionConfirmed = false;
            } else if (scene != 5) {
                transitionConfirmed = sawNormal;
                sawNormal = false;
            }
        } else {
            sawNormal = false;
            transitionConfirmed = false;
        }
        scene = value;
        scenePid = nextPid;
        sceneAt = now;
    }

    synchronized void vehicle(String dump, long now) {
        // A dump over 4 MiB, one reporting a timeout, or one older than the last accepted dump is
        // ignored.
        if (dump == null || dump.length() > 4 * 1024 * 1024
                || dump.contains("DUMP TIMEOUT") || now < parkingAt) return;
        int gear = -1;
        double speed = Double.NaN;
        boolean sawGear = false;
        boolean sawSpeed = false;
        for (String line : dump.split("\n")) {
            if (line.contains("lastEvent:Property:0x21403a0a,")) {
                // A second gear or speed line makes the dump ambiguous, so the whole dump is
                // rejected.
                if (sawGear) return;
                Matcher matcher = GEAR.matcher(line);
                if (!matcher.find()) return;
                try {
                    if (Long.parseLong(matcher.group(1)) <= 0L) return;
                    gear = Integer.parseInt(matcher.group(2));
                    sawGear = true;
                } catch (NumberFormatException e) {
                    return;
                }
            }
            if (line.contains("lastEvent:Property:0x11600207,")) {
                if (sawSpeed) return;
                Matcher matcher = SPEED.matcher(line);
                if (!matcher.find()) return;
                try {
                    if (Long.parseLong(matcher.group(1)) <= 0L) return;
                    speed = Double.parseDouble(matcher.group(2));
                    sawSpeed = true;
                } catch (NumberFormatException e) {
                    return;
                }
            }
        }
        // A gear outside 1 to 4 or a non-finite speed rejects the dump. Only gear 1 with speed
        // exactly 0.0 counts as parked, so gear 1 at speed 0.1 does not.
        if (!sawGear || !sawSpeed || gear < 1 || gear > 4
                || Double.isNaN(speed) || Double.isInfinite(speed)) return;
        parked = gear == 1 && speed == 0.0D;
        parkingAt = now;
        parkingEvidence = "GEAR_R=" + gear + ";speed_mps="
                + speed;
    }

    synchronized Snapshot snapshot(long now) {
        boolean freshScene = SessionPolicy.fresh(sceneAt, now, 2_500L);
        boolean freshParking = SessionPolicy.fresh(parkingAt, now, 2_500L);
        // The evidence string records every input behind the verdicts so that a caller can see why
        // a check passed or failed.
        return new Snapshot(freshScene && scene == 5 && scenePid > 0
                && transitionConfirmed,
                freshParking && parked,
                "scene=" + scene + ";pid=" + scenePid
                        + ";entered_during_test=" + transitionConfirmed
                        + ";scene_fresh=" + freshScene
                        + ";parking_fresh=" + freshParking
                        + ";" + parkingEvidence);
    }
}
