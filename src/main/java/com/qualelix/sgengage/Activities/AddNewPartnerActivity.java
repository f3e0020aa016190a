/*
 * Collects a partner's name, organization, mobile, email, state and city, checks them on submit,
 * and posts them as one JSON object to API.ADD_NEW_PARTNER. The state list loads once in onCreate.
 * Each real state the user picks loads that state's cities into the second spinner, which stays
 * disabled until a city list arrives. Both lists keep a placeholder with id -1 at index 0, and
 * stateId and cityId use the same -1 to mean nothing is chosen, so submit is refused until both
 * spinners point at real entries. Network results reach the spinners through the lists their
 * adapters wrap.
 */
package com.qualelix.sgengage.Activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qualelix.sgengage.Adapters.SpinnerAdapter;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.API;
import com.qualelix.sgengage.Utils.MyList;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DashBoard's "new partner" screen: the partner's details, state and city, sent to InsertNewPartner.
 */
public class AddNewPartnerActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {

    AppCompatEditText et_name, et_organization, et_mobile, et_email;
    AppCompatSpinner sp_state, sp_city;
    ArrayList<MyList> stateList, cityList;
    SpinnerAdapter stateAdapter, cityAdapter;
    /**
     * -1 matches the placeholder's id. onItemSelected sets these from the chosen entry, and
     * isSelected refuses -1.
     */
    int stateId = -1, cityId = -1;
    /**
     * Not cancelable, so it stays up for the whole submit request and is closed only by
     * submitPartner's callbacks.
     */
    ProgressDialog pd;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_partner);
        Toolbar toolbar = findViewById(R.id.add_new_partner_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        pd = new ProgressDialog(this);
        pd.setMessage("Please Wait...");
        pd.setCancelable(false);

        et_name = findViewById(R.id.et_partner_name);
        et_organization = findViewById(R.id.et_partner_organization);
        et_mobile = findViewById(R.id.et_partner_mobile);
        et_email = findViewById(R.id.et_partner_email);
        sp_state = findViewById(R.id.sp_partner_state);
        sp_city = findViewById(R.id.sp_partner_city);
        // Stays disabled until getStateCityList fills cityList, which turns it on in its response
        // handler.
        sp_city.setEnabled(false);
        findViewById(R.id.bt_partner_submit).setOnClickListener(this);

        stateList = new ArrayList<>();
        cityList = new ArrayList<>();
        // The placeholders sit at index 0 with id -1, so choosing them leaves stateId or cityId at
        // -1. getStateCityList keeps this entry each time it refills a list.
        stateList.add(getDefaultItem("- Select State -"));
        cityList.add(getDefaultItem("- Select City -"));
        stateAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, stateList);
        cityAdapter = new SpinnerAdapter(this, android.R.layout.simple_list_item_1, cityList);
        sp_state.setAdapter(stateAdapter);
        sp_city.setAdapter(cityAdapter);
        sp_state.setOnItemSelectedListener(this);
        sp_city.setOnItemSelectedListener(this);

        // The state request has an empty body, and its objects are read by the keys "StateName"
        // and "StateId".
        getStateCityList(API.STATE_LIST, "", stateList, stateAdapter, "StateName", "StateId");
    }

    /**
     * Builds a placeholder entry with the given text and id -1.
     */
    private MyList getDefaultItem(String name) {
        MyList myList = new MyList();
        myList.setId(-1);
        myList.setName(name);
        return myList;
    }

    /**
     * Both spinners use this method. It POSTs params to url and, on success, rebuilds the given
     * list in place as the placeholder plus one MyList per JSON object, reading the name and id
     * under nameKey and idKey. The adapter wraps this same list object, so notifyDataSetChanged is
     * enough to show the new entries. Exceptions are printed and nothing else happens.
     */
    private void getStateCityList(String url, String params, final ArrayList<MyList> list,
                                  final SpinnerAdapter adapter, final String nameKey, final String idKey) {
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, url, params, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Only the placeholder is kept, so a new state's cities replace the old ones
                    // instead of being added to them. For example, state A with 3 cities gives a
                    // list of 4; picking state B with 2 cities then gives a list of 3.
                    MyList first = list.get(0);
                    list.clear();
                    list.add(first);
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject object = response.getJSONObject(i);
                        MyList item = new MyList();
                        item.setName(object.getString(nameKey));
                        item.setId(object.getInt(idKey));
                        list.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    // A reference comparison picks out the city call. The selection goes back to
                    // the placeholder, so the user must choose again from the new state's cities.
                    if (list == cityList) {
                        sp_city.setSelection(0);
                        sp_city.setEnabled(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(AddNewPartnerActivity.this, "Unable to load drop down list. Please try again.", Toast.LENGTH_SHORT).show();
            }
        });
        // 20-second timeout and 0 retries, so the request is sent only once.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // One listener serves both spinners, and the view id tells which one changed. The first
        // selection of position 0 after setAdapter also arrives here, gives -1, and starts no
        // request.
        if (parent.getId() == R.id.sp_partner_state) {
            stateId = stateList.get(position).getId();
            // A new state cancels any city chosen for the old one, even before the new city list
            // arrives.
            cityId = -1;
            if (stateId != -1) {
                HashMap<String, String> map = new HashMap<>();
                map.put("stateId", stateId + "");
                getStateCityList(API.CITY_LIST, new JSONObject(map).toString(), cityList, cityAdapter, "CityName", "CityId");
            }
        } else if (parent.getId() == R.id.sp_partner_city) {
            // Position 0 is the placeholder, so choosing it sets cityId back to -1.
            cityId = cityList.get(position).getId();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onClick(View v) {
        // The checks run left to right and stop at the first failure, so each tap shows at most
        // one message. The order is name, organization, mobile, email, state, city.
        if (isFilled(et_name, "Partner Name") && isFilled(et_organization, "Organization")
                && isValidMobile() && isValidEmailId() && isSelected(stateId, "State") && isSelected(cityId, "City")) {
            HashMap<String, String> map = new HashMap<>();
            // The name, organization and email are trimmed; the mobile is sent exactly as
            // isValidMobile counted it. Only the city id goes to the server, not the state id.
            map.put("UserId", "" + Util.USERID);
            map.put("fullname", et_name.getText().toString().trim());
            map.put("organization", et_organization.getText().toString().trim());
            map.put("mobileno", et_mobile.getText().toString());
            map.put("EmailId", et_email.getText().toString().trim());
            map.put("CityId", "" + cityId);
            submitPartner(new JSONObject(map).toString());
        }
    }

    /**
     * Passes when the trimmed text is non-empty, so "   " fails. On failure it marks the field and
     * shows "Please Enter " plus the field's name.
     */
    private boolean isFilled(AppCompatEditText editText, String name) {
        if (editText.getText().toString().trim().length() > 0) {
            return true;
        }
        editText.setError("Please Enter " + name);
        Toast.makeText(this, "Please Enter " + name, Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean isValidMobile() {
        // Counts raw characters without trimming, so "98765 4321" (10 characters) passes and "
        // 9876543210" (11 characters) fails.
        if (et_mobile.getText().length() == 10) {
            return true;
        }
        et_mobile.setError("Please Enter Valid Mobile Number");
        Toast.makeText(this, "Please Enter Valid Mobile Number", Toast.LENGTH_SHORT).show();
        return false;
    }

    private boolean isValidEmailId() {
        // Matches the trimmed text against Android's email pattern. Unlike the other text checks,
        // it sets no error on the field and only shows a toast.
        if (Patterns.EMAIL_ADDRESS.matcher(et_email.getText().toString().trim()).matches()) {
            return true;
        }
        Toast.makeText(this, "Please Enter Valid Email Id", Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * -1 is the placeholder id, so this fails until a real state or city is chosen.
     */
    private boolean isSelected(int id, String name) {
        if (id != -1) {
            return true;
        }
        Toast.makeText(this, "Please Select " + name, Toast.LENGTH_SHORT).show();
        return false;
    }

    private void submitPartner(String json) {
        // Shown before the request is queued and dismissed in both the success and error
        // callbacks.
        pd.show();
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, API.ADD_NEW_PARTNER, json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                pd.dismiss();
                try {
                    // If "Success" is true, the server's message is shown and the screen closes.
                    // Otherwise, if "iserror" is true, "error" is shown. If both are false,
                    // nothing is shown. A missing key throws, and the exception is only printed.
                    if (response.getBoolean("Success")) {
                        Toast.makeText(AddNewPartnerActivity.this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        finish();
                    } else if (response.getBoolean("iserror")) {
                        Toast.makeText(AddNewPartnerActivity.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Toast.makeText(AddNewPartnerActivity.this, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(request);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves like Back.
        onBackPressed();
        return true;
    }
}
