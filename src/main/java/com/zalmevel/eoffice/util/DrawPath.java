package com.zalmevel.eoffice.util;

/**
 * The type of HandWritingActivity.mPathList; the strokes themselves are GriffitiView.DrawPath.
 */
public class DrawPath {
}
