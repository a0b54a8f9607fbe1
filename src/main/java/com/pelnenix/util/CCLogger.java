/*
 * Writes an error-level message under the given tag to the Android log.
 */
package com.pelnenix.util;

import android.util.Log;

public class CCLogger
{
    public static void error(String tag, String message)
    {
        Log.e(tag, message);
    }
}
