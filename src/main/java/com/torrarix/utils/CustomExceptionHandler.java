package com.torrarix.utils;

import android.text.format.DateFormat;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;

// Saves the stacktrace of any uncaught exception produced at runtime.
// The stacktrace will be saved in the app's external files directory as file_dd_MM_yyyy_kk_mm_ss.txt
public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private String localPath;

    public static void init(AppCompatActivity app, boolean debug, String file) {
        if (debug) {
            // The instanceof check stops a second init from wrapping this handler around itself,
            // so only one is installed per process.
            if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {

                File path = app.getExternalFilesDir(null);
                // Without an external files directory there is nowhere to write, so no handler is
                // installed.
                if (path == null)
                    return;

                // localPath is a file name prefix, not a directory: the date string and ".txt" are
                // appended to it when a crash is written.
                Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(path.getPath() + "/" + file + "_"));
            }
        }
    }

    private CustomExceptionHandler(String localPath) {
        this.localPath = localPath;
        // Read before init installs this handler, so it holds the previous one.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    // This method here is called whenever an unhandled exception occurs
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();

        printWriter.close();
        // File name is the date and time of the crash, appended to the prefix
        String filename = date() + ".txt";

        // Now calling the method to write the file
        if (localPath != null) {
            writeToFile(stacktrace, filename);
        }

        // Passing on to the previous handler after writing keeps the normal crash behaviour.
        defaultUEH.uncaughtException(t, e);
    }

    // The following method creates a file and writes the given exception to it
    private void writeToFile(String stacktrace, String filename) {

        try (BufferedWriter writer = new BufferedWriter(new FileWriter(localPath + filename))) {

            writer.write(stacktrace);
            writer.flush();

        } catch (Exception ee) {

            // Writing failed: uncaughtException still passes the original exception on to the
            // default handler
            ee.printStackTrace();

        }
    }

    public static CharSequence date() {
        // Underscores keep the result usable in a file name. Two crashes in the same second get
        // the same name, and FileWriter then replaces the earlier file.
        return DateFormat.format("dd_MM_yyyy_kk_mm_ss", Calendar.getInstance());
    }
}
