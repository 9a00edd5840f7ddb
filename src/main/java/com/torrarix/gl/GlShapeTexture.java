/*
 * Builds batches of textured quads in the interleaved vertex buffer from GlShape and draws them
 * with the texture of one GlSprite. Each vertex holds nbCoords position floats and then two
 * texture floats. The add methods append four vertices per quad through coordIndex, and the update
 * methods rewrite one quad in place through getFloatBuffer. Every quad uses the same vertex order:
 * bottom-left, top-left, bottom-right, top-right. draw then renders a range of quads with six
 * indices each from indexBuffer.
 */
package com.torrarix.gl;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * GlShape with textured objects.
 * 
 * Each object is a quad centered on (x,y) or (x,y,z).<br>
 * <code>dimX</code> and <code>dimY</code> are the half of the quad's width and height.<br>
 */
public class GlShapeTexture extends GlShape
{
    /**
     * Texture coordinates (s,t) stored after the position floats of each vertex.
     */
    public static final int NB_COORDS_TEXTURE = 2;

    /**
     * GL texture name taken from slot 0 of the sprite, so a sprite with several textures is drawn
     * only with its first one.
     */
    private final int textureId;

    /**
     * Constructor
     *
     * @param nbCoords        Position coordinates per vertex : 2 with (x,y) - 3 with (x,y,z)
     * @param nbQuad          Maximum number of objects.
     * @param hasIndices      Vertex reused by building quad with triangles.
     * @param spriteId        Resource ID of an already loaded GlSprite.
     */
    public GlShapeTexture(int nbCoords, int nbQuad, boolean hasIndices, int spriteId)
    {
        super(nbCoords, NB_COORDS_TEXTURE, nbQuad, hasIndices);
        // The sprite must already be constructed, because its constructor is what registers it in
        // sSpritesById under this resource id.
        textureId = GlSprite.sSpritesById.get(spriteId).mTexturePtr[0];
    }

    /**
     * Constructor
     *
     * @param nbCoords        Position coordinates per vertex : 2 with (x,y) - 3 with (x,y,z)
     * @param nbQuad          Maximum number of objects.
     * @param hasIndices      Vertex reused by building quad with triangles.
     * @param tex             Texture.
     */
    public GlShapeTexture(int nbCoords, int nbQuad, boolean hasIndices, GlSprite tex)
    {
        super(nbCoords, NB_COORDS_TEXTURE, nbQuad, hasIndices);
        textureId = tex.mTexturePtr[0];
    }

   /**
    * Draws quads from offQuad up to but not including endQuad.
    */
   public void draw(GL10 gl, int offQuad, int endQuad)
    {
        // Clamps the range. With nbQuad 10, draw(gl, -2, 15) draws quads 0 to 9. An empty range
        // returns before any GL state is changed.
        if (offQuad < 0) offQuad = 0;
        if (endQuad > nbQuad) endQuad = nbQuad;
        if (endQuad <= offQuad) return;

        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);

        // Byte distance between vertices. In 3D it is (3 + 2) * 4 = 20.
        int stride = nbTotalCoords * FLOAT_SIZE;
        ((Buffer) coordBuffer).position(0);
        gl.glVertexPointer(nbCoords, GL10.GL_FLOAT, stride, coordBuffer);

        ((Buffer) coordBuffer).position(nbCoords);
        // The buffer position set just above makes the texture pointer start after the first
        // vertex's position floats, and the shared stride keeps it in step.
        gl.glTexCoordPointer(nbOtherCoords, GL10.GL_FLOAT, stride, coordBuffer);

