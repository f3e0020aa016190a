/*
 * Records the outcome of a follow-up call for one enquiry and uploads it. onCreate fills three
 * pick lists (stage, drop reason, strength) from a JSON string cached in shared preferences. It
 * also loads the enquiry's Student from SQLiteHandler using the "EnquiryId" intent extra and sets
 * the next follow-up date to tomorrow. onClick drives the rest: the chosen stage decides whether a
 * drop reason or a next follow-up date applies, and the chosen drop reason decides whether a
 * comment is required. On submit the Student is filled, stored with updateHistoryTable and passed
 * to submitDetails, which sends one GET request per record. The picked date lives in static fields
 * shared with DatePickerFragment.
 */
package com.qualelix.sgengage.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Activities.Leads_Activity;
import com.qualelix.sgengage.LeadsManagement.Interfaces.NotifyUpload;
import com.qualelix.sgengage.LeadsManagement.Model.Model;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.DropData;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    Context mContext;
    TextView tv_enquiryId, tv_status, tv_drop_reason, tv_action, tv_name, tv_strenght;
    EditText drop_comment, remark, followup_remark;
    AlertDialog ad;
    /**
     * Filled once by setAllDropDown and read by position in the dialogs' item listeners, so a
     * tapped row's position is also its index here.
     */
    ArrayList<DropData> actionList, drop_list, stength_list;
    /**
     * The selected IDs start empty, and submit treats an empty stage or strength ID as not chosen.
     */
    public String action_id = "";
    public String drop_id = "";
    public String strength_id = "";
    /**
     * Set by the dialog item listeners in onClick. Submit reads needDropId, which comes from the
     * stage choice, and needDropComment, which comes from the drop reason choice.
     */
    public boolean needDropId = false, needFolloupDate, needDropComment;
    Button follow_up_date;
    Button submit, try_later;
    LinearLayout layout_action, layout_drop_reason, layout_strength, nextFolloupLayout;
    Student sd;
    SQLiteHandler controller;
    /**
     * Stays 0 when the intent carries no "EnquiryId" extra.
     */
    int enquiryId = 0;
    /**
     * These are static so the static DatePickerFragment can read the starting date and write back
     * the picked one. month is zero-based, as in Calendar.
     */
    static int year, month, day;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_details);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        mContext = this;
        nextFolloupLayout = findViewById(R.id.layout_next_followup);
        tv_action = findViewById(R.id.action_name);
        tv_enquiryId = findViewById(R.id.call_details_enquiryId);
        layout_action = findViewById(R.id.btn_action);
        tv_status = findViewById(R.id.status);
        tv_drop_reason = findViewById(R.id.tv_drop_reason);
        tv_strenght = findViewById(R.id.strength_name);
        tv_name = findViewById(R.id.call_details_name);
        followup_remark = findViewById(R.id.followup_remark);
        drop_comment = findViewById(R.id.drop_comment);
        try_later = findViewById(R.id.details_later);
        try_later.setOnClickListener(this);
        follow_up_date = findViewById(R.id.btn_next_date);
        follow_up_date.setOnClickListener(this);
        // Adding one day lets Calendar roll over the month and year, so the last day of a month
        // becomes day 1 of the next. The label adds 1 to the month because Calendar.MONTH starts
        // at 0.
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, 1);
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH);
        day = cal.get(Calendar.DATE);
        follow_up_date.setText(day + "-" + (month + 1) + "-" + year);
        remark = findViewById(R.id.remark);
        layout_action.setOnClickListener(this);
        layout_drop_reason = findViewById(R.id.drop_reason);
        layout_drop_reason.setOnClickListener(CallDetailsActivity.this);
        layout_strength = findViewById(R.id.btn_strength);
        layout_strength.setOnClickListener(CallDetailsActivity.this);
        actionList = new ArrayList<>();
        drop_list = new ArrayList<>();
        stength_list = new ArrayList<>();
        // A missing key or malformed JSON is only logged. The lists keep whatever entries were
        // added before the exception, possibly none.
        try {
            setAllDropDown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        submit = findViewById(R.id.details_submit);
        submit.setOnClickListener(this);
        controller = SQLiteHandler.getInstance(this);
        enquiryId = getIntent().getIntExtra("EnquiryId", 0);
        // sd can be null when no row matches, and the two header labels are then left unset.
        sd = controller.getCallTable(enquiryId);
        if (sd != null) {
            tv_enquiryId.setText("EnquiryId : " + sd.EnquiryId);
            tv_name.setText("Candidate Name : " + sd.Candidate);
        }
    }

    /**
     * Parses the cached "DropListJSON" object. Each of its three arrays becomes one list, with ID
     * and display text read from a fixed key pair per array: StageId/Stage, DropId/DropReadon and
     * ProbabilityId/Probability. If the preference is absent, only a toast is shown and all lists
     * stay empty. A missing array or key throws JSONException to the caller.
     */
    private void setAllDropDown() throws Exception {
        String dropJSON = getSharedPreferences("engage_pref", MODE_PRIVATE).getString("DropListJSON", null);
        if (dropJSON != null) {
            JSONObject mainObject = new JSONObject(dropJSON);
            JSONArray stagejsonArray = mainObject.getJSONArray("stageList");
            JSONArray dropReasonjsonArray = mainObject.getJSONArray("dropReasonList");
            JSONArray strengthjsonArray = mainObject.getJSONArray("strengthList");

            for (int i = 0; i < stagejsonArray.length(); i++) {
                DropData data = new DropData();
                JSONObject innerObject = stagejsonArray.getJSONObject(i);
                data.ID = innerObject.getString("StageId");
                data.Reason = innerObject.getString("Stage");
                actionList.add(data);
            }
            for (int i = 0; i < dropReasonjsonArray.length(); i++) {
                DropData data = new DropData();
                JSONObject innerObject = dropReasonjsonArray.getJSONObject(i);
                data.ID = innerObject.getString("DropId");
                data.Reason = innerObject.getString("DropReadon");
                drop_list.add(data);
            }
            for (int i = 0; i < strengthjsonArray.length(); i++) {
                DropData data = new DropData();
                JSONObject innerObject = strengthjsonArray.getJSONObject(i);
                data.ID = innerObject.getString("ProbabilityId");
                data.Reason = innerObject.getString("Probability");
                stength_list.add(data);
            }
        } else {
            Toast.makeText(CallDetailsActivity.this, "Data not fetched", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Dispatches by view ID. The three list dialogs all store themselves in the field ad, so each
     * item listener dismisses whichever dialog is currently open.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_action:
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setCancelable(true);
                ListView listView = new ListView(mContext);
                // getView inflates a new row on every call, ignoring convertView, and shows only
                // the entry's Reason text.
                listView.setAdapter(new ArrayAdapter<DropData>(
                        mContext,
                        android.R.layout.simple_list_item_1,
                        actionList) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = getLayoutInflater().inflate(R.layout.inflate_list, null);
                        TextView textView = view.findViewById(R.id.tv_drop_name);
                        textView.setText(actionList.get(position).Reason);
                        return view;
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String action = actionList.get(position).Reason;
                        tv_action.setText(action);
                        action_id = actionList.get(position).ID;
                        // The stage is matched by its display text, ignoring case. "Enquiry
                        // Dropped" switches to the reject path: drop reason shown, next follow-up
                        // hidden. Any other stage does the reverse.
                        if (action.equalsIgnoreCase("Enquiry Dropped")) {
                            layout_drop_reason.setVisibility(View.VISIBLE);
                            tv_status.setText("Status : Reject");
                            nextFolloupLayout.setVisibility(View.GONE);
                            needDropId = true;
                            needFolloupDate = false;
                        } else {
                            layout_drop_reason.setVisibility(View.GONE);
                            tv_status.setText("Status : On-Going");
                            nextFolloupLayout.setVisibility(View.VISIBLE);
                            needDropId = false;
                            needFolloupDate = true;
                        }
                        // ad is this dialog here, because the listener runs only after ad was
                        // assigned and shown below.
                        ad.dismiss();
                    }
                });
                builder.setView(listView);
                ad = builder.create();
                ad.show();
                break;
            case R.id.btn_strength:
                AlertDialog.Builder builder_s = new AlertDialog.Builder(mContext);
                builder_s.setCancelable(true);
                ListView listView_s = new ListView(mContext);
                listView_s.setAdapter(new ArrayAdapter<DropData>(
                        mContext,
                        android.R.layout.simple_list_item_1,
                        stength_list) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = getLayoutInflater().inflate(R.layout.inflate_list, null);
                        TextView textView = view.findViewById(R.id.tv_drop_name);
                        textView.setText(stength_list.get(position).Reason);
                        return view;
                    }
                });
                listView_s.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String strength = stength_list.get(position).Reason;
                        tv_strenght.setText(strength);
                        strength_id = stength_list.get(position).ID;
                        ad.dismiss();
                    }
                });
                builder_s.setView(listView_s);
                ad = builder_s.create();
                ad.show();
                break;
            case R.id.drop_reason:
                AlertDialog.Builder builder_drop = new AlertDialog.Builder(mContext);
                builder_drop.setCancelable(true);
                ListView listView_drop = new ListView(mContext);
                listView_drop.setAdapter(new ArrayAdapter<DropData>(
                        mContext,
                        android.R.layout.simple_list_item_1,
                        drop_list) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = getLayoutInflater().inflate(R.layout.inflate_list, null);
                        TextView textView = view.findViewById(R.id.tv_drop_name);
                        textView.setText(drop_list.get(position).Reason);
                        return view;
                    }
                });
                listView_drop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        String drop_action = drop_list.get(position).Reason;
                        tv_drop_reason.setText(drop_action);
                        drop_id = drop_list.get(position).ID;
                        // Only "Other Reason" requires a free-text comment. Picking another reason
                        // hides the box and clears the requirement, but any text already typed
                        // stays in the field.
                        if (drop_action.equalsIgnoreCase("Other Reason")) {
                            drop_comment.setVisibility(View.VISIBLE);
                            needDropComment = true;
                        } else {
                            drop_comment.setVisibility(View.GONE);
                            needDropComment = false;

                        }
                        ad.dismiss();
                    }
                });
                builder_drop.setView(listView_drop);
                ad = builder_drop.create();
                ad.show();
                break;
            // The fragment opens on the static year, month and day and writes the chosen date back
            // into them.
            case R.id.btn_next_date:
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.details_submit:
                // Built as year-month-day with a one-based, unpadded month, while the button shows
                // day-month-year. For example, month index 2 and day 7 give "Y-3-7" for year Y.
                String datePickedDate = year + "-" + (month + 1) + "-" + day;
                boolean proceed_further = true;
                // Stage and strength are both mandatory. Without them nothing is written and only
                // a toast is shown.
                if (strength_id.length() > 0 && action_id.length() > 0) {
                    // The follow-up date and time come from Util at submit time, and the duration
                    // is always "60".
                    sd.followUpDate = Util.getDateForLead();
                    sd.followupTime = Util.getTimeForLead();
                    sd.Duration = "60";
                    sd.strenghtId = strength_id;
                    // Colons in the stage ID become slashes before it is stored and uploaded.
                    action_id = action_id.replace(":","/");
                    sd.stageId = action_id;
                    if (remark.getText().length() > 0) {
                        // Every space in the remark becomes '^'. An empty remark is stored as
                        // "NA".
                        sd.remark = remark.getText().toString().replaceAll(" ", "^");
                    } else {
                        sd.remark = "NA";
                    }
                    // On the drop path a reason is mandatory, and under "Other Reason" a comment
                    // is too; a missing piece shows a toast and clears proceed_further. On other
                    // stages both drop fields are stored as "NA".
                    if (needDropId) {
                        if (drop_id.length() > 0) {
                            if (needDropComment) {
                                if (drop_comment.getText().length() > 0) {
                                    sd.dropReason = drop_id;
                                    if (drop_comment.getText().length() > 0) {
                                        String dropComment = drop_comment.getText().toString();
                                        sd.dropComment = dropComment.replaceAll(" ", "^");

                                    } else {
                                        sd.dropComment = "NA";
                                    }
                                    proceed_further = true;
                                } else {
                                    Toast.makeText(mContext, "Please write drop comment", Toast.LENGTH_LONG).show();
                                    proceed_further = false;
                                }
                            } else {
                                sd.dropReason = drop_id;
                                sd.dropComment = "NA";
                            }
                        } else {
                            Toast.makeText(mContext, "Please choose drop reason", Toast.LENGTH_LONG).show();
                            proceed_further = false;
                        }
                    } else {
                        sd.dropReason = "NA";
                        sd.dropComment = "NA";
                    }
                    // The next follow-up date and remark are stored on every path, including
                    // drops, where their layout is hidden.
                    sd.nextFollowupDate = datePickedDate;
                    String reamrk = followup_remark.getText().toString();
                    if (reamrk.length() > 0)
                        sd.nextFollowupRemark = reamrk.replaceAll(" ", "^");
                    else
                        sd.nextFollowupRemark = "NA";
                    // 0 marks the record as not yet uploaded.
                    sd.Uploaded = 0;
                    // The record is written locally before any request is sent. submitDetails
                    // calls deleteFromTable only after the server reports success, so a failed
                    // upload leaves the stored record in place.
                    if (proceed_further)
                        controller.updateHistoryTable(sd);
                } else {
                    proceed_further = false;
                    Toast.makeText(mContext, "Please choose Strength and Stage", Toast.LENGTH_LONG).show();
                }
                // from is 1, so no NotifyUpload callback is made. Leads_Activity starts right away
                // without waiting for the response, and this activity is not finished.
                if (proceed_further) {
                    ArrayList<Student> data_db = new ArrayList<Student>();
                    data_db.clear();
                    data_db.add(sd);
                    submitDetails(data_db, 1);
                    Intent go_back = new Intent(mContext, Leads_Activity.class);
                    mContext.startActivity(go_back);
                }
                break;
            case R.id.details_later:
                // Try later removes the enquiry's record by its ID, returns to HomeActivity and
                // finishes this screen.
                controller.deleteFromTable("" + sd.EnquiryId);
                startActivity(new Intent(this, HomeActivity.class));
                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
                finish();
                break;
        }
    }

    /**
     * Builds a GET URL for each Student, with the fields as path segments in a fixed order, ending
     * with the user ID and an MD5 of the user ID joined to a constant. Each request is queued on
     * VolleyHandler's queue and runs on its own, so responses can arrive in any order. When from
     * is 0, mContext is cast to NotifyUpload and told about each successful upload; with any other
     * value no callback is made.
     */
    public void submitDetails(ArrayList<Student> list, int from) {
        NotifyUpload notifyUpload = null;
        // Callers passing 0 expect the hosting context to be notified of each upload
        if (from == 0) {
            notifyUpload = (NotifyUpload) mContext;
        }
        for (int i = 0; i < list.size(); i++) {
            Student data = list.get(i);
            // Only remark, dropComment and nextFollowupRemark are Uri-encoded. The other segments
            // are inserted exactly as stored.
            String url = "https://api.example/Enquiry/EnquiryService.svc/SaveEnquiryFollowUp/" + data.EnquiryId + "/" + data.followUpDate + "/" + data.followupTime + "/" + data.Duration + "/" + data.strenghtId + "/" + data.stageId + "/" + Uri.encode(data.remark) + "/" + data.dropReason + "/" + Uri.encode(data.dropComment) + "/" + data.nextFollowupDate + "/" + Uri.encode(data.nextFollowupRemark) + "/" + Util.USERID + "/" + Model.getMD5(Util.USERID + "API_SALT_PLACEHOLDER");
            final NotifyUpload finalNotifyUpload = notifyUpload;
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                Log.d("Robin", "Response : " + response);
                                // On "Success" true, the record is deleted using the EnquiryId
                                // echoed in the response, not the request's own value. On false,
                                // the server's "Error" text is shown as a toast. Parse errors are
                                // only logged.
                                if (response != null) {
                                    JSONObject jsonObject = new JSONObject(response);
                                    boolean isSuccess = jsonObject.getBoolean("Success");
                                    if (isSuccess) {
                                        SQLiteHandler controller = SQLiteHandler.getInstance(mContext);
                                        String enquiryId = jsonObject.getString("EnquiryId");
                                        controller.deleteFromTable(enquiryId);
                                        if (from == 0) {
                                            finalNotifyUpload.notifyUpload(enquiryId);
                                        }
                                    } else {
                                        String error = jsonObject.getString("Error");
                                        Toast.makeText(mContext, error, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }
            );
            // The timeout is 20 seconds with 0 retries, so a single timeout goes straight to
            // onErrorResponse, which only logs it.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleyHandler.getInstance(mContext).addToRequestQueue(stringRequest);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    /**
     * Static, so the fragment manager can recreate it without an outer instance. It reaches the
     * activity by casting getActivity().
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), this, year, month, day);
            // The minimum is the current moment, so today can be picked even though the default is
            // tomorrow.
            dialog.getDatePicker().setMinDate(System.currentTimeMillis());
            return dialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // The parameters shadow the static fields, so the fields are named through the class.
            CallDetailsActivity.year = year;
            CallDetailsActivity.month = month;
            CallDetailsActivity.day = day;
            ((CallDetailsActivity) getActivity()).follow_up_date.setText(day + "-" + (month + 1) + "-" + year);
        }
    }
}
