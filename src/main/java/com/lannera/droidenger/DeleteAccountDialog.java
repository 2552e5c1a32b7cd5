package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lannera.droidengerlite.R;

/**
 * Shows the lite-version text in the delete-account layout. It takes no arguments and its OK
 * button only calls dismiss().
 */
public final class DeleteAccountDialog extends android.support.v4.app.DialogFragment
{

 public static DeleteAccountDialog newInstance()
 {
  return new DeleteAccountDialog();
 }//newInstance

 // Creates the dialog showing the lite version message
 @Override
 public final Dialog onCreateDialog(final Bundle savedInstanceState)
 {
  LayoutInflater inflater=LayoutInflater.from(getActivity());
  View layout=inflater.inflate(R.layout.dialog_delete_account_layout,null);
  TextView txtMessage=(TextView)layout.findViewById(R.id.txtMessage);
  EditText edtAccountToDelete=(EditText)layout.findViewById(R.id.edtAccountToDelete);
  txtMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20.0F);
  txtMessage.setText(R.string.APP_LITE_TEXT);
  // The layout's account input field is hidden, leaving only the message and the OK button.
  edtAccountToDelete.setVisibility(View.GONE);

  return new AlertDialog.Builder(getActivity())
  .setCustomTitle(null)
  .setView(layout)
  .setPositiveButton(R.string.BUTTON_OK,new DeleteAccountListener(this))
  .create();
 }//onCreateDialog

 @Override
 public final void onDismiss(final DialogInterface dialog)
 {
  super.onDismiss(dialog);
 }
}
