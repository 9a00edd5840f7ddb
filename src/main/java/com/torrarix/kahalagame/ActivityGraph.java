/*
 * Loads per-game statistics from shared preferences into parallel arrays for a graph view, and
 * keeps track of which graph function is selected. onStart restores the selected radio button and
 * rebuilds the arrays. onStop stores the selection as an index from 0 to 3. A change of selection
 * copies the checked view id into function and asks the GraphView to redraw. Records that cannot
 * be parsed are left out, and size then counts only the entries that were loaded.
 */
package com.torrarix.kahalagame;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.torrarix.utils.CustomExceptionHandler;
import com.torrarix.utils.Util;

public class ActivityGraph extends AppCompatActivity {

	private RadioGroup	rgFunction;
	/**
	 * Holds the checked radio button's view id, not the 0 to 3 index kept in preferences.
	 */
	public int 			function;
	private GraphView	gv;
	public int			size;
	// Statistics
	public long[]		dateTable;
	public int[]		eloTable;
	public int[]		scoreTable;
	public int[]		seriesTable;
	public int[]		captureTable;
	public int[]		diffTable;
	/**
	 * Positions of each value within a game record split on ';'.
	 */
	private static final int   INDEX_DATE    = 25;
	private static final int   INDEX_ELO         = 18;
	private static final int   INDEX_DIFF        = 21;
	private static final int   INDEX_SCORE       = 27;
	private static final int   INDEX_SERIES      = 34;
	private static final int   INDEX_CAPTURE     = 35;
	public LinearLayout llGraphControl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Util.logInitialize(this, Log.INFO, false, R.string.app_name);
		CustomExceptionHandler.init(this, false, "Kalaha");
		setContentView(R.layout.activity_graph);
		App.manageBars(this.getWindow(), false);

		rgFunction = findViewById(R.id.radioGroupFunction);
		gv = findViewById(R.id.viewGraph);
		llGraphControl = findViewById(R.id.linearLayoutGraphControls);
		// RadioGroup.check() also fires this listener when it changes the selection. In
		// restorePreferences that call comes before the statistics arrays are rebuilt.
		rgFunction.setOnCheckedChangeListener((group, checkedId) -> {
			function = checkedId;
			gv.update();
		});
		App.referenceSizePixel(getResources());
		App.setTextSize(findViewById(R.id.radioButtonElo), 0.04f);
		App.setTextSize(findViewById(R.id.radioButtonScoreLinear), 0.04f);
		App.setTextSize(findViewById(R.id.radioButtonSeries), 0.04f);
		App.setTextSize(findViewById(R.id.radioButtonCapture), 0.04f);
	}

	@Override
	protected void onStop() {
		super.onStop();
		savePreferences();
	}

	@Override
	protected void onStart() {
		super.onStart();
		restorePreferences();
	}

	public void savePreferences() {
		Util.log(Log.DEBUG, this, "savePreferences()");
		SharedPreferences pref = getSharedPreferences(App.PREF_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		int id = rgFunction.getCheckedRadioButtonId();
		// Maps each radio id to a stable index, because view ids are not fixed values. If nothing
		// is checked (-1), no key is written and the previous value stays.
		switch(id) {
			case R.id.radioButtonElo:
				editor.putInt(App.KEY_FUNCTION, 0);
				break;
			case R.id.radioButtonScoreLinear:
				editor.putInt(App.KEY_FUNCTION, 1);
				break;
			case R.id.radioButtonSeries:
				editor.putInt(App.KEY_FUNCTION, 2);
				break;
			case R.id.radioButtonCapture:
				editor.putInt(App.KEY_FUNCTION, 3);
				break;
		}
		editor.apply();
	}

	public void restorePreferences() {
		SharedPreferences pref = getSharedPreferences(App.PREF_FILE, MODE_PRIVATE);

		// Function
		int f = pref.getInt(App.KEY_FUNCTION, 0);
		// An unknown stored value leaves the group as it is.
		switch(f) {
			case 0:
				rgFunction.check(R.id.radioButtonElo);
			break;
			case 1:
				rgFunction.check(R.id.radioButtonScoreLinear);
			break;
			case 2:
				rgFunction.check(R.id.radioButtonSeries);
			break;
			case 3:
				rgFunction.check(R.id.radioButtonCapture);
			break;
		}
		// Statistics
		size = pref.getInt(App.KEY_TOTAL_GAMES, 0);
		dateTable = new long[size];
		eloTable = new int[size];
		scoreTable = new int[size];
		seriesTable = new int[size];
		captureTable = new int[size];
		diffTable    = new int[size];
		int n = 0;
		String gameStat;
		for(int i = 0; i < size; i++) {
			try {
				// Records are stored under the key prefix followed by the game number, starting at
				// 0.
				gameStat = pref.getString(App.KEY_GAME_STAT + i, "");
				String[] statArray = gameStat.split(";");
				dateTable[n] = Long.parseLong(statArray[INDEX_DATE]);
				eloTable[n] = Integer.parseInt(statArray[INDEX_ELO]);
				scoreTable[n] = Integer.parseInt(statArray[INDEX_SCORE]);
				seriesTable[n] = Integer.parseInt(statArray[INDEX_SERIES]);
				captureTable[n] = Integer.parseInt(statArray[INDEX_CAPTURE]);
				diffTable[n] = Integer.parseInt(statArray[INDEX_DIFF]);
				n++;
			}
			catch(Exception e) {
				// Unreadable record is skipped
			}
		}
		// From here on, size is the number of usable entries, which can be less than the array
		// lengths.
		size = n;
	}

}
