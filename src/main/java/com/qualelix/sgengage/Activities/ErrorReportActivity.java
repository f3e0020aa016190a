/*
 * Shows the launching intent's "error" extra as the only text on screen. An absent extra arrives
 * as null, which a TextView shows as empty.
 */
package com.qualelix.sgengage.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.qualelix.sgengage.R;

/**
 * Shows the crash report that ExeptionHandler passes as the extra "error".
 */
public class ErrorReportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_report);
        TextView tv_error = findViewById(R.id.tv_error_report);
        tv_error.setText(getIntent().getStringExtra("error"));
    }
}
