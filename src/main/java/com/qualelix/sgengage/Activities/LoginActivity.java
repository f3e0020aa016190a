/*
 * Serves as the app's entry screen. It installs a default uncaught-exception handler, then reads
 * "authorized" from "engage_pref": when true it forwards straight to HomeActivity with any
 * "Description" extra and finishes. Otherwise it binds the login form, where a show/hide control
 * toggles password visibility. A login posts the credentials as JSON to the ValidateUser service,
 * saves the returned profile and feature code, then opens HomeActivity.
 */
package com.qualelix.sgengage.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.ExeptionHandler;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    SharedPreferences sp;
    EditText et_id, et_psw;
    TextView tv_show;
    AppCompatButton login;
    /**
     * Current visibility state of the password field; it starts false, so the first tap on the
     * toggle reveals the password.
     */
    boolean showing_password;
    /**
     * Progress dialog that blocks input while a login request is in flight; both response
     * listeners dismiss it.
     */
    ProgressDialog pd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before any other setup, so it also covers crashes during the rest of onCreate.
        Thread.setDefaultUncaughtExceptionHandler(new ExeptionHandler(LoginActivity.this));
        setContentView(R.layout.activity_login);

        sp = getSharedPreferences("engage_pref", MODE_PRIVATE);
        boolean isAuthorized = sp.getBoolean("authorized", false);

        // In this branch the form views are never bound. The activity finishes right away, so
        // onClick cannot run against null fields.
        if (isAuthorized) {  // CHECKING WHETHER VALIDATION REQUIRED OR NOT
            Intent intent = new Intent(LoginActivity.this, HomeActivity.class);

            // Passes the notification text on so HomeActivity can show it in its own dialog.
            if (getIntent() != null && getIntent().hasExtra("Description")) {
                String message = getIntent().getStringExtra("Description");
                intent.putExtra("Description", message);
            }

            startActivity(intent);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            finish();

        } else {
            et_id = findViewById(R.id.et_userid);
            et_psw = findViewById(R.id.et_password);
            tv_show = findViewById(R.id.tv_show_password);
            login = findViewById(R.id.bt_login);
            login.setOnClickListener(this);
            pd = new ProgressDialog(LoginActivity.this);
            tv_show.setOnClickListener(this);
            pd.setMessage("Please Wait...");
            pd.setCancelable(false);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                if (Util.isConnectedToInternet(this, true)) {
                    // Both fields must be non-empty before trimming. A value of only spaces passes
                    // this check and is sent as an empty string.
                    if (et_id.getText() != null && et_psw.getText() != null && et_id.getText().length() > 0 && et_psw.getText().length() > 0) {
                        Map<String, String> param = new HashMap<>();
                        param.put("Username", et_id.getText().toString().trim());
                        param.put("Password", et_psw.getText().toString().trim());
                        checkLoginStatus(param);
                    } else {
                        Toast.makeText(LoginActivity.this, "Please enter valid details", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(LoginActivity.this, "You need internet connection to login", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tv_show_password:

                // Hiding restores the text-class password type, while showing sets the
                // visible-password variation alone. In both cases the cursor is moved back to the
                // end after the type change.
                if (showing_password) {
                    et_psw.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    et_psw.setSelection(et_psw.getText().length());
                    tv_show.setText("SHOW");
                    showing_password = false;

                } else {
                    et_psw.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    et_psw.setSelection(et_psw.getText().length());
                    tv_show.setText("HIDE");
                    showing_password = true;
                }
                break;

            default:
                break;
        }
    }

    /**
     * The progress dialog is shown before the request is queued and dismissed in both listeners.
     * There are no retries, so each tap sends exactly one request.
     */
    private void checkLoginStatus(final Map<String, String> param) {
        pd.show();
        JSONObject obj = new JSONObject(param);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                "https://services.engage.example/EngageService/Engage/EngageService.svc/ValidateUser", obj.toString(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("AppDebug", "LOGIN RESPONSE : " + response);
                        pd.dismiss();
                        try {
                            // Success needs both a true "Success" and a non-zero user id. For
                            // example, a reply with Success true and UserId 0 gets the
                            // wrong-credentials toast.
                            int userId = response.getInt("UserId");
                            boolean success = response.getBoolean("Success");
                            if (success && userId != 0) {
                                SharedPreferences.Editor editor = getSharedPreferences("engage_pref", MODE_PRIVATE).edit();
                                editor.putBoolean("authorized", true);
                                editor.putInt("userid", userId);
                                editor.putString("email_id", response.getString("EmailID"));
                                editor.putString("full_name", response.getString("FullName"));
                                editor.putString("mobile_number", response.getString("MobileNo"));
                                editor.putString("gender", response.getString("Gender"));
                                editor.putString("profile", response.getString("UserPhoto"));
                                editor.putString("designation", response.getString("Designation"));
                                editor.putString("address", response.getString("Address"));
                                editor.putString("latitude", response.getString("Latitude"));
                                editor.putString("longitude", response.getString("Longitude"));
                                editor.putString("location_id", response.getString("LocationId"));

                                if (!response.isNull("AppFeature")) {
                                    editor.putInt("app_feature", response.getInt("AppFeature"));
                                } else
                                    editor.putInt("app_feature", 0);

                                // A missing key before this point throws into the catch below, so
                                // nothing is written. Once committed, the write is synchronous, so
                                // HomeActivity's onCreate reads the new values.
                                editor.commit();

                                Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                                finish();

                            } else {
                                Toast.makeText(LoginActivity.this, "Login id or password is wrong. Please try again.", Toast.LENGTH_SHORT).show();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        pd.dismiss();
                        Toast.makeText(LoginActivity.this, "Something went wrong. Please try again", Toast.LENGTH_SHORT).show();
                    }
                }) {
            // Sends a plain "application/json" content type in place of the library default.
            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        VolleyHandler.getInstance(this).addToRequestQueue(jsonObjectRequest);
    }

}
