package com.torrarix.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;
import android.util.SparseArray;

import com.torrarix.utils.Util;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Sprite which holds one or several pictures (i.e. animated sprite or sprite at different sizes).
 * 
 * Make sure that GlSprite call <b>after</b> GlRenderer creation.<br>
 * And some static attributes need a call to <code>GlSprite.init()</code> (see appropriate method).
 */
public class GlSprite
{
    // Static attributes : need a call to init() at the beginning
    public static FloatBuffer sVertexBuffer; // Sprite common buffers (unique in program)...
    public static FloatBuffer sTextureBuffer;
    /**
     * Filled by every constructor taking a resource id; GlShapeTexture looks sprites up here.
     */
    public static SparseArray<GlSprite> sSpritesById; // All loaded GlSprites

    /**
     * Unit quad centred on the origin, in triangle strip order. draw scales it to the wanted size.
     */
    private static final float sVertices[] = // Use for display the Sprite
    {
        -0.5f, -0.5f, 0.0f,
        -0.5f,  0.5f, 0.0f,
         0.5f, -0.5f, 0.0f,
         0.5f,  0.5f, 0.0f
    };
    /**
     * v is 0 at the top of the picture, so the image's top row lands at y = +0.5.
     */
    private static final float sTexture[] =  // Texture coordinates of the quad
    {
        0.0f, 1.0f,
        0.0f, 0.0f,
        1.0f, 1.0f,
        1.0f, 0.0f
    };

    /**
     * Must run before any sprite is created, since the constructors register into sSpritesById.
     */
    public static void init()
    {
        sSpritesById = new SparseArray<>();

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(sVertices.length * GlShape.FLOAT_SIZE);
        // Direct buffers in native byte order are what GL reads from client memory.
        byteBuf.order(ByteOrder.nativeOrder());
        sVertexBuffer = byteBuf.asFloatBuffer();
        sVertexBuffer.put(sVertices);
        ((Buffer) sVertexBuffer).position(0);

        byteBuf = ByteBuffer.allocateDirect(sTexture.length * GlShape.FLOAT_SIZE);
        byteBuf.order(ByteOrder.nativeOrder());
        sTextureBuffer = byteBuf.asFloatBuffer();
        sTextureBuffer.put(sTexture);
        ((Buffer) sTextureBuffer).position(0);
    }
    /**
     * Sets the shared quad pointers once. Sprite draw calls belong between startDraw and stopDraw
     * and only rebind the texture.
     */
    public static void startDraw(GL10 gl)
    {
        gl.glEnable(GL10.GL_BLEND);
        // GL_ONE as the source factor expects colours already multiplied by alpha.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glEnable(GL10.GL_TEXTURE_2D);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Declares the winding of the shared quad as front-facing.
        gl.glFrontFace(GL10.GL_CW);
        gl.glVertexPointer(GlShape.NB_COORDS_3D, GL10.GL_FLOAT, 0, sVertexBuffer);
        gl.glTexCoordPointer(GlShapeTexture.NB_COORDS_TEXTURE, GL10.GL_FLOAT, 0, sTextureBuffer);
        gl.glColor4f(1,1,1,1);
    }
    public static void stopDraw(GL10 gl)
    {
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisable(GL10.GL_BLEND);
    }

    // Attributes
    private final GlRenderer mRenderer;
    public  int[]    mTexturePtr;
    public  int      mWrap_S; // Repeat or expand the sprite
    public  int      mWidth;
    public  int      mHeight;
    public  float    mHeight_Width;

    // Methods

    /**
     * Constructor of sprite to be displayed on absolute area : one sprite can be used to display on several areas in screen.<br>
     * Several textures of decreasing size (halved each time) are loaded, the best one being chosen when drawing.<br> 
     *
     * @param r  Rendering class.
     * @param resourceId Resource Id of the image R.drawable.sprite.
     * @param sceneWidth Smallest displayed size, which sets the number of textures.
     * @param sceneHeight Largest displayed size, which sets the width of the biggest texture.
     */
    public GlSprite(GL10 gl, GlRenderer r, int resourceId, float sceneWidth, float sceneHeight)
    {
        mRenderer = r;
        sSpritesById.put(resourceId, this);
        mWrap_S = GL10.GL_CLAMP_TO_EDGE;

        Util.log(Log.VERBOSE, this, "Before decodeResource");
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Keeps the file's pixel size instead of scaling it by screen density, so the widths below
        // are real texture pixels.
        opt.inScaled = false;
        Bitmap bitmap = BitmapFactory.decodeResource(
                r.mContext.getResources(),
                resourceId, opt);
        Util.log(Log.VERBOSE, this, "After decodeResource");
        float s = sceneWidth * r.mToPixel;
        float t = sceneHeight * r.mToPixel;
        // The bitmap width is halved while the largest displayed size still fits in half of it;
        // further halvings are added while the smallest size does. For example, a bitmap 512 wide
        // with t=100 and s=20 gives textures of 128, 64 and 32 pixels.
        int w = bitmap.getWidth();
        while (t <= w * 0.5f) w /= 2;
        int mipMapSize = 1, i = w;
        while (s <= i * 0.5f) { i /= 2; ++mipMapSize; }
        int m = 1;

        mTexturePtr = new int[mipMapSize];
        gl.glGenTextures(mipMapSize, mTexturePtr, 0);
        mWidth = w;
        // The height follows the bitmap's aspect, using integer division.
        mHeight = mWidth * bitmap.getHeight() / bitmap.getWidth();
        mHeight_Width = (float) mHeight / mWidth;

        for(i = 0; i < mipMapSize; ++i)
        {
            Util.log(Log.VERBOSE, this, "Sprite " +(i+1)+ "/" +mipMapSize+ ":" +(mWidth / m)+ "x" +(mHeight / m));
            // When no halving was needed, the unscaled bitmap is uploaded as is.
            load(gl, i, mWidth / m != bitmap.getWidth() ?
                    Bitmap.createScaledBitmap(bitmap, mWidth / m, mHeight / m, false) :
                    bitmap);
            m *= 2;
        }
    }
    /**
     * Public access to the texture loading.
     */
    public void loadPublic(GL10 gl, int i, Bitmap bitmap)
    {
        load(gl,i,bitmap);
    }

