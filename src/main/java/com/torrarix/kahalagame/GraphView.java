/*
 * Draws one of four progress charts (elo, captures, consecutive-move series, score with running
 * average) on its SurfaceView, from arrays held by the hosting ActivityGraph. update() renders in
 * two passes through the same drawAxis and drawFunction code. The first pass only measures where
 * text would fall and grows envPix. The second shrinks the plot area by that overflow and really
 * paints. drawAxis loads size, table and dateTable from the activity and sets the envelope that
 * xPix and yPix use, so on each pass it must run before drawFunction.
 */
package com.torrarix.kahalagame;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.torrarix.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;

public class GraphView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Ascending 1-2-5 steps from which niceValue picks the score grid spacing.
	 */
	private static final int[] NICE_VALUES = { 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000,
			100000, 200000, 500000, 1000000, 2000000, 5000000 };

	public SurfaceHolder surfaceHolder = null;

	/**
	 * Data-space bounds: x runs from game 1 to the last game, top holds the smallest value and
	 * bottom the largest.
	 */
	private RectF envelope; 
	/**
	 * After the first pass of update these become the plot area, smaller than the surface by the
	 * measured text overflow.
	 */
	public int width, height; //canevas size

	public int totalWidth, totalHeight;
	public int marginLeft, marginTop;

	/**
	 * firstpass makes the draw helpers only measure text. largeGraph is true when the control
	 * panel was hidden at the last surfaceChanged; it drops reference labels and pins the dates
	 * inside the plot.
	 */
	private boolean firstpass, largeGraph;
	/**
	 * Pixel box of the surface, grown by every text bound measured in the first pass; its
	 * overshoot sets the margins.
	 */
	private Rect envPix;
	
	private static final int POINT_TEXT_OFFSET = 10;
	
	private final ActivityGraph activity;

	/**
	 * Reference levels drawn as horizontal lines on the elo chart; an empty label shows only the
	 * number.
	 */
	private enum EloLine {
		BEGINNER(100, ""), 
		GOOD(300, "Good player"), 
		VERY_GOOD(600, "Very good"), 
		MASTER(900, "Master"), 
		GRAND(1200, "Grand Master"), 
		
		ELO1500(1500, "AI level 6"),
		ELO1800(1800, "AI level 9");
		
		public final int val;
		public final String str;
		
		EloLine(int i, String s) { this.val = i; this.str = s; }
	}
		
	/**
	 * Reference levels for the series chart, every 2 moves.
	 */
	private enum SeriesLine {
		ZERO(0, ""), 
		FIRST(2, ""), 
		SERIES(4, "Series"), 
		BIG(6, "Big series"), 
		GREAT(8, "Great series"), 
		HUGE(10, "Huge series"), 
		MAGIC(12, "Magic series"), 
		LAST1(14, ""),
		LAST2(16, ""),
		LAST3(18, ""),
		LAST4(20, "");
		
		public final int val;
		public final String str;
		
		SeriesLine(int i, String s) { this.val = i; this.str = s; }
	}
	
	/**
	 * Reference levels for the capture chart, every 5 balls.
	 */
	private enum CaptureLine {
		ZERO(0, ""), 
		BIG(5, "Big capture"), 
		GREAT(10, "Great capture"), 
		HUGE(15, "Huge capture"), 
		LAST1(20, "");
		
		public final int val;
		public final String str;
		
		CaptureLine(int i, String s) { this.val = i; this.str = s; }
	}

	
	// functions
	private long[] dateTable;
	/**
	 * table and dateTable hold the plotted value and time of game i at index i-1; drawAxis reloads
	 * them and size on every pass.
	 */
	private int[] table;
	private int size;
	
	public GraphView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The context must be an ActivityGraph, or the cast throws ClassCastException.
		activity = (ActivityGraph) context;
		getHolder().addCallback(this);
	}

	static String date(long l) {
		// Formats epoch milliseconds as day/month/year in the default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		return dateFormat.format(new Date(l));
	}

	public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
		Util.log(Log.DEBUG, this, "surfaceChanged(" + w + "," + h + ")");
		this.surfaceHolder = surfaceHolder;
		this.totalWidth = w;
		this.totalHeight = h;
		// largeGraph is refreshed only here, so toggling the panel by touch changes labels only
		// after the next surface change.
		largeGraph = activity.llGraphControl.getVisibility() == GONE;
		
		update();
		
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		Util.log(Log.DEBUG, this, "surfaceCreated()");
		this.surfaceHolder = surfaceHolder;
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
		Util.log(Log.DEBUG, this, "surfaceDestroyed()");
		surfaceHolder = null;
	}

	public void update() {

		// With no surface, between surfaceDestroyed and the next surfaceCreated, nothing is drawn.
		if (surfaceHolder == null) {
			return;
		}
		
		Canvas canvas = surfaceHolder.lockCanvas();
		
		// clean canvas
		firstpass = true;
		width = totalWidth;
		height = totalHeight;
		marginLeft = 0;
		marginTop = 0;
		envPix = new Rect(0, 0, totalWidth - 1, totalHeight - 1);
		canvas.drawColor(Color.BLACK);

		// draw axis
		drawAxis(canvas);

		drawFunction(canvas);
		
		// draw axis, keeping a margin
		marginLeft = -envPix.left + 2;
		width = width - (envPix.width() - width) - 4;
		marginTop = -envPix.top + 2;
		height = height - (envPix.height() - height) - 4;
		// The second pass repeats the same calls, now painting with the new margins.
		firstpass = false;

		drawAxis(canvas);

		drawFunction(canvas);

		surfaceHolder.unlockCanvasAndPost(canvas);
	}


	public boolean onTouchEvent(MotionEvent e) {
		Util.log(Log.VERBOSE, this, "onTouchEvent(): " + e);
		if (activity.llGraphControl.getVisibility() == VISIBLE) {
			activity.llGraphControl.setVisibility(GONE);
		}
		else {
			activity.llGraphControl.setVisibility(VISIBLE);
		}
		
		return super.onTouchEvent(e);
	}
	

	private int xPix(float f) {
		// Maps game 1 to marginLeft and the last game to marginLeft+width.
		return (int) (marginLeft + (f - envelope.left) * width / envelope.width());
	}

	private int yPix(float f) {
		// Maps the largest value (envelope.bottom) to marginTop and the smallest to
		// marginTop+height, so higher values sit higher.
		return (int) (marginTop + (envelope.bottom - f) * height / envelope.height());
	}

	// *************** painting macros

	private void drawText(Canvas canvas, String s, int x, int y, Paint paint) {
		// Measuring pass: bounds are placed at the anchor for the alignment and unioned into
		// envPix. LEFT and RIGHT pad three X on the side away from the anchor, so the overflow
		// includes that extra width.
		if (firstpass) {
			Rect rect = new Rect();
			if (paint.getTextAlign() == Paint.Align.LEFT) {
				paint.getTextBounds(s + "XXX", 0, s.length() + 3, rect);
				rect.offset(x, y);
			}
			if (paint.getTextAlign() == Paint.Align.CENTER) {
				paint.getTextBounds(s, 0, s.length(), rect);
				rect.offset(x - rect.width() / 2, y);
			}
			if (paint.getTextAlign() == Paint.Align.RIGHT) {
				paint.getTextBounds("XXX" + s, 0, s.length() + 3, rect);
				rect.offset(x - rect.width(), y);
			}
			envPix.union(rect);
		}
		else {
			canvas.drawText(s, x, y, paint);
		}
	}

	private void drawLine(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
		// Lines and circles are not measured; they are only painted in the second pass.
		if (!firstpass) {
			canvas.drawLine(x1, y1, x2, y2, paint);
		}
	}

	private void drawCircle(Canvas canvas, float x, float y, float r, Paint paint) {
		if (!firstpass) {
			canvas.drawCircle(x, y, r, paint);
		}
	}

	/*
	 * Returns a nice multiple of a small number. Just in order to draw axis.
	 * (e.g.: returns 10 for 8.76)
	 */
	private int niceValue(float f) {
		// Returns the first entry strictly above f: 8.76 gives 10, 10 gives 20, and anything at or
		// past 5000000 gives 5000000.
		for (int n: NICE_VALUES) {
			if (f < n) {
				return n;
			}
		}
		return NICE_VALUES[NICE_VALUES.length-1];
	}

	private void drawHorizontalAxis(Canvas canvas, Paint paint, int value, String str) {
		// Levels outside the data range are skipped.
		if (envelope.bottom < value || envelope.top > value) {
			return;
		}
		int y = yPix(value);
		drawLine(canvas, 0, y, xPix(envelope.right), y, paint);
		// The value label uses the right-aligned paint from drawAxis, so it ends left of the first
		// game's vertical line.
		drawText(canvas, "" + value, xPix(1) - POINT_TEXT_OFFSET, y - POINT_TEXT_OFFSET, paint);
		if (!largeGraph) {
			drawText(canvas, str, xPix(1) - POINT_TEXT_OFFSET, (int)(y + 0.03f * totalHeight), paint);
		}
	}
	
	private void drawAxis(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffc0c0c0);
		paint.setTextSize(0.03f * totalHeight);
		paint.setTextAlign(Paint.Align.RIGHT);

		String title = "";
		// The score case builds its own filtered tables in drawAxisScore. If the id matches no
		// case, envelope keeps its previous value.
		switch (activity.function) {
		case R.id.radioButtonElo:
			size = activity.size;
			table = activity.eloTable;
			dateTable = activity.dateTable;
			drawAxisElo(canvas, paint);
			title = "Your skill progression (elo)";
			break;
		case R.id.radioButtonCapture:
			size = activity.size;
			table = activity.captureTable;
			dateTable = activity.dateTable;
			drawAxisCapture(canvas, paint);
			title = "Your progression in capturing balls";
			break;
		case R.id.radioButtonSeries:
			size = activity.size;
			table = activity.seriesTable;
			dateTable = activity.dateTable;
			drawAxisSeries(canvas, paint);
			title = "Your progression in consecutive moves";
			break;
		case R.id.radioButtonScoreLinear:
			size = activity.size;
			drawAxisScore(canvas, paint);
			title = "Your score and average score";
			break;
		}

		// The title baseline sits 5% of the plot height below the plot.
		int y = (int)(marginTop + height * 1.05f);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(0.04f * totalHeight);
		drawText(canvas, title, xPix(envelope.centerX()), y, paint);
		
		paint.setColor(0xff8080ff);
		paint.setTextSize(0.03f * totalHeight);
		paint.setStrokeWidth(2);
		// Vertical lines mark the first and last game, from the surface top down to the smallest
		// value.
		drawLine(canvas, xPix(1), 0, xPix(1), yPix(envelope.top), paint);
		drawLine(canvas, xPix(size), 0, xPix(size), yPix(envelope.top), paint);
		
		// In the large layout the first date is left-aligned and the last right-aligned so both
		// stay inside the plot. Otherwise they are centred on the first and last game.
		// With no game to show (the score curve of lost games only), there are no dates.
		if (size == 0) return;
		if (largeGraph) {
			paint.setTextAlign(Paint.Align.LEFT);
		}
		drawText(canvas, date(dateTable[0]), xPix(1), y, paint);

		if (largeGraph) {
			paint.setTextAlign(Paint.Align.RIGHT);
		}
		drawText(canvas, date(dateTable[size-1]), xPix(size), y, paint);
	}

	/*********************************
	 * Axis
	 *********************************/
	private void drawAxisElo(Canvas canvas, Paint paint) {
		// calculate the envelope
		envelope = new RectF(1, EloLine.BEGINNER.val, 1, EloLine.VERY_GOOD.val);
		for (int i = 0; i < size; i++) {
			// Each value is rounded up to the next multiple of 300 before widening, e.g. 1450
			// becomes 1500 and 600 becomes 900. The range never shrinks below 100..600.
			envelope.union(i + 1, (table[i] / EloLine.GOOD.val + 1) * EloLine.GOOD.val);
		}

		for (EloLine e: EloLine.values()) {
			drawHorizontalAxis(canvas, paint, e.val, e.str);
		}
	}

	private void drawAxisScore(Canvas canvas, Paint paint) {
		// consider only games that were not lost
		int i = 0;
		// Counts games with a non-negative diffTable entry to size the filtered arrays.
		for (int j = 0; j < size; j++) {
			if (activity.diffTable[j] >= 0) {
				i++;
			}
		}
		table = new int[i];
		dateTable = new long[i];
		
		// The score range always spans at least 0..2000.
		envelope = new RectF(1, 0, 1, 2000);
		i = 0;
		for (int j = 0; j < size; j++) {
			if (activity.diffTable[j] >= 0) {
				table[i] = activity.scoreTable[j];
				dateTable[i] = activity.dateTable[j];
				envelope.union(i + 1, table[i]);
				i++;
			}
		}

		// The grid step is a nice value above a tenth of the top score, e.g. a max of 3400 gives
		// 340, so the step is 500. drawHorizontalAxis drops lines above the top.
		int y = niceValue(envelope.bottom / 10);
		for (int j = 0; j < 30 * y; j += y) {
			drawHorizontalAxis(canvas, paint, j, "");
		}
		
		// from now on only the filtered games are drawn
		size = i;
	}

		private void drawAxisSeries(Canvas canvas, Paint paint) {
		// calculate the envelope
		envelope = new RectF(1, SeriesLine.ZERO.val, 1, SeriesLine.MAGIC.val);
		for (int i = 0; i < size; i++) {
			// Raw values widen the range beyond the 0..12 floor.
			envelope.union(i + 1, table[i]);
		}
		
		for (SeriesLine s: SeriesLine.values()) {
			drawHorizontalAxis(canvas, paint, s.val, s.str);
		}
	}

	private void drawAxisCapture(Canvas canvas, Paint paint) {
		// calculate the envelope
		envelope = new RectF(1, CaptureLine.ZERO.val, 1, CaptureLine.HUGE.val);
		for (int i = 0; i < size; i++) {
			envelope.union(i + 1, table[i]);
		}

		for (CaptureLine s: CaptureLine.values()) {
			drawHorizontalAxis(canvas, paint, s.val, s.str);
		}
	}

	/*******************
	 * Functions
	 *******************/	
	private void drawFunction(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xffa0ffa0);
		paint.setStrokeWidth(5);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextSize(0.04f * totalHeight);

		switch (activity.function) {
		case R.id.radioButtonElo:
			drawFunctionElo(canvas, paint);
			break;
		case R.id.radioButtonCapture:
			drawFunctionCapture(canvas, paint);
			break;
		case R.id.radioButtonSeries:
			drawFunctionSeries(canvas, paint);
			break;
		case R.id.radioButtonScoreLinear:
			drawFunctionScore(canvas, paint);
			break;
		}
	}
	
	private void drawFunctionElo(Canvas canvas, Paint paint) {
		int minWidth = 0, max = 0, xIni = 0, iMax = 0;

		paint.setTextAlign(Paint.Align.CENTER);
		LinkedList<Integer> maxList = new LinkedList<Integer>();
		// Draws segment i to i+1 and tracks the running maximum. An index is queued for
		// drawMaxText when the maximum rises there, its label fits right of game 1, and the next
		// value does not exceed it. E.g. with 1000, 1200, 1100, index 1 is dropped because its
		// label would start left of game 1, and index 2 is queued.
		for (int i = 1; i <= size; i++) {
			if (i < size) {
				drawLine(canvas, xPix(i), yPix(table[i - 1]), xPix(i + 1), yPix(table[i]), paint);
			}

			int eloVal = table[i - 1];
			if (eloVal > max) {
				max = eloVal;
				minWidth = (int) (paint.measureText("" + eloVal) + 5);
				xIni = xPix(i) - minWidth;
				if (xIni < xPix(1)) {
					minWidth = 0;
				}
				iMax = i;
			}
			if (minWidth > 0) {
				// A higher next value cancels this candidate, and the next iteration takes over as
				// maximum. At i == size the short-circuit avoids reading past the end.
				if (i < size && table[i] > max) {
					minWidth = 0;
				} else if (xPix(i + 1) >= minWidth / 2) {
					maxList.add(iMax);
					minWidth = 0;
				}
			}
		}

		drawMaxText(canvas, maxList, paint);
	}
	
	private void drawFunctionScore(Canvas canvas, Paint paint) {
		int minWidth = 0, max = 0, xIni = 0, iMax = 0;

		paint.setTextAlign(Paint.Align.CENTER);
		LinkedList<Integer> maxList = new LinkedList<Integer>();
		// Averaging weight is 10/size, capped at 0.5, e.g. 40 games give 0.25. With size 0 the
		// division yields Infinity and min picks 0.5, but the loop never runs.
		float t = Math.min(0.5f, 10f / size);
		float ave = size > 0 ? table[0] : 0;
		paint.setStrokeWidth(1);
		Paint paint2 = new Paint();
		paint2.setAntiAlias(true);
		paint2.setColor(0xffffffa0);
		paint2.setStrokeWidth(5);
		
		for (int i = 1; i <= size; i++) {
			if (i < size) {
				float posX1 = xPix(i);
				float posY1 = yPix(table[i - 1]);
				float posX2 = xPix(i + 1);
				float posY2 = yPix(table[i]);
				drawLine(canvas, posX1, posY1, posX2, posY2, paint);
				drawCircle(canvas, xPix(i + 1), yPix(table[i]), 4, paint);
				
				// Exponential moving average started at the first score, drawn as a thick yellow
				// segment beside the thin score line.
				float aveNew = ave * (1 - t) + table[i] * t;
				drawLine(canvas, xPix(i), yPix(ave), xPix(i + 1), yPix(aveNew), paint2);
				ave = aveNew;
			}
			
			int m = table[i - 1];
			if (m > max) {
				max = m; 
				minWidth = (int) (paint.measureText("" + m) + 5);
				
				xIni = xPix(i) - minWidth;
				if (xIni < xPix(1)) {
					minWidth = 0;
				}
				iMax = i;
			}
			if (minWidth > 0) {
				if (i < size && table[i] > max) {
					minWidth = 0;
				} else if (xPix(i + 1) >= minWidth / 2) {
					maxList.add(iMax);
					minWidth = 0;
				}
			}
		}

		drawMaxText(canvas, maxList, paint);
	}
	
	private void drawFunctionSeries(Canvas canvas, Paint paint) {
		int xmax = 0, max = 0, minWidth = 0;
		// Unlike elo and score, labels are drawn directly here. The running maximum is labelled,
		// left-aligned at its point, once the curve has moved a label width to the right without
		// exceeding it.
		for (int i = 1; i < size; i++) {
			drawLine(canvas, xPix(i), yPix(table[i - 1]), xPix(i + 1), yPix(table[i]), paint);
			if (table[i - 1] > max) {
				max = table[i-1];
				xmax = xPix(i);
				minWidth = (int) (paint.measureText("" + max) + 5);
			}
			if ((minWidth > 0) && (table[i] <= max) && (xPix(i + 1) >= xmax + minWidth)) {
				drawText(canvas, "" + max, xmax, yPix(max) - 20, paint);
				minWidth = 0;
			}
		}
	}

	private void drawFunctionCapture(Canvas canvas, Paint paint) {
		int xmax = 0, max = 0, minWidth = 0;
		// Same labelling rule as drawFunctionSeries, applied to capture counts.
		for (int i = 1; i < size; i++) {
			drawLine(canvas, xPix(i), yPix(table[i-1]), xPix(i + 1), yPix(table[i]), paint);
			if (table[i - 1] > max) {
				max = table[i-1];
				xmax = xPix(i);
				minWidth = (int) (paint.measureText("" + max) + 5);
			}
			if ((minWidth > 0) && (table[i] <= max) && (xPix(i + 1) >= xmax + minWidth)) {
				drawText(canvas, "" + max, xmax, yPix(max) - 20, paint);
				minWidth = 0;
			}
		}
	}


	private void drawMaxText(Canvas canvas, LinkedList<Integer> list, Paint paint) {
		Rect lastRect = null;
		// Walks the queued indices from the rightmost. It skips a label that overlaps the last
		// drawn one or covers any curve point between its left and right edges.
		while (!list.isEmpty()) {
			Rect newRect = new Rect();
			int i = list.pollLast();

			int value = table[i - 1];
			String str = "" + value;
			paint.getTextBounds(str, 0, str.length(), newRect);
			int x = xPix(i) - (newRect.width() / 2);
			// The test box sits 10 px above the point, while the text is drawn 20 px above.
			newRect.offset(x, yPix(value) - 10);

			if (lastRect != null && Rect.intersects(lastRect, newRect)) {
				continue;
			}
			
			boolean hit = false;
			// Scans points leftward from i, then rightward from i+1, stopping once past the box
			// edge or after a hit.
			for (int j = i; j >= 1; j--) {
				if (xPix(j) < newRect.left || hit) {
					break;
				}
				
				if (newRect.contains(xPix(j), yPix(table[j - 1]))) {
					hit = true;
				}
			}
			for (int j = i + 1; j <= table.length; j++) {
				if (xPix(j) > newRect.right || hit) {
					break;
				}
				
				if (newRect.contains(xPix(j), yPix(table[j - 1]))) {
					hit = true;
				}
			}

			if (!hit) {
				drawText(canvas, str, xPix(i), yPix(value) - 20, paint);
				lastRect = newRect;
			}
		}
	}
}
