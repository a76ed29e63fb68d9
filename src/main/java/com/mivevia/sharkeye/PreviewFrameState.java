/*
 * Checks whether a little-endian frame header describes a fresh, usable frame. Fixed fields must
 * hold set values, the generation and capacity must match the caller's, and the timestamp must
 * fall inside a window. The overload that takes a sequence also requires the long at offset 80 to
 * match it.
 */
package com.mivevia.sharkeye;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class PreviewFrameState{
    static final long BYTES=14980096L;

    static boolean ready(byte[]header,long payload,long now,long created,long generation,int frameCapacity,long sequence){
        // The header must reach offset 88 for the sequence read, and a sequence of 0 or less never
        // matches.
        if(header==null||header.length<88)return false;
        long serial=ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).getLong(80);
        return sequence>0&&serial==sequence&&ready(header,payload,now,created,generation,frameCapacity);
    }

    static boolean ready(byte[]header,long payload,long now,long created,long generation,int frameCapacity){
        if(header==null||header.length<76||payload<BYTES)return false;
        ByteBuffer b=ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        if(b.getInt(0)!=1397051991||b.getInt(4)!=3||b.getInt(8)!=1920||
            b.getInt(12)!=1300||b.getInt(16)!=3840||
            b.getInt(20)!=117965058||b.getInt(24)!=1||
            b.getInt(36)!=1||b.getInt(32)==0)return false;
        if(generation<=0||b.getLong(64)!=generation||b.getInt(72)!=frameCapacity)return false;
        int flags=b.getInt(28);
        // Only the low three flag bits may be set, and bits 0 and 1 may not be set together: 5
        // passes, while 3 and 8 fail.
        if((flags&~7)!=0||(flags&3)==3)return false;
        long timestamp=b.getLong(40);
        // Frame must be newer than creation and under 1.5 s old.
        return timestamp>0&&timestamp>=created&&
            now>=timestamp&&now-timestamp<1500000000L;
    }
}
