/*
 * Draws each presence status in the status spinner as an icon plus a label. It reads codes from
 * the owning dialog's statuses array rather than from the adapter's own values. getView and
 * getDropDownView share one builder, so the closed spinner and its drop-down rows look the same.
 * convertView is ignored, and each call inflates a fresh row.
 */
package com.lannera.droidenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

final class StatusSpinnerAdapter extends ArrayAdapter<String>
{

 final ChangeStatusDialog owner;

 public StatusSpinnerAdapter(ChangeStatusDialog owner,final Context context, final String[] values)
 {
  super(context, R.layout.change_status_spinner_single_item_layout, values);
  this.owner=owner;
 }//public StatusSpinnerAdapter

 private View getStatusView(final int position,final ViewGroup parent)
 {
  // Inflates through the owner's activity, so the dialog must still be attached when rows are
  // drawn.
  LayoutInflater inflater=LayoutInflater.from(owner.getActivity());
  View layout=inflater.inflate(R.layout.change_status_spinner_single_item_layout, parent, false);
  ImageView imgStatusIcon=(ImageView)layout.findViewById(R.id.imgStatusLabelIcon);
  TextView txtStatusLabel=(TextView)layout.findViewById(R.id.txtStatusLabel);
  // The codes are stored as decimal strings and parsed here. A non-numeric entry would throw
  // NumberFormatException.
  final int statusCode=Integer.valueOf(owner.statuses[position]).intValue();
  switch(statusCode)
  {
   case 1:
    imgStatusIcon.setImageResource(R.drawable.status_invisible);
    txtStatusLabel.setText(R.string.CHAT_PRESENCE_INVISIBLE);
    break;
   // Codes 2 and 3 share the idle icon and differ only in their label.
   case 2:
    imgStatusIcon.setImageResource(R.drawable.status_idle);
    txtStatusLabel.setText(R.string.CHAT_PRESENCE_AWAY);
    break;
   case 3:
    imgStatusIcon.setImageResource(R.drawable.status_idle);
    txtStatusLabel.setText(R.string.CHAT_PRESENCE_IDLE);
    break;
   case 4:
    imgStatusIcon.setImageResource(R.drawable.status_busy);
    txtStatusLabel.setText(R.string.CHAT_PRESENCE_BUSY);
    break;
   case 5:
    imgStatusIcon.setImageResource(R.drawable.status_online);
    txtStatusLabel.setText(R.string.CHAT_PRESENCE_AVAILABLE);
    break;
   // Any code outside 1 to 5, including 0 or a negative number, shows the offline icon and the
   // no-presence label.
   default:
    imgStatusIcon.setImageResource(R.drawable.status_offline);
    txtStatusLabel.setText(R.string.CHAT_PRESENCE_NONE);
    break;
  }//switch
  return layout;
 }//private View getStatusView

 @Override
 public final View getDropDownView(int position,View convertView,ViewGroup parent)
 {
  return getStatusView(position, parent);
 }

 @Override
 public final View getView(int position,View convertView,ViewGroup parent)
 {
  return getStatusView(position, parent);
 }

}
