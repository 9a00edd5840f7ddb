/*
 * Static logging helper: every log overload ends in Log.println under a tag read from resources,
 * drops levels below a threshold, and can post toasts on the UI thread. logInitialize must run
 * first, because log relies on the tag, threshold and activity it stores. versionCode reads the
 * package version code through PackageInfoCompat.
 */
package com.torrarix.utils;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.pm.PackageInfoCompat;

public class Util {
    /**
     * These values match the android.util.Log priorities DEBUG to ERROR (3 to 6), so log can hand
     * them straight to Log.println.
     */
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;

    /**
     * Adding TOAST to a level asks log to toast the message as well; for example, TOAST_WARN is
     * 15.
     */
    public static final int TOAST = 10;
    public static final int TOAST_DEBUG = DEBUG+TOAST;
    public static final int TOAST_INFO = INFO+TOAST;
    public static final int TOAST_WARN = WARN+TOAST;
    public static final int TOAST_ERROR = ERROR+TOAST;

    /**
     * These are below DEBUG; log raises them to priority 2 once they pass the threshold.
     */
    public static final int VERB3 = 0;
    public static final int VERB2 = 1;
    public static final int VERB1 = 2;

    private static AppCompatActivity mActivity;
    private static String mTag;
    private static int mDebugThreshold;
    private static boolean mToastEnabled;

    public static void logInitialize(AppCompatActivity activity, int debugValue, boolean toastEnable, int tag) {
        mActivity = activity;
        mDebugThreshold = debugValue;
        mToastEnabled = toastEnable;
        mTag = activity.getResources().getString(tag);
    }

    private static void log(int level, String subTag, String message) {
        int index=level;
        boolean toast=false;

        // TOAST_INFO (14) becomes index 4, with toast set only if toasts were enabled.
        if(index>=TOAST) {
            toast = mToastEnabled;
            index -= TOAST;
        }

        // The threshold is tested after TOAST is removed, so a threshold of INFO drops both DEBUG
        // and TOAST_DEBUG.
        if (index<mDebugThreshold) return;

        // VERB3 and VERB2 are raised to 2, the verbose priority, before printing.
        if (index < VERB1) index=VERB1;
        String tag="";

        if(subTag!=null){
            tag=subTag + ": ";
        }

        Log.println(index, mTag, tag+message);

        if(toast && mActivity!=null){
            // Each runnable shows its own message, however many are posted before it runs.
            mActivity.runOnUiThread(() -> {
                // mActivity is read again when the runnable runs rather than captured, since
                // logInitialize can replace it in the meantime.
                if(mActivity!=null){
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void log(int level, Class subTag, String message) {
        log(level, subTag.getSimpleName(), message);
    }

    public static void log(int level, Object subTag, String message) {
        if(subTag==null){
            log(level, (String)null, message);
        } else {
            log(level, subTag.getClass().getSimpleName(), message);
        }
    }

    /**
     * Unlike log, this ignores the threshold and mToastEnabled and passes duration to Toast
     * unchanged.
     */
    public static void toast(String message, int duration){
        if(mActivity==null) return;

        mActivity.runOnUiThread(() -> {
            if (mActivity != null) {
                Toast.makeText(mActivity, message, duration).show();
            }
        });
    }

    public static int versionCode(){
        if(mActivity!=null){
            try {
                long version;

                // The PackageInfoFlags overload of getPackageInfo exists only from API 33; older
                // releases use the int-flags one.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    version = PackageInfoCompat.getLongVersionCode(
                        mActivity.getPackageManager().getPackageInfo(
                            mActivity.getPackageName(),
                            PackageManager.PackageInfoFlags.of(0)
                        )
                    );
                } else {
                    version = PackageInfoCompat.getLongVersionCode(
                        mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0)
                    );
                }

                // The long version code is narrowed to int, which keeps only its low 32 bits.
                return (int) version;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Returns 1 before logInitialize has run or when the package lookup fails.
        return 1;
    }
}
