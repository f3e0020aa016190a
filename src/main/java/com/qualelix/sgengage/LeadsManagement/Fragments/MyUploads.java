/*
 * Lists the leads still waiting to be uploaded, as read from SQLiteHandler.getRemainingUploads,
 * and lets the user send all of them with the floating button through Model.submitDetails. Each
 * call to notifyUpload re-reads the remaining uploads from the database, redraws the list and
 * names the uploaded lead in a toast. Once an upload has been started, leaving by the back button
 * or the toolbar's up arrow opens Leads_Activity instead of just closing this screen.
 */
package com.qualelix.sgengage.LeadsManagement.Fragments;

import android.content.Intent;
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

import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Activities.Leads_Activity;
import com.qualelix.sgengage.LeadsManagement.Adapters.MyUploadsAdapter;
import com.qualelix.sgengage.LeadsManagement.Interfaces.NotifyUpload;
import com.qualelix.sgengage.LeadsManagement.Model.Model;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.R;

import java.util.ArrayList;

public class MyUploads extends AppCompatActivity implements NotifyUpload {
    SQLiteHandler controller;
    RecyclerView recyclerView;
    ArrayList<Student> uploads_list;
    RecyclerView.Adapter aa;
    /**
     * Set once the user starts an upload and never reset; it decides where back navigation goes.
     */
    boolean uploaded = false;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_uploads);

        // Plays the opening transition for this screen; the reverse pair is used when leaving in
        // onBackPressed.
        overridePendingTransition(R.anim.activity_open_translate,R.anim.activity_close_scale);
        Toolbar toolbar = findViewById(R.id.upload_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        FloatingActionButton uploads_fab = findViewById(R.id.uploads_fab);

        recyclerView = findViewById(R.id.my_uploads_recycle);
        controller = SQLiteHandler.getInstance(MyUploads.this);
        // size() is called on this result below, so a null result would throw.
        uploads_list = controller.getRemainingUploads();
        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(MyUploads.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is created only when there is something to show; with an empty list it stays
        // null, which notifyUpload checks.
        if(uploads_list.size() > 0) {
            aa = new MyUploadsAdapter(MyUploads.this, uploads_list);
            recyclerView.setAdapter(aa);
        }
        else
        {
            recyclerView.setVisibility(View.GONE);
            TextView textView = findViewById(R.id.noUpdates);
            textView.setVisibility(View.VISIBLE);
        }

        uploads_fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the same list object the adapter shows and notifyUpload refills.
                if(uploads_list.size() > 0) {
                    // The flag is set before the submit call, so it stays true whether or not the
                    // upload later succeeds.
                    uploaded = true;
                    Toast.makeText(MyUploads.this, "Uploading...", Toast.LENGTH_SHORT).show();
                    Model.submitDetails(MyUploads.this, uploads_list, 0);
                }
                else
                {
                    Toast.makeText(MyUploads.this, "Nothing to upload", Toast.LENGTH_SHORT).show();
                }
            }
        });



    }

    @Override
    public void notifyUpload(String name) {

        // With no adapter, because the list was empty when the screen opened, only the toast is
        // shown.
        if(aa != null) {
            uploads_list.clear();
            // Reloading from the database, instead of removing one entry, keeps the shown list
            // equal to what getRemainingUploads now returns.
            uploads_list.addAll(controller.getRemainingUploads());
            aa.notifyDataSetChanged();
        }

        Toast.makeText(MyUploads.this, name + " is uploaded successfully", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onBackPressed() {
        if(uploaded)
        {
            // After an upload, Leads_Activity is started instead of returning to whatever was
            // below, and then this activity finishes.
            startActivity(new Intent(MyUploads.this,Leads_Activity.class));
            overridePendingTransition(R.anim.activity_open_scale,R.anim.activity_close_translate);
            finish();
        }
        else {
            super.onBackPressed();
            overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow follows the same rules as the back button.
        onBackPressed();
        return true;
    }
}
