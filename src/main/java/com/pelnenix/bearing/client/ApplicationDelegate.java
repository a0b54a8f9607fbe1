/*
 * Sets up process-wide state when Android starts the application: a static context served by
 * getContext, and a crash handler placed in front of whatever default handler was installed
 * before.
 */
package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

import com.pelnenix.util.CrashReporter;

/**
 * The application class that Android creates from the manifest. It keeps the application context
 * for code that has no context of its own.
 */
public class ApplicationDelegate extends Application
{
    private static Context context;

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The application context lives as long as the process, unlike an activity, so it can be
        // held in a static field; getContext returns null until this line has run.
        context = getApplicationContext();

        // Saves the report of an uncaught crash, then hands it on to the handler that was there.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) ->
        {
            CrashReporter.getInstance().saveCrashReportToFile(throwable);
            // When no handler was installed before, saving the report is all that happens.
            if(previousHandler != null)
            {
                previousHandler.uncaughtException(thread, throwable);
            }
        });
    }

    public static Context getContext()
    {
        return context;
    }
}
