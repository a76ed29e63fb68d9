package com.mivevia.sharkeye;

public final class R {
    public static final class drawable {
        public static final int eye = 0x7f010000;
        public static final int mountains = 0x7f010001;
    }
}
