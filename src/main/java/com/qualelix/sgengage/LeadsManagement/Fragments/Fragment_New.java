/*
 * Shows the new leads tab. It copies Leads_Activity.newList, as the host left it, into a local
 * list in its existing order with no sorting, binds that copy to MyNewAdapter, and shows a message
 * instead of rows when the copy is empty. A pull-down gesture hands off to the host activity's
 * refreshFragment, so the host must implement RefreshFragments.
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
import com.qualelix.sgengage.LeadsManagement.Adapters.MyNewAdapter;
import com.qualelix.sgengage.LeadsManagement.Interfaces.RefreshFragments;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.R;

import java.util.ArrayList;

public class Fragment_New extends Fragment {
    RecyclerView recyclerView;
    RecyclerView.Adapter aa;
    ArrayList<Student> new_list;
    RefreshFragments refreshFragments;
    private SwipeRefreshLayout swipeContainer;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_leads, container, false);
        recyclerView=rootView.findViewById(R.id.recycleView);
        // A null static list leaves this copy empty, and that shows the placeholder message below.
        new_list = new ArrayList<>();
        if(Leads_Activity.newList != null)
        {
            new_list.clear();
            // Because this is a copy, the adapter keeps the contents seen at view creation; later
            // changes to Leads_Activity.newList appear only after the view is rebuilt.
            new_list.addAll(Leads_Activity.newList);
        }
        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        aa=new MyNewAdapter(getActivity(),new_list);
        recyclerView.setAdapter(aa);
        TextView msg = rootView.findViewById(R.id.new_msg);

        if(new_list.size() <= 0) {
            msg.setVisibility(View.VISIBLE);
            msg.setText("No New Leads");
        }
        else
        {
            msg.setVisibility(View.GONE);
        }

        // Casting fails with ClassCastException if the host activity does not implement
        // RefreshFragments.
        refreshFragments = (RefreshFragments)getActivity();

        swipeContainer = rootView.findViewById(R.id.swipeContainer);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFragments.refreshFragment();
                // The refresh indicator is cleared right after refreshFragment returns.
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
