/*
 * Shows MyList entries in a spinner, with each entry's name field placed in the spinner_textview
 * layout. The closed spinner and each drop-down row both go through getCustomView, so they look
 * the same. The count comes from the list reference kept at construction, which is the same list
 * passed to ArrayAdapter.
 */
package com.qualelix.sgengage.Adapters;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.MyList;

import java.util.List;

public class SpinnerAdapter extends ArrayAdapter<MyList> {
    Context mContext;
    List<MyList> list;

    public SpinnerAdapter(@NonNull Context context, @LayoutRes int resource, @NonNull List<MyList> list) {
        super(context, resource, list);
        mContext = context;
        this.list = list;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position,convertView,parent);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        return getCustomView(position,convertView,parent);
    }

    @Override
    public int getCount() {
        // Returns the size of the list passed in, read directly rather than through ArrayAdapter's
        // count.
        return list.size();
    }

    public View getCustomView(int position, View convertView, ViewGroup parent){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new view is inflated for every position, closed or drop-down, and convertView is
        // replaced rather than reused.
        convertView = inflater.inflate(R.layout.spinner_textview,parent,false);
        MyList item = list.get(position);
        TextView name=convertView.findViewById(R.id.sp_text_name);

        name.setText(item.name);
        return convertView;
    }
}
