/*
 * Dashboard screen with a two-page ViewPager (user info and user card) and three tiles that open
 * the manage, add-partner and pending screens. onCreate installs an ExeptionHandler as the default
 * uncaught-exception handler before building the layout. initialize then shows a non-cancelable
 * dialog while GPS is off, and onResume re-shows it after the user returns from settings with GPS
 * still off. onResume also refreshes the pending-upload count from SQLiteHandler. The field ad is
 * shared by the GPS dialog and the no-internet dialog.
 */
package com.qualelix.sgengage.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.Fragments.UserCardFragment;
import com.qualelix.sgengage.Fragments.UserInfoFragment;
import com.qualelix.sgengage.Interfaces.ViewPagerSelector;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.ExeptionHandler;
import com.qualelix.sgengage.Utils.FlipPageViewTransformer;
import com.qualelix.sgengage.Utils.Util;

public class DashBoard extends AppCompatActivity implements
        View.OnClickListener, ViewPagerSelector {

    LinearLayout manage, addnew, pending;
    TextView tv_pending_uploads;
    Context mContext;
    SQLiteHandler controller;

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Holds whichever dialog was created last: the GPS prompt from initialize or the no-internet
     * dialog from onClick. onResume checks this field.
     */
    AlertDialog ad = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed first so a crash anywhere later in setup reaches it. It is the default handler
        // for every thread without its own handler, replacing any earlier default.
        Thread.setDefaultUncaughtExceptionHandler(new ExeptionHandler(DashBoard.this));
        setContentView(R.layout.dashboard);
        overridePendingTransition(R.anim.activity_open_translate, R.anim.activity_close_scale);
        Toolbar toolbar = findViewById(R.id.dash_toolbar);
        setSupportActionBar(toolbar);
        // The up arrow goes through onSupportNavigateUp to onBackPressed, so it uses the same exit
        // animation as the back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        mContext = this;
        initialize();
    }


    private void initialize() {
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        mViewPager = findViewById(R.id.user_view_pager);
        mViewPager.setPageTransformer(false, new FlipPageViewTransformer());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        manage = findViewById(R.id.dash_manage);
        addnew = findViewById(R.id.dash_new_partner);
        pending = findViewById(R.id.dash_pending);
        tv_pending_uploads = findViewById(R.id.tv_pending_uploads);
        controller = SQLiteHandler.getInstance(this);
        manage.setOnClickListener(this);
        addnew.setOnClickListener(this);
        pending.setOnClickListener(this);
        // GPS is checked once at creation. The dialog cannot be cancelled, so the user must choose
        // ENABLE, which opens location settings, or GO BACK, which closes this screen.
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setTitle("Enable Location Service");
            builder.setMessage("Please enable location service to proceed further");
            builder.setPositiveButton("ENABLE", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent gpsOptionsIntent = new Intent(
                            android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(gpsOptionsIntent);
                }
            });
            builder.setNegativeButton("GO BACK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            ad = builder.create();
            ad.show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The count is read again on every resume, so returning from another screen shows any
        // change made there.
        if (controller != null && tv_pending_uploads != null) {
            int count = controller.getPendingUploadsCount();
            tv_pending_uploads.setText("Pending Uploads (" + count + ")");
        }
        // Back from the settings with GPS still off: the dialog asks again.
        if (ad != null && !ad.isShowing() && !((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER))
            ad.show();

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_open_scale, R.anim.activity_close_translate);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dash_manage:
                startActivity(new Intent(DashBoard.this, ManagePartnersActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;
            case R.id.dash_new_partner:
                // Only adding a partner needs connectivity. When offline, a custom dialog offers
                // Close or Settings. It is stored in ad so its own click listeners can dismiss it.
                boolean isConnectedToInternet = Util.isConnectedToInternet(mContext, false);
                if (isConnectedToInternet) {
                    startActivity(new Intent(DashBoard.this, AddNewPartnerActivity.class));
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DashBoard.this);
                    View view = getLayoutInflater().inflate(R.layout.dialog_need_internet, null);
                    TextView tv_close = view.findViewById(R.id.internet_close);
                    TextView tv_settings = view.findViewById(R.id.internet_settings);
                    tv_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ad.dismiss();
                        }
                    });
                    tv_settings.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ad.dismiss();
                            Intent in = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(in);
                        }
                    });
                    builder.setView(view);
                    ad = builder.create();
                    // The window background is made transparent so only the inflated layout's own
                    // drawing is visible.
                    ad.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    ad.show();
                }
                break;
            case R.id.dash_pending:
                startActivity(new Intent(DashBoard.this, PendingActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                break;

        }
    }

    /**
     * ViewPagerSelector callback that lets a caller switch the visible page.
     */
    @Override
    public void onPageSelected(int position) {
        mViewPager.setCurrentItem(position);
    }

    /**
     * Always two pages. Any other position would return a blank Fragment and a null title, but
     * getCount of 2 limits the ViewPager to positions 0 and 1.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return new UserInfoFragment();
            } else if (position == 1) {
                return new UserCardFragment();
            }
            return new Fragment();
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "USER INFO";
                case 1:
                    return "USER CARD";
                default:
                    break;
            }
            return null;
        }
    }
}
