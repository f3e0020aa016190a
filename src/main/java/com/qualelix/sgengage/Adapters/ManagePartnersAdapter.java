/*
 * Shows one RecyclerView row per Partners entry, with organization, partner name, city and number,
 * and turns taps on the row into actions. Click listeners are attached once per holder in
 * onCreateViewHolder. Each listener looks up its partner by the holder's current adapter position
 * at click time, so a recycled holder acts on the row it is showing now, while onBindViewHolder
 * only fills in text. The call icon asks for confirmation and then opens the dialer, and the email
 * icon opens a mail chooser. The update icon and the card both open ReportingActivity with the
 * partner's details. The list is the caller's own reference, not a copy.
 */
package com.qualelix.sgengage.Adapters;

import android.app.Activity;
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

import com.qualelix.sgengage.Activities.ReportingActivity;
import com.qualelix.sgengage.R;
import com.qualelix.sgengage.Utils.Partners;

import java.util.ArrayList;

public class ManagePartnersAdapter extends RecyclerView.Adapter<ManagePartnersAdapter.ManagePartnerHolder> {

    /**
     * Used to inflate rows, build dialogs and start activities; the update and card taps also cast
     * it to Activity, so it has to be one.
     */
    Context mContext;
    ArrayList<Partners> list;

    public ManagePartnersAdapter(Context mContext, ArrayList<Partners> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public ManagePartnerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View current = inflater.inflate(R.layout.inflate_partner, parent, false);
        final ManagePartnerHolder holder = new ManagePartnerHolder(current);
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The partner is read at click time rather than bind time so it matches whatever
                // row this recycled holder shows now; it is final because the Yes handler uses it
                // later.
                final Partners partner = list.get(holder.getAdapterPosition());
                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                alert.setTitle("Alert");
                alert.setMessage("Do you want to call "+partner.getPartnerName()+" ?");
                alert.setCancelable(true);
                alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // ACTION_DIAL only opens the dialer with "tel:" plus the contact number
                        // filled in; the user still places the call, so no call permission is
                        // involved.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + partner.getContactNumber()));
                        mContext.startActivity(intent);
                    }
                });
                AlertDialog ad = alert.create();
                ad.show();
            }
        });
        // Update and card taps run the same steps, sending the organization name under "Name", the
        // partner id under "Id" and the partner name under "ContactedPerson"; the receiving screen
        // has to read the same keys.
        holder.update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Partners partners = list.get(holder.getAdapterPosition());
                Intent intent = new Intent(mContext, ReportingActivity.class);
                intent.putExtra("Name",partners.getOrganizationName());
                intent.putExtra("Id",partners.getId());
                intent.putExtra("ContactedPerson",partners.getPartnerName());
                // The fade transition is applied right after startActivity through a cast to
                // Activity, so any other kind of Context fails here.
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Partners partners = list.get(holder.getAdapterPosition());
                Intent intent = new Intent(mContext, ReportingActivity.class);
                intent.putExtra("Name",partners.getOrganizationName());
                intent.putExtra("Id",partners.getId());
                intent.putExtra("ContactedPerson",partners.getPartnerName());
                mContext.startActivity(intent);
                ((Activity) mContext).overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        holder.email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Partners partners = list.get(holder.getAdapterPosition());
                Intent intent = new Intent(Intent.ACTION_SEND);
                // EXTRA_EMAIL expects a String array, so the single address is wrapped; the body
                // starts with a greeting and a tab ready for typing.
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{partners.getEmailId()});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "Dear " + partners.getPartnerName() + ",\n\t");
                // The message/rfc822 type limits the chooser to apps that handle mail, and the
                // chooser lets the user pick one each time.
                intent.setType("message/rfc822");
                mContext.startActivity(Intent.createChooser(intent, "Choose an Email client :"));
            }
        });
        return holder;
    }

    /**
     * Only text is set here; the listeners already exist from onCreateViewHolder and look up their
     * own row.
     */
    @Override
    public void onBindViewHolder(ManagePartnerHolder holder, int position) {
        Partners partners = list.get(position);
        holder.tv_organization.setText(partners.getOrganizationName());
        holder.tv_partner.setText(partners.getPartnerName());
        holder.tv_city.setText(partners.getCity());
        holder.tv_number.setText(partners.getContactNumber());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Looks up the row's views once so that binding does no findViewById calls; card is the
     * clickable layout that also opens the report screen.
     */
    public static class ManagePartnerHolder extends RecyclerView.ViewHolder{

        TextView tv_organization, tv_partner, tv_city, tv_number;
        ImageView call, update, email;
        LinearLayout card;

        public ManagePartnerHolder(View itemView) {
            super(itemView);
            tv_organization = itemView.findViewById(R.id.tv_organization_name);
            tv_partner = itemView.findViewById(R.id.tv_partner_name);
            tv_city = itemView.findViewById(R.id.tv_city);
            tv_number = itemView.findViewById(R.id.tv_number);
            call = itemView.findViewById(R.id.partner_call);
            email = itemView.findViewById(R.id.partner_email);
            update = itemView.findViewById(R.id.partner_update);
            card = itemView.findViewById(R.id.new_card);
        }
    }
}
