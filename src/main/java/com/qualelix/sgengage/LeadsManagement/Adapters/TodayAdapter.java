/*
 * Lists leads for the current day in a RecyclerView, using the same row layout and actions as the
 * other lead lists. Each holder gets its handlers once, in onCreateViewHolder. The call button
 * asks for confirmation, logs the lead through SQLiteHandler and opens the dialer, and the SMS
 * button goes through Model.sendSms. The card or its more link opens Details_Activity tagged
 * "Active". Rows show NextFUDate as plain text, with no overdue colouring. The adapter keeps the
 * caller's ArrayList by reference, so changes to it need notify calls before rows are bound again.
 */
package com.qualelix.sgengage.LeadsManagement.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Activities.Details_Activity;
import com.qualelix.sgengage.LeadsManagement.Model.Model;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.R;

import java.util.ArrayList;

public class TodayAdapter extends RecyclerView.Adapter<TodayAdapter.TodayHolder> {

    /**
     * Must be an Activity context, because it is used to build the AlertDialog and to start
     * activities without FLAG_ACTIVITY_NEW_TASK.
     */
    Context mContext;
    ArrayList<Student> myList;

    SQLiteHandler controller;

    public TodayAdapter(Context context, ArrayList<Student> studentArrayList) {
        mContext = context;
        myList = studentArrayList;

        // Set in the constructor, so the call handlers can rely on it from the first tap.
        controller = SQLiteHandler.getInstance(mContext);
    }


    @Override
    public TodayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.inflate_myleads, parent, false);
        final TodayHolder holder = new TodayHolder(view);

        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position is read at tap time, so rows that moved since binding still
                // resolve to the right lead. The final Student keeps the dialog tied to the lead
                // that was tapped.
                final Student s=myList.get(holder.getAdapterPosition());

                AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
                builder.setTitle("Alert");
                builder.setMessage("Do you want to call "+s.Candidate+" ?");
                builder.setCancelable(true);
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call itself. The lead is written to the call table before the
                        // dialer starts.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:"+s.MobileNo));
                        controller.insertUpdateCallTable(s);
                        mContext.startActivity(intent);
                    }
                });
                builder.create().show();
            }
        });

        holder.sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Student s = myList.get(holder.getAdapterPosition());
                Model.sendSms(mContext,s.MobileNo,s.Candidate);
            }
        });

        // One shared listener serves both views and finds the lead through the view id that
        // onBindViewHolder writes.
        holder.newCard.setOnClickListener(listener);
        holder.more.setOnClickListener(listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(TodayHolder holder, int position) {
        Student student = myList.get(position);

        holder.tv_name.setText(student.Candidate);
        holder.tv_university.setText(student.University);
        holder.tv_course.setText(student.Course);

        // The position is rewritten on each bind, so a recycled holder's views index their current
        // row in myList.
        holder.newCard.setId(position);
        holder.more.setId(position);

        // The raw NextFUDate text is shown unchanged and never parsed, so unlike the active list
        // this one cannot fail on an unexpected date format.
        holder.tv_datetime.setText(student.NextFUDate);
    }

    @Override
    public int getItemCount() {
        return myList.size();
    }


    /**
     * Static, so it holds no reference to the adapter. The click handlers reach myList and
     * mContext through the anonymous classes created in onCreateViewHolder instead.
     */
    public static class TodayHolder extends RecyclerView.ViewHolder {

        TextView tv_name,tv_university, tv_course, more, tv_datetime;
        ImageView call, sms;
        LinearLayout newCard;

        public TodayHolder(View v) {
            super(v);

            tv_name=v.findViewById(R.id.name);
            tv_university=v.findViewById(R.id.university);
            tv_course =v.findViewById(R.id.course);
            call = v.findViewById(R.id.call);
            sms = v.findViewById(R.id.sms);
            newCard = v.findViewById(R.id.new_card);
            more = v.findViewById(R.id.tv_more);
            tv_datetime = v.findViewById(R.id.lead_date_time);
        }
    }

    /**
     * Sends "Active" under "From", the same tag as the active-leads list, so Details_Activity
     * receives the same tag from both lists.
     */
    View.OnClickListener listener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Student s = myList.get(v.getId());

            Intent intent = new Intent(mContext, Details_Activity.class);
            intent.putExtra("Student", s);
            intent.putExtra("From", "Active");
            mContext.startActivity(intent);
        }
    };
}
