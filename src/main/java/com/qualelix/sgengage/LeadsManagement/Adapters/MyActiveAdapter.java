/*
 * Lists active leads in a RecyclerView and colours each row's next follow-up date red once that
 * date has passed and green otherwise. Each holder gets its click handlers once, in
 * onCreateViewHolder. The call button asks for confirmation, logs the lead through SQLiteHandler
 * and opens the dialer. The SMS button goes through Model.sendSms, and the card or its more link
 * opens Details_Activity with the lead and the tag "Active". The adapter keeps the caller's own
 * ArrayList by reference, so any change to that list needs the usual notify calls before rows are
 * bound again.
 */
package com.qualelix.sgengage.LeadsManagement.Adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MyActiveAdapter extends RecyclerView.Adapter<MyActiveAdapter.ViewHolder> {

    /**
     * Must be an Activity context, because it builds an AlertDialog and starts activities without
     * FLAG_ACTIVITY_NEW_TASK.
     */
    Context cv;
    ArrayList<Student> myList;

    /**
     * Set in onCreateViewHolder, not in the constructor, so it is assigned before any call button
     * exists to be tapped.
     */
    SQLiteHandler controller;

    public MyActiveAdapter(Context cv, ArrayList<Student> myList){
        this.cv=cv;
        this.myList=myList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.inflate_myleads,viewGroup,false);
        final ViewHolder holder=new ViewHolder(view);
        controller = SQLiteHandler.getInstance(cv);

        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the button is tapped, so it follows rows that have
                // moved since binding. Making the Student final lets the Yes handler dial the lead
                // that was tapped even if the list changes while the dialog is open.
                final Student s=myList.get(holder.getAdapterPosition());

                AlertDialog.Builder builder=new AlertDialog.Builder(cv);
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
                        // ACTION_DIAL only fills the number into the dialer and the user still
                        // places the call, so no call permission is needed. The call is recorded
                        // before the dialer starts, so it is logged even if the user backs out.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:"+s.MobileNo));
                        controller.insertUpdateCallTable(s);
                        cv.startActivity(intent);
                    }
                });
                builder.create().show();
            }
        });

        holder.sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Student s = myList.get(holder.getAdapterPosition());
                Model.sendSms(cv,s.MobileNo,s.Candidate);
            }
        });

        // The card and the more link share one listener, which finds its lead by view id rather
        // than by holder position.
        holder.activeCard.setOnClickListener(listener);
        holder.more.setOnClickListener(listener);

        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        //get One Student object and Bind them with viewHolder.

        Student s=myList.get(i);

        viewHolder.tv_name.setText(s.Candidate);
        viewHolder.tv_university.setText(s.University);
        viewHolder.tv_course.setText(s.Course);

        // The row position is stored as the view id so the shared listener can index myList. It is
        // rewritten on every bind, which keeps it correct when a holder is recycled for another
        // row.
        viewHolder.activeCard.setId(i);
        viewHolder.more.setId(i);

        try {
            // overdue follow-ups are shown in red, others in green
            String nextDate = s.NextFUDate;
            SimpleDateFormat sdformat = new SimpleDateFormat("dd/MM/yyyy");
            // A null or differently formatted NextFUDate throws here. The row then takes the
            // plain colour in the catch, and the date text is still set below.
            Date nextFolloup = sdformat.parse(nextDate);
            Calendar calendar = Calendar.getInstance();
            // Formatting now and parsing it back drops the time of day, so both dates sit at
            // midnight. A follow-up due today is not before today and stays green, while one due
            // yesterday turns red.
            Date current = sdformat.parse(sdformat.format(calendar.getTime()));

            if(current.after(nextFolloup)){
                viewHolder.tv_datetime.setTextColor(Color.RED);
                viewHolder.tv_color.setBackgroundColor(Color.RED);
            }else{
                viewHolder.tv_datetime.setTextColor(Color.parseColor("#48B856"));
                viewHolder.tv_color.setBackgroundColor(Color.parseColor("#48B856"));
            }
        }catch (Exception e){
            e.printStackTrace();
            // a recycled holder must not keep the previous row's red or green
            viewHolder.tv_datetime.setTextColor(ContextCompat.getColor(cv, R.color.colorHint));
            viewHolder.tv_color.setBackgroundColor(ContextCompat.getColor(cv, R.color.colorHint));
        }

        viewHolder.tv_datetime.setText(s.NextFUDate);

    }

    @Override
    public int getItemCount() {
        return myList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name,tv_university, tv_course, more, tv_datetime;
        ImageView call, sms;
        LinearLayout activeCard;
        View tv_color;

        public ViewHolder(View v) {
            super(v);

            tv_name=v.findViewById(R.id.name);
            activeCard = v.findViewById(R.id.new_card);
            tv_university=v.findViewById(R.id.university);
            tv_course =v.findViewById(R.id.course);
            call = v.findViewById(R.id.call);
            sms = v.findViewById(R.id.sms);
            more = v.findViewById(R.id.tv_more);
            tv_datetime = v.findViewById(R.id.lead_date_time);

            tv_color = v.findViewById(R.id.tv_color);
        }
    }

    /**
     * Built as a field initialiser, so it exists before onCreateViewHolder attaches it. The lead
     * comes from myList at the index held in the tapped view's id.
     */
    View.OnClickListener listener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Student s=myList.get(v.getId());

            Intent intent=new Intent(cv, Details_Activity.class);
            intent.putExtra("Student", s);
            intent.putExtra("From", "Active");
            cv.startActivity(intent);
        }
    };

}
