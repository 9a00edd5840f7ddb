/*
 * A GLSurfaceView that keeps its SpecRenderer and passes each finger-down touch to it on the GL
 * thread as raw screen coordinates. Other touch actions go to the default handling.
 */
package com.torrarix.kahalagame;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.torrarix.utils.Util;

public class GlAnimationView extends GLSurfaceView
{
	private SpecRenderer renderer;

	public GlAnimationView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public GlAnimationView(Context context)
	{
		super(context);
	}

	public void setRenderer(SpecRenderer renderer)
	{
		this.renderer = renderer;
		super.setRenderer(renderer);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Down events are consumed even if queueing fails. With no renderer set, they fall back to
		// the default handling.
		if (renderer != null && event.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			try
			{
				// handled on the renderer thread, with the position read now: the framework
				// recycles the event once this returns
				final float x = event.getRawX(), y = event.getRawY();
				queueEvent(() -> renderer.onTouchEvent(x, y));
			}
			catch (Exception e)
			{
				Util.log(Log.ERROR, this, "EXCEPTION" + " OnTouchEvent() = " + e.getMessage());
			}

			return true;
		}
		else
			return super.onTouchEvent(event);
	}
}
