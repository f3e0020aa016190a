/*
 * Shows one notification passed in through the intent under "MESSAGE_DETAIL", with its text,
 * attachment and course and sender details, and lets the user approve or reject it while it is not
 * yet approved. initialize fills the views and hides sections that have nothing to show. Approve
 * posts straight to the server, while reject first opens a dialog that requires a non-empty
 * reason. Both paths end in messageNotApprovedReason, which sends one POST carrying the approval
 * flag and reports the outcome only as a toast.
 */
package com.qualelix.sgengage.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qualelix.sgengage.Model.NotificationHistory;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationDetailActivity extends AppCompatActivity {
    /**
     * Also set as the tag on the approval request, so requests from this screen can be identified
     * in the Volley queue.
     */
    public static final String TAG = NotificationDetailActivity.class.getSimpleName();
    private LinearLayout message_detail_layout, file_detail_layout, image_detail_layout, btn_layout;
    private AppCompatTextView tv_message, tv_file_name, tv_university_name, tv_batch, tv_course, tv_status, tv_sentBy_name, tv_posted_date;
    private AppCompatButton btn_mess_approve, btn_mess_reject;
    private AppCompatImageView img_message_image, img_messenger_image;
    NotificationHistory messengerHistory;
    /**
     * Holds the rejection dialog so its submit and cancel listeners can dismiss it; replaced each
     * time showRejectAlertBox runs.
     */
    private AlertDialog ad;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves nothing extra; the message is read again from the intent whenever onCreate runs.
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Notification Detail");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        initialize();
    }

    private void initialize() {
        message_detail_layout = findViewById(R.id.message_detail_layout);
        file_detail_layout = findViewById(R.id.file_detail_layout);
        image_detail_layout = findViewById(R.id.image_detail_layout);
        btn_layout = findViewById(R.id.btn_layout);

        tv_message = findViewById(R.id.tv_message);
        tv_file_name = findViewById(R.id.tv_file_name);
        img_message_image = findViewById(R.id.img_message_image); //upload icon

        tv_university_name = findViewById(R.id.tv_university_name);
        tv_batch = findViewById(R.id.tv_batch);
        tv_course = findViewById(R.id.tv_course);
        tv_status = findViewById(R.id.tv_status);
        tv_sentBy_name = findViewById(R.id.tv_sentBy_name);
        tv_posted_date = findViewById(R.id.tv_posted_date);

        btn_mess_approve = findViewById(R.id.btn_mess_approve);
        btn_mess_reject = findViewById(R.id.btn_mess_reject);

        img_messenger_image = findViewById(R.id.img_messenger_image);   //file icon


        Intent i = getIntent();
        if (i != null) {
            // Kept in a field because messageNotApprovedReason later reads the message id from it.
            messengerHistory = i.getParcelableExtra("MESSAGE_DETAIL");


            // A null or empty message hides the whole message section.
            if (messengerHistory.getMessage() != null && !messengerHistory.getMessage().isEmpty()) {
                tv_message.setText(messengerHistory.getMessage());
            } else {
                message_detail_layout.setVisibility(View.GONE);
            }
            if (messengerHistory.getUrl() != null && !messengerHistory.getUrl().isEmpty()) {

                String file_path = messengerHistory.getUrl();
                // Image detection is a substring test on the URL, so "photo.jpg?x=1" counts as an
                // image. Images load through Picasso without the in-memory cache, with the upload
                // drawable shown until the download finishes.
                if (file_path.contains(".jpg") || file_path.contains(".jpeg") || file_path.contains(".png") || file_path.contains(".bmp")) {
                    file_detail_layout.setVisibility(View.GONE);
                    Picasso.with(this).load(messengerHistory.getUrl())
                            .memoryPolicy(MemoryPolicy.NO_CACHE)
                            .placeholder(R.drawable.upload)
                            .into(img_message_image);

                } else {
                    // The icon comes from the first extension substring found in the lower-cased
                    // file name, so order matters: "report.docx" matches ".doc", and "a.pdf.zip"
                    // shows the PDF icon because ".pdf" is tested first.
                    String fileName = messengerHistory.getFileName().toLowerCase();
                    if (fileName.contains(".pdf")) {
                        img_messenger_image.setImageResource(R.drawable.pdf);
                    } else if (fileName.contains(".doc")) {
                        img_messenger_image.setImageResource(R.drawable.doc);
                    } else if (fileName.contains(".xls")) {
                        img_messenger_image.setImageResource(R.drawable.xls);
                    } else if (fileName.contains(".txt")) {
                        img_messenger_image.setImageResource(R.drawable.txt);
                    } else if (fileName.contains(".ppt")) {
                        img_messenger_image.setImageResource(R.drawable.ppt);
                    } else if (fileName.contains(".mp3")) {
                        img_messenger_image.setImageResource(R.drawable.mp3);
                    } else if (fileName.contains(".mp4")) {
                        img_messenger_image.setImageResource(R.drawable.mp4);
                    } else if (fileName.contains(".svg")) {
                        img_messenger_image.setImageResource(R.drawable.svg);
                    } else if (fileName.contains(".zip")) {
                        img_messenger_image.setImageResource(R.drawable.zip);
                    } else {
                        img_messenger_image.setImageResource(R.drawable.file);
                    }
                    tv_file_name.setText(messengerHistory.getFileName());
                    // For non-image attachments the file section stays and the image section is
                    // hidden, the reverse of the branch above.
                    image_detail_layout.setVisibility(View.GONE);
                }
            } else {
                // Without a URL neither attachment section is shown.
                image_detail_layout.setVisibility(View.GONE);
                file_detail_layout.setVisibility(View.GONE);
            }


            // Approved messages lose both buttons; click listeners are attached only when the
            // message is not approved.
            if (messengerHistory.isApproved()) {
                btn_layout.setVisibility(View.GONE);

            } else {
                btn_mess_approve.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Approval sends an empty reason with the flag set to true.
                        messageNotApprovedReason("", true);
                    }
                });

                btn_mess_reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showRejectAlertBox();

                    }
                });
            }
            // These details are filled whatever the approval state.
            tv_university_name.setText(messengerHistory.getUniversityName());
            tv_batch.setText(messengerHistory.getBatchName());
            tv_course.setText(messengerHistory.getCourseName());
            tv_status.setText(messengerHistory.getStatus());
            tv_sentBy_name.setText(messengerHistory.getSentBy());
            tv_posted_date.setText(messengerHistory.getPostedOn());
        }
    }

    private void showRejectAlertBox() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v = LayoutInflater.from(this).inflate(R.layout.dialog_notification_reject_reasion, null);
        AppCompatEditText edt_rejection_reason = v.findViewById(R.id.edt_rejection_reason);
        TextInputLayout text_input_layout_rejection = v.findViewById(R.id.text_input_layout_rejection);
        AppCompatTextView tv_submit = v.findViewById(R.id.tv_submit);
        AppCompatTextView tv_cancel = v.findViewById(R.id.tv_cancel);

        tv_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A whitespace-only reason counts as empty, so the error stays on the field and
                // the dialog remains open; a valid reason is trimmed, sent with the flag false,
                // and the dialog is closed right after the request is queued, before any reply.
                if (!edt_rejection_reason.getText().toString().trim().isEmpty()) {
                    // Clears an error shown by an earlier empty submit.
                    text_input_layout_rejection.setErrorEnabled(false);
                    String rejectionReason = edt_rejection_reason.getText().toString().trim();
                    messageNotApprovedReason(rejectionReason, false);
                    ad.dismiss();
                } else {
                    text_input_layout_rejection.setError("Please Enter the Reason");
                }

            }
        });
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ad.dismiss();
            }
        });
        builder.setView(v);
        ad = builder.create();
        ad.show();
    }


    /**
     * Sends Util.USERID, the message id, the flag as "true" or "false" and the reason as one JSON
     * object; the outcome is shown only as a toast, and the screen is neither updated nor closed.
     */
    private void messageNotApprovedReason(final String rejectionReason, final boolean isApproved) {
        String url = "https://ums.app.example/api/ums/ApproveMessage";
        Log.d("APP_LOG", "messageNotApprovedReason: " + url);

        HashMap<String, String> params = new HashMap<>();
        params.put("userid", String.valueOf(Util.USERID));
        params.put("messageid", messengerHistory.getMessageId());
        params.put("isApproved", String.valueOf(isApproved));
        params.put("rejectionReason", rejectionReason);
        Log.d("APP_LOG", "messageNotApprovedReason: " + params);

        JsonObjectRequest messagenotapproval = new JsonObjectRequest(Request.Method.POST, url, new JSONObject(params), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply without an isSuccess boolean throws JSONException and shows the same
                    // failure toast as isSuccess false.
                    if (response.getBoolean("isSuccess")) {
                        Toast.makeText(NotificationDetailActivity.this, "Message submitted  successfully", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NotificationDetailActivity.this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(NotificationDetailActivity.this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The empty-string prefix turns a null error message into the text "null" instead
                // of passing null to makeText.
                Toast.makeText(NotificationDetailActivity.this, "" + error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // 20-second timeout and no retries, so one approval or rejection is never sent twice by
        // Volley.
        messagenotapproval.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        messagenotapproval.setTag(TAG);
        VolleyHandler.getInstance(this).addToRequestQueue(messagenotapproval);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
