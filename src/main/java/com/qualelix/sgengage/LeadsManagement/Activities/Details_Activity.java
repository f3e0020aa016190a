/*
 * Shows one enquiry's student record and, for active enquiries, its call history, with floating
 * buttons to dial, text, save a contact or open feedback. onCreate reads the Student and an origin
 * label from the launching Intent, fills the detail rows through setLayouts and, when the origin
 * is Active, builds the history URL and calls getHistory. getHistory sends a Volley GET whose body
 * goes to LoadHistoryAsync, which parses the JSON array off the main thread, then adds one row per
 * entry to history_layout and hides the progress bar. The Student field s feeds the detail rows,
 * the history URL and every button action.
 */
package com.qualelix.sgengage.LeadsManagement.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.github.clans.fab.FloatingActionButton;
import com.qualelix.sgengage.Activities.CallDetailsActivity;
import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Model.Model;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.LeadsManagement.Model.Student_History;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Details_Activity extends AppCompatActivity implements View.OnClickListener {
    FloatingActionButton call,sms,contact,feedback;
    /**
     * Set once from the launching Intent in onCreate; setLayouts, the history URL and every click
     * case read it, so it must be in place before setLayouts runs.
     */
    Student s;
    SQLiteHandler controller;
    String from;
    ProgressBar progress;
    LinearLayout history_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        // The enter animation here is mirrored by the exit animation set in onBackPressed.
        this.overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);

        Toolbar toolbar = findViewById(R.id.student_details_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        call = findViewById(R.id.menu_call);
        sms = findViewById(R.id.menu_sms);
        contact = findViewById(R.id.menu_contact);
        feedback = findViewById(R.id.menu_feedback);

        call.setColorNormal(Color.parseColor("#b71c1c"));
        sms.setColorNormal(Color.parseColor("#b71c1c"));
        contact.setColorNormal(Color.parseColor("#b71c1c"));
        feedback.setColorNormal(Color.parseColor("#b71c1c"));

        call.setColorPressed(Color.parseColor("#991212"));
        sms.setColorPressed(Color.parseColor("#991212"));
        contact.setColorPressed(Color.parseColor("#991212"));
        feedback.setColorPressed(Color.parseColor("#991212"));

        // All four buttons share this activity as listener; onClick tells them apart by view id.
        call.setOnClickListener(this);
        sms.setOnClickListener(this);
        contact.setOnClickListener(this);
        feedback.setOnClickListener(this);

        // A shared handler from getInstance, used by the call and feedback actions to record the
        // call.
        controller = SQLiteHandler.getInstance(Details_Activity.this);

        progress = findViewById(R.id.history_progress);

        Intent intent = getIntent();
        if (intent != null)
        {
            // The Student arrives as a Serializable extra under the key "Student"; the origin
            // label comes under "From".
            s = (Student) intent.getSerializableExtra("Student");
            from = intent.getStringExtra("From");
        }
        history_layout = findViewById(R.id.history_layout);
        TextView history_title = findViewById(R.id.history_title);
        // The match ignores case, so "active" or "ACTIVE" also loads history; any other origin
        // hides the history title, list and spinner so no spinner is left running.
        if (from.equalsIgnoreCase("Active")) {
            history_title.setVisibility(View.VISIBLE);
            history_layout.setVisibility(View.VISIBLE);
            // The last path segment is an MD5 token built from the user id and a salt
            String entryHistoryUrl = "https://services.analytics.example/Enquiry/EnquiryService.svc/GetEnquiryHistoryByEnquiryId/" + s.EnquiryId+"/"+Util.USERID+"/"+ Model.getMD5(Util.USERID+"YOUR_SALT_HERE");
            getHistory(entryHistoryUrl);
        } else {
            history_layout.setVisibility(View.GONE);
            history_title.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }

        // Runs after the history request is queued; the details are filled at once while the
        // history arrives asynchronously.
        setLayouts();
    }

    public void setLayouts()
    {

        // title and value are parallel arrays: the entry at index i in one labels the entry at the
        // same index in the other, so a field added to one must be added at the same position in
        // the other.
        String title[] = {"Name","Mobile Number","DOB","University","Category","Course Code","Course Name","Created On","Reference","City","State","Enquiry Id","Last Handled By","Next Follow Up Date","Drop Revive Remark"};
        // Appending an empty string turns EnquiryId into text for display.
        String value[] = {s.Candidate,s.MobileNo,s.DOB, s.University, s.Category, s.Course, s.CourseName, s.CreatedOn, s.Reference, s.CityName, s.StateName, s.EnquiryId+"", s.LastHandleBy, s.NextFUDate, s.DropReviveRmk};

        LinearLayout details_layout = findViewById(R.id.details_layout);
        // Each pass inflates one title and value row and appends it to details_layout in array
        // order.
        for (int i = 0; i < value.length; i++) {
            View v = getLayoutInflater().inflate(R.layout.inflate_details, null);
            TextView titleTxt = v.findViewById(R.id.title);
            TextView valueTxt = v.findViewById(R.id.value);
            titleTxt.setText(title[i]);
            // An empty value is shown as "-", so a blank DOB appears as "-" rather than an empty
            // line.
            if (value[i].length() <= 0) {
                value[i] = "-";
            }
            valueTxt.setText(value[i]);
            details_layout.addView(v);
        }
    }

    public void getHistory(String url)
    {
        // Leave the auth token (last path segment) out of the log
        int tokenStart = url.lastIndexOf('/');
        // For example a URL ending in "/42/7/token" is logged only up to "/42/7".
        Log.d("Dev","History : "+(tokenStart >= 0 ? url.substring(0, tokenStart) : url));
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // A non-null body is parsed on a background thread by LoadHistoryAsync; its
                // onPostExecute later hides the spinner.
                if (response != null)
                {
                    new LoadHistoryAsync(response,Details_Activity.this).execute();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Details_Activity.this, "Cannot Load History", Toast.LENGTH_LONG).show();
                // On failure the spinner is hidden here, since LoadHistoryAsync never runs to hide
                // it.
                progress.setVisibility(View.GONE);
            }
        });
        // A 20000 ms timeout with zero retries, so a failed request reaches onErrorResponse after
        // one attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.menu_call:
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + s.MobileNo));
                // The call is recorded in the local table before the dialer opens.
                controller.insertUpdateCallTable(s);
                startActivity(i);
                break;
            case R.id.menu_sms:
                Model.sendSms(Details_Activity.this,s.MobileNo,s.Candidate);
                break;
            case R.id.menu_contact:
                Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                // The contact name is the candidate followed by the university in parentheses,
                // e.g. "Asha(Some University)".
                intent.putExtra(ContactsContract.Intents.Insert.NAME, s.Candidate+"("+s.University+")");
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, s.MobileNo);
                startActivity(intent);
                break;
            case R.id.menu_feedback:
                // Records the call as the dial case does, then opens CallDetailsActivity keyed by
                // the enquiry id.
                controller.insertUpdateCallTable(s);
                Intent intent1 = new Intent(this,CallDetailsActivity.class);
                intent1.putExtra("EnquiryId",s.EnquiryId);
                startActivity(intent1);
                break;
        }
    }
    /**
     * Inner, not static, so onPostExecute can inflate views and reach history_layout and progress
     * in the owning activity.
     */
    public class LoadHistoryAsync extends AsyncTask<Void,Void,ArrayList<Student_History>>
    {
        String response;
        Context cv;
        LoadHistoryAsync(String response,Context cv)
        {
            this.response = response;
            this.cv = cv;
        }
        @Override
        protected ArrayList<Student_History> doInBackground(Void... voids) {
            ArrayList<Student_History> history = new ArrayList<>();
            // getString throws when a key is missing, so a bad entry ends the loop; the catch
            // keeps whatever entries were parsed before it.
            try {
                JSONArray jsonArray = new JSONArray(response);
                for (int i=0;i<jsonArray.length();i++)
                {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Student_History s = new Student_History();
                    s.CreatedBy = object.getString("CreatedBy");
                    s.CreatedOn = object.getString("CreatedOn");
                    s.NextCallDate = object.getString("NextCallDate");
                    s.NextCallRemark = object.getString("NextCallRemark");
                    s.NextCallTime = object.getString("NextCallTime");
                    // The JSON field "Probability" is stored as Strength and shown in the strength
                    // view.
                    s.Strength = object.getString("Probability");
                    s.Remark = object.getString("Remark");
                    s.Stage = object.getString("Stage");
                    s.CallType = object.getString("CallType");
                    history.add(s);
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
            // Never null: an unparsable body yields an empty list, and onPostExecute then only
            // hides the spinner.
            return history;
        }

        @Override
        protected void onPostExecute(ArrayList<Student_History> history) {
            super.onPostExecute(history);
            for (int i=0;i<history.size();i++) {
                // Inflating with the parent and false applies history_layout's layout params
                // without attaching yet; addView below attaches it.
                View v = getLayoutInflater().inflate(R.layout.inflate_history, history_layout, false);
                TextView createdBy = v.findViewById(R.id.history_header);
                TextView callType = v.findViewById(R.id.history_callType);
                TextView stage = v.findViewById(R.id.history_Stage);
                TextView remark = v.findViewById(R.id.history_comment);
                TextView nextCallDate = v.findViewById(R.id.history_nextFollowup);
                TextView strength = v.findViewById(R.id.history_strength);
                TextView nextCallComment = v.findViewById(R.id.history_nextFollowupComment);
                Student_History historyItem = history.get(i);
                // The header joins author and timestamp, e.g. "By Ravi On 12-03".
                createdBy.setText("By " + historyItem.CreatedBy + " On " + historyItem.CreatedOn);
                callType.setText(historyItem.CallType);
                strength.setText(historyItem.Strength);
                stage.setText(historyItem.Stage);
                remark.setText(historyItem.Remark);
                // Date and time are joined with a single space.
                nextCallDate.setText(historyItem.NextCallDate + " " + historyItem.NextCallTime);
                LinearLayout nextCallcommentLayout = v.findViewById(R.id.nextFollowcommentlayout);
                // The next follow-up remark row is shown only when the remark is non-null and
                // non-empty; otherwise it is hidden.
                if (historyItem.NextCallRemark != null) {
                    if (historyItem.NextCallRemark.length() > 0) {
                        nextCallcommentLayout.setVisibility(View.VISIBLE);
                        nextCallComment.setText(historyItem.NextCallRemark);
                    } else {
                        nextCallcommentLayout.setVisibility(View.GONE);
                    }
                } else {
                    nextCallcommentLayout.setVisibility(View.GONE);
                }
                history_layout.addView(v);
            }
            // Runs on the main thread after every row is added, including when the list is empty.
            progress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after super.onBackPressed so the reverse of the onCreate animation plays as the
        // activity closes.
        this.overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow takes the same path as Back, so both play the same closing
        // animation.
        onBackPressed();
        return true;
    }
}
