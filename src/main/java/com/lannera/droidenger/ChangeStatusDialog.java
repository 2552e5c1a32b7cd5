package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

import com.lannera.droidengerlite.R;

public final class ChangeStatusDialog extends android.support.v4.app.DialogFragment
{

 // Spinner used to pick the new presence status.
 Spinner statusSpinner;

 String [] statuses;

 /**
  * Status codes are stored as strings under status_0 to status_(n-1), with the count under
  * status_number. Example: {5,2} gives status_number 2, status_0 "5" and status_1 "2". selectedPosition
  * is used as a spinner position.
  */
 public static ChangeStatusDialog newInstance(final int index, final int dialogIconResourceId,final int[] status,final int selectedPosition)
 {
  ChangeStatusDialog dialog=new ChangeStatusDialog();
  Bundle args=new Bundle();
  args.putInt("index",index);
  args.putInt("icon",dialogIconResourceId);
  args.putInt("status_number",status.length);
  for(int i=0;i<status.length;i++)
  {
   args.putString("status_"+i,Integer.toString(status[i]));
  }
  args.putInt("selection",selectedPosition);
  dialog.setArguments(args);
  return dialog;
 }//newInstance

 // Creates the presence selection dialog
 @Override
 public final Dialog onCreateDialog(final Bundle savedInstanceState)
 {
  Bundle args=getArguments();
  final int index=args.getInt("index");
  final int icon=args.getInt("icon");
  final int statusNumber=args.getInt("status_number");
  // Rebuilt in stored order, so spinner position i maps to status_i.
  statuses=new String[statusNumber];
  for(int i=0;i<statuses.length;i++)
  {
   statuses[i]=args.getString("status_"+i);
  }
  final int selection=args.getInt("selection");
  LayoutInflater inflater=LayoutInflater.from(getActivity());
  View layout=inflater.inflate(R.layout.dialog_change_status_layout,null);
  statusSpinner=(Spinner)layout.findViewById(R.id.spnChangeStatus);
  statusSpinner.setAdapter(new StatusSpinnerAdapter(this,getActivity(),statuses));
  // A restored position takes precedence over the selection argument.
  if(savedInstanceState!=null)
  {
   final int statusIndex=savedInstanceState.getInt("STATUS_INDEX");
   statusSpinner.setSelection(statusIndex);
  }
  else
  {
   statusSpinner.setSelection(selection);
  }
  AlertDialog dialog=new AlertDialog.Builder(getActivity())
  .setTitle(R.string.DIALOG_UPDATE_PRESENCE_TITLE)
  .setView(layout)
  .setIcon(icon)
  .setPositiveButton(R.string.BUTTON_UPDATE,new ChangeStatusUpdateListener(this,index))
  .setNegativeButton(R.string.BUTTON_CANCEL,new ChangeStatusCancelListener(this))
  .create();
  return dialog;
 }//public Dialog onCreateDialog

 //Save the Fragment's instance
 @Override
 public final void onSaveInstanceState(Bundle savedInstanceState)
 {
  // The spinner position is saved, not the status code.
  final int statusIndex=statusSpinner.getSelectedItemPosition();
  savedInstanceState.putInt("STATUS_INDEX",statusIndex);
 }//public void onSaveInstanceState

 // Releases the spinner reference
 @Override
 public final void onDestroyView()
 {
  statusSpinner=null;
  super.onDestroyView();
 }//onDestroyView
 @Override
 public final void onDismiss(DialogInterface dialog)
 {
  super.onDismiss(dialog);
 }

}
