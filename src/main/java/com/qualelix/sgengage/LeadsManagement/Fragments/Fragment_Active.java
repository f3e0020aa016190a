/*
 * Builds the active leads tab. It sorts the lead list held statically on Leads_Activity by next
 * follow-up date, copies it into a local list that backs MyActiveAdapter, and shows a placeholder
 * message when that copy is empty. Pulling down the swipe container asks the host activity to
 * refresh the fragments through RefreshFragments, so the host must implement that interface. The
 * screen shows whatever Leads_Activity.activeList held when the view was created, and later
 * changes appear only when the view is built again.
 */
package com.qualelix.sgengage.LeadsManagement.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Activities.Leads_Activity;
import com.qualelix.sgengage.LeadsManagement.Adapters.MyActiveAdapter;
import com.qualelix.sgengage.LeadsManagement.Interfaces.RefreshFragments;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class Fragment_Active extends Fragment {
    SQLiteHandler controller;
    RecyclerView recyclerView;
    RecyclerView.Adapter aa;
    ArrayList<Student> active_list;
    RefreshFragments refreshFragments;
    private SwipeRefreshLayout swipeContainer;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leads, container, false);
        recyclerView=rootView.findViewById(R.id.recycleView);
        final LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        // A fresh list is made on each view creation; it stays empty when the activity has no
        // list, and that leads to the placeholder message below.
        active_list = new ArrayList<>();
        if(Leads_Activity.activeList != null)
        {active_list.clear();

            // Order by next follow-up date, earliest first
            Collections.sort(Leads_Activity.activeList, new Comparator<Student>() {
                @Override
                public int compare(Student student, Student t1) {
                    // Dates are read day first, then month, then four-digit year. A missing or
                    // unparseable NextFUDate counts as later than every date, so those leads
                    // come last.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                    // Long.MAX_VALUE is the fallback each date keeps when its parse throws, so two
                    // such leads compare as equal and return 0.
                    Date d1 = new Date(Long.MAX_VALUE), d2 = new Date(Long.MAX_VALUE);
                    try {
                        // SimpleDateFormat is lenient by default, so an out-of-range day such as
                        // 32 rolls into the next month instead of throwing.
                        d1 = simpleDateFormat.parse(student.NextFUDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        d2 = simpleDateFormat.parse(t1.NextFUDate);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if(d1.before(d2))
                    {
                        return -1;
                    }

                    else if(d2.before(d1)) return 1;

                    return 0;
                }
            });

            // The adapter gets this copy, so it holds the sorted contents as they were when the
            // view was made.
            active_list.addAll(Leads_Activity.activeList);

        }


        controller = SQLiteHandler.getInstance(getActivity());
        aa=new MyActiveAdapter(getActivity(),active_list);
        recyclerView.setAdapter(aa);
        TextView msg = rootView.findViewById(R.id.new_msg);

        if(active_list.size() <= 0) {
            msg.setVisibility(View.VISIBLE);
            msg.setText("No Active Leads");
        }
        else
        {
            msg.setVisibility(View.GONE);
        }

        // This cast throws ClassCastException if the host activity does not implement
        // RefreshFragments.
        refreshFragments = (RefreshFragments)getActivity();

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFragments.refreshFragment();
                // The spinner is stopped right after refreshFragment returns, instead of being
                // left for the host to stop.
                swipeContainer.setRefreshing(false);
            }
        });

        swipeContainer.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_red_light);

        return rootView;
    }
}
