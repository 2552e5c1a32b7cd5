package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lannera.droidengerlite.R;

public final class ChangeStatusTextDialog extends android.support.v4.app.DialogFragment
{

 // Text field holding the new status text.
 EditText statusTextEdit;

 /**
  * Arguments are stored with setArguments(args) and read back from getArguments() in onCreateDialog(). The index is later passed to
  * updateStatusText.
  */
 public static ChangeStatusTextDialog newInstance(final int index,final int dialogIconResourceId)
 {
  ChangeStatusTextDialog dialog=new ChangeStatusTextDialog();
  Bundle args=new Bundle();
  args.putInt("index",index);
  args.putInt("icon",dialogIconResourceId);
  dialog.setArguments(args);
  return dialog;
 }//newInstance

 // Creates the status text edit dialog
 @Override
 public final Dialog onCreateDialog(final Bundle savedInstanceState)
 {
  Bundle args=getArguments();
  final int index=args.getInt("index");
  final int icon=args.getInt("icon");
  LayoutInflater inflater=LayoutInflater.from(getActivity());
  View layout=inflater.inflate(R.layout.dialog_change_statustext_layout,null);
  statusTextEdit=(EditText)layout.findViewById(R.id.edtStatusText);
  // On recreation the typed text comes back with the cursor at its end; a new dialog starts empty.
  if(savedInstanceState!=null)
  {
   statusTextEdit.setText(savedInstanceState.getString("STATUS_TEXT"));
   int position=statusTextEdit.getText().length();
   statusTextEdit.setSelection(position);
  }
  AlertDialog dialog=new AlertDialog.Builder(getActivity())
  .setTitle(R.string.DIALOG_UPDATE_STATUS_TITLE)
  .setView(layout)
  .setIcon(icon)
  .setPositiveButton(R.string.BUTTON_UPDATE,new ChangeStatusTextUpdateListener(this,index))
  .setNegativeButton(R.string.BUTTON_CANCEL,new ChangeStatusTextCancelListener(this))
  .create();
  return dialog;
 }//public Dialog onCreateDialog

 //Save the Fragment's instance
 @Override
 public final void onSaveInstanceState(Bundle savedInstanceState)
 {
  // Saved under STATUS_TEXT, the key onCreateDialog() reads on recreation.
  savedInstanceState.putString("STATUS_TEXT",statusTextEdit.getText().toString());
 }//public void onSaveInstanceState

 // Releases the text field reference
 @Override
 public final void onDestroyView()
 {
  statusTextEdit=null;
  super.onDestroyView();
 }//onDestroyView

 @Override
 public final void onDismiss(DialogInterface dialog)
 {
  super.onDismiss(dialog);
 }

}
