/*
 * Uncaught exception handler that turns a crash into a text report, shows it in
 * ErrorReportActivity and then ends the process. The report lists the stack trace, then device
 * fields from Build, then the SDK and release, then the app version from Util.
 */
package com.qualelix.sgengage.Utils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.qualelix.sgengage.Activities.ErrorReportActivity;

public class ExeptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Context used to start the report screen; the handler holds it for its whole lifetime.
     */
    Context cv;
    private final String LINE_SEPARATOR = "\n";

    public ExeptionHandler(Context cv)
    {
        this.cv = cv;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // We catch it here and have access to our app context.
        StringBuilder report=new StringBuilder();
        // Printing first puts the trace in the log before the report is assembled and the screen
        // is launched.
        exception.printStackTrace();

        report.append("CAUSE OF ERROR");
        report.append(LINE_SEPARATOR);
        report.append(LINE_SEPARATOR);
        report.append(Log.getStackTraceString(exception));
        report.append(LINE_SEPARATOR);

        report.append(LINE_SEPARATOR);
        report.append("DEVICE INFORMATION");
        report.append(LINE_SEPARATOR);
        report.append("Brand: ");
        report.append(Build.BRAND);
        report.append(LINE_SEPARATOR);
        report.append("Device: ");
        report.append(Build.DEVICE);
        report.append(LINE_SEPARATOR);
        report.append("Model: ");
        report.append(Build.MODEL);
        report.append(LINE_SEPARATOR);
        report.append("Product: ");
        report.append(Build.PRODUCT);
        report.append(LINE_SEPARATOR);

        report.append("FIRMWARE");
        report.append(LINE_SEPARATOR);
        report.append("SDK: ");

        report.append(Build.VERSION.SDK_INT);
        report.append(LINE_SEPARATOR);
        report.append("Release: ");
        report.append(Build.VERSION.RELEASE);
        report.append(LINE_SEPARATOR);
        report.append(" App Version : ");
        report.append(Util.AppVersion);


        // The full report travels to the screen as the error string extra.
        Intent i=new Intent(cv,ErrorReportActivity.class);
        i.putExtra("error",report.toString());
        cv.startActivity(i);

        // Killing the process ends the crashed app; System.exit with code 10 follows in case the
        // kill call returns.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }
}
