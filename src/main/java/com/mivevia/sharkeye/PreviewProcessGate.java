/*
 * Tracks child processes and stops them in two steps: requestStop creates a ".stop" file beside
 * the process's map file, then force-kills the process once 8 s have passed since the first
 * request. prune drops exited processes, reports each exit status to onExit, and deletes the map
 * file with its ".stats" and ".stop" siblings. All methods share one lock, so the callbacks run
 * while it is held.
 */
package com.mivevia.sharkeye;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.IntConsumer;
import java.util.function.LongSupplier;

final class PreviewProcessGate{
    private static final long TERMINATE_MS=8_000;
    private Runnable onTimeout=()->{};
    private IntConsumer onExit=status->{};
    private final HashMap<Process,Long>stopTimes=new HashMap<>();
    /**
     * Makes onTimeout fire once per process, even though destroyForcibly repeats on later calls.
     */
    private final HashSet<Process>timedOut=new HashSet<>();
    private final ArrayList<Process>retained=new ArrayList<>();
    private final HashMap<Process,File>mappings=new HashMap<>();
    private final LongSupplier clock;

    /**
     * The default clock gives monotonic milliseconds, so wall clock changes do not shorten or
     * stretch the 8 s grace.
     */
    PreviewProcessGate(){this(()->System.nanoTime()/1_000_000);}
    PreviewProcessGate(LongSupplier clock){this.clock=clock;}
    synchronized void onTimeout(Runnable value){onTimeout=value;}
    synchronized void onExit(IntConsumer value){onExit=value;}

    synchronized void remember(Process process){
        prune();
        if(process!=null&&!retained.contains(process))retained.add(process);
    }

    synchronized void prune(){retained.removeIf(process->{
        if(!exited(process))return false;
        // A process whose exit value cannot be read stays retained and is retried on the next
        // prune.
        int status;try{status=process.exitValue();}catch(RuntimeException e){return false;}
        onExit.accept(status);
        stopTimes.remove(process);timedOut.remove(process);
        File map=mappings.remove(process);
        if(map!=null){map.delete();new File(map.getPath()+".stats").delete();
            new File(map.getPath()+".stop").delete();}
        return true;
    });}

    synchronized void remember(Process process,File map){
        remember(process);
        if(process!=null&&map!=null)mappings.put(process,map);
    }

    private static boolean exited(Process process){
        try{return!process.isAlive();}catch(RuntimeException e){return false;}
    }

    synchronized void requestStop(Process process){
        // A process remembered without a map file is never stopped here.
        File map=mappings.get(process);if(map==null)return;
        try{new File(map.getPath()+".stop").createNewFile();}catch(IOException ignored){}
        long now=clock.getAsLong(),first=stopTimes.getOrDefault(process,now);
        stopTimes.putIfAbsent(process,now);
        if(now-first<TERMINATE_MS||exited(process))return;
        if(timedOut.add(process))onTimeout.run();
        try{process.destroyForcibly();}catch(RuntimeException ignored){}
    }

    synchronized boolean stopAll(){
        // The first call only writes stop requests; force-kill comes from a call made at least 8 s
        // later, so callers repeat until this returns true.
        prune();for(Process process:retained)requestStop(process);prune();
        return retained.isEmpty();
    }
}
