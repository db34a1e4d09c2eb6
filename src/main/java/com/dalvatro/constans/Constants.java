package com.dalvatro.constans;

/**
 * App-wide constants.
 */
public class Constants {

    /**
     * Title bar (and status bar) colour: opaque white.
     */
    public static final int COLOR_TITLE_LH = 0xFFFFFFFF;
}