        ((Buffer) indexBuffer).position(offQuad * 6);
        // Two triangles per quad need six indices. Moving the index buffer's start selects the
        // first quad to draw.
        gl.glDrawElements(GL10.GL_TRIANGLES ,(endQuad - offQuad)*6, GL10.GL_UNSIGNED_SHORT, indexBuffer);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
        gl.glDisable(GL10.GL_ALPHA_TEST);
    }
    /***********************************
     ****** Add object in Buffers ******
     ***********************************/
    public void addXYST(float x, float y, float dimX, float dimY, GlTextureRegion reg)
    {
        // Bottom corners take rect.bottom and top corners take rect.top, matching the row order of
        // the bitmap packed by GlTextureDesc.
        coordBuf[coordIndex++] = x - dimX;    coordBuf[coordIndex++] = y - dimY;
        coordBuf[coordIndex++] = reg.rect.left;  coordBuf[coordIndex++] = reg.rect.bottom;
        coordBuf[coordIndex++] = x - dimX;    coordBuf[coordIndex++] = y + dimY;
        coordBuf[coordIndex++] = reg.rect.left;  coordBuf[coordIndex++] = reg.rect.top;
        coordBuf[coordIndex++] = x + dimX;    coordBuf[coordIndex++] = y - dimY;
        coordBuf[coordIndex++] = reg.rect.right; coordBuf[coordIndex++] = reg.rect.bottom;
        coordBuf[coordIndex++] = x + dimX;    coordBuf[coordIndex++] = y + dimY;
        coordBuf[coordIndex++] = reg.rect.right; coordBuf[coordIndex++] = reg.rect. top;
    }
    public void addXYST(float x, float y, float dimX, GlTextureRegion reg)
    {
        // dimY keeps the region's aspect ratio. With width_2 0.1, height_2 0.05 and dimX 0.4, dimY
        // is 0.2.
        addXYST(x, y, dimX, dimX * reg.height_2 / reg.width_2, reg);
    }
    
    public void addXYZST(float x, float y, float z, float dimX, float dimY, GlTextureRegion reg)
    {
        coordBuf[coordIndex++] = x - dimX;    coordBuf[coordIndex++] = y - dimY;    coordBuf[coordIndex++] = z;
        coordBuf[coordIndex++] = reg.rect.left;  coordBuf[coordIndex++] = reg.rect.bottom;
        coordBuf[coordIndex++] = x - dimX;    coordBuf[coordIndex++] = y + dimY;    coordBuf[coordIndex++] = z;
        coordBuf[coordIndex++] = reg.rect.left;  coordBuf[coordIndex++] = reg.rect.top;
        coordBuf[coordIndex++] = x + dimX;    coordBuf[coordIndex++] = y - dimY;    coordBuf[coordIndex++] = z;
        coordBuf[coordIndex++] = reg.rect.right; coordBuf[coordIndex++] = reg.rect.bottom;
        coordBuf[coordIndex++] = x + dimX;    coordBuf[coordIndex++] = y + dimY;    coordBuf[coordIndex++] = z;
        coordBuf[coordIndex++] = reg.rect.right; coordBuf[coordIndex++] = reg.rect. top;
    }
    public void addXYZST(float x, float y, float z, float dimX, GlTextureRegion reg)
    {
        addXYZST(x, y, z, dimX, dimX * reg.height_2 / reg.width_2, reg);
    }

    /**************************************
    ****** Refresh objects in Buffers ******
    **************************************/
   public void updateXY(int i, float x, float y, float dimX, float dimY)
   {
       // Converts the quad index into the index of its first vertex, since each quad has four
       // vertices.
       i *= 4;
       // Only the position floats are written, so the texture coordinates already stored for the
       // quad stay as they were.
       getFloatBuffer(i++,0).put(x - dimX).put(y - dimY);
       getFloatBuffer(i++,0).put(x - dimX).put(y + dimY);
       getFloatBuffer(i++,0).put(x + dimX).put(y - dimY);
       getFloatBuffer(i  ,0).put(x + dimX).put(y + dimY);
   }
   public void updateXY(int i, float x, float y, float dimXY)
   {
       updateXY(i,x,y,dimXY,dimXY);
   }

   public void updateXYZ(int i, float x, float y, float z, float dimX, float dimY)
   {
       i *= 4;
       getFloatBuffer(i++,0).put(x - dimX).put(y - dimY).put(z);
       getFloatBuffer(i++,0).put(x - dimX).put(y + dimY).put(z);
       getFloatBuffer(i++,0).put(x + dimX).put(y - dimY).put(z);
       getFloatBuffer(i  ,0).put(x + dimX).put(y + dimY).put(z);
   }
   public void updateXYZ(int i, float x, float y, float z, float dimXY)
   {
       updateXYZ(i,x,y,z,dimXY,dimXY);
   }

   /**
    * Writes a complete vertex with z 0 and texture floats, so it fits only a layout with three
    * position floats.
    */
   public void updateXYZST(int i, float x, float y, GlTextureRegion reg, boolean flip)
   {
       // Snaps the quad's left edge to the texture's pixel grid and then adds back the half-width.
       // With refWidthPix 100, x 0.237 and width_2 0.05, the edge 0.187 becomes 0.18, so x becomes
       // 0.23.
       x = reg.texture.aligned(x - reg.width_2) + reg.width_2;
       y = reg.texture.aligned(y - reg.height_2) + reg.height_2;
       FloatBuffer buf = getFloatBuffer(i*4,0);
       // Flipping negates both half-sizes. This mirrors the image on both axes, which turns it by
       // 180 degrees.
       float dimX = flip ? -reg.width_2 : reg.width_2;
       float dimY = flip ? -reg.height_2 : reg.height_2;

       buf.put(x - dimX); buf.put(y - dimY); buf.put(0.0f);
       buf.put(reg.rect.left);  buf.put(reg.rect.bottom);
       buf.put(x - dimX); buf.put(y + dimY); buf.put(0.0f);
       buf.put(reg.rect.left);  buf.put(reg.rect.top);
       buf.put(x + dimX); buf.put(y - dimY); buf.put(0.0f);
       buf.put(reg.rect.right); buf.put(reg.rect.bottom);
       buf.put(x + dimX); buf.put(y + dimY); buf.put(0.0f);
       buf.put(reg.rect.right); buf. put(reg.rect.top);
   }
}
