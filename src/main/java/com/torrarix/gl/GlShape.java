/*
 * Builds a batch of quads for GL drawing. Callers push floats one by one with addCoordinate, and
 * each vertex is interleaved as nbCoords position values followed by nbOtherCoords extra values.
 * Once exactly the preallocated count has been added, endDefinition copies the floats into a
 * direct, native-order buffer and builds the triangle index buffer on its first successful call
 * only. In adjacent mode the quads form a strip with 2*(nbQuad+1) shared vertices; otherwise each
 * quad has 4 vertices of its own.
 */
package com.torrarix.gl;

import android.util.Log;

import com.torrarix.utils.Util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GlShape {

    public static final int NB_COORDS_2D = 2;
    public static final int NB_COORDS_3D = 3;
    public static final int FLOAT_SIZE = 4;
    public static final int SHORT_SIZE = 2;

    public int nbQuad;
    protected FloatBuffer coordBuffer;
    protected ShortBuffer indexBuffer;
    protected float[] coordBuf;
    protected int coordIndex;
    private short[] indexBuf;
    protected int nbCoords;
    protected int nbOtherCoords;
    protected int nbTotalCoords;
    private final boolean adjacentQuad;

    /**
     * GL reads from direct buffers in native byte order, and the position is reset to 0 so reading
     * starts at the first value.
     */
    public static FloatBuffer makeFloatBuffer(float[] coords) {

        ByteBuffer coordByteBuffer = ByteBuffer.allocateDirect(coords.length * FLOAT_SIZE);
        coordByteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer coordBuffer = coordByteBuffer.asFloatBuffer();

        coordBuffer.put(coords);
        coordBuffer.position(0);

        return coordBuffer;
    }

    public static ShortBuffer makeShortBuffer(short[] coords) {

        ByteBuffer indexByteBuffer = ByteBuffer.allocateDirect(coords.length * SHORT_SIZE);
        indexByteBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer indexBuffer = indexByteBuffer.asShortBuffer();

        indexBuffer.put(coords);
        indexBuffer.position(0);

        return indexBuffer;
    }

    public GlShape(int nbCoords, int nbOtherCoords, int nbQuad, boolean adjacentQuad) {

        this.nbCoords = nbCoords;
        this.nbOtherCoords = nbOtherCoords;
        this.nbQuad = nbQuad;
        this.adjacentQuad = adjacentQuad;
        nbTotalCoords = nbCoords + nbOtherCoords;
        // For example, 2 position and 4 color values per vertex with 3 adjacent quads give 6*2*4 =
        // 48 floats, while separate quads would need 6*4*3 = 72.
        if (adjacentQuad)
            this.coordBuf = new float[nbTotalCoords * 2 * (nbQuad + 1)];
        else
            this.coordBuf = new float[nbTotalCoords * 4 * nbQuad];
        // Each quad takes two triangles, so six indices.
        this.indexBuf = new short[nbQuad * 6];
        coordIndex = 0;
    }

    public void addCoordinate(float coord) {
        // Pushing more values than were preallocated throws an ArrayIndexOutOfBoundsException.
        coordBuf[coordIndex] = coord;
        ++coordIndex;
    }

    public void endDefinition() {

        // On a count mismatch, nothing is built and the earlier buffers, if any, stay in place.
        if (coordBuf.length != coordIndex) {
            Util.log(Log.ERROR, this, "Not enough points :" + coordIndex + " < " + coordBuf.length);
            return;
        }
        coordBuffer = makeFloatBuffer(coordBuf);

        // REUSE INDEX BUFFER
        if (indexBuffer != null)
            return; // indexBuffer has already been created, only coordBuffer is updated

        int i = 0;
        for (int q = 0; q < nbQuad; ++q) {
            // Quad q uses the strip vertices 2q and 2q+1 with the next pair, 2q+2 and 2q+3; for q
            // = 0 the triangles are (0,1,3) and (0,2,3).
            if (adjacentQuad) {
                indexBuf[i++] = (short) (2 * q);
                indexBuf[i++] = (short) (2 * q + 1);
                indexBuf[i++] = (short) (2 * q + 3);
                indexBuf[i++] = (short) (2 * q);
                indexBuf[i++] = (short) (2 * q + 2);
                indexBuf[i++] = (short) (2 * q + 3);
            } else {
                // For q = 0 the triangles are (0,1,2) and (1,2,3) over the quad's own four
                // vertices.
                indexBuf[i++] = (short) (4 * q);
                indexBuf[i++] = (short) (4 * q + 1);
                indexBuf[i++] = (short) (4 * q + 2);
                indexBuf[i++] = (short) (4 * q + 1);
                indexBuf[i++] = (short) (4 * q + 2);
                indexBuf[i++] = (short) (4 * q + 3);
            }
        }
        indexBuffer = makeShortBuffer(indexBuf);
        indexBuf = null;            // no longer needed
    }

    /**
     * The shared coordBuffer's position is moved and the buffer itself is returned, so every
     * caller sees the same position.
     */
    public FloatBuffer getFloatBuffer(int vertexIndex, int coordOffset) {

        coordBuffer.position(vertexIndex * nbTotalCoords + coordOffset);
        return coordBuffer;
    }
}
