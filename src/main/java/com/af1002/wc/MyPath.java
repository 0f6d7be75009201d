/*
 * Plain data holder with package-private fields and no methods, so callers set and read them
 * directly.
 */
package com.af1002.wc;

import java.util.ArrayList;

public class MyPath {//path类，用来记录点线面等图形，包括正在编辑中还没确定的图形
    int mode;
    ArrayList<Float> xPoints;
    ArrayList<Float> yPoints;
    float startX,startY,endX,endY;
    int indexInTextLayout;
    int color;
    int displaySize;
}
