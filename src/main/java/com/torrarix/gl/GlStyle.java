package com.torrarix.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * class providing Style with text & background (common for texts of the same 'size')
 * The text and the background image are expressed with a specific dimension in the view.
 */
public class GlStyle
{
    private static final int MIN_TEXTURE_SIZE = 8; // i.e. min 8 pixels high
    private static final int MAX_TEXTURE_SIZE = 1024; // Max texture width in pixels
    private static final float MIN_TEXT_DOWNSIZING = 0.5F;
    private static final float SHIFT_ACCORDING_FONT_SIZE = 0.28F; /// 28%
    private static final float TEXT_MARGIN_IF_BACKGROUND_IMAGE = 0.2F;

    public float mHeight; // Display size (not pixel)
    public float mWidth; // Display size (not pixel)
    private int mHeightPix; // Texture dimension in pixels
    private int mWidthPix; // Texture dimension in pixels
    public float mTextShift; // Horizontal shift of the text, as a part of the texture width
    private Paint mPaint; // Pointer of paint
    public  Bitmap mBackground; // pointer of background (or null)

    // Shadow style common for all text
    private static float sShadowRadius, sShadowSize;
    private static int   sShadowColor;
    public static float sTextRatio = 1.0f; // Points font->pixels
    /**
     * Applies only to styles created afterwards, since the constructor copies the shadow into its
     * Paint. The same holds for sTextRatio.
     */
    public static void setShadow(float radius, float size, int color)
    {
        sShadowRadius = radius;
        sShadowSize = size;
        sShadowColor = color;
    }

    /**
     * Constructor.<br>
     * Uses <code>sTextRatio</code> to scale the displayed text size.<br> 
     * The texture height is the smallest power of two reaching half the displayed height in pixels. 
     * 
     * @param r Renderer.
     * @param heightPoints Text display size.
     * @param widthRatio Ratio between the width and the height of the texture.
     * @param textColor Text color (eg Color.WHITE).
     * @param background Bitmap to draw the text to scale, then to copy to the texture buffer.
     */
    public GlStyle(GlRenderer r, float heightPoints, int widthRatio, int textColor, Bitmap background)
    {
        mBackground = background;

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(textColor);
        mTextShift = 0;

        mHeight = heightPoints * sTextRatio;
        mHeightPix = MIN_TEXTURE_SIZE;
        // The texture height doubles from 8 while it is below half the displayed height in pixels
        // and the width stays under 1024. A threshold of 50 with widthRatio 4 gives 64x256; with
        // widthRatio 16 it stops at 64x1024.
        float threshold = mHeight * MIN_TEXT_DOWNSIZING * r.mToPixel;
        // Powers of 2 ...
        while(mHeightPix < threshold  &&  mHeightPix * widthRatio < MAX_TEXTURE_SIZE)
            mHeightPix <<= 1;
        mWidthPix = mHeightPix * widthRatio;
        mWidth = mHeight * widthRatio;

        // Size of the text (decrease if back. image)
        float textSize = mHeightPix - 2.0f;
        // Two pixels below the texture height, and 60% of that over a background image to leave a
        // margin.
        if(mBackground != null) textSize *= 0.6f;
        mPaint.setTextSize(textSize);
        // A zero radius means no shadow; radius and offsets scale with the text size.
        if(sShadowRadius != 0)
            mPaint.setShadowLayer(sShadowRadius * textSize, sShadowSize * textSize, sShadowSize * textSize, sShadowColor);
    }
    
    /**
     * Create the bitmap of the text, drawn on the background if any.
     *
     * @param text Text to draw, or null for the background only.
     * @return Bitmap to use for the texture.
     */
    public Bitmap createBitmap(String text)
    {
        Bitmap pixels;

        // Case 1 : background image
        if(mBackground != null)
        {
             // Scale to appropriate size
            pixels = Bitmap.createScaledBitmap(mBackground, mWidthPix, mHeightPix, true);
            // createScaledBitmap may return the source itself when the sizes already match.
            // Copying keeps the shared background untouched and gives the Canvas a mutable bitmap.
            if(pixels == mBackground) pixels = mBackground.copy(Bitmap.Config.ARGB_8888, true);  // Null Scale
        }

        // Case 2 : create the default empty image
        else
        {
            pixels = Bitmap.createBitmap(mWidthPix, mHeightPix, Bitmap.Config.ARGB_8888);
            pixels.eraseColor(0x00000000);
        }

        if(text != null)
        {
            final Canvas canvas = new Canvas(pixels);
            // Centred text, shifted by mTextShift of the width. The baseline sits 28% of the text
            // size below the middle, so a 64-pixel texture with 62-point text gives 32 + 17 ≈ 49.
            final float centerX = mWidthPix * (mTextShift + 0.5f);
            final int centerY = (int) (mHeightPix * 0.5f + mPaint.getTextSize() * SHIFT_ACCORDING_FONT_SIZE);
            canvas.drawText(text, centerX, centerY, mPaint);
        }

        return pixels;
    }
}
