/*
 * Implements LogWriter by appending each message to mimc.log in the app's external files folder.
 * Each message gets a millisecond local timestamp, and the throwable's stack trace follows when
 * one is given. The one-argument form passes a null throwable.
 */
package com.xiaomi.mimc;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timed lines to mimc.log in the app's external files folder.
 */
public class FileLogWriter implements LogWriter {
    private final Context context;

    public FileLogWriter(Context context) {
        this.context = context;
    }

    @Override
    public void log(String msg) {
        log(msg, null);
    }

    @Override
    public synchronized void log(String msg, Throwable t) {
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the message is
        // then dropped.
        if (dir == null) {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(new File(dir, "mimc.log"), true))) {
            out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
        } catch (IOException ex) {
            // no log file, no log
        }
    }
}
