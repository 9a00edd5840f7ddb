package com.torrarix.gl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

/**
 * This class is about a biggest sprite whose pixels accuracy is kept in this class, preparing the drawing on an OpenGL texture.
 */
public class GlTextureDesc
{
    /**
     * Sentinel for addRight, compared exactly, meaning no resizing.
     */
    public final static float KEEP_INITIAL_SIZE = 100 * 100;

    public int refWidthPix; // Reference width in pixels
    private int refHeightPix; // Reference height in pixels
    private int widthPix; // Texture dimension in pixels
    private int heightPix; // Texture dimension in pixels

    private Point positionRight; // Insertion point of the next region
    private int positionDown; // Bottom of the current row
    public  Bitmap bitmap;
    private Canvas canvas;

    public  GlSprite sprite;
    private RectF envelope;

    /**
     * Constructor
     * @param width Width of the texture' bitmaps.
     * @param height Height of the texture' bitmaps.
     */
    public GlTextureDesc(int width, int height)
    {
        refWidthPix = width;
        refHeightPix = height;
        // Texture sides are rounded up to powers of two as OpenGL ES 1 requires; the reference
        // sizes keep the useful area.
        widthPix = upperPow2(width);
        heightPix = upperPow2(height);
        bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0x00000000);
        canvas = new Canvas(bitmap);
        positionRight = new Point(0, 0);
        positionDown = 0;
        envelope = new RectF(0,0,0,0);
    }

    /**
     * Snaps a coordinate onto the pixel grid of refWidthPix.
     */
    public float aligned(float coord)
    {
        // Snaps down to a multiple of 1/refWidthPix, and the 0.01 absorbs float error just below a
        // whole pixel. With refWidthPix 100, 0.1234 gives 0.12.
        return (float) ((int)(coord * refWidthPix + 0.01f)) / refWidthPix;
    }

    /**
     * Next regions are added in a new row, below the tallest region of the current row.
     */
    public void nextRow()
    {
        positionRight.x = 0;
        positionRight.y = positionDown;
    }

    /**
     * Draw the region's bitmap into the texture bitmap and update a few attributes : rect, height & width.
     * 
     * The region is added to the right of the previous one in the current row.
     *
     * @param reg GlTextureRegion which wants to be inserted into the bitmap and updated
     *             with the rectangle texture coordinates [0,1]
     * @param halfWidth Target size relative to refWidthPix (only downscaling), or KEEP_INITIAL_SIZE
     */
    public void addRight(GlTextureRegion reg, float halfWidth)
    {
        int w = reg.bitmap.getWidth();
        int h = reg.bitmap.getHeight();
        int newW, newH;
        // Both resizing branches aim at a width of halfWidth*refWidthPix, rounding the shorter
        // side first. A 200x100 bitmap with halfWidth 0.5 and refWidthPix 256 becomes 128x64.
        if(halfWidth == KEEP_INITIAL_SIZE)
        {
            newW = w;
            newH = h;
        }
        else if(h >= w)
        {
            newW = (int)(halfWidth * refWidthPix);
            newH = newW * h / w;
        }
        else
        {
            newH = (int)(halfWidth * refWidthPix * h / w);
            newW = newH * w / h;
        }
        // Never enlarge the bitmap
        if(newW <= w)
        {
            w = newW;
            h = newH;
        }
        // Both halves are divided by refWidthPix so the two axes share one unit.
        reg.width_2 = (float) w / refWidthPix / 2;
        reg.height_2 = (float) h / refWidthPix / 2;
        reg.rectPix = new Rect(positionRight.x, positionRight.y, positionRight.x + w, positionRight.y + h);
        // Texture coordinates divide by the power-of-two size, not the reference size.
        reg.rect = new RectF((float)reg.rectPix.left   / widthPix,
                             (float)reg.rectPix.top    / heightPix,
                             (float)reg.rectPix.right  / widthPix,
                             (float)reg.rectPix.bottom / heightPix);
        reg.texture = this;
        canvas.drawBitmap(reg.bitmap, null, reg.rectPix, null);
        // The source is freed here, so a region can be added only once.
        reg.freeBitmap();
        if(positionRight.y + h > positionDown) positionDown = positionRight.y + h;
        positionRight.x += w; // Update x coordinate
        envelope.union(reg.rect);
    }

    public PointF occupancyRate()
    {
        // Percent of the reference size reached by the furthest right and bottom edges. It can
        // exceed 100 because the bitmap is larger than the reference.
        return new PointF(100 * envelope.right * widthPix / refWidthPix, 100 * envelope.bottom * heightPix / refHeightPix);
    }

    /**
     * Create the sprite from the texture bitmap, then free the bitmap.
     */
    public void initSprite(GL10 gl)
    {
        // Call after the last addRight, because the bitmap is recycled and set to null.
        this.sprite = new GlSprite(gl, null, this.bitmap);
        this.bitmap.recycle();
        this.bitmap = null;
    }

    /**
     * Smallest power of two not below index: 0 and 1 give 1, and 300 gives 512.
     */
    public int upperPow2(int index)
    {
        int pow = 1;
        while(pow < index) pow += pow;
        return pow;
    }
}
