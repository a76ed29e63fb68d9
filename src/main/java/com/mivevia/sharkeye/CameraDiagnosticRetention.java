/*
 * Keeps bounded records of camera recorder and health-check events, then builds diagnostic reports
 * from them and shrinks those reports until they fit a byte limit. nativeKey and healthKey turn
 * event wrappers into deduplication keys. retainNative and retainHealth fold a new wrapper into a
 * copied JSON store and return the input store itself when nothing changes. select merges both
 * stores with archived entries into a capped timeline sorted by time, favouring entries that match
 * the original fault's scope. bound then removes or compacts report parts, least important first,
 * until the UTF-8 serialization fits MAX_BYTES.
 */
package com.mivevia.sharkeye;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers, and the private constructor below prevents instances.
 */
final class CameraDiagnosticRetention {
    /**
     * Most entries retainNative keeps across all boots; an append past this evicts one entry.
     */
    static final int MAX_NATIVE = 32;
    /**
     * Size cap on the timeline select returns, with the overflow marker counted inside it.
     */
    static final int MAX_TIMELINE = 16;
    /**
     * Byte limit on the UTF-8 serialization of the whole report, enforced by bound.
     */
    static final int MAX_BYTES = 15_500;
    private CameraDiagnosticRetention() {}

    /**
     * Any exception while parsing yields an empty object, so a caller gets no parse error for
     * malformed input.
     */
    static JSONObject object(String value) {
        try { return new JSONObject(value); } catch (Exception error) { return new JSONObject(); }
    }
    /**
     * Deep copy made by serializing and reparsing, so nested objects share nothing with the
     * source; value must be non-null.
     */
    static JSONObject copy(JSONObject value) throws JSONException {
        return new JSONObject(value.toString());
    }

    /**
     * Builds the tag that health wrappers carry in data.trigger; revision 7, boot 2 and generation
     * 3 give "h1 r7 b2 g3", the exact shape healthKey's pattern accepts.
     */
    static String healthTag(long revision, int bootId, long generation) {
        return "h1 r" + revision + " b" + bootId + " g" + generation;
    }

    /**
     * Returns "session:camera:second:suffix" for recorder_state wrappers whose bridge agrees with
     * the data and whose status has an accepted format for its trigger, and "" otherwise; a
     * missing field or wrong type throws inside the try and also yields "".
     */
    static String nativeKey(JSONObject wrapper) {
        try {
            if (!"recorder_state".equals(wrapper.optString("kind"))) return "";
            JSONObject data=wrapper.getJSONObject("data");
            JSONObject bridge=data.getJSONObject("bridge");
            long session=bridge.getLong("session_id");
            int camera=data.getInt("camera");
            int second=bridge.getInt("second_camera");
            // The session must be positive and no larger than the given bound, the bridge camera
            // must equal the data camera, and a second camera of -1 stands for none.
            if (session<=0||session>BridgeClock.MAX_SAFE||!camera(camera)
                    ||bridge.getInt("camera")!=camera
                    ||(second!=-1&&!camera(second))) return "";
            String status=data.getString("status");
            String trigger=data.optString("trigger");
            // Statuses over 100 characters are rejected before any pattern is tried.
            if(status.length()>100)return"";
            // Each trigger gets its own suffix: e for encoder finish (three status formats), z
            // finalizer, u EOS retry, t tail, f file and q storage cleanup; mediaKey and
            // storageKey read these suffixes later.
            if(trigger.equals("native_encoder_finish")&&status.matches(
                    "e1 s(?:[0-9]|1[0-8]) r-?[0-9]+ a[0-9]+ e[01] n[0-9]+ f[01] o[01]"))
                return session+":"+camera+":"+second+":e";
            if(trigger.equals("native_encoder_finish")&&status.matches(
                    "e2 s(?:[0-9]|1[0-9]) r-?[0-9a-z]{1,13} a[0-9a-z]{1,7} "
                    +"e[01] n[0-9a-z]{1,7} f[01] o[01] q[01] p[1-4] "
                    +"t(?:-1|[0-9a-z]{1,4})(?:/(?:-1|[0-9a-z]{1,4})){6}"))
                return session+":"+camera+":"+second+":e";
            if(trigger.equals("native_encoder_finish")
                    &&CameraWorkerEvidence.encoderV3Status(status))
                return session+":"+camera+":"+second+":e";
            if(trigger.equals("native_encoder_finalizer")
                    &&CameraWorkerEvidence.finalizerStatus(status))
                return session+":"+camera+":"+second+":z";
            if(trigger.equals("native_encoder_eos_retry")
                    &&CameraWorkerEvidence.eosRetryStatus(status))
                return session+":"+camera+":"+second+":u";
            if(trigger.equals("native_encoder_tail")
                    &&CameraWorkerEvidence.tailStatus(status))
                return session+":"+camera+":"+second+":t";
            if(trigger.equals("native_encoder_file")
                    &&CameraWorkerEvidence.fileStatus(status))
                return session+":"+camera+":"+second+":f";
            if(trigger.equals("storage_cleanup")
                    &&StorageCleanupEvidence.retainedDenial(data))
                return session+":"+camera+":"+second+":q";
            // Admission denials fold status tokens into the key so different denial reasons stay
            // separate; "a1 r1 p2 x1 c3 ..." on session 12, camera 0, second -1 gives
            // parts[1]="r1" and parts[3]="x1", so the key is "12:0:-1:r1:x1".
            if(trigger.equals("native_admission_denied")&&status.matches(
                    "a1 r[01] p[1-4] x[12] c[1-5] e[0-9]+ "
                    +"q-?[01] z-?[01] n-?[0-2] "
                    +"s-?[0-9]+ t-?[0-9]+ w-?[0-9]+ a-?[0-9]+")) {
                String[]parts=status.split(" ");
                return session+":"+camera+":"+second+":"+parts[1]+":"+parts[3];
            }
            // In the a2 format the r, p, x and c tokens are packed together, so in "a2 r1p2x1c3
            // ..." index 4 holds the digit after r and index 8 the digit after x, giving the same
            // ":r1:x1" tail as the a1 format.
            if(trigger.equals("native_admission_denied")&&status.matches(
                    "a2 r[01]p[1-4]x[12]c[1-8] e[0-9]+q-?[01]z-?[01]n-?[0-3]s-?[0-9]+ "
                    +"b-?[0-9a-z]+/-?[0-9a-z]+ t-?[0-9a-z]+w-?[0-9a-z]+a-?[0-9]+")){
                return session+":"+camera+":"+second+":r"+status.charAt(4)+":x"+status.charAt(8);
            }
        } catch (Exception ignored) {}
        return"";
    }

