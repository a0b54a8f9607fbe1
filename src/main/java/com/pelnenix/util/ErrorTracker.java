/*
 * Looks up this package's own ApplicationInfo with its meta-data and returns one string from that
 * meta-data, or null when the package lookup fails.
 */
package com.pelnenix.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ErrorTracker
{
    /**
     * The build sha is the application's "build_sha" meta-data in the manifest.
     */
    public static String loadBuildVersionFromBundle(Context context)
    {
        try
        {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData.getString("build_sha");
        }
        catch(PackageManager.NameNotFoundException e)
        {
            // Reached only when the package manager cannot find this package under its own name.
            return null;
        }
    }
}
