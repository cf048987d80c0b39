package com.zalmevel.eoffice.util;

import android.graphics.Color;

/**
 * The pen of the handwriting screen, shared by its views: HandWritingActivity sets it from the
 * colour and size panels, GriffitiView reads it at each touch down.
 */
public class FingerMatrix {
    public static int colorValue = Color.RED;
    /** The width of size_4, the size the screen chooses by default. */
    public static int penSizeValue = 17;
}