    /**
     * Admission-denial keys end with an x token and an empty key ends with nothing, so both are
     * false here and for storageKey.
     */
    static boolean mediaKey(String key) {
        return key.endsWith(":e")||key.endsWith(":t")||key.endsWith(":f")
                ||key.endsWith(":z")||key.endsWith(":u");
    }
    static boolean storageKey(String key){return key.endsWith(":q");}

    /**
     * The only camera ids nativeKey and scope accept.
     */
    static boolean camera(int camera) {
        return camera==0||camera==4||camera==5||camera==8||camera==9;
    }

    /**
     * Returns "tag:start" for a started check, or "tag:camera" for a probe exit with typed
     * exitCode, healthMarker and cancelled fields; camera 0 is not accepted here although
     * nativeKey accepts it.
     */
    static String healthKey(JSONObject wrapper) {
        try {
            JSONObject data=wrapper.getJSONObject("data");
            String tag=data.optString("trigger");
            // Checked first, so a wrapper without a well-formed tag, or without data (which
            // throws), yields "" whatever its kind.
            if(!tag.matches("h1 r[1-9][0-9]{0,18} b[0-9]{1,10} g[1-9][0-9]{0,18}"))return"";
            if("health_check_started".equals(wrapper.optString("kind")))return tag+":start";
            int camera=data.optInt("camera",-1);
            if("health_probe_exit".equals(wrapper.optString("kind"))
                    &&(camera==8||camera==5||camera==4||camera==9)
                    &&data.opt("exitCode")instanceof Number
                    &&data.opt("healthMarker")instanceof Boolean
                    &&data.opt("cancelled")instanceof Boolean)return tag+":"+camera;
        } catch (Exception ignored) {}
        return"";
    }

    /**
     * Critical means the wrapper has a native or health key or is an overflow marker; null is not
     * critical, and removeRoutine and select rely on this split.
     */
    static boolean critical(JSONObject wrapper) {
        return wrapper!=null&&(!nativeKey(wrapper).isEmpty()||!healthKey(wrapper).isEmpty()
                ||"diagnostic_retention_overflow".equals(
                wrapper.optJSONObject("data")==null?"":wrapper.optJSONObject("data")
                        .optString("trigger")));
    }

