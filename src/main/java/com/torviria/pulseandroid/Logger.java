/*
 * Writes the SDK's messages to Logcat under one tag: debug messages only after logging is enabled,
 * and error messages unless they are suppressed.
 */
package com.torviria.pulseandroid;

import android.util.Log;

public class Logger
{
    private static final String TAG = "Pulse";
    /**
     * Off by default, so log() writes nothing until setLogsEnabled(true) is called.
     */
    private static volatile boolean logsEnabled = false;
    private static volatile boolean errorSuppress = false;

    public static void log(String message)
    {
        if (logsEnabled) {
            Log.d(TAG, message);
        }
    }

    public static void logError(String message)
    {
        if (!errorSuppress) {
            Log.e(TAG, message);
        }
    }

    public static void setLogsEnabled(boolean value)
    {
        logsEnabled = value;
    }

    public static void setErrorSuppress(boolean value)
    {
        errorSuppress = value;
    }
}
