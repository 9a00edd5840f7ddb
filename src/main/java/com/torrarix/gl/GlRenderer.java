/*
 * A GLSurfaceView.Renderer base that records the surface size and derives a scale, mToPixel, from
 * it. Pixel coordinates have their origin at the top-left with y pointing down; drawing units are
 * centered with y pointing up. onSurfaceChanged updates the size and scale, always calls the
 * initView hook, and calls initChangedSurface only after a new surface or a change of scale. The
 * to* methods convert between the two systems.
 */
package com.torrarix.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.torrarix.utils.Util;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderer implements GLSurfaceView.Renderer {

    public int mCycleNb;
    public boolean mIsReady;
    public AppCompatActivity mActivity;
    public Context mContext;
    public int mWidthPixel;
    public int mHeightPixel;
    public float mToPixel;
    public float mWidth_2;
    public float mHeight_2;
    public boolean mSurfaceChanged;

    public GlRenderer(AppCompatActivity activity) {
        Util.log(Log.VERBOSE, this, "New GlRenderer : " + this);
        mIsReady = false;
        mActivity = activity;
        mContext = activity.getApplicationContext();
        GlSprite.init();
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Util.log(Log.DEBUG, this, "onSurfaceCreated()");
        mIsReady = false;
    }

    /**
     * The scale is the rounded square root of the pixel area; for example, 1080x1920 gives
     * sqrt(2073600) = 1440 pixels per unit.
     */
    public float computeToPixel(int widthPixel, int heightPixel) {
        return Math.round(Math.sqrt(widthPixel * heightPixel));
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Util.log(Log.DEBUG, this, "onSurfaceChanged(" + width + "," + height + ")");

        if (height == 0)
            height = 1;                        // To prevent divide by zero

        mWidthPixel = width;
        mHeightPixel = height;

        float newToPixel = computeToPixel(width, height);
        // On the first call mToPixel is still 0, so any real size counts as a change.
        boolean isNewGlRenderer = (newToPixel != mToPixel);
        mToPixel = newToPixel;

        // With 1080x1920 and a scale of 1440, the half-extents are 0.375 and about 0.667 units.
        mWidth_2 = mWidthPixel / mToPixel / 2;
        mHeight_2 = mHeightPixel / mToPixel / 2;

        initView(gl);

        // The warning covers a surface recreated through onSurfaceCreated, which cleared mIsReady,
        // while the scale stayed the same.
        if ((!isNewGlRenderer) && (!mIsReady))
            Util.log(Log.WARN, this, "Unexpected : new GlRenderer but same size !");
        // Reinitialisation runs once after onSurfaceCreated has reset mIsReady, or whenever the
        // scale changes.
        if ((!mIsReady) || isNewGlRenderer)
            initChangedSurface(gl);

        mSurfaceChanged = true;

        mIsReady = true;
        Util.log(Log.VERBOSE, this, "mIsReady = true " + this);
    }

    public void onDrawFrame(GL10 gl) {
        mCycleNb++;
    }

    public void initView(GL10 gl) {
    }

    public void initChangedSurface(GL10 gl) {
    }

    // Conversions between pixel coordinates and centered drawing coordinates
    public float toX(float x) {
        // With a width of 1080 and a scale of 1440, pixel x = 540 maps to 0 and x = 1080 maps to
        // 0.375.
        return (x - mWidthPixel * 0.5f) / mToPixel;
    }

    public float toY(float y) {
        return (mHeightPixel * 0.5f - y) / mToPixel;
    }

    public float toXPix(float x) {
        return mWidthPixel * 0.5f + x * mToPixel;
    }

    public float toYPix(float y) {
        return mHeightPixel * 0.5f - y * mToPixel;
    }

}