    /**
     * Appends wrapper, tagged with currentBoot, to a copy of the store; a negative boot or unkeyed
     * wrapper returns the input unchanged, and the input store is not mutated.
     */
    static JSONObject retainNative(
            JSONObject store,
            int currentBoot,
            JSONObject wrapper,
            long currentSession
    ) throws JSONException {
        String key=nativeKey(wrapper);
        if(currentBoot<0||key.isEmpty())return store;
        JSONObject next=copy(store);
        JSONArray entries=next.optJSONArray("entries");
        if(entries==null)entries=new JSONArray();
        // Duplicates are detected only within the same boot, so the same key from another boot
        // becomes a new entry.
        for(int i=0;i<entries.length();i++){
            JSONObject old=entries.optJSONObject(i);
            if(old!=null&&old.optInt("boot",-1)==currentBoot
                    &&key.equals(nativeKey(old.optJSONObject("entry")))){
                // Storage denials keep the newest status; other keys keep the first one.
                if(storageKey(key)){
                    entries.put(i,new JSONObject()
                            .put("boot",currentBoot).put("entry",copy(wrapper)));
                    return next.put("entries",entries);
                }
                return store;
            }
        }
        // Appending keeps the array in insertion order, oldest first, which the eviction scan
        // below depends on.
        entries.put(new JSONObject().put("boot",currentBoot).put("entry",copy(wrapper)));
        while(entries.length()>MAX_NATIVE) {
            // Evict the oldest entry outside the current session, else the oldest overall.
            int removed=0;
            // Finds the first entry from another session; session returns -1 for unreadable
            // entries, so with a positive currentSession those go first. With 33 entries whose
            // first five belong to currentSession, index 5 is removed.
            while(removed<entries.length()
                    &&session(entries.getJSONObject(removed).getJSONObject("entry"))
                    ==currentSession)removed++;
            // If every entry is in the current session, the oldest overall goes; the omitted flag
            // then stays set in every later copy.
            if(removed>=entries.length())removed=0;
            entries.remove(removed);
            next.put("omitted",true);
        }
        return next.put("entries",entries);
    }

    /**
     * Keeps at most five wrappers for the newest revision and generation; the wrapper's trigger
     * must equal the tag built from the arguments.
     */
    static JSONObject retainHealth(
            JSONObject store,
            long revision,
            int bootId,
            long generation,
            JSONObject wrapper
    ) throws JSONException {
        if(revision<=0||bootId<0||generation<=0
                ||!healthTag(revision,bootId,generation).equals(
                wrapper.optJSONObject("data")==null
                        ?"":wrapper.getJSONObject("data").optString("trigger"))
                ||healthKey(wrapper).isEmpty())return store;
        long oldRevision=store.optLong("revision",-1);
        long oldGeneration=store.optLong("generation",-1);
        // An older revision or generation is ignored, and so is the same revision and generation
        // from another boot; with a store at r3 g2 b1, a call with r3 g2 b4 returns the store,
        // while r3 g3 b4 starts a new one.
        if(revision<oldRevision||(revision==oldRevision&&(generation<oldGeneration
                ||(generation==oldGeneration&&store.optInt("boot",-1)!=bootId))))return store;
        boolean sameGeneration=revision==oldRevision&&generation==oldGeneration
                &&store.optInt("boot",-1)==bootId;
        // A newer revision or generation replaces the store wholesale, dropping its entries and
        // any omitted flag.
        JSONObject next=sameGeneration?copy(store)
                :new JSONObject().put("revision",revision).put("boot",bootId)
                .put("generation",generation);
        JSONArray entries=sameGeneration?next.optJSONArray("entries"):null;
        if(entries==null)entries=new JSONArray();
        // A repeated start, or a repeated probe for the same camera, keeps the first copy.
        for(int i=0;i<entries.length();i++)if(healthKey(wrapper).equals(
                healthKey(entries.optJSONObject(i))))return store;
        // Reachable only for the same generation; once five entries exist the wrapper is dropped
        // and omitted is set.
        if(entries.length()>=5)return next.put("omitted",true);
        entries.put(copy(wrapper));
        return next.put("entries",entries);
    }

