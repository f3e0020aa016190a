/*
 * Shows the approved notification messages as a vertical, animated list. onCreateView inflates the
 * layout. onViewCreated then finds the RecyclerView in it and gives it a linear layout manager and
 * a NotificationHistoryAdapter over the static approvedMessageList of NotificationHistoryActivity.
 */
package com.qualelix.sgengage.Fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.qualelix.sgengage.Activities.NotificationHistoryActivity;
import com.qualelix.sgengage.Adapters.NotificationHistoryAdapter;
import com.qualelix.sgengage.R;

public class MessengerListFragment extends Fragment
{
    private RecyclerView messenger_list_recyclerView;
    private NotificationHistoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_messanger_list,container,false);
    }

    @Override
    public void onViewCreated(View itemView , @Nullable Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
        // The id is looked up in the view just inflated, so the layout must contain it or the
        // calls below fail.
        messenger_list_recyclerView = itemView.findViewById(R.id.messenger_list_recyclerView);
        LinearLayoutManager mCategoryLayoutManager = new LinearLayoutManager(getActivity());
        messenger_list_recyclerView.setLayoutManager(mCategoryLayoutManager);
        messenger_list_recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The list comes from a static field when the view is created, so it has to be filled
        // before then for rows to appear; an empty list shows none.
        adapter = new NotificationHistoryAdapter(getActivity(), NotificationHistoryActivity.approvedMessageList);
        messenger_list_recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
