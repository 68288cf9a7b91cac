/*
 * Two int constants, 0 and 1, distinguishing width from height.
 */
package com.cysavik.wansdk.floatwindow;

public class Screen {
    public static final int width = 0;
    public static final int height = 1;
}
