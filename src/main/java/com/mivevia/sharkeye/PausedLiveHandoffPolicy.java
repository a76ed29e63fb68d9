/*
 * Pure checks for ending a paused live handoff. marker matches an exact text that includes a
 * trailing newline, cleanTerminal decides whether a finished session ended cleanly, and mayRetire
 * allows retiring only once, after all four resources are released.
 */
package com.mivevia.sharkeye;

final class PausedLiveHandoffPolicy {
    static boolean marker(String data){return "recording_disabled\n".equals(data);}

    static boolean cleanTerminal(boolean capability,String phase,boolean running,boolean stopping,boolean writerClean,long packets,String error,int[] lengths,int[] codes,int[] statuses,boolean[] marks){
        if(!capability||running||stopping||!writerClean||error==null||error.length()>0)return false;
        // An idle phase is clean only when no packets were written, and the arrays are not
        // examined.
        if("idle".equals(phase))return packets==0;
        // A complete phase needs one to four entries, equal-length arrays, and for each entry code
        // 7, status 0 and its mark set.
        if(!"complete".equals(phase)||packets<=0||lengths==null||codes==null||statuses==null||marks==null||
            lengths.length<1||lengths.length>4||codes.length!=lengths.length||statuses.length!=lengths.length||marks.length!=lengths.length)return false;
        for(int i=0;i<lengths.length;i++){if(codes[i]!=7||statuses[i]!=0||!marks[i])return false;}
        return true;
    }

    static boolean mayRetire(boolean retired,boolean markReleased,boolean grantReleased,boolean producerDisposed,boolean pipelineDisposed){
        return !retired&&markReleased&&grantReleased&&producerDisposed&&pipelineDisposed;
    }

    private PausedLiveHandoffPolicy(){}
}
