/*
 * Shows Notification items as single text rows, each row's text being the notification's message,
 * and highlights the row whose message id equals the stored universityId. Both constructors pass
 * the same list to ArrayAdapter and keep their own reference to it, and getCustomView reads that
 * reference by position.
 */
package com.qualelix.sgengage.Adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.qualelix.sgengage.Model.Notification;
import com.qualelix.sgengage.R;

import java.util.List;

public class SearchAdapter extends ArrayAdapter<Notification> {
    Context mContext;
    List<Notification> list;
    /**
     * Stays 0 when the three-argument constructor is used, so a row is then highlighted only if
     * its message id is the text "0".
     */
    int universityId;

    public SearchAdapter(@NonNull Context context, int resource, List<Notification> list) {
        super(context, resource,list);
        mContext = context;
        this.list = list;
    }
    public SearchAdapter(@NonNull Context context, int resource, List<Notification> list,int universityId) {
        super(context, resource,list);
        mContext = context;
        this.list = list;
        this.universityId = universityId;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position,convertView,parent);
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    public View getCustomView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the incoming convertView is overwritten, so
        // getView never reuses a recycled view.
        convertView = inflater.inflate(R.layout.infalte_search_text,parent,false);
        Notification notification = list.get(position);
        AppCompatTextView name=convertView.findViewById(R.id.search_text);
        name.setText(notification.getMessage());
        // The id is compared as text with universityId turned into a string: universityId 12
        // highlights a row whose message id is "12". The message id must not be null.
        if(notification.getMessageId().equals(universityId+""))
        {
            name.setBackgroundColor(mContext.getResources().getColor(R.color.colorLightRed));
            name.setTextColor(mContext.getResources().getColor(R.color.colorWhite));
        }
        else
        {
            // Only the background is reset here, so the text color stays whatever the layout sets.
            name.setBackgroundColor(mContext.getResources().getColor(R.color.colorWhite));
        }

        return convertView;
    }
}
