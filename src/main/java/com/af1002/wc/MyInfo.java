/*
 * Holds shared constants as static finals: drawing mode codes, text-area state codes, sizes,
 * folder names, request and result codes, and a translucent gray.
 */
package com.af1002.wc;

import android.graphics.Color;

public final class MyInfo{
    public static final int MODE_OVAL=2;
    public static final int MODE_ARROW=3;
    public static final int MODE_RECTANGLE=1;
    /**
     * Mode codes run 0 to 5, each distinct.
     */
    public static final int MODE_NULL=0;
    public static final int MODE_PEN=5;
    public static final int MODE_TEXT=4;
    public static final int TEXT_BUILDING_AREA=1;
    public static final int TEXT_NO_AREA=0;
    public static final int TEXT_BUILDING_COMPLETE=2;
    public static final int TEXT_EDIT=3;
    public static final int TEXT_COMPLETE=4;
    public static final int ARRAYSIZE=10;
    public static final int TIMES=3;
    public static final String PROGRAM_FOLDER="screenshot";
    public static final String ASSETS_FOLDER="toolbar";
    public static final int REQUEST_SCREENSHOT=0;
    public static final int RESULT_SCREENSHOT=1;
    /**
     * Alpha 120 of 255 makes this near-black color about 47 percent opaque.
     */
    public static final int COLOR_CUSTOM_GRAY=Color.argb(120,10,10,10);
}
