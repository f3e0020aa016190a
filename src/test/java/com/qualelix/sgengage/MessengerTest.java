/*
 * Robolectric tests of the messenger screen. Its pager splits messages into an approved list and a
 * pending list, and rows adapt to text, image or file content. File attachments are downloaded
 * once into app storage and opened through a FileProvider content URI. Pending messages can be
 * approved or rejected with a reason from the detail screen. openMessenger logs in and waits for
 * the pager adapter, which is only set after the messages load. The message helper reads
 * backend.data after each action to check what the app sent.
 */
package com.qualelix.sgengage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonObject;
import com.qualelix.sgengage.Activities.NotificationDetailActivity;
import com.qualelix.sgengage.Activities.NotificationHistoryActivity;
import com.qualelix.sgengage.Fragments.MessengerListFragment;
import com.qualelix.sgengage.Fragments.NotApprovedMessageFragment;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MessengerTest extends AppTest {

    private NotificationHistoryActivity openMessenger() throws Exception {
        Activity home = logIn();
        click(home, R.id.home_messenger);
        NotificationHistoryActivity messenger = follow(home, NotificationHistoryActivity.class);
        ViewPager pager = messenger.findViewById(R.id.viewpager);
        waitUntil(() -> pager.getAdapter() != null);
        return messenger;
    }

    /**
     * Returns the list inside the first fragment of the given type. It expects that fragment to
     * have a view already.
     */
    private static RecyclerView list(NotificationHistoryActivity messenger, Class<? extends Fragment> type) {
        for (Fragment f : messenger.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f.getView().findViewById(R.id.messenger_list_recyclerView);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Scans backend.data's messages in order for a matching messageId and returns null if there is
     * none. Because approve and reject change those entries, a later lookup shows the new status.
     */
    private static JsonObject message(MessengerTest test, String id) {
        for (com.google.gson.JsonElement e : test.backend.data.getAsJsonArray("messages")) {
            if (e.getAsJsonObject().get("messageId").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    public void messagesAreSplitIntoTabsAndShownByType() throws Exception {
        NotificationHistoryActivity messenger = openMessenger();
        TabLayout tabs = messenger.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Notification List", tabs.getTabAt(0).getText().toString());
        // The second tab title carries the number of pending messages in parentheses.
        assertEquals("To Be Approve (2)", tabs.getTabAt(1).getText().toString());

        RecyclerView approved = list(messenger, MessengerListFragment.class);
        assertEquals(3, approved.getAdapter().getItemCount());
        // The three approved rows are text only, image only, and text with an image, in that
        // order.
        View text = PartnersTest.row(approved, 0), image = PartnersTest.row(approved, 1), both = PartnersTest.row(approved, 2);
        assertEquals("Admissions for the July batch are open.", text(text, R.id.tv_message));
        assertEquals(View.GONE, text.findViewById(R.id.img_message_image).getVisibility());
        assertEquals(View.GONE, text.findViewById(R.id.attached_file_layout).getVisibility());
        assertEquals(View.GONE, image.findViewById(R.id.tv_message).getVisibility());
        assertEquals(View.VISIBLE, image.findViewById(R.id.img_message_image).getVisibility());
        assertEquals("Campus open day poster.", text(both, R.id.tv_message));
        waitUntil(() -> backend.calls.contains("/files/notice.png")); // Picasso fetches the picture from the stand-in

        RecyclerView waiting = list(messenger, NotApprovedMessageFragment.class);
        View withFile = PartnersTest.row(waiting, 0), fileOnly = PartnersTest.row(waiting, 1);
        assertEquals("brochure.pdf", text(withFile, R.id.tv_messenger_file_name));
        // The attachment icon is checked by the drawable resource it was created from, here the
        // PDF icon.
        assertEquals(R.drawable.pdf, shadowOf(((android.widget.ImageView) withFile.findViewById(R.id.img_messenger_attach))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, withFile.findViewById(R.id.tv_message).getVisibility());
        assertEquals("brochure.pdf", text(fileOnly, R.id.tv_messenger_file_name)); // no fileName: taken from the url
        assertEquals(View.GONE, fileOnly.findViewById(R.id.tv_message).getVisibility());

        // getFileNameFromUrl gives an empty string for a URL with no path and for text that is not
        // a URL. Otherwise it returns the last path segment with the query and fragment removed.
        assertEquals("", messenger.getFileNameFromUrl("http://files.engage.example"));
        assertEquals("", messenger.getFileNameFromUrl("not a url"));
        assertEquals("fees.pdf", messenger.getFileNameFromUrl("http://files.engage.example/a/fees.pdf?v=2#page=1"));

        text.performClick();
        Intent detail = shadowOf(messenger).getNextStartedActivity();
        assertEquals(NotificationDetailActivity.class.getName(), detail.getComponent().getClassName());
    }

    @Test
    public void attachmentDownloadsOnceAndOpensThroughTheFileProvider() throws Exception {
        NotificationHistoryActivity messenger = openMessenger();
        View row = PartnersTest.row(list(messenger, NotApprovedMessageFragment.class), 0);
        // Downloads are saved under messenger/ in the app's files directory, named as the message
        // id, an underscore, then the file name.
        File saved = new File(app().getFilesDir(), "messenger/703_brochure.pdf");
        row.findViewById(R.id.attached_file_layout).performClick();
        waitUntil(() -> shadowOf(messenger).peekNextStartedActivity() != null);
        Intent open = shadowOf(messenger).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertEquals("content://com.qualelix.sgengage.provider/messenger/703_brochure.pdf", open.getDataString());
        assertTrue(saved.length() > 0);
        // The saved file is non-empty, and the backend recorded exactly one request for it.
        assertEquals(1, Collections.frequency(backend.calls, "/files/brochure.pdf"));

        // A second tap opens the same content URI from the saved file. The request count staying
        // at one shows nothing was downloaded again.
        row.findViewById(R.id.attached_file_layout).performClick();
        assertEquals(open.getDataString(), shadowOf(messenger).getNextStartedActivity().getDataString());
        assertEquals(1, Collections.frequency(backend.calls, "/files/brochure.pdf"));

        // With activity checking on, Robolectric resolves intents only against registered
        // activities. The view intent then finds no handler and the app shows its toast instead.
        shadowOf(app()).checkActivities(true);
        row.findViewById(R.id.attached_file_layout).performClick();
        assertEquals("No app found to open this file.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void messageIsApprovedOrRejectedWithAReason() throws Exception {
        NotificationHistoryActivity messenger = openMessenger();
        RecyclerView waiting = list(messenger, NotApprovedMessageFragment.class);
        PartnersTest.row(waiting, 0).performClick();
        NotificationDetailActivity detail = follow(messenger, NotificationDetailActivity.class);
        View screen = detail.getWindow().getDecorView();
        assertEquals("Please review the brochure before sharing.", text(screen, R.id.tv_message));
        assertEquals("Example Open University", text(screen, R.id.tv_university_name));
        assertEquals("July 2026", text(screen, R.id.tv_batch));
        assertEquals("MCA", text(screen, R.id.tv_course));
        assertEquals("Pending", text(screen, R.id.tv_status));
        assertEquals("Marketing", text(screen, R.id.tv_sentBy_name));
        assertEquals("13/12/2026", text(screen, R.id.tv_posted_date));
        assertEquals("brochure.pdf", text(screen, R.id.tv_file_name));
        // This pending message has no image, so the image section of the detail screen is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.image_detail_layout).getVisibility());

        click(detail, R.id.btn_mess_approve);
        waitForToast("Message submitted  successfully");
        assertEquals("Approved", message(this, "703").get("status").getAsString());

        PartnersTest.row(waiting, 1).performClick();
        NotificationDetailActivity other = follow(messenger, NotificationDetailActivity.class);
        click(other, R.id.btn_mess_reject);
        View dialog = latestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.tv_submit).performClick();
        // Submitting an empty reason sets an error on the input layout and sends nothing.
        assertEquals("Please Enter the Reason", ((TextInputLayout) dialog.findViewById(R.id.text_input_layout_rejection)).getError().toString());
        // The approval above left a toast with the same text, so it is cleared to make sure the
        // wait below matches only the rejection's toast.
        ShadowToast.reset();
        ((android.widget.EditText) dialog.findViewById(R.id.edt_rejection_reason)).setText("Wrong fee figures");
        dialog.findViewById(R.id.tv_submit).performClick();
        waitForToast("Message submitted  successfully");
        assertEquals("Rejected", message(this, "704").get("status").getAsString());
        assertEquals("Wrong fee figures", message(this, "704").get("rejectionReason").getAsString());

        PartnersTest.row(list(messenger, MessengerListFragment.class), 0).performClick();
        NotificationDetailActivity approved = follow(messenger, NotificationDetailActivity.class);
        // An approved message opens without the approve and reject buttons.
        assertEquals(View.GONE, approved.findViewById(R.id.btn_layout).getVisibility());
    }
}
