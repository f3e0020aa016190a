/*
 * Smoke test that starts every activity in the app's manifest, except the attendance screen, with
 * one shared set of extras covering what the screens read.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.Model.NotificationHistory;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ScreensTest extends AppTest {

    /** Every activity in the manifest opens with the extras its callers pass. */
    @Test
    public void everyScreenInTheManifestOpens() throws Exception {
        Student lead = new Student();
        // Every public String field of Student is set to an empty string, so none of them is null.
        for (java.lang.reflect.Field field : Student.class.getFields()) {
            if (field.getType() == String.class) field.set(lead, "");
        }
        NotificationHistory message = new NotificationHistory();
        message.setMessageId("1");
        message.setUrl("");
        for (ActivityInfo info : app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            if (info.name.endsWith("AttendanceActivity")) continue; // needs a location fix: AttendanceTest
            Intent intent = new Intent().setClassName(app(), info.name)
                    .putExtra("Student", lead).putExtra("From", "New")
                    .putExtra("MESSAGE_DETAIL", message).putExtra("error", "report")
                    .putExtra("Name", "Org").putExtra("Id", 1).putExtra("EnquiryId", 1);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(info.name);
            // setup takes each activity through create, start, resume and showing its window, so a
            // throw in any of these fails the test.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            // The activity's class name is the failure message.
            assertFalse(info.name, activity.getWindow().getDecorView().getWidth() < 0);
        }
    }
}
