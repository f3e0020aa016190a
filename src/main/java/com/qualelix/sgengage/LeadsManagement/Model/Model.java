/*
 * Static helpers for the leads screens: a connectivity check, an SMS compose dialog, an MD5 hex
 * helper and an uploader that sends follow-up records to the enquiry service. submitDetails builds
 * one GET URL per Student, signs it with an MD5 of the user id joined to CONSUMER_KEY, and queues
 * it on the shared Volley queue. On a success reply the enquiry row is deleted from the local
 * SQLite table. When the caller passed from 0, the calling Context is also told through
 * NotifyUpload. The SMS dialog and its send button share the static ad field.
 */
package com.qualelix.sgengage.LeadsManagement.Model;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Interfaces.NotifyUpload;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.API;
import com.qualelix.sgengage.Utils.Util;
import com.qualelix.sgengage.Utils.VolleyHandler;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class Model {
    /**
     * Most recent dialog built by sendSms; the send button dismisses through this field rather
     * than through a local reference.
     */
    static AlertDialog ad;

    /**
     * True only when an active network exists and reports itself connected; a null active network
     * gives false.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info != null)
            if (info.isConnected())
                return true;
        return false;
    }

    /**
     * Shows a dialog prefilled with a greeting that uses name. On send it hands number and the
     * edited text to an SMS app through an ACTION_VIEW intent; this code sends nothing itself.
     */
    public static void sendSms(final Context cv, final String number, final String name)
    {
        AlertDialog.Builder builder=new AlertDialog.Builder(cv);
        builder.setCancelable(true);
        LayoutInflater inflater=(LayoutInflater)cv.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView=inflater.inflate(R.layout.sms_dialog,null);

        TextView sms_number=customView.findViewById(R.id.sms_number);
        sms_number.setText("To : "+number);

        final EditText et_text=customView.findViewById(R.id.sms_text);
        final Button clear=customView.findViewById(R.id.sms_clear);
        final Button send=customView.findViewById(R.id.sms_send);
        // A null transformation method shows the captions as written instead of through the
        // theme's transformation, such as all caps.
        clear.setTransformationMethod(null);
        send.setTransformationMethod(null);
        et_text.setText("Hi "+name+",\nWe Provide Numerous courses from different Universities that will help you shape your career.");
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                et_text.setText("");
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text keeps the dialog open and shows a toast instead.
                if(et_text.getText().length() > 0) {
                    ad.dismiss();
                    String msg = et_text.getText().toString();
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // SMS apps read this type and the address and sms_body extras to prefill the
                    // recipient and the message.
                    sendIntent.setType("vnd.android-dir/mms-sms");
                    sendIntent.putExtra("address", number);
                    sendIntent.putExtra("sms_body", msg);
                    cv.startActivity(sendIntent);
                } else {
                    Toast.makeText(cv,"Please enter text to be sent",Toast.LENGTH_LONG).show();
                }
            }
        });

        builder.setView(customView);
        ad=builder.create();
        ad.show();
    }
    /**
     * Appended to the user id and MD5-hashed to form the last path segment of each upload URL.
     */
    public static final String CONSUMER_KEY = "CONSUMER_KEY_PLACEHOLDER";
    /**
     * Returns the lowercase hex MD5 of str's bytes in the platform default charset, 32 characters
     * long. If MD5 is unavailable, the stack trace is printed and an empty string is returned.
     */
    public static final String getMD5(String str)
    {
        String digest = "";
        try
        {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(str.getBytes());
            byte[] hash = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aHash : hash)
            {
                // Masking with 0xFF turns the signed byte into 0 to 255, and the padding keeps two
                // digits per byte: byte -1 gives ff, and byte 10 gives a, which is padded to 0a.
                String hex = Integer.toHexString(0xFF & aHash);
                while (hex.length() < 2)
                    hex = "0" + hex;
                hexString.append(hex);
            }
            digest = hexString.toString();
        }
        catch (NoSuchAlgorithmException ex)
        {
            ex.printStackTrace();
        }
        return digest;
    }

    /**
     * Queues one request per Student in data, in list order, and returns at once; replies arrive
     * later on the listeners. An empty list sends nothing.
     */
    public static void submitDetails(final Context cv, ArrayList<Student> data, final int from)
    {

        NotifyUpload ref=null;
        // from 0 requires the Context to implement NotifyUpload, or the cast throws
        // ClassCastException; for any other value ref stays null and is never used.
        if(from == 0)
        {
            ref=(NotifyUpload)cv;
        }

        for(int i=0;i<data.size();i++)
        {
            Student student=data.get(i);

            // Fields are joined as path segments in a fixed order that the service reads by
            // position. Only the three free-text fields are percent-encoded, so the others must
            // not contain slashes. Null fields appear as the text null.
            String url=API.SAVE_ENQUIRY +student.EnquiryId+"/"+student.followUpDate+"/"+student.followupTime+
                    "/"+student.Duration+"/"+student.strenghtId+"/"+student.stageId+"/"
                    +Uri.encode(student.remark)+"/"+student.dropReason+"/"+Uri.encode(student.dropComment)+"/"+student.nextFollowupDate+"/"
                    +Uri.encode(student.nextFollowupRemark)+"/"+ Util.USERID+"/"+getMD5(Util.USERID + CONSUMER_KEY);
            // Leave the auth token (last path segment) out of the log
            Log.d("LeadsModel","Submit : "+url.substring(0, url.lastIndexOf('/')));

            // Copied into a final variable so the anonymous listener can capture it.
            final NotifyUpload finalRef = ref;
            StringRequest req=new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Log.d("LeadsModel", "Response : " + response);
                        if (response != null) {
                            JSONObject object = new JSONObject(response);
                            // The reply echoes EnquiryId, and that id picks the row to delete,
                            // because replies arrive after the loop has finished and may come in
                            // any order.
                            if (object.getBoolean("Success")) {
                                SQLiteHandler controller = SQLiteHandler.getInstance(cv);
                                String enquiryId = object.getString("EnquiryId");
                                controller.deleteFromTable(enquiryId);
                                if(from == 0)
                                {
                                    finalRef.notifyUpload(enquiryId);
                                }
                            } else {
                                // On a false Success, the server's Error text is shown and the
                                // local row is left in place.
                                String errorString=object.getString("Error");
                                Toast.makeText(cv, errorString, Toast.LENGTH_LONG).show();
                            }
                        }

                    } catch (Exception error) {
                        // Malformed JSON or missing keys end up here and are only logged.
                        error.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    error.printStackTrace();
                }
            });
            // Sets a 20 second timeout and zero retries, so Volley does not resend a timed-out
            // upload; with no retries the backoff multiplier has no effect.
            req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20),
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleyHandler.getInstance(cv).addToRequestQueue(req);
        }

    }
}
