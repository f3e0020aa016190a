/*
 * Fills a header with the user's name, designation or email, and a round profile picture. The
 * texts come from the engage_pref preferences. The picture comes from a cached JPEG under
 * SG_Engage on external storage when one exists; otherwise Picasso downloads it from the stored
 * profile URL into the target field, whose callback shows it and writes that cache file. Tapping
 * the info area asks the host activity, through ViewPagerSelector, to select page 1.
 */
package com.qualelix.sgengage.Fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualelix.sgengage.Activities.DashBoard;
import com.qualelix.sgengage.Interfaces.ViewPagerSelector;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.Util;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;

public class UserInfoFragment extends Fragment {
    TextView tv_name, tv_des;
    CircleImageView profile;
    ViewPagerSelector pageSelector;
    LinearLayout info_layout;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_userinfo, container, false);

        tv_name = view.findViewById(R.id.dashboard_name);
        tv_des = view.findViewById(R.id.dashboard_des);
        profile = view.findViewById(R.id.profile_image);
        info_layout = view.findViewById(R.id.info_layout);

        // The host is cast to DashBoard, so any other host activity throws ClassCastException
        // here.
        pageSelector = (DashBoard) getActivity();

        info_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageSelector.onPageSelected(1);
            }
        });

        SharedPreferences sp = getActivity().getSharedPreferences("engage_pref", Context.MODE_PRIVATE);

        String name = sp.getString("full_name", "No Name");

        tv_name.setText(name);

        String des = sp.getString("designation", "");
        // An empty designation falls back to the email, and to No EMAIL ID when no email is
        // stored.
        if (des != null && des.length() > 0)
            tv_des.setText(des);
        else {
            String email = sp.getString("email_id", "No EMAIL ID");
            tv_des.setText(email);
        }

        String profile_img = sp.getString("profile", "http://");

        try {
            // This is the same USERID-based path that target writes, so once a download is saved,
            // later views load it from disk.
            File file = new File(Environment.getExternalStorageDirectory()+"/SG_Engage/profile_"+Util.USERID+".jpg");
            if (file.exists()) {
                Bitmap myBitmap = BitmapFactory.decodeFile(file.getPath());
                profile.setImageBitmap(myBitmap);
            }
            else
                Picasso.with(getActivity()).load(profile_img).resize(200, 200).centerCrop().placeholder(R.drawable.user).error(R.drawable.user).into(target);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Picasso keeps only a weak reference to a Target, so holding it in a field keeps it from
     * being collected before the load ends.
     */
    public Target target = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            try {
                // Here profile is still the CircleImageView field; the File local of the same name
                // below shadows it only from its declaration on.
                profile.setImageBitmap(bitmap);
                File file = new File(Environment.getExternalStorageDirectory()+"/SG_Engage");
                if (!file.exists())
                    file.mkdirs();
                File profile = new File(file.getPath()+"/profile_"+Util.USERID+".jpg");
                // Only the first successful download is saved; an existing file is never
                // overwritten.
                if (!profile.exists()) {
                    try (FileOutputStream out = new FileOutputStream(profile)) {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // On failure the image view keeps whatever it already showed.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

}
