package com.torrarix.gl;

import android.graphics.Paint;
import android.util.SparseArray;

public class GlTable
{
    /**
     * Indexed [style][text], one row per entry of paintTab; allocated by initTexts.
     */
    public GlTextureRegion[][] textTab; // Array of texts
    public Paint[] paintTab;

    /**
     * GlTextureRegion constructors from resources register here by id.
     */
    public SparseArray<GlTextureRegion> spritesById;

    public GlTable()
    {
        // All loaded Sprites
        spritesById = new SparseArray<>();
    }

    /**
     * Allocate the array which will contain the texts, one row per painting style.
     *
     * @param paint Array of paint descriptor.
     * @param nbText Number of texts per painting style.
     */
    public void initTexts(Paint[] paint, int nbText)
    {
        paintTab = paint;
        textTab = new GlTextureRegion[paint.length][nbText];
    }
}
