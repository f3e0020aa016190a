/*
 * Fills the today's leads tab from Leads_Activity.todayList, copied unsorted into a local list
 * that TodayAdapter displays. When the copy is empty, a message is shown in place of rows. It
 * inflates the same fragment_leads layout as the other lead tabs, and a swipe down passes
 * reloading to the host activity through RefreshFragments.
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

import com.qualelix.sgengage.LeadsManagement.Activities.Leads_Activity;
import com.qualelix.sgengage.LeadsManagement.Adapters.TodayAdapter;
import com.qualelix.sgengage.LeadsManagement.Interfaces.RefreshFragments;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.R;

import java.util.ArrayList;

public class Fragment_Today extends Fragment {
    RecyclerView recyclerView;
    RecyclerView.Adapter aa;
    ArrayList<Student> today_list;
    RefreshFragments refreshFragments;
    private SwipeRefreshLayout swipeContainer;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leads, container, false);
        recyclerView=rootView.findViewById(R.id.recycleView);
        // The list is rebuilt on each onCreateView; if the static list is null it stays empty and
        // the message is shown.
        today_list = new ArrayList<>();
        if(Leads_Activity.todayList != null)
        {
            today_list.clear();
            // The adapter reads this copy, so edits made to Leads_Activity.todayList after this
            // point are not shown until the view is created again.
            today_list.addAll(Leads_Activity.todayList);
        }
        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        aa=new TodayAdapter(getActivity(),today_list);
        recyclerView.setAdapter(aa);
        TextView msg = rootView.findViewById(R.id.new_msg);

        if(today_list.size() <= 0) {
            msg.setVisibility(View.VISIBLE);
            msg.setText("No Leads For Today");
        }
        else
        {
            msg.setVisibility(View.GONE);
        }

        // The host activity must implement RefreshFragments, or this cast throws
        // ClassCastException.
        refreshFragments = (RefreshFragments)getActivity();

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFragments.refreshFragment();
                // The spinner is hidden right after the host is asked to refresh, instead of being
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
