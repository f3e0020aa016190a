/*
 * Lists report payloads stored locally in SQLite for the current user and uploads them on demand.
 * The list is loaded from SQLiteHandler at create and is the same object shown by PendingAdapter.
 * Tapping the button posts every pending entry at once as separate Volley requests, and a shared
 * counter keeps the progress dialog up until each request has answered or failed. A successful
 * answer deletes that partner's stored entry and reloads the list from the database, so the screen
 * shows what remains.
 */
package com.qualelix.sgengage.Activities;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qualelix.sgengage.Adapters.PendingAdapter;
import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.Interfaces.PendingInterface;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.ExeptionHandler;
import com.qualelix.sgengage.Utils.Pending;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class PendingActivity extends AppCompatActivity implements PendingInterface {

    /**
     * Holds the last success toast so that a new one cancels it instead of queuing behind it.
     */
    Toast toast;
    FloatingActionButton fab;
    RecyclerView recyclerView;
    PendingAdapter adapter;
    ArrayList<Pending> list;
    SQLiteHandler controller;
    TextView tv_no_pending_reports;
    ProgressDialog progressDialog;
    // uploads still waiting for an answer; the dialog stays until the last one arrives
    int uploading;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs ExeptionHandler as the process-wide default handler for uncaught exceptions on
        // any thread from this point on.
        Thread.setDefaultUncaughtExceptionHandler(new ExeptionHandler(this));

        setContentView(R.layout.activity_pending);
        Toolbar toolbar = findViewById(R.id.toolbar_pending);
        toolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitleTextColor(Color.WHITE);
        controller = SQLiteHandler.getInstance(this);
        recyclerView = findViewById(R.id.pending_recycleview);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        tv_no_pending_reports = findViewById(R.id.tv_no_pending_reports);
        // The adapter keeps this same list object, so later updates must clear and refill it in
        // place, not assign a new list, or the view goes stale.
        list = controller.getPendingList(Util.USERID);
        if (list.isEmpty()) {
            tv_no_pending_reports.setVisibility(View.VISIBLE);
        } else {
            tv_no_pending_reports.setVisibility(View.GONE);
        }
        adapter = new PendingAdapter(this, list);
        recyclerView.setAdapter(adapter);

        fab = findViewById(R.id.fab_upload);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (list != null && list.size() > 0) {
                    if (Util.isConnectedToInternet(PendingActivity.this, true)) {
                        // Every entry is sent at once. With 3 entries, uploading goes from 0 to 3,
                        // and the dialog closes only when the third answer or error arrives. Each
                        // request captures its own partnerId.
                        for (int i = 0; i < list.size(); i++) {
                            Pending pending = list.get(i);
                            uploadReports(pending.getData(), pending.getPartnerId());
                        }
                    } else
                        Toast.makeText(PendingActivity.this, "You need internet connection to upload report.", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(PendingActivity.this, "Nothing to upload", Toast.LENGTH_SHORT).show();
                }
            }
        });
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Uploading Data....");
        // The dialog cannot be cancelled, so the user waits until every upload has answered.
        progressDialog.setCancelable(false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void uploadReports(String jObject, final int partnerId) {
        progressDialog.show();
        uploading++;
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://reports.example/SGEngageService/SGEngage/SGEngageService.svc/PartnerReport", jObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The counter is decremented before parsing, so a response that throws below still
                // counts as answered.
                if (--uploading == 0)
                    progressDialog.dismiss();
                try {
                    // A missing "Success" key throws and shows the generic toast. If both Success
                    // and iserror are false, nothing is shown.
                    if (response.getBoolean("Success")) {
                        controller.removePendingData(Util.USERID, partnerId);
                        list.clear();
                        // The list is reloaded from the database instead of removing one index,
                        // because other uploads may already have changed it.
                        list.addAll(controller.getPendingList(Util.USERID));
                        adapter.notifyDataSetChanged();
                        if (list.isEmpty()) {
                            tv_no_pending_reports.setVisibility(View.VISIBLE);
                        }
                        if (toast != null) {
                            toast.cancel();
                        }
                        toast = Toast.makeText(PendingActivity.this, "Data Uploaded Successfully", Toast.LENGTH_SHORT);
                        toast.show();
                    } else if (response.getBoolean("iserror")) {
                        Toast.makeText(PendingActivity.this, response.getString("error"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(PendingActivity.this, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (--uploading == 0)
                    progressDialog.dismiss();
                Toast.makeText(PendingActivity.this, "Something went wrong. Please try again later", Toast.LENGTH_SHORT).show();
            }
        });
        // No retries: a timed-out POST is not resent, and its entry stays in the database for the
        // next tap.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    public void showNoReportText(boolean isEmpty) {
        // This only shows the empty text and never hides it.
        if (isEmpty) {
            tv_no_pending_reports.setVisibility(View.VISIBLE);
        }
    }
}
