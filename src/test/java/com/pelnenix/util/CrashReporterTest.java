/*
 * Checks CrashReporter under Robolectric: the header and stack trace written to crash_report.txt
 * in the files directory, a report left by the default uncaught-exception handler, and the share
 * intent built by sendCrashReportViaEmail. That intent's recipient depends on User's admin flag,
 * and a toast appears when no app can take it. Event and User are static state shared across the
 * process, so each test sets the values it depends on.
 */
package com.pelnenix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelnenix.bearing.client.model.Event;
import com.pelnenix.bearing.client.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest
{
    private final Application application = RuntimeEnvironment.getApplication();
    private final CrashReporter reporter = CrashReporter.getInstance();

    private String report() throws IOException
    {
        // The report always lives at crash_report.txt in the application's files directory.
        return Files.readString(new File(application.getFilesDir(), "crash_report.txt").toPath());
    }

    @Test
    public void theReportNamesTheSelectedEventOnlyWhenOneIsSelected() throws IOException
    {
        Event.setSelectedEventOid("event1");
        reporter.saveCrashReportToFile(new IllegalStateException("first"));
        String report = report();
        // The expected header lines start right after a timestamp ending in UTC, and the event
        // line appears because an event is selected.
        assertTrue(report.contains("UTC\nCC App Oid: appoLcVMU3Wrz\nCC Build Environment: development\n"
                + "CC Build Sha: local-build\nCC Release Version: 1.0\nCC Event Oid: event1\n"));
        assertTrue(report.contains("IllegalStateException: first"));

        Event.setSelectedEventOid(null);
        reporter.saveCrashReportToFile(new IllegalStateException("second"));
        // With no selected event the event line is left out.
        assertFalse(report().contains("CC Event Oid"));
        // The second report replaces the first in the file rather than being appended to it.
        assertFalse(report().contains("first"));
    }

    @Test
    public void anUncaughtExceptionLeavesAReport() throws IOException
    {
        assertFalse(reporter.crashReportExists());
        // The default handler is called directly, as the runtime would for an uncaught exception;
        // the test expects it to write a report.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("uncaught"));
        assertTrue(reporter.crashReportExists());
        assertTrue(report().contains("RuntimeException: uncaught"));
    }

    private Intent sendMail()
    {
        reporter.sendCrashReportViaEmail();
        // The mail is expected as a chooser wrapping the actual intent, which is returned for the
        // checks below.
        Intent chooser = shadowOf(application).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theMailGoesToSupportOrToAnAdminWithTheReportAttached()
    {
        reporter.saveCrashReportToFile(new RuntimeException());
        User.getInstance().setAdminAtAppLevel(false);
        Intent mail = sendMail();
        // A user who is not an admin gets the fixed support address as the only recipient.
        assertArrayEquals(new String[]{"support@crash-reports.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bearing crash report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("The last crash report of Bearing is attached.", mail.getStringExtra(Intent.EXTRA_TEXT));
        // The file is attached through a content URI of the package's file provider.
        assertEquals(Uri.parse("content://com.pelnenix.appoLcVMU3Wrz.file.provider/files/crash_report.txt"),
                mail.getParcelableExtra(Intent.EXTRA_STREAM));

        User.getInstance().setAdminAtAppLevel(true);
        User.getInstance().setDisplayEmail("admin@localhost");
        // An admin's mail goes to the user's display email instead of the support address.
        assertArrayEquals(new String[]{"admin@localhost"}, sendMail().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void aToastTellsWhenNoAppCanSendTheMail()
    {
        // With activity checking on, starting an activity that nothing resolves fails as it would
        // on a device with no mail app, which sends the reporter down its toast path.
        shadowOf(application).checkActivities(true);
        reporter.sendCrashReportViaEmail();
        assertEquals("No email app is installed.", ShadowToast.getTextOfLatestToast());
    }
}
