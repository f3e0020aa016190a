/*
 * Shows the stored user's contact card and lets the user share it as a picture or as a vCard.
 * onCreateView reads the profile from the engage_pref preferences into the name, address and
 * des_adr fields and copies them into the card's text views. A tap on the card opens a dialog
 * whose buttons lead to shareVCard or shareCardImage. Both share paths write a file into the
 * SG_Engage folder on external storage and pass it to a system share chooser.
 */
package com.qualelix.sgengage.Fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;

public class UserCardFragment extends Fragment {
    SharedPreferences sp;
    /**
     * Card texts set by setUpDetails; des_adr joins designation, email and mobile number on
     * separate lines.
     */
    String name, address, des_adr;
    ImageView share;
    ProgressDialog pd;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_user_card, container, false);

        CardView cardView = view.findViewById(R.id.user_card);

        pd = new ProgressDialog(getActivity());
        pd.setMessage("Preparing...");
        pd.setCancelable(false);

        // setUpDetails must run first, because setCardDetails only copies the fields it fills into
        // the views.
        setUpDetails();
        setCardDetails(view);
        // shareCardImage hides this icon while drawing the card, so the icon is left out of the
        // picture.
        share = view.findViewById(R.id.card_share);

        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Options");
                builder.setMessage("What type of card do you want to share?");
                builder.setPositiveButton("VCard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        shareVCard();
                    }
                });

                builder.setNegativeButton("Business Card", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final View card = view.findViewById(R.id.user_card);
                        shareCardImage(card);
                    }
                });

                builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        return view;
    }

    /**
     * Draws the card view into a file under SG_Engage on external storage and offers it through a
     * share chooser. The file is named per Util.USERID and is drawn only when absent, so later
     * card changes leave an existing file as it is. On any exception nothing is shared and the
     * user is told.
     */
    private void shareCardImage(View card) {
        try {
            File file = new File(Environment.getExternalStorageDirectory()+"/SG_Engage");
            if (!file.exists())
                file.mkdirs();
            // The file name carries Util.USERID, so each user id gets its own image file.
            File cardImg = new File(file.getPath()+"/qualelix_card_"+Util.USERID+".jpg");
            if (!cardImg.exists()) {
                share.setVisibility(View.GONE);
                card.setDrawingCacheEnabled(true);
                int height = card.getHeight();
                // Lays the card out at the origin with its current size, so the cached drawing
                // starts at its top-left corner.
                card.layout(0, 0, card.getWidth(), height);
                card.buildDrawingCache(true);
                card.setBackgroundColor(Color.WHITE);
                // The drawing cache is read into a new bitmap before caching is switched off.
                Bitmap bitmap = Bitmap.createBitmap(card.getDrawingCache());
                card.setDrawingCacheEnabled(false);
                try (FileOutputStream out = new FileOutputStream(cardImg)) {
                    // JPEG at quality 90; try-with-resources closes the stream even when compress
                    // throws.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
                share.setVisibility(View.VISIBLE);
            }
            pd.dismiss();
            Intent imageIntent = new Intent(Intent.ACTION_SEND);
            imageIntent.setType("image/*");
            imageIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + cardImg.getPath()));
            getActivity().startActivity(Intent.createChooser(imageIntent, "Share with"));
        } catch (Exception e) {
            e.printStackTrace();
            // Shows the icon again in case the failure happened while it was hidden for drawing.
            share.setVisibility(View.VISIBLE);
            Toast.makeText(getActivity(), "Unable to share the card. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes a vCard 3.0 file named after the full name, only if no file of that name exists yet,
     * then shares it. Every line ends in CRLF, as the vCard format requires. On any exception
     * nothing is shared and the user is told.
     */
    private void shareVCard() {
        try {
            File file = new File(Environment.getExternalStorageDirectory()+"/SG_Engage");
            if (!file.exists())
                file.mkdirs();

            // Named by the full name from setUpDetails, so profiles with the same name reuse one
            // file; an empty name gives a file called .vcf.
            File vcard = new File(file, name+".vcf");
            if (!vcard.exists()) {
                try (FileWriter fw = new FileWriter(vcard)) {
                    //start VCARD
                    fw.write("BEGIN:VCARD\r\n");
                    fw.write("VERSION:3.0\r\n");

                    //name
                    fw.write("FN:" + name + "\r\n");
                    //company and title of the person
                    fw.write("ORG:Example Learning Co.\r\n");
                    // Designation, phone and email come straight from the preferences. The des_adr
                    // field can't be used here because it holds them joined with line breaks and a
                    // label.
                    fw.write("TITLE:" + sp.getString("designation", "") + "\r\n");
                    //Phone Number
                    fw.write("TEL;TYPE=HOME,VOICE:" + sp.getString("mobile_number", "") + "\r\n");
                    //address
                    fw.write("ADR;TYPE=WORK:;;" + address + "\r\n");
                    //email
                    fw.write("EMAIL;TYPE=PREF,INTERNET:" + sp.getString("email_id", "") +"\r\n");
                    //end VCARD
                    fw.write("END:VCARD\r\n");
                }
            }
            Intent imageIntent = new Intent(Intent.ACTION_SEND);
            // The file Uri is set both as the intent data, with the vCard MIME type, and as
            // EXTRA_STREAM, so receivers that read either one find the file.
            imageIntent.setDataAndType(Uri.fromFile(vcard), "text/x-vcard");
            imageIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + vcard));
            getActivity().startActivity(Intent.createChooser(imageIntent, "Share with"));
        }catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Unable to share the card. Please try again.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the three fields into the card's text views; a null field shows as empty text.
     */
    private void setCardDetails(View view) {
        TextView tv_name = view.findViewById(R.id.user_card_name);
        TextView tv_des = view.findViewById(R.id.user_card_1);
        TextView tv_address = view.findViewById(R.id.user_card_address);
        tv_name.setText(name);
        tv_address.setText(address);
        tv_des.setText(des_adr);
    }

    private void setUpDetails() {
        // This is the same engage_pref file that UserInfoFragment reads; missing keys fall back to
        // empty strings.
        sp = getActivity().getSharedPreferences("engage_pref", Context.MODE_PRIVATE);

        name = sp.getString("full_name", "");

        if (sp.getString("address", "") != null)
            address = sp.getString("address", "");

        if (sp.getString("designation", "") != null) {
            des_adr = sp.getString("designation", "");
            des_adr = des_adr+"\n";
        }

        des_adr = des_adr + sp.getString("email_id", "");
        des_adr = des_adr+"\n";
        des_adr = des_adr + "Mob : " + sp.getString("mobile_number", "");
    }
}
