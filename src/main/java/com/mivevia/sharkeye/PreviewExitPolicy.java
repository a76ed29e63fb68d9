/*
 * Treats results 0, 2, 3 and 4 as non-fatal and gives result 6 its own reason.
 */
package com.mivevia.sharkeye;

final class PreviewExitPolicy{
    static boolean fatal(int result){
        return result!=0&&result!=2&&
            result!=3&&result!=4;
    }

    static String reason(int result){
        return result==6?"live_camera_release_failed":
            "live_camera_failure";
    }
}
