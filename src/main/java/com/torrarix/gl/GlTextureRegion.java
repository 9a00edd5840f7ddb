package com.torrarix.gl;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Description of a bitmap to draw an OpenGL texture.
 * Regions of picture are sliced into a TextureDesc, keeping information about position and dimension.
 * Then the regions can be addressed into the OpenGLES textures for each frame.
 */
public class GlTextureRegion
{
    public Bitmap bitmap; // Source bitmap, freed once drawn into the texture
    public float width_2; // Half-width & Height in rendering
    public float height_2;
    public Rect rectPix; // Rectangle with pixel coordinates for drawing in the bitmap
    public RectF rect; // Rectangle with texture coordinates [0,1]
    public GlTextureDesc texture;

    /**
     * Text
     * Create the Bitmap into memory used by the texture.
     * A margin is required, so the dimension are relative to the height of a digit.
     *
     * @param table The Symbol packet in which the text must refer.
     * @param style Index of the paint of the text displayed.
     * @param i Index of the text in the style.
     * @param text
     */
    public GlTextureRegion(GlTable table, int style, int i, String text)
    {
        // Registered before drawing, so initTexts must already have allocated textTab and
        // paintTab.
        table.textTab[style][i] = this;
        Rect bounds = new Rect();

        // Search the lateral rectangle area needed for the Bitmap
        Paint paint = table.paintTab[style];
        // The height of "0" is the unit. w is half the bitmap width: a 10% margin, plus half the
        // text width, plus one pixel.
        paint.getTextBounds("0", 0, 1, bounds);
        int h = bounds.height();
        paint.getTextBounds(text, 0, text.length(), bounds);
        int w = (int) (h * 0.1f + bounds.width() * 0.5f + 1.0f);

        // Create the Bitmap
        bitmap = Bitmap.createBitmap(w * 2, (int)(0.6f * h) * 2, Bitmap.Config.ARGB_8888); // Create an empty image
        bitmap.eraseColor(0x00000000);
        
        // Draw text into canvas which draws onto bitmap
        final Canvas canvas = new Canvas(bitmap);
        // The bitmap height is twice 0.6h, and the baseline at 1.05h leaves the rest for
        // descenders. x = w is the centre only if the paint aligns text at its centre.
        canvas.drawText(text, w, h * 1.05f, paint);
    } // End write text Bitmap

    /**
     * Region from a drawable resource.
     * @param id Resource Id.
     */
    public GlTextureRegion(GlTable table, Resources res, int id)
    {
        // A second region with the same id replaces the first in the table.
        table.spritesById.put(id, this);
        bitmap = BitmapFactory.decodeResource(res, id);
    }

    public void freeBitmap()
    {
        // The bitmap is null afterwards, so a second call throws.
        bitmap.recycle();
        bitmap = null;
    }
}
