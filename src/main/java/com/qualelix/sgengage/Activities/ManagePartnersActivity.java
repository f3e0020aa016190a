/*
 * Shows the signed-in user's partners in a searchable list, loaded from a server when online and
 * from the local SQLite handler otherwise. Two lists are kept: main_list holds every partner
 * loaded, while list is the filtered copy the adapter renders, so each change to list is followed
 * by notifyDataSetChanged. getPartnersList refills main_list from the server response and hands
 * each partner to the database handler, while the offline branch of onCreate reads
 * controller.getPartnerList instead. The search menu item reveals a text field whose watcher
 * filters main_list into list, and the cancel item restores the full list.
 */
package com.qualelix.sgengage.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.qualelix.sgengage.Adapters.ManagePartnersAdapter;
import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.ExeptionHandler;
import com.qualelix.sgengage.Utils.Partners;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ManagePartnersActivity extends AppCompatActivity{
    RecyclerView recyclerView;
    ManagePartnersAdapter aa;
    /**
     * list is the object handed to the adapter and is only cleared and refilled, never reassigned,
     * so the adapter always sees current contents; main_list is the unfiltered source that search
     * reads from.
     */
    ArrayList<Partners> list,main_list;
    SQLiteHandler controller;
    ProgressDialog pd;
    EditText et_search;
    Menu options_menu;
    /**
     * Kept so a new "No items to search" toast can cancel the previous one instead of queueing
     * behind it.
     */
    Toast toast;
    TextView tv_no_records;
    /**
     * Assigned in onCreate's offline branch before the dialog is shown; the dialog's button
     * listeners dismiss it through this field.
     */
    AlertDialog ad;
    MenuItem mSearch,mCancel;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before the layout is inflated so exceptions thrown from here on, on any thread
        // without its own handler, go to ExeptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ExeptionHandler(ManagePartnersActivity.this));
        setContentView(R.layout.activity_manage_partners);
        Toolbar toolbar = findViewById(R.id.manage_partners_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        recyclerView = findViewById(R.id.partners_recycleview);
        LinearLayoutManager ll = new LinearLayoutManager(this);
        ll.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(ll);
        pd=new ProgressDialog(this);
        pd.setMessage("Please wait...");
        pd.setCancelable(true);
        main_list = new ArrayList<Partners>();
        list = new ArrayList<Partners>();
        et_search = findViewById(R.id.et_search_partners);
        et_search.addTextChangedListener(watcher);
        // The adapter receives list itself, so the in-place clear and addAll calls elsewhere are
        // what it displays.
        aa = new ManagePartnersAdapter(this, list);
        recyclerView.setAdapter(aa);
         tv_no_records=findViewById(R.id.tv_no_records);
        controller = SQLiteHandler.getInstance(ManagePartnersActivity.this);

        // Online, the lists are filled later in the response callback; offline, cached partners
        // are read at once from the database.
        if (Util.isConnectedToInternet(ManagePartnersActivity.this, false)) {
            getPartnersList();
        } else {
            Toast.makeText(ManagePartnersActivity.this,"You are in Offline Mode",Toast.LENGTH_SHORT).show();

            // Here main_list is replaced by the database result, whereas the online path clears
            // and refills the existing object.
            main_list = controller.getPartnerList();

            if(main_list.size()>0)
            {
                list.addAll(main_list);
                aa.notifyDataSetChanged();
            }
            else
            {
                // With no cached data there is nothing to show, so a non-cancelable dialog leaves
                // only two ways out: back to the dashboard or into system settings.
                AlertDialog.Builder buildr = new AlertDialog.Builder(ManagePartnersActivity.this);
                buildr.setCancelable(false);

                View dialogView = getLayoutInflater().inflate(R.layout.dialog_need_internet,null);
                TextView re_try = dialogView.findViewById(R.id.internet_close);
                TextView settings = dialogView.findViewById(R.id.internet_settings);
                re_try.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Unlike the settings button, this one does not call finish, so this
                        // activity stays on the back stack beneath DashBoard.
                        ad.dismiss();
                        Intent back_dash_board = new Intent(ManagePartnersActivity.this,DashBoard.class);
                        startActivity(back_dash_board);
                    }
                });

                settings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ad.dismiss();
                        Intent s = new Intent(Settings.ACTION_SETTINGS);
                        startActivity(s);
                        finish();
                    }
                });
                buildr.setView(dialogView);
                ad = buildr.create();
                // A transparent window background lets the custom layout's own shape show instead
                // of the default dialog frame.
                ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                ad.show();            }
            }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.partner_menu,menu);
        options_menu= menu;
        mCancel=options_menu.findItem(R.id.mcancel);
        // Cancel starts hidden; search and cancel swap visibility so only one of them shows at a
        // time.
        mCancel.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
         int option = item.getItemId();
        EditText partner_search = findViewById(R.id.et_search_partners);
         // Items are looked up on each selection because options_menu is only set once
         // onCreateOptionsMenu has run.
         mSearch=options_menu.findItem(R.id.msearch);
        mCancel=options_menu.findItem(R.id.mcancel);
        if(option==R.id.msearch)
        {
            mCancel.setVisible(true);
            mSearch.setVisible(false);
            partner_search.setVisibility(View.VISIBLE);
            partner_search.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(partner_search,InputMethodManager.SHOW_IMPLICIT);
        }
       else if(option==R.id.mcancel)
        {
            mCancel.setVisible(false);
            mSearch.setVisible(true);
            // Clearing the text fires the watcher, which already restores list and hides the empty
            // label; the restore below repeats that and then shows the label if there are no
            // partners at all.
            partner_search.setText("");
            partner_search.setVisibility(View.GONE);
            list.clear();
            list.addAll(main_list);
            aa.notifyDataSetChanged();
            if(list.isEmpty())
            {
                tv_no_records.setVisibility(View.VISIBLE);
            }
            else
            {
                tv_no_records.setVisibility(View.GONE);
            }
            //hide keybord
            View view = this.getCurrentFocus();
            // The keyboard is hidden only when some view holds focus, since its window token is
            // needed.
            if (view != null) {
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(),0);
            }
        }

        // Every item, including the two handled above, is also passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    TextWatcher watcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (et_search.getText().length() > 0) {
                if(main_list != null) {
                    String cs = et_search.getText().toString();
                    int len = cs.length();
                    list.clear();

                    for (int i = 0; i < main_list.size(); i++) {
                        Partners data = main_list.get(i);
                        // Quick pre-check: an entry whose three fields are all shorter than the
                        // query cannot contain it and is skipped, e.g. query "pune" (4 chars)
                        // skips organization "AB", name "Xyz", city "Goa".
                        if(data.getOrganizationName().length() >=len ||
                           data.getPartnerName().length() >= len || data.getCity().length()>=len) {
                            String org_name = data.getOrganizationName().toLowerCase();
                            String partner_name = data.getPartnerName().toLowerCase();
                            String city_name = data.getCity().toLowerCase();

                            // Case-insensitive substring match on organization, then name, then
                            // city; the else-if chain adds a partner at most once even when
                            // several fields match.
                            if (org_name.contains(cs.toLowerCase())) {
                                list.add(data);
                            } else if (partner_name.contains(cs.toLowerCase())) {
                                list.add(data);
                            } else if (city_name.contains(cs.toLowerCase())) {
                                list.add(data);
                            }
                        }
                    }
                    if(list.size()<1) {
                        tv_no_records.setVisibility(View.VISIBLE);
                    }
                    else {
                        tv_no_records.setVisibility(View.GONE);
                    }
                    aa.notifyDataSetChanged();
                }
                else {
                    // Cancelling the prior toast means fast typing shows one message rather than a
                    // growing queue.
                    if (toast != null) {
                        toast.cancel();
                    }
                    toast = Toast.makeText(ManagePartnersActivity.this, "No items to search.", Toast.LENGTH_SHORT);
                    toast.show();
                }

            }
            else {
                // An emptied field restores the full list and hides the empty label, even when
                // main_list itself has no entries.
                if(main_list != null)
                {
                    list.clear();
                    list.addAll(main_list);
                    tv_no_records.setVisibility(View.GONE);
                    aa.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };


    /**
     * Posts the stored user id as a JSON body and rebuilds both lists from the returned array; the
     * progress dialog stays up until either the response or the error callback dismisses it.
     */
    private void getPartnersList()
    {
        SharedPreferences pref = getSharedPreferences("engage_pref",MODE_PRIVATE);
        // -1 when no user id is stored; it is still sent, as the string "-1".
        int uid = pref.getInt("userid",-1);
        HashMap<String,String> map = new HashMap<>();
        map.put("UserId",""+uid);
        pd.show();
       JsonArrayRequest ja = new JsonArrayRequest(Request.Method.POST, "https://services.app.example/EngageService/Engage/EngageService.svc/ManagePartner", new JSONObject(map).toString(), new Response.Listener<JSONArray>() {
           @Override
           public void onResponse(JSONArray response) {
               pd.dismiss();
               try {
                   // Both lists are cleared first so a repeated load does not duplicate entries.
                   main_list.clear();
                   list.clear();
                   for (int a = 0; a < response.length(); a++) {
                       JSONObject obj = response.getJSONObject(a);
                       Partners ps = new Partners();
                       // A missing key makes getInt or getString throw, landing in the catch
                       // below: partners parsed before it remain in main_list and the database,
                       // but list stays empty because it is only filled after the loop.
                       ps.setId(obj.getInt("prospectid"));
                       ps.setCity(obj.getString("CityName"));
                       ps.setOrganizationName(obj.getString("organization"));
                       ps.setPartnerName(obj.getString("fullname"));
                       ps.setEmailId(obj.getString("EmailId"));
                       String smob = obj.getString("mobileno");
                       if(smob!=null) {
                           // All spaces are stripped, e.g. "98 765 43210" becomes "9876543210".
                           smob = smob.replaceAll(" ", "");
                       }
                       ps.setContactNumber(smob);

                       main_list.add(ps);
                       // Each partner is stored as it is parsed, not after the whole array
                       // succeeds.
                       controller.addPartners(ps);
                   }

                   list.addAll(main_list);
                   if(main_list.size()>0){
                       tv_no_records.setVisibility(View.GONE);
                   }
                   else
                   {
                       tv_no_records.setVisibility(View.VISIBLE);
                   }
                   aa.notifyDataSetChanged();

               } catch (Exception e) {
                   Toast.makeText(ManagePartnersActivity.this, "Something went wrong with the app. Please contact respective person.", Toast.LENGTH_SHORT).show();
                   e.printStackTrace();
                   tv_no_records.setVisibility(View.VISIBLE);
               }

           }}, new Response.ErrorListener() {
           @Override
           public void onErrorResponse(VolleyError error) {
               tv_no_records.setVisibility(View.VISIBLE);
               pd.dismiss();

               Toast.makeText(ManagePartnersActivity.this, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
           }
       });

        // 20-second timeout with zero retries, so a slow server fails once into the error listener
        // rather than the POST being resent.
        ja.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(ManagePartnersActivity.this).addToRequestQueue(ja);
    }





    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Called after super.onBackPressed so the fade replaces the default exit transition.
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation goes through onBackPressed so it gets the same fade transition.
        onBackPressed();
        return true;
    }
}
