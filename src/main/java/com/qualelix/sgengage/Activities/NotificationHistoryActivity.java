/*
 * Shows the current user's notification history in tabs, split into approved messages and messages
 * awaiting approval. On create it resets the two static lists and requests a JSON array from the
 * notification API through the shared Volley queue. Each element is parsed into a
 * NotificationHistory and placed in one list by its isApproved flag. Only after every element
 * parses does it build the ViewPager adapter, adding one tab for each non-empty list, so the tabs
 * depend on the lists being filled first.
 */
package com.qualelix.sgengage.Activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.qualelix.sgengage.Fragments.MessengerListFragment;
import com.qualelix.sgengage.Fragments.NotApprovedMessageFragment;
import com.qualelix.sgengage.Model.NotificationHistory;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHistoryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ViewPager viewPager;

    private TabLayout tabLayout;
    public static final String TAG = "NotificationHistoryActivity";
    /**
     * Public static lists that outlive any one activity instance. initView replaces them with new
     * lists, and the response handler fills them.
     */
    public static ArrayList<NotificationHistory> approvedMessageList;
    public static ArrayList<NotificationHistory> NotApprovedMessageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Notification History");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        initView();
    }

    private void initView() {
        // New lists on every create, so a recreated activity does not append to items from an
        // earlier load.
        approvedMessageList =new ArrayList<>();
        NotApprovedMessageList =new ArrayList<>();
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        /*******************Get List of Notifications*******************/
        getMessengerHistory();
    }

    /*Set View Pager*/
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        // Tabs exist only for non-empty lists. For example, 3 approved and 2 pending items give
        // the tabs "Notification List" and "To Be Approve (2)". If both lists are empty the
        // adapter has no pages.
        if(approvedMessageList.size()>0){
            adapter.addFragment(new MessengerListFragment(), "Notification List");
        }
        if(NotApprovedMessageList.size()>0) {
            adapter.addFragment(new NotApprovedMessageFragment(), "To Be Approve (" + NotApprovedMessageList.size() + ")");
        }
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
    }

    /*Adapter For ViewPager*/
    /*********************Pager Adapter for messenger fragment*************************/
    class ViewPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: index i of both lists belongs to the same page. Only addFragment adds to
         * them, and it adds to both together so they stay in step.
         */
        private final ArrayList<Fragment> mFragmentList = new ArrayList<>();
        private final ArrayList<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }



    /*Parse Json List*/
    private void getMessengerHistory() {
        Log.d("ALEX", "getMessengerHistory: "+Util.USERID);
        // The user id is appended to the query string exactly as it is, with no encoding.
        String url = "https://portal.example/api/ums/GetNotificationList?UserId="+Util.USERID;
        Log.d("ALEX", "getMessengerHistory: "+url);
        JsonArrayRequest request = new JsonArrayRequest(Request.Method.GET, url, new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(JSONArray response) {
                Log.d("ALEX", "onResponse: " + response);
                // A null response does nothing: no toast is shown and no tabs are built.
                if (response != null) {
                    try {
                        // A missing key makes getString or getBoolean throw, which the catch below
                        // handles. Items added before that element stay in the static lists, but
                        // setupViewPager is skipped.
                        for (int i = 0; i < response.length(); i++) {
                            JSONObject obj = response.getJSONObject(i);
                            NotificationHistory item = new NotificationHistory();
                            item.setUserId(obj.getString("userId"));
                            item.setMessageId(obj.getString("messageId"));
                            item.setUniversityName(obj.getString("universityName"));
                            item.setBatchName(obj.getString("batchName"));
                            item.setCourseName(obj.getString("coursesName"));
                            item.setStatus(obj.getString("status"));
                            item.setMessage(obj.getString("message"));
                            // A JSON null url is stored as "", so the empty check below treats it
                            // as having no URL.
                            item.setUrl(obj.isNull("url") ? "" : obj.getString("url"));
                            item.setApproved(obj.getBoolean("isApproved"));
                            item.setFileName(obj.getString("fileName"));
                            item.setSentBy(obj.getString("sentBy"));
                            item.setPostedOn(obj.getString("postedOn"));

                            // On Android, getString on a JSON null returns the text "null", so
                            // that text counts as missing. When fileName is missing, a non-empty
                            // url supplies the name instead.
                            if (item.getFileName() != null && !item.getFileName().isEmpty() && !item.getFileName().equals("null")) {
                                item.setFileName(item.getFileName());
                            } else if(item.getUrl()!=null && !item.getUrl().isEmpty()) {
                                item.setFileName(getFileNameFromUrl(item.getUrl()));
                            }

                            if(item.isApproved()){
                                approvedMessageList.add(item);
                            } else {
                                NotApprovedMessageList.add(item);
                            }
                        }
                        // Runs once, after every element is sorted. It sits inside the try so that
                        // a parse failure shows the toast instead of a partial set of tabs.
                        setupViewPager(viewPager);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.d("Alex", "onResponse: " + e.getLocalizedMessage());
                        Toast.makeText(NotificationHistoryActivity.this, "Unable to load messages. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("ALEX", "onErrorResponse: " + error.toString());
                Toast.makeText(NotificationHistoryActivity.this, "Network Error" + error.toString(), Toast.LENGTH_SHORT).show();
            }
        });
        // 20-second timeout and zero retries, so a slow or failed request goes straight to the
        // error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag lets Volley cancel this request by TAG.
        request.setTag(TAG);
        VolleyHandler.getInstance(this).addToRequestQueue(request);
    }

    public String getFileNameFromUrl(String url) {
        if(url ==null || url.isEmpty()){
            return "";
        }
        //a malformed url, or one that ends with its host (no path), has no file name
        try {
            final String host = new URL(url).getHost();
            if (host.length() > 0 && url.endsWith(host)) {
                return "";
            }
        } catch (MalformedURLException e) {
            return "";
        }

        final int len = url.length();
        final int lastParamSeparator = url.lastIndexOf('?');
        // Taking the smaller of end and the hash index covers either order. For "a/b.pdf#x?y" the
        // '#' comes first, so nameEnd stops there and the result is "b.pdf".
        final int end = lastParamSeparator == -1 ? len : lastParamSeparator;
        //find the filename hash start
        final int hashStart = url.lastIndexOf('#');
        //try and trim the filename to just before the proper hash
        final int nameEnd = Math.min(end, hashStart != -1 ? hashStart : len);
        //the name starts after the last '/' of the path, not of the query or hash
        final int lastPathSeparator = url.lastIndexOf('/', nameEnd - 1) + 1;
        // If nameEnd has no '/' before it, lastIndexOf gives -1, and the +1 makes the name start
        // at index 0.
        return url.substring(lastPathSeparator, nameEnd);
    }


    /*Basic Method*/

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}
