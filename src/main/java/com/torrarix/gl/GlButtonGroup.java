/*
 * Keeps an ordered list of buttons, spaces them vertically, and reports which one a touch point
 * falls in.
 */
package com.torrarix.gl;

import java.util.ArrayList;
import java.util.Iterator;

import javax.microedition.khronos.opengles.GL10;

public class GlButtonGroup {
    private GlRenderer mRenderer;

    public ArrayList<GlButton> mButtons;

    static final float TEXT_SIZE = 40.0f;

    public GlButtonGroup(GlRenderer renderer) {

        mRenderer = renderer;
        mButtons = new ArrayList<GlButton>();
    }

    public static void init() {
    }

    public void add(GlButton button) {
        mButtons.add(button);
    }

    public void addMenuButton(GL10 gl, GlStyle style, int id) {

        GlButton button = new GlButton(gl, mRenderer, style, id, 0, 0);
        mButtons.add(button);
    }

    /**
     * Buttons keep list order from top to bottom, spaced evenly and symmetric about y = 0, and
     * each mY is scaled by height. For example, with three buttons y takes 2/3, 0 and -2/3; an
     * empty list skips the loop.
     */
    public void distribute(float height) {

        int nb = mButtons.size();

        float delta = 2.0f / nb;
        float y = ((float) nb - 1.0f) / nb;

        for (Iterator<GlButton> i = mButtons.iterator(); i.hasNext();) {
            GlButton btn = i.next();
            btn.mY = y * height;
            y -= delta;
        }
    }

    /**
     * The first matching button in list order wins, and null means no visible, clickable button
     * contains the point.
     */
    public GlButton buttonTouched(float x, float y) {

        for (Iterator<GlButton> i = mButtons.iterator(); i.hasNext();) {
            GlButton button = i.next();

            if (button.inButtonArea(x, y))
                return button;
        }

        return null;
    }
}
