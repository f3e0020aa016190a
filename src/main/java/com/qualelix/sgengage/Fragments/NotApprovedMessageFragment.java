/*
 * Shows the not-approved notification messages with the same setup as MessengerListFragment, but
 * with its own layout and NotificationHistoryActivity's static NotApprovedMessageList.
 * onCreateView inflates the layout, and onViewCreated wires a linear layout manager, a default
 * item animator and a NotificationHistoryAdapter to its RecyclerView.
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

public class NotApprovedMessageFragment extends Fragment {

    private RecyclerView messenger_list_recyclerView;
    private NotificationHistoryAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_not_approved_notification,container,false);
    }

    @Override
    public void onViewCreated(View itemView , @Nullable Bundle savedInstanceState) {
        super.onViewCreated(itemView, savedInstanceState);
        messenger_list_recyclerView = itemView.findViewById(R.id.messenger_list_recyclerView);
        LinearLayoutManager mCategoryLayoutManager = new LinearLayoutManager(getActivity());
        messenger_list_recyclerView.setLayoutManager(mCategoryLayoutManager);
        messenger_list_recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Only the layout and list source differ from MessengerListFragment. The field is read
        // once here, so if the static field is later pointed at another list, this adapter does
        // not see it.
        adapter = new NotificationHistoryAdapter(getActivity(), NotificationHistoryActivity.NotApprovedMessageList);
        messenger_list_recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
