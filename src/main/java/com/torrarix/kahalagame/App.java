/*
 * Application subclass that stores itself in a static field for getApp(), and on startup creates a
 * shared Random and SoundEffects and loads the strategy table from assets. It also holds the
 * preference file name, preference keys and setting defaults shared by the activities. Its static
 * helpers size text from a cached reference length, hide the system bars, locate a view within its
 * root, read the package version and check network availability. referenceSizePixel must run
 * before setTextSize, and helpers that call getApp() need onCreate to have run first.
 */
package com.torrarix.kahalagame;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.torrarix.kahalagame.base.StrategySeries;
import com.torrarix.utils.SoundEffects;
import com.torrarix.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public class App extends Application {

	// Default parameters definition

	public final static String  PREF_FILE                  = "prefFile";

	public static final String  CHANNEL_ID_GENERAL         = "General";
	public static final String  CHANNEL_ID_NEW_GAME        = "New game";

	public final static String  KEY_PSEUDO                 = "pseudo";
	public final static String  KEY_VERSION_CODE           = "mVersionCode";
	public final static String  KEY_WON_GAMES              = "wonGames";
	public final static String  KEY_LOST_GAMES             = "lostGames";
	public final static String  KEY_DEUCE_GAMES            = "deuceGames";
	public final static String  KEY_SUM_SCORE              = "sumScore";
	public final static String  KEY_BEST_SERIES            = "maxSeries";
	public final static String  KEY_BEST_CAPTURE           = "maxCapture";
	public final static String  KEY_BEST_ELO               = "bestElo";
	public final static String  KEY_BEST_ELO_UPLOADED      = "bestEloUploaded";
	public final static String  KEY_BEST_SCORE             = "bestScore";
	public final static String  KEY_BEST_REVERSAL          = "minReversal";
	public final static String  KEY_FUNCTION               = "function";
	public final static String  KEY_GAME_STAT              = "gameStat";
	public final static String  KEY_TOTAL_GAMES            = "totalGames";
	public final static String  KEY_OLD_TOTAL_GAMES        = "mTotalGames";
	public final static String  KEY_RATING_THRESHOLD       = "ratingThreashold";
	public final static String  KEY_SINCE_RATING_GAMES     = "sinceRatingGames";
	public final static String  KEY_CURSOR_GAMES           = "cursorGames";
	public final static String  KEY_GAME_DURATION          = "gameDuration";
	public final static String  KEY_GAME_OVER              = "gameOver";
	public final static String  KEY_DATE_ID                = "dateId";
	public final static String  KEY_SHOW_COUNT             = "showCount";
	public final static String  KEY_SHOW_ADVICE            = "showAdvice";
	public final static String  KEY_TOGGLE_SOUND           = "toggleSound";
	public final static String  KEY_PLAYERS                = "players";
	public final static String  KEY_TOGGLE_FIRST_PLAYER    = "toggleFirstPlayer";
	public final static String  KEY_FIRST_PLAYER           = "firstPlayer";
	public final static String  KEY_AI_LEVEL               = "AILevel";
	public final static String  KEY_ENDING_RULE            = "endingRule";
	public final static String  KEY_EMPTY_CAPTURE          = "emptyCapture";
	public final static String  KEY_NB_BY_BOX              = "nbByBox";
	public final static String  KEY_RANDOM_BOXES           = "randomBoxes";
	public final static String  KEY_RANDOM_MOVE            = "randomMove";
	public final static String  KEY_ALREADY_SIGNED_IN      = "alreadySignedIn";
	public final static String  KEY_STROKE                 = "stroke";
	public final static String  KEY_STROKES_NB             = "strokesNb";

	/**
	 * The balls-per-box range is 3 to 7 with default 6, and the AI level range is 1 to 10 with
	 * default 1.
	 */
	public final static int     NB_BALLS_BY_BOX_DEFAULT    = 6;
	public final static int     NB_BALLS_BY_BOX_MIN        = 3;
	public final static int     NB_BALLS_BY_BOX_MAX        = 7;
	public final static int     ENDING_RULE_DEFAULT        = 1;
	public final static int     AI_LEVEL_DEFAULT           = 1;
	public final static int     AI_LEVEL_MIN               = 1;
	public final static int     AI_LEVEL_MAX               = 10;
	public final static boolean SHOW_COUNT_DEFAULT         = true;
	public final static boolean SHOW_ADVICE_DEFAULT        = false;
	public final static boolean RANDOM_MOVE_DEFAULT        = false;
	public final static boolean EMPTY_CAPTURE_DEFAULT      = false;

	/**
	 * ARGB color with alpha 0x40, about 25% opacity, used for the navigation bar.
	 */
	public final static int     NAVIGATION_BAR_COLOR       = 0x40001830;
	/**
	 * A limit in dp on the short side of the screen, above which text grows more slowly than the
	 * screen.
	 */
	private final static float  LINEAR_TEXT_LIMIT         = 480.0f;
	private static App          app;
	/**
	 * Stays 0 until referenceSizePixel runs, and until then every scaled text size is 0.
	 */
	private static float        refSizePix;

	public Random               random;
	public SoundEffects         soundEffects;

	public static App getApp() {
		return app;
	}

	/**
	 * Divides the short side in pixels by a factor that is 1 up to 480 dp and grows with the
	 * square root beyond that. Example: 1080 px at density 2.625 is 411 dp, so the factor is 1 and
	 * the result is 1080. 1600 px at density 2 is 800 dp, so the factor is sqrt(800/480) ≈ 1.291
	 * and the result is about 1239.
	 */
	public static void referenceSizePixel(Resources resources) {
		DisplayMetrics dm = resources.getDisplayMetrics();
		int refSize = Math.min(dm.widthPixels, dm.heightPixels);
		float density = dm.density;
		float sizeDp = refSize / density;
		if(sizeDp > LINEAR_TEXT_LIMIT) sizeDp = (float) Math.sqrt(sizeDp / LINEAR_TEXT_LIMIT);
		else sizeDp = 1.0f;
		refSizePix = refSize / sizeDp;
	}

	public static void setTextSize(TextView text, float scale) {
		// scale is a fraction of the reference length in pixels. Example: 0.05 × 1080 = 54 px.
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, App.getRefSizePix() * scale);
	}

	public static float getRefSizePix() {
		return refSizePix;
	}

	/**
	 * True only if an active network exists and reports Wi-Fi, cellular, Ethernet or Bluetooth
	 * transport. It needs onCreate to have set the static app.
	 */
	public static Boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) App.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
		Network network = connectivityManager.getActiveNetwork();
		if(network == null) return false;
		NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
		return networkCapabilities != null && (
			networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
				networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
	}

	public static void manageBars(Window window, boolean fullScreen) {
		if(window == null) {
			Util.log(Log.ERROR, App.class, "fullScreen on null window");
			return;
		}
		// Reads the system navigation mode, using 0 when the setting is absent. The value is
		// logged.
		int navigationMode = Settings.Secure.getInt(App.getApp().getContentResolver(), "navigation_mode", 0);
		Util.log(Log.VERBOSE, App.class, "Navigation mode  = " + navigationMode);
		WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(window, window.getDecorView());
		if(navigationMode == 0 && !fullScreen) windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		else windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
		// Hidden bars reappear for a short time when the user swipes from a screen edge.
		windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
		window.setNavigationBarColor(NAVIGATION_BAR_COLOR);
	}

	/**
	 * Adds each view's left and top offsets while walking up the parents until the root view,
	 * giving a position relative to the root. Example: a view at (10,20) inside a parent at
	 * (0,100) under the root gives (10,120).
	 */
	public static Point getTopLeft(View view) {
		View rootView = view.getRootView();
		Point topLeft = new Point();
		View v = view;
		while(v != rootView) {
			int left = v.getLeft();
			int top = v.getTop();
			Util.log(Log.VERBOSE, App.class, "view.getLeft()=" + left + "  view.getTop()=" + top);
			topLeft.x += v.getLeft();
			topLeft.y += v.getTop();
			v = (View) v.getParent();
		}
		Util.log(Log.VERBOSE, App.class, "getTopLeft() = " + topLeft);
		return topLeft;
	}

	/**
	 * Uses the PackageInfoFlags overload from API 33 on, and the int-flags overload before that.
	 * It returns "" if the package lookup fails.
	 */
	public static String getVersionName(Activity activity) {
		PackageManager packageManager = activity.getPackageManager();
		String result = "";
		try {
			PackageInfo info;
			if (Build.VERSION.SDK_INT >= 33) {
				info = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0));
			} else {
				info = packageManager.getPackageInfo(activity.getPackageName(), 0);
			}
			result = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	public static int getVersionCode(Activity activity) {
		PackageManager packageManager = activity.getPackageManager();
		int result = 0;
		try {
			PackageInfo info;
			if (Build.VERSION.SDK_INT >= 33) {
				info = packageManager.getPackageInfo(activity.getPackageName(), PackageManager.PackageInfoFlags.of(0));
			} else {
				info = packageManager.getPackageInfo(activity.getPackageName(), 0);
			}
			// The long code carries versionCodeMajor in its upper 32 bits. The int cast keeps only
			// the lower 32 bits, which hold versionCode.
			result = (int) PackageInfoCompat.getLongVersionCode(info);
		} catch (PackageManager.NameNotFoundException e) {
			// Ignore
		}
		return result;
	}

	@Override
	public void onCreate() {
		// Set first, so that code running after this point can reach the instance through
		// getApp().
		app = this;
		// Random
		this.random = new Random();
		// Initialize sound effects
		soundEffects = new SoundEffects(this);
		soundEffects.addSound(R.raw.arpege2, 0.15f);
		soundEffects.addSound(R.raw.waterdrop01, 0.7f);
		soundEffects.addSound(R.raw.waterdrop1, 0.7f);
		soundEffects.addSound(R.raw.play_again, 0.4f);

		// Read strategy table from assets
		InputStream inputStream = null;
		// If opening fails, the stream stays null and is passed to readTable as it is.
		try {
			inputStream = getResources().getAssets().open("Kalaha_tab.bin");
		} catch (IOException e) {
			// ignore
		}
		StrategySeries.readTable(inputStream);
		createNotificationChannel();
		super.onCreate();
	}

	private void createNotificationChannel() {
	}

}
