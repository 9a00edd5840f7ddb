/*
 * A rectangular screen element centered at (mX, mY), with mWidth_2 and mHeight_2 as half-extents
 * in drawing units. One constructor sets the size directly and has no sprite. The other renders a
 * string resource through a style into a bitmap sprite and derives the size from the style and the
 * sprite. draw paints the sprite only while visible, and inButtonArea hit-tests a point against
 * the same rectangle.
 */
package com.torrarix.gl;

import android.graphics.Bitmap;
import android.view.View;

import javax.microedition.khronos.opengles.GL10;

public class GlButton {

    public int mId;
    public float mX;
    public float mY;
    public float mWidth_2;
    public float mHeight_2;
    public int mVisibility;
    public boolean mIsButton;

    private GlSprite mSprite;
    private GlStyle mStyle;
    private GlRenderer mRenderer;

    public GlButton(GlRenderer renderer, int id, float x, float y, float width_2, float height_2) {
        mRenderer = renderer;
        mId = id;
        mStyle = null;
        mSprite = null;
        mX = x;
        mY = y;
        mWidth_2 = width_2;
        mHeight_2 = height_2;
        mVisibility = View.VISIBLE;
        mIsButton = true;
    }

    public GlButton(GL10 gl, GlRenderer renderer, GlStyle style, int id, float x, float y) {

        mRenderer = renderer;
        mId = id;
        mStyle = style;

        String str;
        // An id of 0 means no text, so createBitmap receives null.
        if (mId != 0)
            str = (String) mRenderer.mActivity.getText(mId);  // get the string from a resource file
        else
            str = null;

        // create a bitmap corresponding to the style and to String str
        Bitmap bitmap = mStyle.createBitmap(str);
        mSprite = new GlSprite(gl, mRenderer, bitmap);
        mX = x;
        mY = y;
        mWidth_2 = mStyle.mWidth * 0.5f;

        // The height follows the width through the sprite's mHeight_Width ratio; for example, a
        // style width of 0.6 gives mWidth_2 0.3, and a ratio of 0.5 gives mHeight_2 0.15.
        mHeight_2 = mWidth_2 * mSprite.mHeight_Width;
        mVisibility = View.VISIBLE;
        // Only styles with a background make a clickable button; without one, inButtonArea always
        // returns false.
        mIsButton = (mStyle.mBackground != null);
    }

    public static void init() {
    }

    public void draw(GL10 gl) {

        if (mVisibility == View.VISIBLE) {
            mSprite.draw(gl, mX, mY, 0, 0, mWidth_2 * 2, 0);
        }
    }

    public boolean inButtonArea(float x, float y) {

        // Strict comparisons exclude points lying exactly on the edge; the touch must also hit a
        // visible, clickable button.
        if ((x > (mX - mWidth_2)) && (x < (mX + mWidth_2))) {
            if ((y > (mY - mHeight_2)) && (y < (mY + mHeight_2))) {

                if (mVisibility == View.VISIBLE && mIsButton)
                    return true;
            }
        }

        return false;
    }

    public void setVisibility(int visibility) {
        mVisibility = visibility;
    }

    public void setText(GL10 gl, String str) {

        // create a bitmap corresponding to the style and to String str
        Bitmap bitmap = mStyle.createBitmap(str);
        // Only the sprite is replaced; mWidth_2 and mHeight_2 keep their earlier values.
        mSprite = new GlSprite(gl, mRenderer, bitmap);
    }
}
