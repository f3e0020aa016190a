/*
 * Collects a report on one prospect, checks it and posts it as JSON, or saves it locally for later
 * upload when the device is offline or the post fails. On start it loads four lookup lists (call
 * types, stages, drop reasons and colleagues) from web services, or from copies cached in shared
 * preferences when offline. Once the fourth list arrives while online, it fetches the prospect's
 * latest report to preselect the spinners. Spinner choices write the chosen ids into fields, the
 * stage choice decides which date and time fields are required, and the pickers write formatted
 * text into their views. On submit, checkForCorrections checks those fields and views, a location
 * fix is required, and everything goes into one JSON body.
 */
package com.qualelix.sgengage.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qualelix.sgengage.Adapters.SpinnerAdapter;
import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.ExeptionHandler;
import com.qualelix.sgengage.Utils.MyList;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own location, click and spinner listener, so each callback below branches on the
 * view or adapter id and changes the shared fields of this one instance.
 */
public class ReportingActivity extends AppCompatActivity implements LocationListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Today's date, captured in initialize, with month zero-based as Calendar returns it. These
     * are static so DatePickerFragment, a static nested class, can open its picker on them, and
     * checkDate uses them as today.
     */
    static int year, month, day;

    private TextView tv_meeting_date, tv_meeting_time, tv_next_followup, tv_expected_closer_date, tv_next_followup_time;
    /**
     * Holds whichever dialog was created last, either the offline notice or the colleague picker,
     * so the button handlers dismiss the one being shown.
     */
    AlertDialog ad;
    EditText et_contact_person, et_remark;

    TextView tv_colleagues;

    AppCompatSpinner sp_call_type, sp_stage, sp_drop;
    Button submit;

    TextView
            text_call_type,
            text_meeting_date,
            text_meeting_time,
            text_contacted_person,
            text_stage,
            text_exp_date,
            text_drop_reason,
            text_followup_date,
            text_followup_time;

    /**
     * Ids ticked in the colleague dialog. The list keeps its content across reopenings of the
     * dialog, so earlier ticks reappear, and on submit it becomes the comma-separated WorkedWith
     * value.
     */
    ArrayList<Integer> selected_colleagues;
    /**
     * The call, stage and drop lists start with a placeholder of id -1, so spinner position i is
     * list index i and choosing the placeholder leaves the matching id at -1; colleaguesList has
     * no placeholder.
     */
    ArrayList<MyList> callList, stageList, dropList, colleaguesList;
    SpinnerAdapter aa_call, aa_stage, aa_drop;
    SharedPreferences sp;
    ProgressDialog pd;
    Context mContext;

    /**
     * Taken from the "Id" extra, or -1 when absent; sent as ProspectId and used as the key of a
     * pending report.
     */
    int partnerId;
    String organizationName;

    /**
     * Zero means no location fix yet; submit refuses to send while either value is still zero.
     */
    double lat = 0, lng = 0;
    /**
     * -1 means nothing chosen. checkForCorrections treats -1 as a missing call type or stage, but
     * a missing drop reason only fails for stage 13 or 14.
     */
    int call_type_id = -1, stage_id = -1, drop_id = -1;
    /**
     * duration keeps "-1" unless the intent carries a Duration extra, and is sent as is.
     */
    String contactedPerson, duration = "-1";

    /**
     * True when started with a Duration extra; the call type spinner then preselects its first
     * real entry once that list is loaded.
     */
    boolean directFromCall = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets ExeptionHandler as the default handler for uncaught exceptions, which covers any
        // thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(new ExeptionHandler(ReportingActivity.this));
        setContentView(R.layout.activity_reporting);
        mContext = this;
        Toolbar toolbar = findViewById(R.id.reporting_toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; onSupportNavigateUp sends it to onBackPressed.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        initialize();
    }


    /**
     * Reads the intent, seeds the location, loads the lookup lists from the network or the cache,
     * then binds the remaining views and listeners. The offline branch calls setDropDownList at
     * once, so it can only use the spinners found just above it, while network responses arrive
     * later on the main thread.
     */
    private void initialize() {

        Intent intent = getIntent();
        organizationName = intent.getStringExtra("Name");
        contactedPerson = intent.getStringExtra("ContactedPerson");
        partnerId = intent.getIntExtra("Id", -1);

        // The mere presence of this extra marks the screen as opened straight from a call.
        if (intent.hasExtra("Duration")) {
            duration = intent.getStringExtra("Duration");
            Log.d("ReportLog","Duration "+duration);
            directFromCall = true;
        }
        // Holds the JSON text of the last lookup lists received; setDropDownList writes it and the
        // offline branch below reads it.
        sp = getSharedPreferences("list_pref", MODE_PRIVATE);

        // Not cancelable so it stays up while the lists load; it is dismissed by getLatestReport's
        // callbacks or by a failed list request.
        pd = new ProgressDialog(this);
        pd.setCancelable(false);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // Location is used only with fine location permission. Without it, provider stays null and
        // lat and lng stay zero, so submit keeps showing the waiting message.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            Criteria criteria = new Criteria();
            // An empty Criteria with enabledOnly false returns the best matching provider even if
            // that provider is disabled right now.
            provider = locationManager.getBestProvider(criteria, false);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                System.out.println("Provider " + provider + " has been selected.");
                // Seeds lat and lng from the last known fix so submit can go ahead before a fresh
                // update arrives.
                onLocationChanged(location);
            } else {
                System.out.println("Provider " + provider + " has not found.");
            }
        }

        final Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        callList = new ArrayList<>();
        stageList = new ArrayList<>();
        dropList = new ArrayList<>();
        colleaguesList = new ArrayList<>();
        selected_colleagues = new ArrayList<>();

        sp_call_type = findViewById(R.id.sp_call_type);
        sp_stage = findViewById(R.id.sp_move_to_stage);
        sp_drop = findViewById(R.id.sp_dropped_reason);
        sp_drop.setEnabled(false);
        // The four POSTs run at the same time. Each response goes through setDropDownList, whose
        // counter starts getLatestReport after the fourth one.
        if (Util.isConnectedToInternet(ReportingActivity.this, true)) {
            pd.setMessage("Processing...");
            pd.show();
            // The last argument picks the list in setDropDownList: 1 call types, 2 stages, 3 drop
            // reasons, 4 colleagues.
            getList("https://services.example/ReportService/Service.svc/CallType", "", 1);
            getList("https://services.example/ReportService/Service.svc/StageList", "", 2);
            getList("https://services.example/ReportService/Service.svc/DropReasonList", "", 3);
            getList("https://services.example/ReportService/Service.svc/WorkedWith", "", 4);
        } else {
            try {
                String call = sp.getString("call_type_list", "");
                String stage = sp.getString("stage_list", "");
                String drop = sp.getString("drop_list", "");
                String colleagues = sp.getString("Colleagues_list", "");

                // The cache is used only when all four lists were saved before; otherwise a
                // blocking dialog offers the dashboard or the device settings.
                if (call.length() > 0 && stage.length() > 0 && drop.length() > 0 && colleagues.length() > 0) {
                    setDropDownList(1, new JSONArray(call));
                    setDropDownList(2, new JSONArray(stage));
                    setDropDownList(3, new JSONArray(drop));
                    setDropDownList(4, new JSONArray(colleagues));
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(ReportingActivity.this);
                    b.setCancelable(false);
                    View view = getLayoutInflater().inflate(R.layout.dialog_need_internet, null);
                    TextView close = view.findViewById(R.id.internet_close);
                    TextView setting = view.findViewById(R.id.internet_settings);

                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens DashBoard without finishing this activity.
                            ad.dismiss();
                            Intent intent = new Intent(mContext, DashBoard.class);
                            startActivity(intent);
                        }
                    });
                    setting.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the system settings and finishes this activity.
                            ad.dismiss();
                            Intent i = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(i);
                            finish();
                        }
                    });
                    b.setView(view);
                    ad = b.create();
                    // A transparent window background, so only the inflated layout is drawn.
                    ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ad.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        et_contact_person = findViewById(R.id.et_contacted_person);
        et_remark = findViewById(R.id.et_report_remark);


        // "00" pads to two digits: month index 2 becomes "03" after the + 1, and day 7 becomes
        // "07".
        NumberFormat mFormat = new DecimalFormat("00");

        tv_meeting_date = findViewById(R.id.tv_meeting_date);
        // Calendar months are zero-based, hence month + 1, giving a yyyy-MM-dd string that
        // checkDate can parse.
        tv_meeting_date.setText(year + "-" + mFormat.format(month + 1) + "-" + mFormat.format(day));
        tv_expected_closer_date = findViewById(R.id.tv_expected_closer_date);
        tv_next_followup = findViewById(R.id.tv_next_followup_date);
        tv_meeting_time = findViewById(R.id.tv_meeting_time);

        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // Prefills the current time as 12-hour text, for example 14:05 becomes "02:05 PM".
        tv_meeting_time.setText(getCurrentTime(hour, minute));

        tv_next_followup_time = findViewById(R.id.tv_next_followup_time);

        tv_colleagues = findViewById(R.id.tv_colleagues);

        tv_meeting_date.setOnClickListener(this);
        tv_next_followup.setOnClickListener(this);
        tv_expected_closer_date.setOnClickListener(this);
        tv_next_followup_time.setOnClickListener(this);
        tv_meeting_time.setOnClickListener(this);
        tv_colleagues.setOnClickListener(this);

        submit = findViewById(R.id.report_submit);
        submit.setOnClickListener(this);


        text_call_type = findViewById(R.id.text_calltype);
        text_meeting_date = findViewById(R.id.text_meeting_date);
        text_meeting_time = findViewById(R.id.text_meeting_time);
        text_contacted_person = findViewById(R.id.text_contacted_person);
        text_stage = findViewById(R.id.text_stage);
        text_exp_date = findViewById(R.id.text_exp_date);
        text_drop_reason = findViewById(R.id.text_drop_reason);
        text_followup_date = findViewById(R.id.text_followup_date);
        text_followup_time = findViewById(R.id.text_followup_time);


    }

    /**
     * Set in initialize; onResume registers updates and onPause removes them against this same
     * manager and provider.
     */
    private LocationManager locationManager;
    private String provider;

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Asks for updates at most every 400 ms and after a move of at least 1 metre; they
            // arrive in onLocationChanged.
            locationManager.requestLocationUpdates(provider, 400L, 1.0F, this);
            Log.d("ReportLog","Registered");
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops updates while paused; onResume registers them again.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        lat = location.getLatitude();
        lng = location.getLongitude();
        Log.d("ReportLog", "lat: " + lat + "," + lng);
    }

    /**
     * Posts UserId and ProspectId and, on Success, selects each spinner whose returned id is
     * nonzero and present in its loaded list. The search runs over callList, stageList and
     * dropList, so this must run after they are filled, which setDropDownList's counter ensures.
     * Each setSelection fires onItemSelected, which writes the id again from the chosen entry and,
     * for the stage, toggles the dependent fields. The progress dialog is dismissed on both
     * success and error.
     */
    private void getLatestReport() {

        HashMap<String, String> map = new HashMap<>();
        map.put("UserId", "" + Util.USERID);
        map.put("ProspectId", "" + partnerId);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://services.example/ReportService/Service.svc/LatestReport",
                new JSONObject(map).toString(), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("Success")) {
                        // The ids are stored from the response even when no spinner entry matches
                        // them.
                        call_type_id = response.getInt("calltypeid");
                        stage_id = response.getInt("stageid");
                        drop_id = response.getInt("DropReasonId");

                        // Linear search by id; for example, id 5 found at list index 3 selects
                        // position 3, since position 0 is the placeholder.
                        if (call_type_id != 0 && callList.size() > 0)
                            for (int i = 0; i < callList.size(); i++) {
                                if (callList.get(i).id == call_type_id) {
                                    sp_call_type.setSelection(i);
                                    break;
                                }
                            }

                        if (stage_id != 0 && stageList.size() > 0)
                            for (int i = 0; i < stageList.size(); i++) {
                                if (stageList.get(i).id == stage_id) {
                                    sp_stage.setSelection(i);
                                    break;
                                }
                            }

                        if (drop_id != 0 && dropList.size() > 0)
                            for (int i = 0; i < dropList.size(); i++) {
                                if (dropList.get(i).id == drop_id) {
                                    sp_drop.setSelection(i);
                                    break;
                                }
                            }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                pd.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
            }
        });
        // A 20 second timeout with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(request);


    }


    /**
     * POSTs arg as the body and expects a JSON array, handing it to setDropDownList with `what`
     * naming the list. A failed request dismisses the shared progress dialog and shows a toast,
     * while the other requests carry on.
     */
    private void getList(String url, String arg, final int what) {

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url,
                arg, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    setDropDownList(what, response);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(mContext, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(request);

    }

    /**
     * Counts setDropDownList calls, including loads from the cache. At four while online it starts
     * getLatestReport and resets; offline it reaches four without a reset.
     */
    int fetch_list_count = 0;

    /**
     * Caches the raw array in preferences under a key per list, rebuilds the list behind a leading
     * placeholder (colleagues excepted) and binds a fresh adapter. A missing key or a non-object
     * element throws before the adapter is set, leaving that list partly filled.
     */
    private void setDropDownList(int what, JSONArray response) throws Exception {
        SharedPreferences.Editor editor = sp.edit();
        fetch_list_count++;
        // The count goes up before parsing, so a list whose parsing throws still counts toward
        // four.
        if(fetch_list_count == 4 && Util.isConnectedToInternet(ReportingActivity.this ,false)){
            getLatestReport();
            fetch_list_count = 0;
        }

        switch (what) {
            case 1:

                // The raw response is cached before parsing, so even a payload that fails to parse
                // is stored and will be parsed again offline.
                editor.putString("call_type_list", response.toString());
                editor.apply();

                callList.clear();
                // The placeholder's id -1 is what checkForCorrections treats as no call type.
                MyList item = new MyList();
                item.name = "- Select Call Type -";
                item.id = -1;
                callList.add(item);
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    MyList list = new MyList();
                    list.id = jsonObject.getInt("CallTypeId");
                    list.name = jsonObject.getString("Calltype");
                    callList.add(list);
                }
                aa_call = new SpinnerAdapter(mContext, android.R.layout.simple_list_item_1, callList);
                sp_call_type.setAdapter(aa_call);
                // The listener is attached after setAdapter, and onItemSelected maps the position
                // back through callList.
                sp_call_type.setOnItemSelectedListener(this);

                // Position 1 is the first entry from the service, since position 0 is the
                // placeholder.
                if(directFromCall)
                    sp_call_type.setSelection(1);

                break;

            case 2:

                editor.putString("stage_list", response.toString());
                editor.apply();

                // Same scheme as the call types: placeholder first, then one entry per element
                // with its stage id and short name.
                stageList.clear();
                MyList item1 = new MyList();
                item1.name = "- Select Stage -";
                item1.id = -1;
                stageList.add(item1);
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    MyList list = new MyList();
                    list.id = jsonObject.getInt("stageid");
                    list.name = jsonObject.getString("shortname");
                    stageList.add(list);
                }
                aa_stage = new SpinnerAdapter(mContext, android.R.layout.simple_list_item_1, stageList);
                sp_stage.setAdapter(aa_stage);
                sp_stage.setOnItemSelectedListener(this);

                break;

            case 3:

                editor.putString("drop_list", response.toString());
                editor.apply();

                // Same scheme again; the keys are read exactly as the service sends them.
                dropList.clear();
                MyList item2 = new MyList();
                item2.name = "- Select Drop Reason -";
                item2.id = -1;
                dropList.add(item2);
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    MyList list = new MyList();
                    list.id = jsonObject.getInt("DropId");
                    list.name = jsonObject.getString("DropReadon");
                    dropList.add(list);
                }
                aa_drop = new SpinnerAdapter(mContext, android.R.layout.simple_list_item_1, dropList);
                sp_drop.setAdapter(aa_drop);
                sp_drop.setOnItemSelectedListener(this);

                break;

            case 4:

                editor.putString("Colleagues_list", response.toString());
                editor.apply();

                // Colleagues get no placeholder and no spinner; this list feeds the checklist
                // dialog opened from tv_colleagues.
                colleaguesList.clear();
                Log.d("ReportLog", "RES : " + response);
                for (int i = 0; i < response.length(); i++) {
                    JSONObject jsonObject = response.getJSONObject(i);
                    MyList colleague = new MyList();
                    colleague.id = jsonObject.getInt("UserId");
                    colleague.name = jsonObject.getString("Fullname");
                    colleaguesList.add(colleague);
                }
                break;

        }
    }

    @Override
    public void onClick(View v) {

        Calendar mcurrentTime;
        int hour, minute;

        switch (v.getId()) {

            case R.id.tv_meeting_date:
                DialogFragment newFragment = new DatePickerFragment();
                Bundle b = new Bundle();
                // from is 1 for the meeting date, 2 for the expected closer date and 3 for the
                // next follow-up; onDateSet reads it back.
                b.putInt("from", 1);
                newFragment.setArguments(b);
                newFragment.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.tv_expected_closer_date:
                DialogFragment newFragment2 = new DatePickerFragment();
                Bundle b2 = new Bundle();
                b2.putInt("from", 2);
                newFragment2.setArguments(b2);
                newFragment2.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.tv_next_followup_date:
                DialogFragment newFragment3 = new DatePickerFragment();
                Bundle b3 = new Bundle();
                b3.putInt("from", 3);
                newFragment3.setArguments(b3);
                newFragment3.show(getSupportFragmentManager(), "datePicker");
                break;

            case R.id.tv_meeting_time:

                mcurrentTime = Calendar.getInstance();
                hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minute = mcurrentTime.get(Calendar.MINUTE);
                TimePickerDialog mTimePicker;
                // The result is formatted through getCurrentTime, for example 9:07 gives "09:07
                // AM".
                mTimePicker = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                        tv_meeting_time.setText(getCurrentTime(selectedHour, selectedMinute));

                    }
                }, hour, minute, true);// 24 hour view

                mTimePicker.show();

                break;

            case R.id.tv_next_followup_time:
                mcurrentTime = Calendar.getInstance();
                hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
                minute = mcurrentTime.get(Calendar.MINUTE);
                mTimePicker = new TimePickerDialog(mContext, new TimePickerDialog.OnTimeSetListener() {

                    @Override
                    public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {

                        // The same 12-hour conversion as getCurrentTime, except the hour is not
                        // zero-padded: 13:05 gives "1:05 PM" and 0:30 gives "12:30 AM".
                        int hour = selectedHour;
                        String am_pm = "";
                        if (hour == 0) {
                            hour += 12;
                            am_pm = "AM";
                        } else if (hour == 12) {
                            am_pm = "PM";
                        } else if (hour > 12) {
                            hour -= 12;
                            am_pm = "PM";
                        } else {
                            am_pm = "AM";
                        }

                        NumberFormat mFormat = new DecimalFormat("00");
                        tv_next_followup_time.setText(hour + ":" + mFormat.format(selectedMinute) + " " + am_pm);

                    }
                }, hour, minute, true);
                mTimePicker.show();
                break;

            case R.id.report_submit:

                // The form is checked first, then the location, so a complete form can still wait
                // for a fix.
                if (checkForCorrections()) {

                    if (lat != 0.0 && lng != 0.0) {

                        // These keys are the field names the report service and the pending store
                        // receive. Dates and times go as the text shown, such as yyyy-MM-dd and
                        // "hh:mm AM". For stages 12 to 14 the follow-up and closer fields were
                        // cleared, so they go as empty strings.
                        HashMap<String, String> map = new HashMap<>();
                        map.put("UserId", "" + Util.USERID);
                        map.put("ProspectId", "" + partnerId);
                        map.put("calltypeid", "" + call_type_id);
                        map.put("stageid", "" + stage_id);
                        map.put("ContactedPerson", et_contact_person.getText().toString());
                        map.put("NextFollowUpDate", tv_next_followup.getText().toString());
                        map.put("NextFollowUpTime", tv_next_followup_time.getText().toString());
                        map.put("MeetingDate", tv_meeting_date.getText().toString());
                        map.put("MeetingTime", tv_meeting_time.getText().toString());
                        map.put("ExpectedCloserDate", tv_expected_closer_date.getText().toString());
                        map.put("Remark", et_remark.getText().toString());
                        map.put("DropReasonId", "" + drop_id);
                        map.put("Latitude", "" + lat);
                        map.put("Longitude", "" + lng);
                        map.put("Duration", ""+duration);

                        // For example, selected ids 4 and 9 build "4,9,", which the trim turns
                        // into "4,9"; with nothing selected "" is sent.
                        String worked_with = "";
                        for (int i = 0; i < selected_colleagues.size(); i++) {
                            worked_with += selected_colleagues.get(i) + ",";
                        }
                        if (worked_with.length() > 0)
                            worked_with = worked_with.substring(0, worked_with.lastIndexOf(","));

                        map.put("WorkedWith", worked_with);

                        if (Util.isConnectedToInternet(ReportingActivity.this, true))
                            updateReport(partnerId, organizationName, new JSONObject(map).toString());
                        else {

                            // Offline, the same JSON is stored as pending data under this user and
                            // prospect, and the screen moves to LoginActivity and finishes.
                            Toast.makeText(mContext, "Report saved successfully. Please go to Pending Uploads tab to upload the reports.", Toast.LENGTH_LONG).show();
                            SQLiteHandler handler = SQLiteHandler.getInstance(mContext);
                            handler.addPendingData(Util.USERID, partnerId, organizationName, new JSONObject(map).toString());

                            Intent intent = new Intent(mContext, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } else
                        Toast.makeText(ReportingActivity.this, "Waiting for location to update.", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_colleagues:
                // A new dialog is built on each tap; the ticks survive through selected_colleagues
                // rather than through the views.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

                View view = getLayoutInflater().inflate(R.layout.dialog_colleague_list, null);

                ListView list = view.findViewById(R.id.colleague_list);

                ArrayAdapter<MyList> colleagues = new ArrayAdapter<MyList>(mContext,
                        android.R.layout.simple_list_item_1, colleaguesList) {
                    @NonNull
                    @Override
                    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

                        // A new row is inflated for every position. Its checkbox is checked from
                        // selected_colleagues before any listener is attached, so restoring a tick
                        // does not fire the listener.
                        final MyList m = colleaguesList.get(position);
                        LayoutInflater inflater =
                                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(R.layout.inflate_colleague, parent, false);

                        final AppCompatCheckBox cb = convertView.findViewById(R.id.cb_colleague);
                        cb.setText(m.name);
                        if (selected_colleagues.contains(m.id)) {
                            cb.setChecked(true);
                        }
                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                                cb.setChecked(b);
                                // Adds the id when checked and absent, and removes its single
                                // entry when unchecked, so the list never holds duplicates.
                                if (b && !selected_colleagues.contains(m.id))
                                    selected_colleagues.add(m.id);
                                else if (selected_colleagues.contains(m.id))
                                    selected_colleagues.remove(selected_colleagues.indexOf(m.id));

                            }
                        });
                        return convertView;
                    }
                };
                list.setAdapter(colleagues);
                colleagues.notifyDataSetChanged();

                Button done = view.findViewById(R.id.bt_colleague_done);

                done.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the count, for example "2 Colleagues Selected".
                        tv_colleagues.setText(selected_colleagues.size() + " Colleagues Selected");
                        ad.dismiss();
                    }
                });

                builder.setView(view);
                ad = builder.create();
                ad.show();

                break;
        }
    }

    /**
     * Resets every field label to its normal text and default color, so each check shows at most
     * one red label, the one for the first field that failed.
     */
    private void setUpLabels() {
        text_call_type.setText("Call Type");
        text_call_type.setTextColor(Color.parseColor("#979494"));

        text_meeting_date.setText("Meeting Date (Year-Month-Day)");
        text_meeting_date.setTextColor(Color.parseColor("#979494"));

        text_meeting_time.setText("Meeting Time");
        text_meeting_time.setTextColor(Color.parseColor("#979494"));

        text_contacted_person.setText("Enter Contacted Person");
        text_contacted_person.setTextColor(Color.parseColor("#979494"));

        text_stage.setText("Move to Stage");
        text_stage.setTextColor(Color.parseColor("#979494"));

        text_exp_date.setText("Expected Closer Date (Year-Month-Day)");
        text_exp_date.setTextColor(Color.parseColor("#979494"));

        text_drop_reason.setText("Dropped Reason");
        text_drop_reason.setTextColor(Color.parseColor("#979494"));

        text_followup_date.setText("Next Followup Date (Year-Month-Day)");
        text_followup_date.setTextColor(Color.parseColor("#979494"));

        text_followup_time.setText("Next Followup Time");
        text_followup_time.setTextColor(Color.parseColor("#979494"));
    }

    /**
     * Checks the fields in form order and stops at the first failure, turning its label red and
     * showing a toast. Unset date and time fields are spotted by the "Select" in their placeholder
     * text. While isDropped_or_Closed is set, the closer date and follow-up checks are skipped.
     */
    private boolean checkForCorrections() {

        setUpLabels();

        if (call_type_id == -1) {

            text_call_type.setText("Select Call Type");
            text_call_type.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please select call type", Toast.LENGTH_SHORT).show();
            return false;
        }
        // The meeting date and time are prefilled in initialize, so these checks fail only if the
        // text contains "Select".
        if (tv_meeting_date.getText().toString().contains("Select")) {

            text_meeting_date.setText("Select Meeting Date");
            text_meeting_date.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please select meeting date", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (tv_meeting_time.getText().toString().contains("Select")) {

            text_meeting_time.setText("Select Meeting Time");
            text_meeting_time.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please select meeting time", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (et_contact_person.getText().length() == 0) {

            text_contacted_person.setText("Enter Contacted Person");
            text_contacted_person.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please enter contacted person", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (stage_id == -1) {

            text_stage.setText("Select Stage");
            text_stage.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please select stage", Toast.LENGTH_SHORT).show();
            return false;
        }
        if ((!isDropped_or_Closed) && tv_expected_closer_date.getText().toString().contains("Select")) {

            text_exp_date.setText("Select Expected Closer Date");
            text_exp_date.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please select expected closer date", Toast.LENGTH_SHORT).show();
            return false;
        }
        // checkDate returns true for a date before today or for text it cannot parse, so a past
        // closer date fails here.
        if ((!isDropped_or_Closed) && checkDate(tv_expected_closer_date.getText().toString())) {

            text_exp_date.setText("Expected closer date is not correct");
            text_exp_date.setTextColor(Color.RED);

            Toast.makeText(mContext, "Expected closer date is not correct", Toast.LENGTH_SHORT).show();
            return false;
        }

        // This check ignores the flag: a drop reason is required for stage 13 or 14 only, and
        // stage 12 passes because onItemSelected resets drop_id to -1.
        if ((stage_id == 13 || stage_id == 14) && drop_id == -1) {

            text_drop_reason.setText("Select Drop Reason");
            text_drop_reason.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please select drop reason", Toast.LENGTH_SHORT).show();
            return false;

        }

        if (!isDropped_or_Closed && tv_next_followup.getText().toString().contains("Select")) {

            text_followup_date.setText("Select Followup Date");
            text_followup_date.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please select followup date", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isDropped_or_Closed && checkDate(tv_next_followup.getText().toString())) {

            text_followup_date.setText("Followup date is not correct");
            text_followup_date.setTextColor(Color.RED);

            Toast.makeText(mContext, "Followup date is not correct", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!isDropped_or_Closed && tv_next_followup_time.getText().toString().contains("Select")) {

            text_followup_time.setText("Select Followup Time");
            text_followup_time.setTextColor(Color.RED);

            Toast.makeText(mContext, "Please select followup time", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {
        // Only informs the user; updates keep going to the provider chosen in initialize.
        Toast.makeText(this, "Enabled new provider " + s,
                Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onProviderDisabled(String s) {
        Toast.makeText(this, "Disabled provider " + s,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * As a static class with the default constructor, the fragment manager can recreate it. It
     * reaches the fields through getActivity and a cast, so it must be shown from
     * ReportingActivity.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * The target field code from the "from" argument; it stays 0 until onCreateDialog reads
         * it, and 0 writes nothing.
         */
        int from = 0;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle b = getArguments();
            // Expects the Bundle set in onClick.
            from = b.getInt("from");

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);

        }

        @Override
        public void onDateSet(DatePicker view, int year1, int monthOfYear, int dayOfMonth) {

            // Write the chosen date into the field that opened the picker
            NumberFormat mFormat = new DecimalFormat("00");
            ReportingActivity activity = (ReportingActivity) getActivity();

            switch (from) {
                case 1:
                    activity.tv_meeting_date.setText(year1 + "-" + mFormat.format((monthOfYear + 1)) + "-" + mFormat.format(dayOfMonth));
                    break;

                case 2:
                    activity.tv_expected_closer_date.setText(year1 + "-" + mFormat.format((monthOfYear + 1)) + "-" + mFormat.format(dayOfMonth));
                    break;

                case 3:
                    activity.tv_next_followup.setText(year1 + "-" + mFormat.format((monthOfYear) + 1) + "-" + mFormat.format(dayOfMonth));
                    break;
            }


        }

    }

    /**
     * Turns 24-hour values into padded 12-hour text: 0 becomes 12 AM, 12 stays 12 PM, 13 to 23
     * lose 12 and get PM, and 1 to 11 get AM. For example, 0 and 5 give "12:05 AM", and 23 and 59
     * give "11:59 PM". Any exception yields "12:00 AM".
     */
    private String getCurrentTime(int hr, int min) {
        try {
            int hour = hr;
            String am_pm = "";
            if (hour == 0) {
                hour += 12;
                am_pm = "AM";
            } else if (hour == 12) {
                am_pm = "PM";
            } else if (hour > 12) {
                hour -= 12;
                am_pm = "PM";
            } else {
                am_pm = "AM";
            }

            NumberFormat mFormat = new DecimalFormat("00");

            return mFormat.format(hour) + ":" + mFormat.format(min) + " " + am_pm;
        } catch (Exception ex) {
            return "12:00 AM";
        }
    }

    /**
     * Returns true when txt is before today, or when either parse throws. Today is rebuilt from
     * the static fields without padding, which SimpleDateFormat still parses. Both values are
     * midnight, so today's own date is not before and returns false. An empty field throws and
     * returns true.
     */
    private boolean checkDate(String txt) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date strDate = null;
        try {
            strDate = sdf.parse(txt);
            Date currentDate = sdf.parse(year + "-" + (month + 1) + "-" + day);

            if (strDate.before(currentDate)) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Set by the stage spinner; true for stage ids 12, 13 or 14, which makes the closer date and
     * follow-up fields optional in checkForCorrections.
     */
    boolean isDropped_or_Closed = false;
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {

        switch (adapterView.getId()) {
            case R.id.sp_call_type:
                call_type_id = callList.get(position).id;
                break;

            case R.id.sp_move_to_stage:
                stage_id = stageList.get(position).id;

                // Stages 12 to 14 clear the follow-up and closer fields and lock them by removing
                // their click listeners; stage 12 also locks the drop spinner.
                if (stage_id == 12 || stage_id == 13 || stage_id == 14) {

                    isDropped_or_Closed = true;
                    if (stage_id == 12) {
                        // setSelection(0) will later report the placeholder too; drop_id is reset
                        // here directly as well.
                        sp_drop.setSelection(0);
                        sp_drop.setEnabled(false);
                        drop_id = -1;
                    } else {
                        sp_drop.setEnabled(true);
                    }
                    tv_next_followup.setTextColor(Color.GRAY);
                    tv_next_followup.setOnClickListener(null);
                    tv_next_followup.setText("");

                    tv_next_followup_time.setTextColor(Color.GRAY);
                    tv_next_followup_time.setOnClickListener(null);
                    tv_next_followup_time.setText("");

                    tv_expected_closer_date.setTextColor(Color.GRAY);
                    tv_expected_closer_date.setOnClickListener(null);
                    tv_expected_closer_date.setText("");


                } else {
                    // Any other stage, the placeholder included, restores the click listeners and
                    // the "Select" placeholders. This wipes any date or time already picked in
                    // these three fields.
                    isDropped_or_Closed = false;
                    sp_drop.setSelection(0);
                    sp_drop.setEnabled(false);

                    tv_next_followup.setTextColor(Color.parseColor("#333333"));
                    tv_next_followup.setOnClickListener(this);
                    tv_next_followup.setText("- Select Next Followup Date -");

                    tv_next_followup_time.setTextColor(Color.parseColor("#333333"));
                    tv_next_followup_time.setOnClickListener(this);
                    tv_next_followup_time.setText("- Select Next Followup Time -");

                    tv_expected_closer_date.setTextColor(Color.parseColor("#333333"));
                    tv_expected_closer_date.setOnClickListener(this);
                    tv_expected_closer_date.setText("- Select Expected Closer Date -");
                }
                break;

            case R.id.sp_dropped_reason:
                drop_id = dropList.get(position).id;
                break;

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a fade.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Posts the report JSON with a 20 second timeout and no retries. On Success it shows the
     * server message and moves to LoginActivity. On Success false with iserror true it shows the
     * error and stays on the form. On a network or HTTP failure it stores the same JSON as pending
     * under this user and prospect, then leaves the screen; id and name are used only for that
     * record.
     */
    private void updateReport(final int id, final String name, final String json) {
        pd.setMessage("Uploading Report...");
        pd.show();
        Log.d("ReportLog", "JSON : " + json);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                "https://services.example/ReportService/Service.svc/PartnerReport", json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                pd.dismiss();

                try {
                    // A response missing "Success", or missing "iserror" when Success is false,
                    // throws into the catch and shows the generic toast; the form stays open.
                    if (response.getBoolean("Success")) {
                        Toast.makeText(mContext, response.getString("message"), Toast.LENGTH_SHORT).show();

                        Intent intent = new Intent(mContext, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    } else if (response.getBoolean("iserror")) {
                        Toast.makeText(mContext, response.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(mContext, "Something went wrong. Please try again.", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();

                Toast.makeText(mContext, "Unable to update report.\nYou can retry to upload report in Pending Screen.", Toast.LENGTH_SHORT).show();

                SQLiteHandler handler = SQLiteHandler.getInstance(mContext);
                // The pending record keeps the exact body that was posted, for upload again from
                // the pending screen.
                handler.addPendingData(Util.USERID, id, name, json);

                Intent intent = new Intent(mContext, LoginActivity.class);
                startActivity(intent);
                finish();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(request);
    }

}
