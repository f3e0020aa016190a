/*
 * Collects a new lead's name, email, mobile number, date of birth and six drop-down choices, then
 * submits them as query parameters of one GET request. The university, reference and state lists
 * load at start. The category list loads after a university is chosen, the course list after a
 * category, and the city list after a state. Every response goes through parseData, which rebuilds
 * the matching list with a placeholder of id -1 at its head. The chosen ids live in int fields
 * that start at -1: onItemSelected sets them and resets the ids that depend on them, and submit
 * validation rejects any id still at -1. The date comes from a nested dialog fragment that writes
 * static fields, which the submit step reads.
 */
package com.qualelix.sgengage.LeadsManagement.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.qualelix.sgengage.Adapters.SpinnerAdapter;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.MyList;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddNewLeads extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Request code for the contact picker, checked again in onActivityResult to recognise its
     * result.
     */
    public static final int PICK_CONTACT = 405;

    /**
     * Today's date, set in initialize and used as the picker's starting date. These fields are
     * static so the static nested fragment can read them, and month is 0-based as Calendar returns
     * it.
     */
    public static int year, month, day;
    /**
     * Two-digit day and month and four-digit year strings written by onDateSet. They stay null
     * until a date is picked, and submit reads them only after isValidDate has passed.
     */
    public static String bDay, bMonth, bYear;
    /**
     * Type codes that tell parseData which list a response fills. They are only compared in its
     * switch.
     */
    public static final int UNIVERSITY = 3;
    public static final int COURSE = 5;
    public static final int CATEGORY = 4;
    public static final int STATE = 1;
    public static final int CITY = 2;
    public static final int REFERENCE = 6;
    /**
     * Id of the chosen item in each spinner. -1 means nothing chosen, matching the placeholder id,
     * and isValid(int, String) rejects it.
     */
    int universityId = -1;
    int stateId = -1;
    int cityId = -1;
    int categoryId = -1;
    int courseId = -1;
    int referenceId = -1;


    AppCompatEditText et_name, et_mobile, et_emailId;
    AppCompatButton bt_submit;
    /**
     * Static so DatePickerFragment can write the chosen date into it without an outer instance.
     */
    public static TextView tv_dob;
    AppCompatSpinner sp_university, sp_category, sp_course_interested, sp_state, sp_city, sp_reference;
    SpinnerAdapter universityAdapter, courseCatAdapter, courseAdapter;
    SpinnerAdapter stateAdapter, cityAdapter, referenceAdapter;
    /**
     * Backing lists handed to the adapters. parseData mutates them in place and then notifies, so
     * they must remain the same objects the adapters were built with.
     */
    ArrayList<MyList> universityList, courseCategoryList, courseList;
    ArrayList<MyList> stateList, cityList, referencedByList;
    /**
     * One progress dialog shared by list loads and submit. It is not cancelable, so it blocks the
     * screen until a listener dismisses it.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize looks up its views.
        setContentView(R.layout.activity_add_new_lead);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        initialize();
    }

    /**
     * Wires the toolbar, progress dialog, text fields and listeners, records today's date, and
     * then starts the spinner loads.
     */
    private void initialize() {
        Toolbar toolbar = findViewById(R.id.add_new_lead_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Must be created before setUpSpinners, because getSpinnerList calls pd.show().
        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);

        et_name = findViewById(R.id.et_add_lead_name);
        et_mobile = findViewById(R.id.et_add_lead_mobile);
        et_emailId = findViewById(R.id.et_add_lead_email);
        tv_dob = findViewById(R.id.tv_add_lead_dob);
        bt_submit = findViewById(R.id.bt_add_lead_submit);

        tv_dob.setOnClickListener(this);
        bt_submit.setOnClickListener(this);

        // Default Date Selection
        final Calendar c = Calendar.getInstance();
        // Calendar months run 0 to 11, so March is stored as 2, the same form DatePickerDialog
        // expects.
        year = c.get(Calendar.YEAR);
        month = c.get(Calendar.MONTH);
        day = c.get(Calendar.DAY_OF_MONTH);

        setUpSpinners();
    }

    /**
     * Binds each spinner to an adapter over its own list and queues the three independent loads.
     * Category, course and city stay disabled until their parent choice has loaded a list.
     */
    private void setUpSpinners() {
        sp_university = findViewById(R.id.sp_add_lead_university);
        sp_category = findViewById(R.id.sp_add_lead_course_category);
        sp_category.setEnabled(false);
        sp_course_interested = findViewById(R.id.sp_add_lead_course_interested);
        sp_course_interested.setEnabled(false);
        sp_state = findViewById(R.id.sp_add_lead_state);
        sp_city = findViewById(R.id.sp_add_lead_city);
        sp_city.setEnabled(false);
        sp_reference = findViewById(R.id.sp_add_lead_reference);

        sp_university.setOnItemSelectedListener(this);
        sp_category.setOnItemSelectedListener(this);
        sp_course_interested.setOnItemSelectedListener(this);
        sp_state.setOnItemSelectedListener(this);
        sp_city.setOnItemSelectedListener(this);
        sp_reference.setOnItemSelectedListener(this);

        // Each list starts empty and is wrapped by its adapter before any data arrives.
        universityList = new ArrayList<>();
        courseCategoryList = new ArrayList<>();
        courseList = new ArrayList<>();
        stateList = new ArrayList<>();
        cityList = new ArrayList<>();
        referencedByList = new ArrayList<>();

        universityAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, universityList);
        courseCatAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, courseCategoryList);
        courseAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, courseList);
        stateAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, stateList);
        cityAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, cityList);
        referenceAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, referencedByList);

        sp_university.setAdapter(universityAdapter);
        sp_category.setAdapter(courseCatAdapter);
        sp_course_interested.setAdapter(courseAdapter);
        sp_state.setAdapter(stateAdapter);
        sp_city.setAdapter(cityAdapter);
        sp_reference.setAdapter(referenceAdapter);

        // Placeholders let the disabled dependent spinners show a prompt. The other three lists
        // receive theirs when their response is parsed.
        courseCategoryList.add(getDefaultItem("- Select Course Category -"));
        courseList.add(getDefaultItem("- Select Course -"));
        cityList.add(getDefaultItem("- Select City -"));

        // Three requests are queued with no fixed completion order. The progress dialog is shown
        // twice and dismissed by whichever getSpinnerList call finishes first.
        getSpinnerList("https://ums.portal.example/api/general/Univerisity?userid=" +
                Util.USERID, UNIVERSITY);
        getSpinnerList("https://ums.portal.example/api/general/Reference", REFERENCE);
        getStateCityList("https://services.leadhub.example/SGEngageService/SGEngage/" +
                "SGEngageService.svc/StateListByCountryId", "", STATE);


    }

    /**
     * Posts params as the request body and expects a JSON array back. Unlike getSpinnerList it
     * does not show the progress dialog, but its error listener dismisses it.
     */
    private void getStateCityList(String url, String params, final int what) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.POST,
                url, params, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                parseData(response, what);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(AddNewLeads.this, "Unable to load drop down list. " +
                        "Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
        // 20000 ms timeout with 0 retries, so a request that times out after 20 seconds goes
        // straight to the error listener.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(AddNewLeads.this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Plain GET for a JSON array. It shows the dialog before queuing and dismisses it after
     * parsing or on error.
     */
    private void getSpinnerList(String url, final int what) {
        pd.show();
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                parseData(response, what);
                pd.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(AddNewLeads.this, "Unable to load drop down list. " +
                        "Please try again.", Toast.LENGTH_SHORT).show();
                pd.dismiss();
            }
        });
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(AddNewLeads.this).addToRequestQueue(jsonArrayRequest);
    }

    /**
     * Each branch clears its list, puts a placeholder at index 0, and appends one item per array
     * element, so spinner position n > 0 is response element n - 1. A missing key throws inside
     * the loop and lands in the catch, before notify or enable run, leaving the list partly
     * filled.
     */
    private void parseData(JSONArray response, int type) {
        try {
            switch (type) {
                case UNIVERSITY:
                    universityList.clear();
                    universityList.add(getDefaultItem("- Select University -"));
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        MyList tempList = new MyList();

                        tempList.setName(object.getString("UniversityName"));
                        tempList.setId(object.getInt("UnvId"));

                        universityList.add(tempList);
                    }
                    // Adapters are only told about the change after the whole list has been
                    // rebuilt.
                    universityAdapter.notifyDataSetChanged();
                    break;
                case CATEGORY:
                    courseCategoryList.clear();
                    courseCategoryList.add(getDefaultItem("- Select Course Category -"));
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        MyList tempList = new MyList();

                        tempList.setName(object.getString("Category"));
                        tempList.setId(object.getInt("CategoryId"));

                        courseCategoryList.add(tempList);
                    }
                    // The category spinner becomes usable only once a university's categories have
                    // arrived.
                    sp_category.setEnabled(true);
                    courseCatAdapter.notifyDataSetChanged();
                    // a new list starts over at its default entry, and nothing of it is chosen yet
                    sp_category.setSelection(0);
                    categoryId = -1;
                    break;
                case COURSE:
                    courseList.clear();
                    courseList.add(getDefaultItem("- Select Course -"));
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        MyList tempList = new MyList();

                        tempList.setName(object.getString("Course"));
                        tempList.setId(object.getInt("CourseId"));

                        courseList.add(tempList);
                    }
                    sp_course_interested.setEnabled(true);
                    courseAdapter.notifyDataSetChanged();
                    // Same reset as for categories, so a stale course cannot stay selected after
                    // its category changes.
                    sp_course_interested.setSelection(0);
                    courseId = -1;
                    break;

                case STATE:
                    stateList.clear();
                    stateList.add(getDefaultItem("- Select State -"));
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        MyList tempList = new MyList();

                        tempList.setName(object.getString("StateName"));
                        tempList.setId(object.getInt("StateId"));

                        stateList.add(tempList);
                    }
                    // State and reference lists load once, so no selection or id reset is needed
                    // here.
                    stateAdapter.notifyDataSetChanged();
                    break;
                case CITY:
                    cityList.clear();
                    cityList.add(getDefaultItem("- Select City -"));
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        MyList tempList = new MyList();

                        tempList.setName(object.getString("CityName"));
                        tempList.setId(object.getInt("CityId"));

                        cityList.add(tempList);
                    }
                    // City is enabled and reset the same way each time a state's cities arrive.
                    sp_city.setEnabled(true);
                    cityAdapter.notifyDataSetChanged();
                    sp_city.setSelection(0);
                    cityId = -1;
                    break;

                case REFERENCE:
                    referencedByList.clear();
                    referencedByList.add(getDefaultItem("- Select Referenced By -"));
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        MyList tempList = new MyList();

                        tempList.setName(object.getString("Reference"));
                        tempList.setId(object.getInt("ReferenceId"));

                        referencedByList.add(tempList);
                    }
                    referenceAdapter.notifyDataSetChanged();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the placeholder entry whose id -1 matches the "not chosen" value of the id fields.
     */
    private MyList getDefaultItem(String name) {
        MyList myList = new MyList();
        myList.setId(-1);
        myList.setName(name);
        return myList;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Plays the reverse of the opening transition.
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Makes the toolbar's up arrow act exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu that holds the contact-pick item handled below.
        getMenuInflater().inflate(R.menu.add_partner_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mcontact) {
            // Opens the phone-number picker; the chosen row comes back in onActivityResult under
            // PICK_CONTACT.
            Intent intentpick = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intentpick, PICK_CONTACT);

        }
        // The superclass result is returned even after the contact item has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // Other request codes and cancelled picks are ignored.
        if (reqCode == PICK_CONTACT && resultCode == RESULT_OK) {
            Cursor phones = null;
            try {
                Uri contactData = data.getData();
                phones = getContentResolver().query(contactData, null, null, null, null);
                // The returned URI points at one phone row, so its first row is the picked number.
                phones.moveToFirst();

                int phoneNumberColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int contactNameColumn = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                // Only spaces are removed, then a leading +91 or 091 is cut. For example, "+91
                // 12345 67890" becomes "+911234567890" and then "1234567890", which passes the
                // 10-character check.
                String mobileNo = phones.getString(phoneNumberColumn).replaceAll(" ", "");
                if (mobileNo.startsWith("+91") || mobileNo.startsWith("091")) {
                    mobileNo = mobileNo.substring(3, mobileNo.length());
                }
                String contactName = phones.getString(contactNameColumn);

                et_name.setText(contactName);
                et_mobile.setText(mobileNo);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including after an exception.
                if (phones != null)
                    phones.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add_lead_submit:
                // && stops at the first failing check, so only one toast appears. Checks run in
                // screen order: name, email, a mobile of exactly 10 characters, date, then the six
                // ids.
                if (isValid(et_name, "Name") &&
                        isValidEmailId(et_emailId.getText().toString()) &&
                        isValid(et_mobile, 10, "Mobile Number") &&
                        isValidDate(tv_dob.getText().toString()) &&
                        isValid(universityId, "University") &&
                        isValid(categoryId, "Course Category") &&
                        isValid(courseId, "Course Interested") &&
                        isValid(stateId, "State") &&
                        isValid(cityId, "City") &&
                        isValid(referenceId, "Referenced By")) {
                    // Name and email are percent-encoded because they can contain spaces or
                    // reserved characters. The mobile number and date parts go in as they are.
                    String name = encodeParam(et_name.getText().toString());
                    String emailId = encodeParam(et_emailId.getText().toString());
                    String mobile = et_mobile.getText().toString();

                    // Query carries the chosen ids, the encoded fields, the picked date parts and
                    // a fixed set of trailing flags.
                    String path = "https://ums.campus.example/api/HandlerTest.ashx?fn=ENQAPI_SUBMIT&userid=" +
                            Util.USERID + "&categoryid=" + categoryId + "&unvid=" + universityId +
                            "&courseid=" + courseId + "&refid=" + referenceId + "&cityid=" + cityId +
                            "&name=" + name + "&email=" + emailId + "&mobile=" + mobile +
                            "&month=" + bMonth + "&day=" + bDay + "&year=" + bYear + "&" +
                            "nationality=1&sendOTP=N&sendemail=Y&sendsms=Y";

                    try {
                        // A MalformedURLException is only logged, and the request is sent with
                        // path either way.
                        path = new URL(path).toString();
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    Log.d("Kiran", "Path : " + path);
                    submitLead(path);
                }
                break;
            case R.id.tv_add_lead_dob:
                // Opens the date picker. Its result arrives in DatePickerFragment.onDateSet rather
                // than here.
                DialogFragment datePicker = new DatePickerFragment();
                datePicker.show(getFragmentManager(), "datePicker");
                break;
        }
    }

    // Percent-encodes a query value, spaces as %20
    private String encodeParam(String value) {
        try {
            // URLEncoder writes spaces as '+' and a literal '+' as %2B, so the replace only
            // affects spaces: "a b+c" becomes "a+b%2Bc", then "a%20b%2Bc".
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // If UTF-8 encoding fails, only spaces are encoded.
            return value.replaceAll(" ", "%20");
        }
    }

    /**
     * Passes any non-empty text, including text made only of spaces. On failure it flags the field
     * and shows a toast.
     */
    private boolean isValid(AppCompatEditText et_editText, String name) {
        boolean result = false;
        if (et_editText.getText().length() > 0) {
            result = true;
        } else {
            et_editText.setError("Please Enter " + name);
            Toast.makeText(this, "Please Enter " + name, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Passes only when the character count equals length exactly. With 10, both 9 and 11
     * characters fail, and the characters themselves are not checked.
     */
    private boolean isValid(AppCompatEditText et_editText, int length, String name) {
        boolean result = false;
        if (et_editText.getText().length() == length) {
            result = true;
        } else {
            et_editText.setError("Please Enter Valid " + name);
            Toast.makeText(this, "Please Enter Valid " + name, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Passes any id other than the -1 placeholder value.
     */
    private boolean isValid(int id, String name) {
        boolean result = false;
        if (id != -1) {
            result = true;
        } else {
            Toast.makeText(this, "Please Select " + name, Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Treats any text containing "Select" as no date chosen. onDateSet replaces the text with a
     * dd-MM-yyyy string that never contains it.
     */
    private boolean isValidDate(String date) {
        boolean result = false;
        if (!date.contains("Select")) {
            result = true;
        } else {
            Toast.makeText(this, "Please Select Date of Birth", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    /**
     * Requires non-empty text that fully matches the platform email pattern, so the email is
     * mandatory.
     */
    private boolean isValidEmailId(String emailId) {
        boolean result = false;
        if (emailId.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(emailId).matches()) {
            result = true;
        } else {
            Toast.makeText(this, "Please Enter Valid Email Id", Toast.LENGTH_SHORT).show();
        }
        return result;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (position > 0) {
            switch (parent.getId()) {
                case R.id.sp_add_lead_university:
                    // The adapter wraps this same list, so the spinner position indexes it
                    // directly.
                    universityId = universityList.get(position).getId();
                    // the other university's category and course no longer apply
                    categoryId = -1;
                    courseId = -1;
                    getSpinnerList("https://ums.portal.example/api/general/CourseCategory?unvid=" +
                            universityId, CATEGORY);
                    break;
                case R.id.sp_add_lead_course_category:
                    categoryId = courseCategoryList.get(position).getId();
                    // A new category invalidates the course; the course list reloads for this
                    // university and category pair.
                    courseId = -1;
                    getSpinnerList("https://ums.portal.example/api/general/Course?unvid=" +
                            universityId + "&categoryid=" + categoryId, COURSE);
                    break;
                case R.id.sp_add_lead_course_interested:
                    courseId = courseList.get(position).getId();
                    break;
                case R.id.sp_add_lead_state:
                    stateId = stateList.get(position).getId();
                    cityId = -1;

                    // The state id is sent as a JSON string value; state 7 gives the body
                    // {"stateId":"7"}.
                    HashMap<String, String> map = new HashMap<>();
                    map.put("stateId", stateId + "");
                    getStateCityList("https://services.leadhub.example/SGEngageService/SGEngage/" +
                            "SGEngageService.svc/CityListByStateID", new JSONObject(map).toString(), CITY);
                    break;
                case R.id.sp_add_lead_city:
                    cityId = cityList.get(position).getId();
                    break;
                case R.id.sp_add_lead_reference:
                    referenceId = referencedByList.get(position).getId();
                    break;
            }

        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Static, so it has no outer instance and works only through AddNewLeads' static fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog datePickerDialog =  new DatePickerDialog(getActivity(), this, AddNewLeads.year,
                    AddNewLeads.month, AddNewLeads.day);
            // Caps the picker at the current moment, so no future birth date can be picked.
            datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            return datePickerDialog;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are 0-based, hence month + 1, and both parts are padded to two
            // digits. For example, 5 March 2001 arrives as day 5 and month 2, giving "05", "03"
            // and "2001", shown as "05-03-2001".
            NumberFormat numberFormat = new DecimalFormat("00");
            AddNewLeads.bDay = numberFormat.format(day);
            AddNewLeads.bMonth = numberFormat.format((month + 1));
            AddNewLeads.bYear = year + "";
            tv_dob.setText(AddNewLeads.bDay + "-" + AddNewLeads.bMonth + "-" + AddNewLeads.bYear);
        }
    }

    /**
     * Any successful response body counts as success, whatever its content. It then starts the
     * leads screen without finishing this one.
     */
    private void submitLead(String path) {
        pd.show();
        StringRequest stringRequest = new StringRequest(path, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pd.dismiss();
                Toast.makeText(AddNewLeads.this, "New Lead Added Successfully.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(AddNewLeads.this, Leads_Activity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(AddNewLeads.this, "Unable to submit the request. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
        // Same policy as the list loads: a 20 second timeout with no retry, so a timed-out submit
        // is not sent twice by the queue.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(stringRequest);
    }
}
