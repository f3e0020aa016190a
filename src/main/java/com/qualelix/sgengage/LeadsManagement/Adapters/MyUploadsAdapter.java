/*
 * Lists leads as read-only rows showing name, university, course and a follow-up date and time,
 * each labelled "Not Uploaded". There are no click handlers, and the SQLiteHandler it fetches is
 * not used in any of the methods shown.
 */
package com.qualelix.sgengage.LeadsManagement.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualelix.sgengage.Database.SQLiteHandler;
import com.qualelix.sgengage.LeadsManagement.Model.Student;
import com.qualelix.sgengage.R;

import java.util.ArrayList;

public class MyUploadsAdapter extends RecyclerView.Adapter<MyUploadsAdapter.ViewHolder> {

    Context cv;
    ArrayList<Student> myList;

    SQLiteHandler controller;

    public MyUploadsAdapter(Context cv, ArrayList<Student> myList){
        this.cv=cv;
        this.myList=myList;
        controller = SQLiteHandler.getInstance(cv);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The layout is inflated from the adapter's own context rather than the parent's.
        View view = LayoutInflater.from(cv).inflate(R.layout.inflate_uploads,viewGroup,false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        //get One Student object and Bind them with viewHolder.

        Student s=myList.get(i);

        viewHolder.tv_name.setText(s.Candidate);
        viewHolder.tv_university.setText(s.University);
        viewHolder.tv_course.setText(s.Course);
        viewHolder.tv_date.setText("Date : "+s.followUpDate);
        // Stored times use ^ and - as separators, so "10^30-AM" is shown as "10:30 AM". replace
        // swaps literal text, and in replaceAll's regex a lone - is literal too. followupTime must
        // not be null, because replace is called on it directly.
        String time = s.followupTime.replace("^",":").replaceAll("-"," ");
        viewHolder.tv_time.setText("Time : "+time);
        // The status is fixed text and does not depend on any Student field.
        viewHolder.tv_status.setText("Not Uploaded");

    }

    @Override
    public int getItemCount() {
        return myList.size();
    }


    public class ViewHolder extends RecyclerView.ViewHolder {

        TextView tv_name,tv_university, tv_course,tv_date,tv_time,tv_status;

        public ViewHolder(View v) {
            super(v);

            tv_name=v.findViewById(R.id.upload_name);
            tv_university=v.findViewById(R.id.upload_university);
            tv_course =v.findViewById(R.id.upload_course);
            tv_date = v.findViewById(R.id.upload_date);
            tv_time = v.findViewById(R.id.upload_time);
            tv_status = v.findViewById(R.id.upload_status);

        }
    }
}
