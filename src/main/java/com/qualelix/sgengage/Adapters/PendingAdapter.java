/*
 * Lists pending reports stored in the local SQLite database and lets the user delete them. Each
 * row shows the organization plus a meeting date and contact person parsed from the entry's stored
 * JSON. Tapping the row title asks for confirmation, then removes the entry from the database and
 * from the shared list. Once the list is empty, it tells the hosting PendingActivity to show its
 * no-report text. The constructor casts its Context to PendingActivity, so the adapter can only be
 * created from that activity.
 */
package com.qualelix.sgengage.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualelix.sgengage.Activities.PendingActivity;
import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.Interfaces.PendingInterface;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.Pending;

import java.util.ArrayList;

import org.json.JSONObject;

public class PendingAdapter extends RecyclerView.Adapter<PendingAdapter.PendingHolder> {

    Context mContext;
    ArrayList<Pending> list;
    SQLiteHandler controller;
    PendingInterface pendingInterface;
    AlertDialog ad;

    public PendingAdapter(Context mContext, ArrayList<Pending> list) {
        this.mContext = mContext;
        this.list = list;
        controller = SQLiteHandler.getInstance(mContext);
        // The cast throws ClassCastException for any other context.
        pendingInterface = (PendingActivity) mContext;
    }

    @Override
    public PendingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View current = inflater.inflate(R.layout.inflate_pending, parent, false);
        final PendingHolder holder = new PendingHolder(current);
        // The title text doubles as the delete control.
        holder.type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Delete Report");
                builder.setMessage("Do you really want to remove this report?");
                builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The position is read when Yes is pressed, not when the dialog opened, so
                        // it names the row this holder shows now; the database row is matched by
                        // user id and partner id.
                        Pending pending = list.get(holder.getAdapterPosition());
                        controller.removePendingData(pending.getUserId(), pending.getPartnerId());
                        list.remove(holder.getAdapterPosition());
                        // The whole list is refreshed after the removal, and the empty check that
                        // follows shows the placeholder as soon as the last report is gone.
                        notifyDataSetChanged();
                        dialog.dismiss();
                        if(list.isEmpty()){
                            pendingInterface.showNoReportText(true);
                        }
                    }
                });
                builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                ad = builder.create();
                ad.show();
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(PendingHolder holder, int position) {
        Pending pending = list.get(position);
        String data = pending.getData();
        holder.type.setText("Report of "+ pending.getOrganization());
        try {
            // Both fields are read with getString, which throws when a key is missing, and the
            // catch only logs the error. For example, data with MeetingDate but no ContactedPerson
            // sets the date and leaves the name as the holder had it.
            JSONObject jsonObject = new JSONObject(data);
            holder.date.setText("Meeting Date : "+jsonObject.getString("MeetingDate"));
            holder.name.setText("Contacted Person : "+jsonObject.getString("ContactedPerson"));
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public class PendingHolder extends RecyclerView.ViewHolder{

        TextView type, name, date;

        public PendingHolder(View itemView) {
            super(itemView);
            type = itemView.findViewById(R.id.tv_pending_type);
            name = itemView.findViewById(R.id.tv_pending_name);
            date = itemView.findViewById(R.id.tv_pending_date);
        }
    }
}
