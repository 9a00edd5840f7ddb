/*
 * Renders a Kalaha game with OpenGL ES 1.0. It sizes the world unit from the surface and packs the
 * board, digit and button images into two texture atlases. On each frame it advances the current
 * game's state and draws the game. The first frame that sees a non-null gameSettings builds a new
 * Game or GameTutorial and then clears the field. initChangedSurface rebuilds the sprites. Touches
 * are shifted by the game's animation view position and converted into game coordinates before
 * they reach the game.
 */
package com.torrarix.kahalagame;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PointF;
import android.opengl.GLU;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.torrarix.gl.GlRenderer;
import com.torrarix.gl.GlTable;
import com.torrarix.gl.GlTextureDesc;
import com.torrarix.gl.GlTextureRegion;
import com.torrarix.utils.StatDebug;
import com.torrarix.utils.Util;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SpecRenderer extends GlRenderer {

    /**
     * Divisor of the frame interval passed to Game.animate; at 1 the game runs in real time.
     */
    static private final int ANIMATION_SLOW_DOWN = 1;
    /**
     * Frame gaps of this many seconds or more are not animated. This keeps a stall, or the first
     * frame (when time is still 0), from making the game jump.
     */
    static private final float INTERVAL_ANIMATION_MAX = 0.5f;
    /**
     * Text heights as fractions of the atlas width, indexed by Paint slot. Slots 0 and 1 draw the
     * digit labels and slot 2 draws PLAY and AGAIN; slot 1 also enters the vertical scale in
     * computeToPixel.
     */
    static final public float TEXT_SIZES[] = {0.06f, 0.035f, 0.025f};

    public int idKalaha;
    /**
     * Camera z set in initView: at this distance the 90° view shows one world unit per mToPixel
     * pixels.
     */
    public float zForWidth1;

    private StatDebug stats;

    public GameSettings gameSettings;
    public Game game;

    private long time = 0;

    static private final float DBG_PERIOD = 1.0f;

    private float mDbgCountDown;

    /**
     * Pixels reserved on each side of the surface; computeToPixel subtracts it twice from the
     * width.
     */
    private int horizontalPadding = 0;

    public SpecRenderer(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        stats = new StatDebug();
        if (game != null) {
            // Clearing the position makes onTouchEvent recompute it on the next touch, so it
            // follows the new surface.
            game.animationViewPosition = null;
        }
    }

    @Override
    public float computeToPixel(int widthPixel, int heightPixel) {
        // The height is divided by the scale: 0.5 in the tutorial, otherwise 2 × 0.035 + 0.5 =
        // 0.57. Example: 1080x1920 with no padding gives min(1080, 1920 / 0.57 ≈ 3368) = 1080. The
        // int cast drops the fraction before the value is returned as a float.
        final float scale;
        if (mActivity.getClass() == ActivityTutorial.class) {
            scale = 0.5f;
        } else {
            scale = 2.0f * TEXT_SIZES[1] + 0.5f;
        }
        return (int) Math.min(widthPixel - horizontalPadding * 2, heightPixel / scale);
    }

    @Override
    public void initView(GL10 gl) {

        gl.glViewport(0, 0, mWidthPixel, mHeightPixel);

        gl.glMatrixMode(GL10.GL_PROJECTION); // set matrix to projection mode
        gl.glLoadIdentity(); // reset the matrix to its default state
        // A 90° vertical field of view means the visible half-height at distance d is exactly d
        // world units.
        GLU.gluPerspective(gl, 90, (float) mWidthPixel
                / mHeightPixel, 0.1f, 100);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity(); // reset the matrix to its default state

        // Because half-height equals distance, a distance of 0.5·H/mToPixel shows H/mToPixel
        // units, which is mToPixel pixels per unit. For example, H = 1920 and mToPixel = 1080 give
        // z ≈ -0.889.
        zForWidth1 = -0.5f * mHeightPixel / mToPixel;
        gl.glTranslatef(0, 0, zForWidth1);
    }

    @Override
    public void initChangedSurface(GL10 gl) {
        // initStyles and initMenus have empty bodies here, so only initSprites does work.
        initSprites(gl);
        initStyles();
        initMenus();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Util.log(Log.DEBUG, this, "GlRenderer " + width + "x"
                + height);
        // Marks the renderer not ready before the superclass handles the new size; any frame drawn
        // meanwhile logs the warning in onDrawFrame.
        mIsReady = false;
        super.onSurfaceChanged(gl, width, height);
    }

    GlTextureDesc texture1;
    GlTextureDesc texture2;

    public GlTable textureTable;

    /**
     * The eight marble images, added in this order to the last row of texture2.
     */
    static final public int[] MARBLES_RESOURCES_ID = new int[]{
            R.drawable.marble1,
            R.drawable.marble2, R.drawable.marble3, R.drawable.marble4,
            R.drawable.marble5, R.drawable.marble6, R.drawable.marble7,
            R.drawable.marble8};

    public void prepareTexture1(int idResolution) {

        Resources res = mActivity.getResources();

        final int w;
        final int h;

        // The atlas is as wide as one world unit in pixels and 65 % as high; for example, 1080
        // gives 1080x702.
        w = idResolution;
        h = (int) (0.65f * w);

        texture1 = new GlTextureDesc(w, h);

        if (idResolution <= 1280) {// Utiliser le kalaha 1280
            idKalaha = R.drawable.kalaha_1280;
        } else {
            idKalaha = R.drawable.kalaha_2048;// Utiliser le kalaha 2048
        }

        // The board image is stretched to the full row width (factor 1.0).
        texture1.addRight(new GlTextureRegion(textureTable, res, idKalaha),
                1.0f);

        texture1.nextRow();

        {
            // One white, centered, bold paint per TEXT_SIZES entry, sized from the width. At w =
            // 1080 the sizes are 64.8, 37.8 and 27 px.
            Paint tps[] = new Paint[TEXT_SIZES.length];
            for (int ts = 0; ts < TEXT_SIZES.length; ts++) {
                tps[ts] = new Paint();
                tps[ts].setAntiAlias(true);
                tps[ts].setTextAlign(Paint.Align.CENTER);
                tps[ts].setColor(0xffffffff);
                tps[ts].setFakeBoldText(true);
                tps[ts].setTextSize(TEXT_SIZES[ts] * w);
            }
            textureTable.initTexts(tps, 10);

            // Digits 0 to 9 are rendered only in slots 0 and 1, giving 20 regions; slot 2 holds
            // the button words.
            for (int ts = 0; ts < 2; ts++) {
                for (int label = 0; label < 10; label++) {
                    texture1.addRight(
                            new GlTextureRegion(textureTable, ts, label, ""
                                    + label), GlTextureDesc.KEEP_INITIAL_SIZE);
                }
            }
            texture1.nextRow();
            texture1.addRight(new GlTextureRegion(textureTable, 2, 0, "PLAY"),
                    GlTextureDesc.KEEP_INITIAL_SIZE);
            texture1.addRight(new GlTextureRegion(textureTable, 2, 1, "AGAIN"),
                    GlTextureDesc.KEEP_INITIAL_SIZE);

        }

        // The fill rate is logged only.
        final PointF op1 = texture1.occupancyRate();
        Util.log(Log.VERBOSE, this, "Texture1 : " + op1.x + " % x " + op1.y + " %");
    }

    public void prepareTexture2() {
        Resources res = mActivity.getResources();

        // A fixed 512x1024 atlas, independent of screen size, with three rows: circle; head and
        // ai; then the marbles.
        texture2 = new GlTextureDesc(512, 1024);
        texture2.addRight(new GlTextureRegion(textureTable, res,
                R.drawable.circle), GlTextureDesc.KEEP_INITIAL_SIZE);
        texture2.nextRow();

        texture2.addRight(new GlTextureRegion(textureTable, res,
                R.drawable.head), GlTextureDesc.KEEP_INITIAL_SIZE);
        texture2.addRight(new GlTextureRegion(textureTable, res, R.drawable.ai),
                GlTextureDesc.KEEP_INITIAL_SIZE);
        texture2.nextRow();
        for (int rid : MARBLES_RESOURCES_ID) {
            texture2.addRight(new GlTextureRegion(textureTable, res, rid),
                    GlTextureDesc.KEEP_INITIAL_SIZE);
        }

        final PointF op2 = texture2.occupancyRate();
        Util.log(Log.VERBOSE, this, "Texture2 : " + op2.x + " % x " + op2.y + " %");

    }

    public void initSprites(GL10 gl) {
        // A fresh table on each call keeps regions from an earlier surface out. Each atlas must be
        // fully prepared before initSprite uploads it.
        textureTable = new GlTable();

        prepareTexture1((int) mToPixel);
        texture1.initSprite(gl);

        prepareTexture2();
        texture2.initSprite(gl);

    }

    public void initMenus() {
    }

    public void initStyles() {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        if (!mIsReady) {
            Util.log(Log.WARN, this, "onDrawFrame: mIsReady = false !!! " + this);
        }
        mCycleNb++;

        long newtime = System.currentTimeMillis();
        // The interval is in seconds: a 16 ms frame gives 0.016.
        float interval = (newtime - time) * 0.001f;
        time = newtime;

        if (gameSettings != null) { // Start a new game

            if (gameSettings.tutorial) {
                game = new GameTutorial(this);
            } else {
                game = new Game(this, gameSettings);
            }

            // Clearing the settings means one settings object starts exactly one game.
            gameSettings = null;
        }

        if (game == null) {
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
            return;
        }

        switch (game.getState()) {

            case STARTING:
                // The game leaves STARTING once mCycleNb, incremented each frame above, exceeds
                // 80.
                if (mCycleNb > 80)
                    game.setState(Game.State.RUNNING);
                break;

            case RUNNING:
                // Long gaps (0.5 s or more) skip animation for that frame instead of advancing by
                // a big step.
                if (interval < INTERVAL_ANIMATION_MAX) {
                    game.animate(interval / ANIMATION_SLOW_DOWN);
                }
                break;

            case RESTORED:
                // A restored game passes through STARTING again before running.
                game.setState(Game.State.STARTING);
                break;

            case ENDING:
                game.setState(Game.State.ENDED);
                break;

            default:
                break;

        }

        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        game.draw(gl);

    }

    public void onTouchEvent(float x, float y) {

        if (game == null)
            return;

        if (game.animationViewPosition == null) {
            // The position is computed lazily, including after onSurfaceCreated has cleared it.
            game.initAnimationViewPosition();
        }
        // The offset is removed in pixels before toX/toY convert to game units.
        final float gameX = toX(x - game.animationViewPosition.x);
        final float gameY = toY(y - game.animationViewPosition.y);

        game.actionPointerDown(gameX, gameY);

    }

    public void setHorizontalPadding(int horizontalPadding) {
        // A negative value keeps the previous padding, which is 0 until first set.
        if (horizontalPadding >= 0) {
            this.horizontalPadding = horizontalPadding;
        } else {
            Util.log(Log.WARN, this, "Horizontal padding not yet initialized.");
        }
    }

}