    /**
     * Summarises the health store for one revision and boot; when the store belongs elsewhere or
     * its generation is not positive, the result carries only schemaVersion.
     */
    static JSONObject healthReceipt(JSONObject store, long revision, int bootId)
            throws JSONException {
        JSONObject result = new JSONObject().put("schemaVersion", 1);
        if (store == null || revision <= 0 || bootId < 0
                || store.optLong("revision", -1) != revision
                || store.optInt("boot", -1) != bootId) return result;
        long generation = store.optLong("generation", -1);
        if (generation <= 0) return result;
        result.put("revision", revision).put("bootId", bootId)
                .put("generation", generation).put("started", false);
        JSONArray probes = new JSONArray();
        JSONArray entries = store.optJSONArray("entries");
        String tag = healthTag(revision, bootId, generation);
        if (entries != null) {
            // Reads at most the first five entries, matching the cap retainHealth keeps.
            for (int i = 0; i < entries.length() && i < 5; i++) {
                JSONObject wrapper = entries.optJSONObject(i);
                JSONObject data = wrapper == null ? null : wrapper.optJSONObject("data");
                // Entries are filtered on the wrapper's own bootId field, whose -2 default skips
                // wrappers without one, and on the exact tag.
                if (data == null || wrapper.optInt("bootId", -2) != bootId
                        || !tag.equals(data.optString("trigger", ""))) continue;
                if ("health_check_started".equals(wrapper.optString("kind"))) {
                    result.put("started", true);
                } else if ("health_probe_exit".equals(wrapper.optString("kind"))) {
                    int camera = data.optInt("camera", -1);
                    Object code = data.opt("exitCode");
                    Object marker = data.opt("healthMarker");
                    Object cancelled = data.opt("cancelled");
                    if ((camera == 8 || camera == 5 || camera == 4 || camera == 9)
                            && code instanceof Number
                            && marker instanceof Boolean && cancelled instanceof Boolean) {
                        int exitCode = ((Number) code).intValue();
                        String status = safeHealthStatus(data.optString("status", ""));
                        // A probe whose exit code is outside -255..255, or whose status
                        // safeHealthStatus rejects, is dropped entirely rather than kept without a
                        // status.
                        if (exitCode < -255 || exitCode > 255 || status.length() == 0) continue;
                        JSONObject probe = new JSONObject()
                                .put("camera", camera).put("exitCode", exitCode)
                                .put("healthMarker", marker).put("cancelled", cancelled)
                                .put("status", status);
                        long timeMs = wrapper.optLong("timeMs", -1);
                        long elapsedMs = wrapper.optLong("elapsedMs", -1);
                        // Timestamps are copied only when present and non-negative.
                        if (timeMs >= 0) probe.put("timeMs", timeMs);
                        if (elapsedMs >= 0) probe.put("elapsedMs", elapsedMs);
                        String[] counters = new String[]{"stopRc", "closeRc", "uninitializeRc"};
                        for (String counter : counters) {
                            if (data.opt(counter) instanceof Number) {
                                long value = ((Number) data.opt(counter)).longValue();
                                // Counters that don't fit in int range are left out; those kept
                                // are stored as long values.
                                if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
                                    probe.put(counter, value);
                                }
                            }
                        }
                        probes.put(probe);
                    }
                }
            }
        }
        // Complete requires a start entry and exactly four accepted probes.
        result.put("probes", probes)
                .put("complete", result.optBoolean("started") && probes.length() == 4);
        return result;
    }

    /**
     * Returns the status only when it has 1 to 100 characters from the allowed set, contains no
     * "PRIVATE" and no slash followed by a letter or underscore, so "rc=0 done" passes and "open
     * /x failed" yields "".
     */
    private static String safeHealthStatus(String status) {
        if (status == null || status.length() < 1 || status.length() > 100
                || !status.matches("[A-Za-z0-9_ .;:=+/-]{1,100}")
                || status.contains("PRIVATE")
                || status.matches(".*\\/[A-Za-z_].*")) {
            return "";
        }
        return status;
    }

    /**
     * Session id from data.bridge, or -1 when that path is missing or unreadable.
     */
    static long session(JSONObject wrapper){try{return wrapper.getJSONObject("data")
            .getJSONObject("bridge").optLong("session_id",-1);}catch(Exception e){return -1;}}

    /**
     * Validates a scope object; when dual is false, second_camera is only type-checked, and when
     * it is true, the second camera must be valid and differ from the first.
     */
    static boolean scope(JSONObject value) {
        try {
            if (!(value.opt("session_id") instanceof Number
                    && value.opt("camera") instanceof Number
                    && value.opt("second_camera") instanceof Number
                    && value.opt("dual") instanceof Boolean)) return false;
            long session = value.getLong("session_id");
            long camera = value.getLong("camera");
            long second = value.getLong("second_camera");
            // The range checks run before the int casts, so a value like 4294967300, which casts
            // to 4, cannot pass as a valid camera.
            if (session <= 0 || session > BridgeClock.MAX_SAFE
                    || camera < 0 || camera > 9 || !camera((int) camera)) return false;
            if (value.getBoolean("dual")) {
                return second >= 0
                        && second <= 9
                        && camera((int) second)
                        && second != camera;
            }
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * An entry belongs to a scope when the sessions match, the bridge camera agrees with the data
     * camera, and the camera pair matches in either order for dual scopes, or as a single camera
     * with second -1 otherwise.
     */
    static boolean matches(JSONObject entry, JSONObject scope) {
        if (!scope(scope)) return false;
        try {
            JSONObject data = entry.getJSONObject("data");
            JSONObject bridge = data.getJSONObject("bridge");
            int camera = data.getInt("camera");
            int expectedCamera = scope.getInt("camera");
            int expectedSecond = scope.getInt("second_camera");
            String status = data.optString("status");
            // Admission denials carrying r0 must come from the scope's primary camera, even where
            // the swapped dual pairing would otherwise match.
            boolean ownerRequired = status.startsWith("a1 r0 ") || status.startsWith("a2 r0p");
            if (ownerRequired && camera != expectedCamera) return false;
            if (bridge.getLong("session_id") != scope.getLong("session_id")
                    || bridge.getInt("camera") != camera) return false;
            if (scope.getBoolean("dual")) {
                return (camera == expectedCamera
                        && bridge.getInt("second_camera") == expectedSecond)
                        || (camera == expectedSecond
                        && bridge.getInt("second_camera") == expectedCamera);
            }
            return camera == expectedCamera && bridge.getInt("second_camera") == -1;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Resolves the fault's boot from originalIdentity when it is flagged as known, else from
     * previousCapture when that capture shares the original scope's session, else -1.
     */
    static int faultBoot(JSONObject fault) {
        JSONObject original = fault.optJSONObject("originalIdentity");
        if (fault.optBoolean("originalIdentityKnown", false)
                && original != null
                && original.has("bootId")) {
            return original.optInt("bootId", -1);
        }
        JSONObject prior = fault.optJSONObject("previousCapture");
        JSONObject bridge = originalScope(fault);
        if (prior == null || !scope(bridge)) return -1;
        JSONObject priorBridge = prior.optJSONObject("bridge");
        // The differing defaults -1 and -2 keep two missing sessions from comparing equal.
        if (priorBridge == null || priorBridge.optLong("session_id", -1)
                != bridge.optLong("session_id", -2)) return -1;
        return prior.optInt("bootId", -1);
    }

    /**
     * Returns bridgeAtDetection when it is a valid scope tied to the fault's session, or the
     * previous-session case below, and an empty object otherwise, which scope() rejects so matches
     * never succeeds.
     */
    static JSONObject originalScope(JSONObject fault) {
        JSONObject bridge = fault.optJSONObject("bridgeAtDetection");
        if(bridge == null || !scope(bridge)) return new JSONObject();
        if (fault.optLong("sessionId", -1) == bridge.optLong("session_id", -2)) {
            return bridge;
        }
        JSONObject prior = fault.optJSONObject("previousCapture");
        JSONObject priorBridge = prior == null ? null : prior.optJSONObject("bridge");
        // An unresolved previous-session fault still counts when its prior capture shares the session.
        if ("unresolved_previous_session".equals(fault.optString("source"))
                && prior != null && prior.optInt("bootId", -1) >= 0
                && priorBridge != null
                && priorBridge.optLong("session_id", -1)
                == bridge.optLong("session_id", -2)) {
            return bridge;
        }
        return new JSONObject();
    }

    /**
     * Builds the report timeline: stored native entries are bucketed by fault or current scope and
     * by kind, health entries are added, the buckets fill MAX_TIMELINE in priority order, and
     * archived routine entries fill what is left.
     */
    static JSONObject select(
            JSONArray archived, JSONObject nativeStore, JSONObject healthStore,
            JSONObject fault, JSONObject current, long revision, int bootId, boolean pending
    ) throws JSONException {
        LinkedHashMap<String, JSONObject> faultMedia=new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> faultStorage=new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> faultOther=new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> currentMedia=new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> currentStorage=new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> currentOther=new LinkedHashMap<>();
        LinkedHashMap<String, JSONObject> health=new LinkedHashMap<>();
        JSONObject scope=originalScope(fault);
        // Stored boots are never negative, so a fault boot of -1 places no entries in the fault
        // buckets.
        int faultBoot=faultBoot(fault);
        JSONArray native_=nativeStore.optJSONArray("entries");
        if(native_!=null)for(int i=0;i<native_.length();i++){
            JSONObject stored=native_.optJSONObject(i);
            if(stored==null)continue;
            JSONObject entry=stored.optJSONObject("entry");
            String key=nativeKey(entry);
            int boot=stored.optInt("boot",-1);
            if(key.isEmpty())continue;
            // The fault test runs first, so an entry matching both scopes goes to the fault
            // buckets; keys of the form "boot:key" keep the later entry when two collide.
            if(boot==faultBoot&&matches(entry,scope))
                (mediaKey(key)?faultMedia:storageKey(key)?faultStorage:faultOther)
                        .put(boot+":"+key,entry);
            else if(boot==bootId&&matches(entry,current))
                (mediaKey(key)?currentMedia:storageKey(key)?currentStorage:currentOther)
                        .put(boot+":"+key,entry);
        }
        // Health entries count only for the same revision and boot, and only under the tag for the
        // store's own generation.
        if(healthStore.optLong("revision",-1)==revision&&healthStore.optInt("boot",-1)==bootId){
            String tag=healthTag(revision,bootId,healthStore.optLong("generation",-1));
            JSONArray entries=healthStore.optJSONArray("entries");
            if(entries!=null)for(int i=0;i<entries.length();i++){
                JSONObject entry=entries.optJSONObject(i);
                String key=healthKey(entry);
                if(!key.isEmpty()&&key.startsWith(tag+":"))health.put(key,entry);
            }
        }
        int total=faultMedia.size()+faultStorage.size()+faultOther.size()+currentMedia.size()
                +currentStorage.size()+currentOther.size()+health.size();
        // One slot is reserved for the marker whenever entries overflow, a write is pending, or
        // the store already dropped entries; 20 candidates give capacity 15, 15 selected,
        // omittedCount 5 and 16 entries with the marker.
        boolean omitted=total>MAX_TIMELINE||pending||nativeStore.optBoolean("omitted",false);
        int capacity=MAX_TIMELINE-(omitted?1:0);
        ArrayList<JSONObject> native_selected=new ArrayList<>();
        // Priority order: fault media, fault storage, health, other fault entries, then current
        // media, storage and other.
        for(JSONObject entry:faultMedia.values())if(native_selected.size()<capacity)native_selected.add(entry);
        for(JSONObject entry:faultStorage.values())if(native_selected.size()<capacity)native_selected.add(entry);
        for(JSONObject entry:health.values())if(native_selected.size()<capacity)native_selected.add(entry);
        for(JSONObject entry:faultOther.values())if(native_selected.size()<capacity)native_selected.add(entry);
        for(JSONObject entry:currentMedia.values())if(native_selected.size()<capacity)native_selected.add(entry);
        for(JSONObject entry:currentStorage.values())if(native_selected.size()<capacity)native_selected.add(entry);
        for(JSONObject entry:currentOther.values())if(native_selected.size()<capacity)native_selected.add(entry);
        int omittedCount=total-native_selected.size();
        if(omitted) {
            // The marker copies the last selected entry and so inherits its top-level fields such
            // as timeMs, which places it among them after sorting; with nothing selected it has no
            // timeMs and sorts as 0.
            JSONObject marker=native_selected.isEmpty()
                    ?new JSONObject():copy(native_selected.get(native_selected.size()-1));
            marker.remove("data");
            marker.put("kind","recorder_state").put("data",new JSONObject()
                    .put("trigger","diagnostic_retention_overflow")
                    .put("status","d1 omitted_native="+omittedCount+" pending_write="
                            +(pending?1:0)+" prior_omitted="
                            +(nativeStore.optBoolean("omitted",false)?1:0)));
            native_selected.add(marker);
        }
        ArrayList<JSONObject> merged=new ArrayList<>();
        // Archived entries are walked newest first and inserted at the front, keeping their order;
        // critical and health_ entries are skipped because the stores supply those.
        int capacityLeft=MAX_TIMELINE-native_selected.size();
        for(int i=archived.length()-1;i>=0&&merged.size()<capacityLeft;i--){
            JSONObject archived_=archived.optJSONObject(i);
            if(archived_==null||critical(archived_)||archived_.optString("kind").startsWith("health_"))continue;
            merged.add(0,archived_);
        }
        merged.addAll(native_selected);
        // A missing timeMs sorts as 0; Collections.sort is stable, so equal times keep archived
        // entries before native ones.
        Collections.sort(merged,new Comparator<JSONObject>(){
            public int compare(JSONObject a,JSONObject b){
                return Long.compare(a.optLong("timeMs",0),b.optLong("timeMs",0));
            }
        });
        JSONArray result=new JSONArray();
        for(JSONObject entry:merged)result.put(copy(entry));
        // omitted holds the count and warning the flag, which can be true while the count is 0 if
        // only a pending write or prior omission set it.
        return new JSONObject().put("entries",result).put("omitted",omittedCount)
                .put("warning",omitted);
    }

    /**
     * Removes only the first non-critical entry per call, with null entries counting as
     * non-critical, so bound re-measures after each removal.
     */
    static boolean removeRoutine(JSONArray values) {
        if(values==null)return false;
        for(int i=0;i<values.length();i++)if(!critical(values.optJSONObject(i))){
            values.remove(i);return true;
        }
        return false;
    }

    /**
     * An absent or empty bridge returns false, so it is not counted as progress.
     */
    static boolean removeBridge(JSONObject value) {
        if(value==null)return false;
        JSONObject bridge=value.optJSONObject("bridge");
        if(bridge==null||bridge.length()==0)return false;
        value.remove("bridge");
        return true;
    }

    /**
     * Takes one step per call, in order: drop previousProcess, drop the currentProcess bridge,
     * drop the whole current lifecycle, then strip the fault lifecycle's bridges; it returns false
     * once none applies.
     */
    static boolean trimLifecycle(JSONObject report) {
        JSONObject current=report.optJSONObject("currentLifecycle");
        if(current!=null&&current.has("previousProcess")){
            current.remove("previousProcess");return true;
        }
        if(current!=null&&removeBridge(current.optJSONObject("currentProcess")))return true;
        if(current!=null){report.remove("currentLifecycle");return true;}
        JSONObject fault=report.optJSONObject("originalFault");
        JSONObject lifecycle=fault==null?null:fault.optJSONObject("lifecycle");
        if(lifecycle!=null&&removeBridge(lifecycle.optJSONObject("currentProcess")))return true;
        return lifecycle!=null&&removeBridge(lifecycle.optJSONObject("previousProcess"));
    }

    /**
     * Strips worker fields outside the kept set and the front_/rear_ metrics; changed is true only
     * if something was removed, so repeated calls eventually report no progress.
     */
    private static boolean compactBridge(JSONObject bridge) {
        if(bridge==null)return false;
        boolean changed=false;
        JSONArray workers=bridge.optJSONArray("workers");
        Set<String> kept=new HashSet<>(Arrays.asList(
                "camera","samples","frame_age_ms","exit_code","signal",
                "encoded_samples","muxed_samples","encoder_stage","encoder_rc",
                "strict_release","phase"));
        if(workers!=null)for(int i=0;i<workers.length();i++){
            JSONObject worker=workers.optJSONObject(i);
            if(worker==null)continue;
            ArrayList<String> remove=new ArrayList<>();
            Iterator<String> names=worker.keys();
            while(names.hasNext()){
                String name=names.next();
                if(!kept.contains(name))remove.add(name);
            }
            for(String name:remove){worker.remove(name);changed=true;}
        }
        for(String prefix:new String[]{"front_","rear_"})for(String metric:new String[]{
                "raw_frames","queued_frames","queue_drops","input_drops",
                "input_age_ms","output_age_ms"}){
            if(bridge.has(prefix+metric)){bridge.remove(prefix+metric);changed=true;}
        }
        return changed;
    }

    /**
     * Compacts only the first bridge that still has something to remove: currentBridge, then the
     * detection bridge, the prior capture bridge, then recordingProof before and after.
     */
    private static boolean compactReportBridge(JSONObject evidence) {
        if(compactBridge(evidence.optJSONObject("currentBridge")))return true;
        JSONObject fault=evidence.optJSONObject("originalFault");
        if(fault!=null){
            if(compactBridge(fault.optJSONObject("bridgeAtDetection")))return true;
            JSONObject prior=fault.optJSONObject("previousCapture");
            if(prior!=null&&compactBridge(prior.optJSONObject("bridge")))return true;
        }
        JSONObject proof=evidence.optJSONObject("recordingProof");
        return proof!=null&&(compactBridge(proof.optJSONObject("before"))
                ||compactBridge(proof.optJSONObject("after")));
    }

    /**
     * Picks the timeline index to drop, highest rank first, with ties going to the earliest index;
     * overflow markers are never picked. Ranks are 4 unscoped non-media, 3 scoped non-media, 2
     * unscoped media or storage, 1 health, 0 scoped media or storage, so [scoped media, health,
     * unscoped other] picks index 2.
     */
    private static int byteRemoval(JSONArray timeline,JSONObject fault){
        if(timeline==null)return-1;
        // A null fault gives an empty scope, so nothing matches and ranks 0 and 3 can't occur.
        JSONObject scope=fault==null?new JSONObject():originalScope(fault);
        int bestRank=-1;
        int result=-1;
        for(int index=0;index<timeline.length();index++){
            JSONObject wrapper=timeline.optJSONObject(index);
            if(wrapper==null)continue;
            JSONObject data=wrapper.optJSONObject("data");
            if(data!=null&&"diagnostic_retention_overflow".equals(data.optString("trigger")))
                continue;
            String key=nativeKey(wrapper);
            int rank=!healthKey(wrapper).isEmpty()?1
                    :mediaKey(key)||storageKey(key)?(matches(wrapper,scope)?0:2)
                    :matches(wrapper,scope)?3:4;
            if(rank>bestRank){bestRank=rank;result=index;}
        }
        return result;
    }

    private static boolean trimCriticalReport(JSONArray timeline,JSONObject fault)
            throws JSONException {
        int index=byteRemoval(timeline,fault);
        // -1 means a null timeline or one holding only overflow markers.
        if(index<0)return false;
        JSONObject removed=timeline.optJSONObject(index);
        timeline.remove(index);
        JSONObject overflow=null;
        for(int i=0;i<timeline.length();i++){
            JSONObject entry=timeline.optJSONObject(i);
            JSONObject data=entry==null?null:entry.optJSONObject("data");
            if(data!=null&&"diagnostic_retention_overflow"
                    .equals(data.optString("trigger"))){overflow=entry;break;}
        }
        // Without an existing marker, one is built from a copy of the removed entry, keeping its
        // top-level fields such as timeMs, and appended to the end.
        if(overflow==null){
            overflow=copy(removed);
            overflow.put("kind","recorder_state").put("data",new JSONObject()
                    .put("trigger","diagnostic_retention_overflow")
                    .put("status","d1 omitted_native=0 pending_write=0 prior_omitted=0"));
            timeline.put(overflow);
        }
        JSONObject data=overflow.getJSONObject("data");
        int omitted=data.optInt("byteOmitted",0)+1;
        // Cuts any earlier byte_omitted suffix so the counter appears once; with byteOmitted going
        // from 2 to 3, "... prior_omitted=0 byte_omitted=2" becomes "... prior_omitted=0
        // byte_omitted=3".
        String status=data.optString("status").split(" byte_omitted=",2)[0];
        data.put("byteOmitted",omitted).put("status",status+" byte_omitted="+omitted);
        return true;
    }

    /**
     * Shrinks the report in place; diagnostic.evidence must exist or getJSONObject throws, and
     * each pass removes one item before the whole report is measured again.
     */
    static void bound(JSONObject report) throws IOException,JSONException {
        JSONObject evidence=report.getJSONObject("diagnostic").getJSONObject("evidence");
        JSONArray timeline=evidence.optJSONArray("timeline");
        JSONArray ota=evidence.optJSONArray("otaTimeline");
        JSONObject fault=evidence.optJSONObject("originalFault");
        JSONArray originalTimeline=fault==null?null:fault.optJSONArray("timeline");
        JSONArray liveNative=evidence.optJSONArray("currentNativeTeardown");
        JSONArray faultNative=fault==null?null:fault.optJSONArray("nativeTeardown");
        // The measure is UTF-8 bytes, so multi-byte characters count more than once.
        while(report.toString().getBytes(StandardCharsets.UTF_8).length>MAX_BYTES){
            evidence.put("historyTruncated",true);
            // The OTA timeline is drained oldest first before anything else is touched.
            if(ota!=null&&ota.length()>0){ota.remove(0);continue;}
            // Routine entries of the original fault's timeline go before those of the live
            // timeline.
            if(removeRoutine(originalTimeline)||removeRoutine(timeline))continue;
            if(liveNative!=null&&liveNative.length()>0){liveNative.remove(0);continue;}
            if(faultNative!=null&&faultNative.length()>0){faultNative.remove(0);continue;}
            if(trimLifecycle(evidence))continue;
            // After lifecycle trimming, original timeline entries are removed oldest first whether
            // critical or not.
            if(originalTimeline!=null&&originalTimeline.length()>0){originalTimeline.remove(0);continue;}
            // Last come bridge compaction and ranked removal of critical live entries; when
            // neither can progress, the IOException ends the loop.
            if(!compactReportBridge(evidence)&&!trimCriticalReport(timeline,fault))
                throw new IOException("diagnostic critical byte overflow");
        }
    }
}