    /**
     * Constructor
     * The bitmap is sliced into a grid of animSprite rows and grainSprite columns, one texture per cell.
     */
    public GlSprite(GL10 gl, GlRenderer r, int resourceId, int animSprite, int grainSprite)
    {
        mRenderer = r;
        sSpritesById.put(resourceId, this);
        mWrap_S = GL10.GL_CLAMP_TO_EDGE;

        // Cells are stored row by row: row j, column i goes to texture i + j*grainSprite. Pixels
        // left over by the integer division are dropped.
        Bitmap b = BitmapFactory.decodeResource(r.mContext.getResources(), resourceId);
        mWidth        = b.getWidth() / grainSprite;
        mHeight       = b.getHeight() / animSprite;
        mHeight_Width = (float) mHeight / mWidth;

        int mipMapSize = animSprite * grainSprite;
        mTexturePtr = new int[mipMapSize];
        gl.glGenTextures(mipMapSize, mTexturePtr, 0);
        for(int j = 0; j < animSprite; ++j)
            for(int i = 0; i < grainSprite; ++i)
                load(gl, i + j * grainSprite,
                        Bitmap.createBitmap(b, i*mWidth, j*mHeight, mWidth, mHeight));
    }

    /**
     * Constructor
     * The dimensions of the sprite are set by the given Bitmap.
     */
    public GlSprite(GL10 gl, GlRenderer r, Bitmap b)
    {
        mRenderer = r;
        // Not registered in sSpritesById, so this sprite is reachable only through the object
        // itself.
        mWrap_S = GL10.GL_CLAMP_TO_EDGE;

        mWidth        = b.getWidth();
        mHeight       = b.getHeight();
        mHeight_Width = (float) mHeight / mWidth;

        mTexturePtr = new int[1];
        gl.glGenTextures(1, mTexturePtr, 0);
        load(gl, 0, b);
    }

    /**
     * Binds the texture slot i and uploads the bitmap into it.
     */
    private void load(GL10 gl, int i, Bitmap b)
    {
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexturePtr[i]);
        // Only level 0 is uploaded, so the minifying filter must not use a mipmap mode, or the
        // texture would be incomplete.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
        // mWrap_S is read at upload time. The constructors upload with clamping, so a new value
        // affects only later loadPublic calls.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, mWrap_S);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, b, 0);
    }

    final static int BEST_TEXTURE = -1;
    public final int bestTextureIndex(float half_diameter)
    {
        // Ratio of displayed pixels to the largest texture width. Each step halves the texture,
        // doubling the ratio. With mWidth 128 and 20 displayed pixels the ratio goes 0.156, 0.31,
        // 0.625, giving index 2. The result ranges from 0 to mTexturePtr.length - 1, the smallest.
        float pixelRatio = half_diameter * mRenderer.mToPixel / mWidth;
        int i = 0;
        while(i < mTexturePtr.length - 1 && pixelRatio <= 0.5f)
        {
            i++;
            pixelRatio *= 2;
        }
        return i;
    }

    /**
     * Drawing methods. They take the texture index in parameters.
     *
     * @param x Center
     * @param numTexture Numero in the array, or BEST_TEXTURE to choose it from the displayed size.
     * @param half_diameter Size of the drawn texture
     * @param rotationDeg Degree of rotation
     */
    public void draw(GL10 gl, float x, float y, float z, int numTexture, float half_diameter, float rotationDeg)
    {
        final int texturePtrToDraw = (numTexture == BEST_TEXTURE) ?
                bestTextureIndex(half_diameter) :
                numTexture;

        // Scaling applies first, then rotation about the centre, then translation, so the aspect
        // is set before rotating. The matrix stack keeps the caller's transform.
        gl.glPushMatrix();
        gl.glTranslatef(x, y, z);
        gl.glRotatef(rotationDeg,0,0,1);
        gl.glScalef(half_diameter, half_diameter * mHeight_Width, 1);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexturePtr[texturePtrToDraw]);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, sVertices.length / GlShape.NB_COORDS_3D);
        gl.glPopMatrix();
    }
}
