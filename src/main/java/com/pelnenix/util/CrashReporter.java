/*
 * Keeps one crash report file in the app's files directory and lets the user send it by email.
 * saveCrashReportToFile overwrites that file with app, build and event metadata followed by the
 * stack trace. crashReportExists tells callers whether a report is waiting, and
 * sendCrashReportViaEmail attaches the file through a FileProvider URI to a send intent shown in a
 * chooser. All three go through getCrashFile, so they use the same path. A single lazily created
 * instance is shared through getInstance.
 */
package com.pelnenix.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import com.pelnenix.bearing.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class CrashReporter
{
    private static CrashReporter instance;

    public static CrashReporter getInstance()
    {
        if(instance == null)
        {
            instance = new CrashReporter();
        }

        return instance;
    }

    /**
     * Builds every metadata line before touching the file, then replaces any earlier report, so
     * only the latest crash is kept. The timestamp is formatted in UTC with the zone shown, e.g. a
     * crash at noon UTC prints as 12:00:00 UTC after the date.
     */
    public void saveCrashReportToFile(Throwable throwable)
    {
        // Build metadata to include in the crash report
        String format = "yyyy-MM-dd HH:mm:ss z";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        sdf.setTimeZone(tz);
        String crashReportDate = "CC App Crash Date: " + sdf.format(Calendar.getInstance(tz).getTime());

        String applicationOid = "CC App Oid: " + ApplicationDelegate.getContext().getString(R.string.cc_application_oid);
        String buildEnvironment = "CC Build Environment: " + ApplicationDelegate.getContext().getString(R.string.cc_environment);
        String buildShaString = "CC Build Sha: " + ErrorTracker.loadBuildVersionFromBundle(ApplicationDelegate.getContext());
        String releaseVersion = "CC Release Version: " + ApplicationDelegate.getContext().getString(R.string.cc_release_version);
        // Built even when no event is selected; the emptiness check below decides whether this
        // line is written.
        String eventOid = "CC Event Oid: " + Event.getSelectedEventOid();

        // Write to a file
        File crashReportFile = getCrashFile();
        if(crashReportFile.exists())
        {
            crashReportFile.delete();
        }
        // Parent directories are created first because createNewFile throws IOException when the
        // parent is missing.
        if(crashReportFile.getParentFile() != null && !crashReportFile.getParentFile().exists())
        {
            crashReportFile.getParentFile().mkdirs();
        }
        try
        {
            // An IOException from creating or opening the file is swallowed, which leaves the
            // report missing or empty.
            crashReportFile.createNewFile();
            PrintWriter writer = new PrintWriter(crashReportFile);

            writer.println(crashReportDate);
            writer.println(applicationOid);
            writer.println(buildEnvironment);
            writer.println(buildShaString);
            writer.println(releaseVersion);
            if(!TextUtils.isEmpty(Event.getSelectedEventOid()))
            {
                writer.println(eventOid);
            }
            // Printing two newlines with println leaves blank lines between the metadata and the
            // stack trace.
            writer.println("\n\n");
            throwable.printStackTrace(writer);

            writer.close();
        }
        catch(IOException e)
        {
            // do nothing
        }
    }

    public boolean crashReportExists()
    {
        return getCrashFile().exists();
    }

    @NonNull
    private File getCrashFile()
    {
        return new File(ApplicationDelegate.getContext().getFilesDir(), "crash_report.txt");
    }

    /**
     * Subject, body and recipient are always set. The report is attached only if the file exists,
     * so the mail still opens when no crash was saved. The read-grant flag lets the receiving mail
     * app open the attached content URI.
     */
    public void sendCrashReportViaEmail()
    {
        Context context = ApplicationDelegate.getContext();

        final Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getEmailRecipient()});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getCrashReportEmailSubject());
        emailIntent.putExtra(Intent.EXTRA_TEXT, getCrashReportEmailBody());
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        File crashFile = getCrashFile();
        if(crashFile.exists())
        {
            // The file is shared as a content URI from the FileProvider rather than as a path,
            // because other apps cannot read the private files directory directly.
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "com.pelnenix.appoLcVMU3Wrz.file.provider", crashFile));
        }

        try
        {
            Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.universal_action_chooser));
            // Required on the chooser, which does not copy it from the mail intent, because the
            // activity is started from the application context rather than an activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }
        catch(ActivityNotFoundException ex)
        {
            // Reached when no app can handle the chooser; the user sees a toast and nothing is
            // thrown.
            Toast.makeText(context, R.string.no_email_app_toast, Toast.LENGTH_SHORT).show();
        }
    }

    protected String getEmailRecipient()
    {
        // App-level admins get the report addressed to their own display email; everyone else
        // sends to the fixed support address.
        if(User.getInstance().isAdminAtAppLevel())
        {
            return User.getInstance().getDisplayEmail();
        }
        else
        {
            return "support@crash-reports.example";
        }
    }

    protected String getCrashReportEmailSubject()
    {
        // Subject and body are format strings filled with the app's display name.
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_subject, appName);
    }

    protected String getCrashReportEmailBody()
    {
        String appName = ApplicationDelegate.getContext().getString(R.string.app_display_name);
        return ApplicationDelegate.getContext().getString(R.string.crash_report_email_body, appName);
    }
}
