package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.lannera.droidengerlite.R;

public final class ChangeNameDialog extends android.support.v4.app.DialogFragment
{

 // Text field holding the new name.
 EditText nameEdit;

 /**
  * Arguments are stored with setArguments(args) and read back from getArguments() in onCreateDialog(). The index is later passed to
  * updateAccountName.
  */
 public static ChangeNameDialog newInstance(final int index,final int dialogIconResourceId,final String title)
 {
  ChangeNameDialog dialog=new ChangeNameDialog();
  Bundle args=new Bundle();
  args.putInt("index",index);
  args.putInt("icon",dialogIconResourceId);
  args.putString("title",title);
  dialog.setArguments(args);
  return dialog;
 }//newInstance

 // Creates the name edit dialog
 @Override
 public final Dialog onCreateDialog(final Bundle savedInstanceState)
 {
  Bundle args=getArguments();
  final int index=args.getInt("index");
  final int icon=args.getInt("icon");
  final String title=args.getString("title");
  LayoutInflater inflater=LayoutInflater.from(getActivity());
  // Reuses the status-text layout; its edtStatusText field holds the name.
  View layout=inflater.inflate(R.layout.dialog_change_statustext_layout,null);
  nameEdit=(EditText)layout.findViewById(R.id.edtStatusText);
  // On recreation the typed text comes back with the cursor at its end; a new dialog starts empty.
  if(savedInstanceState!=null)
  {
   nameEdit.setText(savedInstanceState.getString("NAME_TEXT"));
   int position=nameEdit.getText().length();
   nameEdit.setSelection(position);
  }
  AlertDialog dialog=new AlertDialog.Builder(getActivity())
  .setTitle(title)
  .setView(layout)
  .setIcon(icon)
  .setPositiveButton(R.string.BUTTON_UPDATE,new ChangeNameUpdateListener(this,index))
  .setNegativeButton(R.string.BUTTON_CANCEL,new ChangeNameCancelListener(this))
  .create();
  return dialog;
 }//public Dialog onCreateDialog

 //Save the Fragment's instance
 @Override
 public final void onSaveInstanceState(Bundle savedInstanceState)
 {
  // Saved under NAME_TEXT, the key onCreateDialog() reads on recreation.
  savedInstanceState.putString("NAME_TEXT",nameEdit.getText().toString());
 }//public void onSaveInstanceState

 // Releases the text field reference
 @Override
 public final void onDestroyView()
 {
  nameEdit=null;
  super.onDestroyView();
 }//onDestroyView

 @Override
 public final void onDismiss(DialogInterface dialog)
 {
  super.onDismiss(dialog);
 }

}
