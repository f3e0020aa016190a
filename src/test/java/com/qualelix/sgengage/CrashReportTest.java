/*
 * Checks that launching the app installs ExeptionHandler as the default uncaught-exception
 * handler. Given an exception, that handler starts the error report screen and then calls
 * System.exit. A SecurityManager turns the exit into a SecurityException the test catches. The
 * previous handler and no manager are restored in finally, so later tests in the same JVM run
 * normally.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.qualelix.sgengage.Activities.ErrorReportActivity;
import com.qualelix.sgengage.Utils.ExeptionHandler;

import java.security.Permission;

import org.junit.Test;

public class CrashReportTest extends AppTest {

    /** Keeps ExeptionHandler's System.exit from ending the test JVM. */
    static final class NoExit extends SecurityManager {
        @Override
        public void checkExit(int status) {
            // Throwing here makes System.exit abort by raising this exception out of
            // uncaughtException, where the test catches it.
            throw new SecurityException("exit " + status);
        }

        /**
         * Allowing every other permission lets the test itself call setSecurityManager(null)
         * afterwards.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @Test
    @SuppressWarnings("removal")
    public void uncaughtExceptionOpensTheErrorReport() throws Exception {
        // The launch replaces the default handler, so the old one is kept to restore it.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Activity login = launch();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof ExeptionHandler);
        System.setSecurityManager(new NoExit());
        try {
            handler.uncaughtException(Thread.currentThread(), new IllegalStateException("partner list broke"));
            fail("the handler should end the process");
        } catch (SecurityException expected) {
            // System.exit(10) was refused
        } finally {
            System.setSecurityManager(null);
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // The report screen was started from the login activity before the exit was refused.
        Activity report = follow(login, ErrorReportActivity.class);
        String shown = text(report.getWindow().getDecorView(), R.id.tv_error_report);
        assertTrue(shown, shown.startsWith("CAUSE OF ERROR") && shown.contains("partner list broke"));
        assertTrue(shown, shown.contains("DEVICE INFORMATION") && shown.endsWith("App Version : 3.2"));
    }
}
