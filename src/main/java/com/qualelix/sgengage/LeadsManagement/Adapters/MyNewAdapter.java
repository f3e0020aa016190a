/*
 * Lists newly created leads in a RecyclerView and shows each lead's creation date rather than a
 * follow-up date, with no colouring. Each holder gets its handlers once, in onCreateViewHolder.
 * The call button asks for confirmation, logs the lead through SQLiteHandler and opens the dialer,
 * and the SMS button hands off to Model.sendSms. The card and its more link open Details_Activity
 * tagged "New". The list is the caller's ArrayList held by reference, so changes to it need notify
 * calls before the next bind.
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

public class MyNewAdapter extends RecyclerView.Adapter<MyNewAdapter.ViewHolder> {

     /**
      * Must be an Activity context, because it shows dialogs and starts activities without
      * FLAG_ACTIVITY_NEW_TASK.
      */
     Context cv;
     ArrayList<Student> myList;

     /**
      * Fetched once in the constructor, so it is ready before any holder or click handler exists.
      */
     SQLiteHandler controller;

    public MyNewAdapter(Context cv, ArrayList<Student> myList){
        this.cv=cv;
        this.myList=myList;
        controller = SQLiteHandler.getInstance(cv);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.inflate_myleads,viewGroup,false);
        final ViewHolder holder=new ViewHolder(view);

        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up when the button is tapped rather than at bind time, so a moved row
                // still dials its own lead. The final Student stays fixed while the dialog is
                // open.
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
                        // Opens the dialer with the number filled in but does not place the call.
                        // The call table is updated first, so the log entry exists whether or not
                        // the user dials.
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

        // Both views share one listener that indexes myList by view id, so onBindViewHolder has to
        // set those ids.
        holder.newCard.setOnClickListener(listener);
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

        // The position is rewritten on every bind so that recycled holders point at their new row.
        viewHolder.newCard.setId(i);
        viewHolder.more.setId(i);

        // Only CreatedOn is shown here, and a recycled row keeps no colour, since none is ever
        // set.
        viewHolder.tv_datetime.setText(s.CreatedOn);

    }

    @Override
    public int getItemCount() {
        return myList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name,tv_university, tv_course, more, tv_datetime;
        ImageView call, sms;
        LinearLayout newCard;

        public ViewHolder(View v) {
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
     * Uses the same lookup as the other lead lists but sends "New" under "From", so
     * Details_Activity can tell this list apart from the active ones.
     */
    View.OnClickListener listener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Student s=myList.get(v.getId());

            Intent intent=new Intent(cv, Details_Activity.class);
            intent.putExtra("Student", s);
            intent.putExtra("From", "New");
            cv.startActivity(intent);
        }
    };
}
