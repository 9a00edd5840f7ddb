/*
 * Shows the credits screen with the app version in the title, a back button and a rate button. The
 * rate button scales the stored rating threshold and then opens the store listing. It tries the
 * store app first, then the web store page, and shows a toast if neither can be opened. The
 * threshold is read from preferences in onResume and written back in onPause, so a change made by
 * the rate button is saved when the store opens over this screen.
 */
package com.torrarix.kahalagame;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.torrarix.utils.CustomExceptionHandler;
import com.torrarix.utils.Util;

public class ActivityCredits extends AppCompatActivity {

	public int 			thresholdRating;

	/**
	 * Sends the same VIEW intent twice: first with the market: scheme, then with the https store
	 * page. It returns as soon as one of them starts.
	 */
	public static void startRatingActivity(AppCompatActivity activity) {
		// Try Google play
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.torrarix.kahalagame"));
		// activityNotStarted returns false on success, so the negation means "opened, stop here".
		if (!activityNotStarted(activity, intent)) return;
		// Market (Google play) not present get web address
		intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.torrarix.kahalagame"));
		if (!activityNotStarted(activity, intent)) return;
		// Reached only when no installed activity handles either URI.
		Util.toast("Could not open Android market, please install the market app.", Toast.LENGTH_SHORT);
	}

	/**
	 * Returns true only when startActivity throws ActivityNotFoundException. Any other exception
	 * reaches the caller.
	 */
	private static boolean activityNotStarted(AppCompatActivity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		}
		catch (ActivityNotFoundException e) {
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Util.logInitialize(this, Log.INFO, false, R.string.app_name);
		CustomExceptionHandler.init(this, false, "Kalaha");
		setContentView(R.layout.activity_credits);
		App.manageBars(this.getWindow(), false);
		TextView textTitle = findViewById(R.id.textTitle);
		TextView textDate = findViewById(R.id.textDate);
		TextView textAdPolicy = findViewById(R.id.textAdPolicy);
		TextView textRate = findViewById(R.id.textRate);
		Button bBack = findViewById(R.id.buttonBack);
		Button rate = findViewById(R.id.buttonRate);
		bBack.setOnClickListener(v -> finish());
		rate.setOnClickListener(v -> startRating());
		// Must run before the setTextSize calls, because they scale from the reference size this
		// computes and caches.
		App.referenceSizePixel(getResources());
		App.setTextSize(bBack, 0.05f);
		App.setTextSize(rate, 0.05f);
		App.setTextSize(textTitle, 0.06f);
		App.setTextSize(textDate, 0.04f);
		App.setTextSize(textAdPolicy, 0.04f);
		App.setTextSize(textRate, 0.04f);

		bBack.setOnClickListener(view -> finish());
		String version = App.getVersionName(this);
		textTitle.setText("Kalaha Game " + version + "\nby ExampleStudio");
	}

	private void startRating() {
		// Scales the stored threshold, e.g. the default 3000 becomes 3000000, at most
		// Integer.MAX_VALUE; onPause then saves it.
		thresholdRating = (int) Math.min(thresholdRating * 1000L, Integer.MAX_VALUE);
		startRatingActivity(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePreferences();  //Save prefs
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs before the rate button can be pressed, so startRating scales the stored value
		// rather than the field's initial 0.
		restorePreferences();
	}

	public void savePreferences() {
		SharedPreferences pref = getSharedPreferences(App.PREF_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(App.KEY_RATING_THRESHOLD, thresholdRating);
		editor.apply();
	}

	public void restorePreferences() {
		SharedPreferences pref = getSharedPreferences(App.PREF_FILE, MODE_PRIVATE);
		// When the key has never been written, the Statistics default is used.
		thresholdRating = pref.getInt(App.KEY_RATING_THRESHOLD, Statistics.INITIAL_RATING_THRESHOLD);
	}

}
