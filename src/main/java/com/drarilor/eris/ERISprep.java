/*
 * Exposes a native image-processing library to Java as static methods. The class loads the library
 * once, when it is first initialized, and after that each method hands Bitmaps, raw camera byte
 * buffers, corner arrays and tuning numbers straight to native code. The groups cover skew and
 * focus measurement, corner detection and perspective correction, tone and color enhancement, and
 * rotation. No method reads a Java field, so any setting made through the void setters can only
 * influence later calls on the native side.
 */
package com.drarilor.eris;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

public class ERISprep {
    private int WordMarkColor = -1610571032;

    static {
        // Runs once, at class initialization. A missing or unloadable library is only printed, not
        // rethrown, so the class still loads and each native method then throws
        // UnsatisfiedLinkError when it is called.
        try {
            System.loadLibrary("ERISIPP");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public static native int SetActivity(Context context);
    public static native String GetDescription();
    public static native String GetVersion();

    /**
     * These setters return nothing to Java, so whatever they change can only show up in the
     * results of later native calls.
     */
    public static final native void SetExternalStorage( String exteralstorage);
    public static final native void SetCurrentFilename( String filename);
    public static final native void ChangeDebugFileName( String filename);

	public static final native float GetBitmapSkewAngle( Bitmap bmp);
	/**
	 * The confidence array is allocated by the caller and passed by reference, so native code can
	 * write a value into it alongside the returned angle.
	 */
	public static final native float GetBitmapConfidentSkewAngle( Bitmap bmp, int[] confidence);

	public static final native int GetFocusValue( Bitmap bitmap, int left, int right, int top, int bottom, int step);
    public static final native Bitmap PerspectiveSafetyTransTargetSize( Bitmap bitmap, int[] corner, int resizewidth, int resizeheight, int margine);
    public static final native Bitmap PerspectiveTransTargetSize( Bitmap bitmap, int[] corner, float rotatedegree, int resizewidth, int resizeheight, int margine);
    /**
     * Takes raw preview bytes plus width and height instead of a Bitmap. The caller allocates
     * cornerxy and rotatedegree so that native code can write into them.
     */
    public static final native int PreviewPerspectiveDetect( byte[] data, int width, int height, int margine, int flag, int[] cornerxy, float[] rotatedegree);

	/**
	 * Corner coordinates travel here as separate x and y arrays, while most of the other methods
	 * pack them into a single int[] corner.
	 */
	public static final native int DetectCornerWithCandi( Bitmap bitmap, int[] candix, int[] candiy, int[] cornerx, int[] cornery);
	public static final native int GetCornerBgColor( Bitmap bitmap, int[] corner);
	public static final native int AdjustCornerMinusMargine( int[] corner, int adjust);
	public static final native int GetCorrectCorner( int[] corner);
    public static final native Bitmap PerspectiveTransform( Bitmap bitmap, int[] corner, int outputmode);
    public static final native void SetRatioSizeOfCorner( float ratio, float gain);
    public static final native void SetCropMargineOfPerspectiveMatrixTrans( int margine);
    public static final native Bitmap PerspectiveMatrixTransArea( Bitmap bitmap, int []cornerx, int[]cornery, float degree, int resizewidth, int resizeheight);
    /**
     * Each FillColor variant differs from its plain counterpart only by the extra int fillcolor
     * parameter.
     */
    public static final native Bitmap PerspectiveMatrixTransAreaFillColor( Bitmap bitmap, int []cornerx, int[]cornery, float degree, int resizewidth, int resizeheight, int fillcolor);
    public static final native Bitmap PerspectiveMatrixTrans( Bitmap bitmap, int[] corner, float rotatedegree, int resizewidth, int resizeheight);
    public static final native Bitmap PerspectiveMatrixTransFillColor( Bitmap bitmap, int[] corner, float rotatedegree, int resizewidth, int resizeheight, int fillcolor);
    public static final native int GetPerspectiveCorner( Bitmap bitmap, int[] cornerx, int[] cornery);
    public static final native int GetPerspectiveTransArea( int[] cornerx, int[] cornery, int[] resize);
	public static final native Bitmap PerspectiveAnimationTrans( Bitmap bitmap, int[] corner, float ratio);
	public static final native Bitmap PerspectiveAnimationModeTrans( Bitmap bitmap, int[] corner, float ratio, int type);

    public static final native Bitmap ImageGray( Bitmap bitmap);
    public static final native Bitmap ImageBW( Bitmap bitmap);
    public static final native Bitmap ImageLevelBW( Bitmap bitmap, int step);
    public static final native Bitmap ImageLevelEdge( Bitmap bitmap, int edge);
    public static final native Bitmap ImageLevelEnhances( Bitmap bitmap, int step);
    public static final native Bitmap ImageEnhances( Bitmap bitmap, int enhance, int effect, float autols, int resolution);
    public static final native Bitmap ImageLevelColorEnhances( Bitmap bitmap, int step);
    public static final native Bitmap ImageHSIEnhances( Bitmap bitmap, int hue, int saturation, int intensity, int noise, int edge);
    public static final native Bitmap ImageHistoEnhances( Bitmap bitmap, int btm, int top, int low, int high, float gamma, int enhance);

    public static final native Bitmap GetDegRotateBitmap( Bitmap bitmap, float rotatedegree);
	public static final native Bitmap GetDegRotateFillBitmap( Bitmap bitmap, float rotatedegree, int fillcolor);
	public static final native Bitmap MatrixRotateBitmap( Bitmap bitmap, Matrix matrix, float rotatedegree);
}
