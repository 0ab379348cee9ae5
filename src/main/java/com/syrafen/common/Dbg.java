/*
 * Sends all app logging under one tag, which tests can filter on. Error lines always go out, and
 * error(Throwable) also logs the stack trace.
 */
package com.syrafen.common;

import android.util.Log;

/**
 * Writes the app's log; d and i only while debuggable.
 */
public final class Dbg
{
    private static final String TAG = "Seldelio";
    /**
     * Starts as Build.DEBUG, and setDebuggable overrides it for the whole process, as
     * MainActivityTest does before it reads the log.
     */
    private static boolean debuggable = Build.DEBUG;

    public static void setDebuggable(boolean d)
    {
        debuggable = d;
    }

    public static void d(String msg)
    {
        if (debuggable)
            Log.d(TAG, msg);
    }

    public static void i(String msg)
    {
        if (debuggable)
            Log.i(TAG, msg);
    }

    public static void e(String msg)
    {
        Log.e(TAG, msg);
    }

    public static void e(Throwable t)
    {
        Log.e(TAG, t.toString(), t);
    }
}
