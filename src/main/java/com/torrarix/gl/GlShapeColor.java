/*
 * A quad batch in strip layout where each vertex carries 4 color values after its position, and
 * draw renders a clamped range of quads as indexed triangles.
 */
package com.torrarix.gl;

import javax.microedition.khronos.opengles.GL10;

public class GlShapeColor extends GlShape {

    public static final int NB_COORDS_COLOR = 4;

    public GlShapeColor(int nbCoords, int nbQuad) {
        super(nbCoords, NB_COORDS_COLOR, nbQuad, true);
    }

    /**
     * firstQuad is inclusive and lastQuad exclusive. Out-of-range bounds are clamped, and an empty
     * range draws nothing.
     */
    public void draw(GL10 gl, int firstQuad, int lastQuad) {

        if (firstQuad < 0)
            firstQuad = 0;

        if (lastQuad > nbQuad)
            lastQuad = nbQuad;

        if (lastQuad <= firstQuad)
            return;

        // Point to our vertex buffer
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        // The stride spans a whole interleaved vertex; with 2 position coordinates it is 6*4 = 24
        // bytes.
        int stride = nbTotalCoords * FLOAT_SIZE;
        coordBuffer.position(0);
        gl.glVertexPointer(nbCoords, GL10.GL_FLOAT, stride, coordBuffer);
        // The color pointer starts after the position values of the first vertex.
        coordBuffer.position(nbCoords);
        gl.glColorPointer(nbOtherCoords, GL10.GL_FLOAT, stride, coordBuffer);

        // Skips the six indices of each quad before firstQuad.
        indexBuffer.position(firstQuad * 6);
        gl.glDrawElements(GL10.GL_TRIANGLES, (lastQuad - firstQuad) * 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
    }
}
