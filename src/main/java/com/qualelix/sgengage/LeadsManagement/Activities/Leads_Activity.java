/*
 * Fetches the current user's leads with one GET, sorts them into three static lists, and then
 * rebuilds the tab pager. The lists outlive the activity and are cleared whenever Util.USERID no
 * longer matches listsUserId. Offline, no request is made and the pager is rebuilt from the lists
 * already held. refreshFragment runs from onCreate and through the RefreshFragments callback.
 * Every path through it ends in setupViewPager, so the tabs are redrawn even after a failed or
 * malformed response.
 */
package com.qualelix.sgengage.LeadsManagement.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.qualelix.sgengage.LeadsManagement.Fragments.Fragment_Active;
import com.qualelix.sgengage.LeadsManagement.Fragments.Fragment_New;
import com.qualelix.sgengage.LeadsManagement.Fragments.Fragment_Today;
import com.qualelix.sgengage.LeadsManagement.Fragments.MyUploads;
import com.qualelix.sgengage.LeadsManagement.Interfaces.RefreshFragments;
import com.qualelix.sgengage.LeadsManagement.Model.Model;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.API;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's leads in three tabs: follow-ups due today, new leads and active leads.
 */
public class Leads_Activity extends AppCompatActivity implements RefreshFragments {

    /**
     * Static, so they survive the activity. parseLeads replaces all three together; null means
     * nothing has been loaded for listsUserId.
     */
    public static ArrayList<Student> todayList, newList, activeList;
    /** Whose leads the lists hold. */
    static int listsUserId;
    ViewPager viewPager;
    TabLayout tabLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leads);
        Toolbar toolbar = findViewById(R.id.leads_toolbar);
        toolbar.setTitle("My Leads");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        refreshFragment();
    }

    @Override
    public void refreshFragment() {
        // Old lists are dropped before anything else, so another user's leads are never shown,
        // even offline. For example, with lists loaded for user 7, a login as user 9 sets all
        // three to null and listsUserId to 9.
        if (listsUserId != Util.USERID) {
            todayList = newList = activeList = null;
            listsUserId = Util.USERID;
        }
        // Without a connection no request is sent, and the pager shows whatever the lists hold,
        // possibly null.
        if (!Util.isConnectedToInternet(this, true)) {
            setupViewPager();
            return;
        }
        // The path is the user id, "/", and the MD5 of the user id joined to Model.CONSUMER_KEY.
        // For user 42 this is GET_LEADS + "42/" + MD5("42" + key).
        String url = API.GET_LEADS + Util.USERID + "/" + Model.getMD5(Util.USERID + Model.CONSUMER_KEY);
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // If the body fails to parse, the exception is printed and the lists keep
                    // their previous values, because parseLeads assigns them only at the end.
                    parseLeads(new JSONArray(response));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setupViewPager();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Leads_Activity.this, "Unable to load leads. Please try again.", Toast.LENGTH_SHORT).show();
                setupViewPager();
            }
        });
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(request);
    }

    /**
     * Fills Student's capitalised fields from the keys of the same name. "New" leads go to newList,
     * all others to activeList, and those due today (NextFUDate dd/MM/yyyy) to todayList too.
     */
    private void parseLeads(JSONArray response) throws Exception {
        ArrayList<Student> today = new ArrayList<>(), fresh = new ArrayList<>(), active = new ArrayList<>();
        // Dates are compared as strings, so a lead counts as due today only when NextFUDate uses
        // exactly this pattern, leading zeros included.
        String todayDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        for (int i = 0; i < response.length(); i++) {
            JSONObject object = response.getJSONObject(i);
            Student student = new Student();
            // Uses reflection over Student's public fields. Only names that begin with an
            // uppercase letter are filled, each from the JSON key of the same name. int fields use
            // optInt, which gives 0 for a missing or non-numeric value. Other fields get the
            // string, or "" when the key is absent or JSON null.
            for (Field field : Student.class.getFields()) {
                String key = field.getName();
                if (!Character.isUpperCase(key.charAt(0))) {
                    continue;
                }
                if (field.getType() == int.class) {
                    field.setInt(student, object.optInt(key));
                } else {
                    field.set(student, object.isNull(key) ? "" : object.getString(key));
                }
            }
            // Compared ignoring case, so "new" and "NEW" also count. New leads never go into
            // todayList, even when their follow-up date is today.
            if ("New".equalsIgnoreCase(student.Status)) {
                fresh.add(student);
            } else {
                active.add(student);
                if (todayDate.equals(student.NextFUDate)) {
                    today.add(student);
                }
            }
        }
        // Assigned only after the whole array has parsed, so an exception part-way through leaves
        // the earlier lists in place.
        todayList = today;
        newList = fresh;
        activeList = active;
    }

    /**
     * The selected tab is saved before the adapter is replaced and restored without animation, so
     * a refresh doesn't jump back to the first tab.
     */
    private void setupViewPager() {
        int current = viewPager.getCurrentItem();
        LeadsPagerAdapter adapter = new LeadsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        viewPager.setCurrentItem(current, false);
    }

    @Override
    public void cancleCalled() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.leads_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_new_lead) {
            startActivity(new Intent(this, AddNewLeads.class));
        } else if (item.getItemId() == R.id.my_uploads) {
            startActivity(new Intent(this, MyUploads.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Position 0 is today, 1 is new, and any other position is active. getCount comes from titles,
     * so a new title needs a matching case in getItem.
     */
    class LeadsPagerAdapter extends FragmentPagerAdapter {
        private final String[] titles = {"TODAY", "NEW", "ACTIVE"};

        LeadsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new Fragment_Today();
            } else if (position == 1) {
                return new Fragment_New();
            }
            return new Fragment_Active();
        }

        @Override
        public int getCount() {
            return titles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles[position];
        }
    }
}
