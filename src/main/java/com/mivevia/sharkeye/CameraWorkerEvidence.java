/*
 * Turns single native camera-worker log lines into short status tokens, and reads those tokens
 * back out of per-camera log files. Each parser (encoder, finalizer, eosRetry, tail, file) accepts
 * only one exact line shape with bounded integer fields and returns null for anything else. It
 * emits a compact token in which many numbers are written in base 36. Each matching Status method
 * accepts a token only if rebuilding the source line and parsing it again gives the identical
 * token, so only canonical tokens pass. read ties these together: it scans the end of each
 * camera's log, keeps the first match of each kind and wraps the results in Record objects, adding
 * nothing when a log is absent or unreadable.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Exact, path-safe v1/v2/v3 native encoder, finalizer, and denied-start parser; silence stays silence. */
final class CameraWorkerEvidence {
    /**
     * One evidence entry built by read; read fills second with the partner camera of a stereo
     * pair, or -1 when not stereo.
     */
    static final class Record {
        final long session;
        final int camera;
        final int second;
        final String trigger;
        final String status;
        Record(long session, int camera, int second, String trigger, String status) {
            this.session = session;
            this.camera = camera;
            this.second = second;
            this.trigger = trigger;
            this.status = status;
        }
    }
    /**
     * Field names for ENCODER_FINISH v1, in the order each line must use them; V2_KEYS and V3_KEYS
     * each extend the previous list, so indices 0..6 mean the same field in all three versions.
     */
    private static final String[] KEYS = new String[]{"stage","rc","attempts","eos","samples","finalized","ok"};
    private static final String[] V2_KEYS = new String[]{"stage","rc","attempts","eos","samples","finalized","ok","queued","phase","camera_ms","worker_ms","preview_ms","input_ms","queue_ms","drain_ms","finish_ms"};
    private static final String[] V3_KEYS = new String[]{"stage","rc","attempts","eos","samples","finalized","ok","queued","phase","camera_ms","worker_ms","preview_ms","input_ms","queue_ms","drain_ms","finish_ms","failure_phase"};
    /**
     * Field order for ENCODER_FINALIZER v1; finalizer and finalizerStatus index the parsed values
     * by position in this array.
     */
    private static final String[] FINALIZER_KEYS = new String[]{"elapsed_ms","present","count","stop","sync","close","rename","reopen","reopen_close","bytes","partial_absent","finalized","result"};
    /**
     * Only these slot ids count as cameras; any other id makes file return null and read return an
     * empty list.
     */
    private static boolean camera(final int id) { return id==0||id==4||id==5||id==8||id==9; }
    /**
     * The line must be "ENCODER_FINISH vN" followed by exactly one key=value per key of that
     * version, in order. split keeps empty fields, so a doubled or trailing space changes the part
     * count and the line is rejected.
     */
    static String encoder(final String line) {
        if(line==null||line.length()>384) return null;
        final boolean v3=line.startsWith("ENCODER_FINISH v3 "),v2=line.startsWith("ENCODER_FINISH v2 "),v1=line.startsWith("ENCODER_FINISH v1 ");
        if(!v3&&!v2&&!v1) return null;
        final String[] keys=v3?V3_KEYS:(v2?V2_KEYS:KEYS); final String[] p=line.split(" ",-1);
        if(p.length!=keys.length+2) return null;
        final long[] v=new long[keys.length];
        for(int i=0;i<keys.length;i++){ final String prefix=keys[i]+"=";
            if(!p[i+2].startsWith(prefix)) return null;
            final String raw=p[i+2].substring(prefix.length());
            // Strict decimal: no leading zeros, no plus sign, no "-0", and at most 19 digits; a
            // 19-digit value above Long.MAX_VALUE still fails in parseLong and returns null.
            if(!raw.matches("(?:0|[1-9][0-9]{0,18}|-[1-9][0-9]{0,18})")) return null;
            try { v[i]=Long.parseLong(raw); } catch(final NumberFormatException ignored) { return null; }
        }
        // The upper bound for stage grows with the version: 18 for v1, 19 for v2 and 21 for v3.
        final int maxStage=v3?21:(v2?19:18);
        // rc is left unbounded; attempts and samples must fit an unsigned 32-bit value, and eos,
        // finalized and ok are 0/1 flags.
        if(v[0]<0||v[0]>maxStage||v[2]<0||v[2]>4294967295L||v[3]<0||v[3]>1||v[4]<0||v[4]>4294967295L||v[5]<0||v[5]>1||v[6]<0||v[6]>1) return null;
        // v1 keeps every value in decimal, e.g. "e1 s3 r0 a1 e1 n120 f1 o1".
        if(!v3&&!v2) return "e1 s"+v[0]+" r"+v[1]+" a"+v[2]+" e"+v[3]+" n"+v[4]+" f"+v[5]+" o"+v[6];
        // queued is a flag and phase runs from 1 to 4.
        if(v[7]<0||v[7]>1||v[8]<1||v[8]>4) return null;
        // Each of the seven timing fields must be -1 or 0..60000.
        for(int i=9;i<16;i++) if(v[i]<-1||v[i]>60000) return null;
        // In v3, failure_phase must be -1 when stage is 0, and otherwise lie between 0 and phase.
        if(v3&&(v[0]==0?v[16]!=-1:(v[16]<0||v[16]>v[8]))) return null;
        final StringBuilder timing=new StringBuilder();
        // The timings become one slash-joined base-36 field; for example, 36 is written as "10"
        // and -1 stays "-1".
        for(int i=9;i<16;i++){ if(i>9) timing.append('/'); timing.append(Long.toString(v[i],36)); }
        // rc, attempts and samples are written in base 36, so rc=-10000 becomes "r-7ps"; stage,
        // failure_phase and the flags stay decimal.
        final String out=(v3?"e3":("e2"))+" s"+v[0]+(v3?" h"+v[16]:"")+" r"+Long.toString(v[1],36)+" a"+Long.toString(v[2],36)+" e"+v[3]+" n"+Long.toString(v[4],36)+" f"+v[5]+" o"+v[6]+" q"+v[7]+" p"+v[8]+" t"+timing;
        // A token over 100 characters is discarded, not truncated, which matches the limit the
        // Status methods enforce.
        return out.length()<=100?out:null;
    }
    /**
     * Accepts only tokens that encoder itself could produce for a v3 line. It decodes each field
     * after its letter prefix, rebuilds the source line in V3_KEYS order and requires re-encoding
     * to return the same string. Non-canonical spellings such as uppercase base-36 digits or a
     * leading '+' fail that comparison even though parseLong accepts them.
     */
    static boolean encoderV3Status(final String token) {
        if(token==null||token.length()>100) return false;
        try {
            // Twelve parts: the e3 tag plus the eleven prefixed fields in the order encoder writes
            // them.
            final String[] p=token.split(" ",-1); if(p.length!=12||!p[0].equals("e3")) return false;
            final String[] prefix=new String[]{"s","h","r","a","e","n","f","o","q","p","t"}; for(int i=1;i<p.length;i++) if(!p[i].startsWith(prefix[i-1])) return false;
            // v is filled in V3_KEYS order, so failure_phase, which comes second in the token,
            // goes into the last slot.
            final long[] v=new long[17]; v[0]=Long.parseLong(p[1].substring(1)); v[16]=Long.parseLong(p[2].substring(1));
            v[1]=Long.parseLong(p[3].substring(1),36); v[2]=Long.parseLong(p[4].substring(1),36);
            v[3]=Long.parseLong(p[5].substring(1)); v[4]=Long.parseLong(p[6].substring(1),36); v[5]=Long.parseLong(p[7].substring(1));
            v[6]=Long.parseLong(p[8].substring(1)); v[7]=Long.parseLong(p[9].substring(1)); v[8]=Long.parseLong(p[10].substring(1));
            final String[] tm=p[11].substring(1).split("/",-1); if(tm.length!=7) return false;
            for(int i=0;i<tm.length;i++) v[9+i]=Long.parseLong(tm[i],36);
            final StringBuilder b=new StringBuilder("ENCODER_FINISH v3"); for(int i=0;i<V3_KEYS.length;i++) b.append(' ').append(V3_KEYS[i]).append('=').append(v[i]);
            return token.equals(encoder(b.toString()));
        } catch (final NumberFormatException ignored) { return false; }
    }
    /**
     * Returns a "z1" token, or null, for a line carrying exactly the FINALIZER_KEYS fields in
     * order, under the same strict decimal rule as encoder.
     */
    static String finalizer(final String line) {
        if(line==null||line.length()>384||!line.startsWith("ENCODER_FINALIZER v1 ")) return null;
        final String[] p=line.split(" ",-1); if(p.length!=FINALIZER_KEYS.length+2) return null;
        final long[] v=new long[FINALIZER_KEYS.length];
        for(int i=0;i<v.length;i++){ final String prefix=FINALIZER_KEYS[i]+"=";
            if(!p[i+2].startsWith(prefix)) return null;
            final String raw=p[i+2].substring(prefix.length());
            if(!raw.matches("(?:0|[1-9][0-9]{0,18}|-[1-9][0-9]{0,18})")) return null;
            try { v[i]=Long.parseLong(raw); } catch(final NumberFormatException ignored) { return null; }
        }
        // Bounds by index: elapsed_ms -1..60000, present 0/1, count 0..10000, bytes at least -1,
        // partial_absent and finalized 0/1, and result -1..7.
        if(v[0]<-1||v[0]>60000||v[1]<0||v[1]>1||v[2]<0||v[2]>10000||v[9]<-1||v[10]<0||v[10]>1||v[11]<0||v[11]>1||v[12]<-1||v[12]>7) return null;
        // The six step codes from stop through reopen_close must each fit an int.
        for(int i=3;i<=8;i++) if(v[i]<Integer.MIN_VALUE||v[i]>Integer.MAX_VALUE) return null;
        // With present=0 the line must describe nothing: count, partial_absent and finalized are 0
        // and every other field from index 2 on is -1. With present=1, count is at least 1, result
        // is non-negative, and result is 0 exactly when finalized is 1.
        if(v[1]==0){ for(int i=2;i<v.length;i++) if(v[i]!=(i==2||i==10||i==11?0:-1)) return null; }
        else if(v[2]<1||v[12]<0||(v[12]==0)!=(v[11]==1)) return null;
        // A finalized segment also needs a positive byte count, partial_absent=1 and all six step
        // codes equal to 0.
        if(v[11]==1&&(v[9]<=0||v[10]!=1||v[3]!=0||v[4]!=0||v[5]!=0||v[6]!=0||v[7]!=0||v[8]!=0)) return null;
        // All thirteen values are written in base 36 in key order; an absent record with
        // elapsed_ms=0 gives "z1 0 0 0 -1 -1 -1 -1 -1 -1 -1 0 0 -1".
        final StringBuilder out=new StringBuilder("z1"); for(final long value:v) out.append(' ').append(Long.toString(value,36));
        return out.length()<=100?out.toString():null;
    }
    /**
     * Rebuilds the finalizer line from the fourteen token parts and accepts the token only if
     * finalizer returns it unchanged, so every range and consistency rule of finalizer also
     * applies to tokens.
     */
    static boolean finalizerStatus(final String token) {
        if(token==null||token.length()>100) return false;
        try {
            final String[] p=token.split(" ",-1); if(p.length!=FINALIZER_KEYS.length+1||!p[0].equals("z1")) return false;
            final StringBuilder full=new StringBuilder("ENCODER_FINALIZER v1");
            for(int i=0;i<FINALIZER_KEYS.length;i++) full.append(' ').append(FINALIZER_KEYS[i]).append('=').append(Long.parseLong(p[i+1],36));
            return token.equals(finalizer(full.toString()));
        } catch (final NumberFormatException ignored) { return false; }
    }
    /**
     * Only these two exact lines are recognised; "r-7ps" is -10000 in base 36, and the final e
     * digit copies recovered.
     */
    static String eosRetry(final String line) {
        if("ENCODER_EOS_RETRY v1 attempts=1 rc=-10000 recovered=0".equals(line)) return "u1 a1 r-7ps e0";
        if("ENCODER_EOS_RETRY v1 attempts=1 rc=-10000 recovered=1".equals(line)) return "u1 a1 r-7ps e1";
        return null;
    }
    /**
     * Accepts exactly the two tokens that eosRetry can return.
     */
    static boolean eosRetryStatus(final String token) {
        return "u1 a1 r-7ps e0".equals(token)||"u1 a1 r-7ps e1".equals(token);
    }
    /**
     * The fixed fields differ by version: v1 requires stage 1 and rc -10000, and v2 requires stage
     * 14 and rc 0. Both require attempted=1, phase 3 and eos 0.
     */
    static String tail(final String line) {
        if(line==null||line.length()>256) return null;
        final boolean v2=line.startsWith("ENCODER_TAIL_SALVAGE v2 "),v1=line.startsWith("ENCODER_TAIL_SALVAGE v1 ");
        if(!v1&&!v2) return null;
        final String[] keys=new String[]{"attempted","published","stage","rc","phase","eos","samples","muxed"}; final String[] p=line.split(" ",-1);
        // Ten parts: the tag, the version and the eight key=value fields.
        if(p.length!=10) return null;
        final long[] value=new long[keys.length];
        for(int i=0;i<value.length;i++){ final String prefix=keys[i]+"=";
            if(!p[i+2].startsWith(prefix)) return null;
            final String raw=p[i+2].substring(prefix.length());
            if(!raw.matches("(?:0|[1-9][0-9]{0,18}|-[1-9][0-9]{0,18})")) return null;
            try { value[i]=Long.parseLong(raw); } catch(final NumberFormatException ignored) { return null; }
        }
        // samples must be 2..4294967295 and muxed at least 2; published may be 0 or 1.
        if(value[0]!=1||value[1]<0||value[1]>1||value[2]!=(v2?14L:1L)||value[3]!=(v2?0L:-10000L)||value[4]!=3||value[5]!=0||value[6]<2||value[6]>4294967295L||value[7]<2) return null;
        // The fixed fields are written as constants; only published, samples and muxed vary, and
        // the last two are in base 36.
        final String out=(v2?"t2":"t1")+" a1 p"+value[1]+" s"+value[2]+" r"+Long.toString(value[3],36)+" h3 e0 n"+Long.toString(value[6],36)+" m"+Long.toString(value[7],36);
        return out.length()<=100?out:null;
    }
    /**
     * Checks every fixed part literally, parses n and m from base 36 and re-applies tail's bounds.
     * It then requires the rebuilt string to equal the token, which rejects forms such as "n0A".
     */
    static boolean tailStatus(final String token) {
        if(token==null||token.length()>100) return false;
        try {
            final String[] p=token.split(" ",-1);
            final boolean v1=p.length==9&&p[0].equals("t1"),v2=p.length==9&&p[0].equals("t2");
            if((!v1&&!v2)||!p[1].equals("a1")||(!p[2].equals("p0")&&!p[2].equals("p1"))||!p[3].equals(v2?"s14":"s1")||!p[4].equals(v2?"r0":"r-7ps")||!p[5].equals("h3")||!p[6].equals("e0")||!p[7].startsWith("n")||!p[8].startsWith("m")) return false;
            final long n=Long.parseLong(p[7].substring(1),36),m=Long.parseLong(p[8].substring(1),36);
            return n>=2&&n<=4294967295L&&m>=2&&token.equals((v2?"t2":"t1")+" a1 "+p[2]+(v2?" s14 r0":" s1 r-7ps")+" h3 e0 n"+Long.toString(n,36)+" m"+Long.toString(m,36));
        } catch (final NumberFormatException ignored) { return false; }
    }
    /**
     * Builds "f1 o<finalized> p<present> b<size>" for the segment file named in the line. The
     * outcome comes from the log line, while presence and size come from the filesystem at the
     * time of the call.
     */
    static String file(final String line,final File expectedDir,final int cameraSlot) {
        if(line==null||expectedDir==null||line.length()>768||!camera(cameraSlot)) return null;
        final boolean v2=line.startsWith("SEGMENT_FINALIZED v2 "); final int outcome; final String rawPath;
        if(v2){
            // Only finalized and path are captured; the other v2 fields are checked for shape
            // only.
            final Matcher matcher=Pattern.compile("^SEGMENT_FINALIZED v2 stop=-?[0-9]{1,10} sync=-?[0-9]{1,10} close=-?[0-9]{1,10} rename=-?[0-9]{1,10} reopen=-?[0-9]{1,10} reopen_close=-?[0-9]{1,10} bytes=-?[0-9]{1,19} partial_absent=[01] finalized=([01]) result=-?[0-9]{1,10} path=(.+)$").matcher(line);
            if(!matcher.matches()) return null; outcome=Integer.parseInt(matcher.group(1)); rawPath=matcher.group(2);
        } else if(line.startsWith("SEGMENT_FINALIZED ok=0 path=")){outcome=0; rawPath=line.substring("SEGMENT_FINALIZED ok=0 path=".length());}
        else if(line.startsWith("SEGMENT_FINALIZED ok=1 path=")){outcome=1; rawPath=line.substring("SEGMENT_FINALIZED ok=1 path=".length());}
        else return null;
        // The path must sit directly under expectedDir's absolute path; the name pattern below
        // allows no separators, so subdirectories and ".." components cannot match.
        final String prefix=expectedDir.getAbsolutePath()+File.separator; if(!rawPath.startsWith(prefix)) return null;
        // The name must carry this camera slot and a positive number without leading zeros, e.g.
        // camera-4-17-flat.mp4.
        final String name=rawPath.substring(prefix.length()); if(!name.matches("camera-"+cameraSlot+"-[1-9][0-9]{0,15}-flat\\.mp4")) return null;
        // Symbolic links are not followed, so a link named like a segment counts as absent.
        final File file=new File(expectedDir,name); final boolean present=Files.isRegularFile(file.toPath(),LinkOption.NOFOLLOW_LINKS);
        // A zero-length file is reported as absent with b-1, so p1 always pairs with a positive
        // size.
        final long bytes=present?file.length():-1; final boolean safePresent=present&&bytes>0;
        return "f1 o"+outcome+" p"+(safePresent?1:0)+" b"+(safePresent?Long.toString(bytes,36):"-1");
    }
    /**
     * Accepts only canonical file tokens: p1 with a positive base-36 size, or p0 with exactly b-1.
     */
    static boolean fileStatus(final String token) {
        if(token==null||token.length()>100) return false;
        try {
            final String[] p=token.split(" ",-1); if(p.length!=4||!p[0].equals("f1")||(!p[1].equals("o0")&&!p[1].equals("o1"))||(!p[2].equals("p0")&&!p[2].equals("p1"))||!p[3].startsWith("b")) return false;
            final long b=p[3].equals("b-1")?-1:Long.parseLong(p[3].substring(1),36); final boolean present=p[2].equals("p1");
            return ((present&&b>0)||(!present&&b==-1))&&token.equals("f1 "+p[1]+" "+p[2]+" b"+(present?Long.toString(b,36):"-1"));
        } catch (final NumberFormatException ignored) { return false; }
    }
    /**
     * Collects records for one session from each camera's flat log, flatCamera first, then
     * stereoCamera when stereo is set. Invalid arguments yield an empty list, and a missing log
     * adds nothing for that camera.
     */
    static List<Record> read(final File directory,final long session,final int flatCamera,final int stereoCamera,final boolean stereo) {
        final List<Record> out=new ArrayList<>();
        // session must lie in 1..2^53-1, and a stereo pair needs two distinct valid cameras.
        if(directory==null||session<1||session>BridgeClock.MAX_SAFE||!camera(flatCamera)||(stereo&&(!camera(stereoCamera)||stereoCamera==flatCamera))) return out;
        for(final int camera:(stereo?new int[]{flatCamera,stereoCamera}:new int[]{flatCamera})) {
            // An exception while reading one camera's log is swallowed and the loop moves to the
            // next camera; admission records already added for that camera remain, but its
            // encoder-derived records are lost.
            try {
                final File log=new File(directory,"camera-"+camera+"-"+session+"-flat.log");
                // A symlinked or non-regular log is skipped, just like a missing one.
                if(!Files.isRegularFile(log.toPath(),LinkOption.NOFOLLOW_LINKS)) continue;
                try (RandomAccessFile reader=new RandomAccessFile(log,"r")) {
                    // Only the last 32 KiB is scanned; a cut-off first line and an unterminated last line are dropped.
                    final long length=reader.length(); final int chunk=(int)Math.min(length,32*1024L); reader.seek(length-chunk); final byte[] bytes=new byte[chunk]; reader.readFully(bytes);
                    String text=new String(bytes,StandardCharsets.UTF_8); if(length>chunk) text=text.indexOf('\n')<0?"":text.substring(text.indexOf('\n')+1); final int end=text.lastIndexOf('\n'); final String complete=end<0?"":text.substring(0,end+1);
                    // prior holds the previous line so that the segment line just before a
                    // tail-salvage line can be parsed; each keeper holds the first token of its
                    // kind and is never replaced.
                    String prior=null; String encoderKeeper=null,finalizerKeeper=null,eosKeeper=null,tailKeeper=null,fileKeeper=null; int admissionMask=0;
                    for(final String line:complete.split("\n",-1)) {
                        // An admission line counts only with role 1, this session and camera, and
                        // second -1; admissionMask keeps one bit per source, so each source
                        // contributes at most one record.
                        final CameraAdmissionEvidence.Record admission=CameraAdmissionEvidence.parse(line); if(admission!=null&&admission.role==1&&admission.session==session&&admission.camera==camera&&admission.second==-1&&((admissionMask&(1<<admission.source))==0)) {
                            admissionMask|=1<<admission.source; final int partner=!stereo?-1:(camera==flatCamera?stereoCamera:flatCamera); out.add(new Record(session,camera,partner,"native_admission_denied",admission.status));
                        }
                        if(encoderKeeper==null) encoderKeeper=encoder(line); if(finalizerKeeper==null) finalizerKeeper=finalizer(line); if(eosKeeper==null) eosKeeper=eosRetry(line);
                        // The file token comes only from the line directly before the first tail
                        // line. If that line is not a matching SEGMENT_FINALIZED line for this
                        // camera, or the tail line comes first, file returns null and no file
                        // record appears.
                        if(tailKeeper==null) { final String tail=tail(line); if(tail!=null) { tailKeeper=tail; fileKeeper=file(prior,directory,camera); } }
                        prior=line;
                    }
                    if(encoderKeeper!=null) out.add(new Record(session,camera,!stereo?-1:(camera==flatCamera?stereoCamera:flatCamera),"native_encoder_finish",encoderKeeper));
                    // Finalizer and EOS-retry evidence are reported only when an encoder finish
                    // line was also found; tail and file records do not depend on it.
                    if(encoderKeeper!=null&&finalizerKeeper!=null) out.add(new Record(session,camera,!stereo?-1:(camera==flatCamera?stereoCamera:flatCamera),"native_encoder_finalizer",finalizerKeeper));
                    if(encoderKeeper!=null&&eosKeeper!=null) out.add(new Record(session,camera,!stereo?-1:(camera==flatCamera?stereoCamera:flatCamera),"native_encoder_eos_retry",eosKeeper));
                    if(tailKeeper!=null) out.add(new Record(session,camera,!stereo?-1:(camera==flatCamera?stereoCamera:flatCamera),"native_encoder_tail",tailKeeper));
                    if(fileKeeper!=null) out.add(new Record(session,camera,!stereo?-1:(camera==flatCamera?stereoCamera:flatCamera),"native_encoder_file",fileKeeper));
                }
            } catch(final Exception ignored) { }
        }
        // Records are grouped per camera: admissions in log order, then encoder, finalizer, EOS
        // retry, tail and file.
        return out;
    }
    /**
     * Holds static methods only; the private constructor prevents instances.
     */
    private CameraWorkerEvidence() { }
}
