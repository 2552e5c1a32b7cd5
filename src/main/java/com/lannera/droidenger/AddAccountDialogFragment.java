/*
 * Shows a dialog for adding an account: the user picks one of eight account rows and types an
 * identifier. onCreateDialog inflates the layout and tags each row with its index so the shared
 * click listener can tell rows apart. It then restores or defaults the choice, builds the
 * AlertDialog and wires the text watcher. onSaveInstanceState stores the choice, typed text and
 * hint, which the next onCreateDialog reads back. onDestroyView unhooks the listeners and drops
 * all view references.
 */
package com.lannera.droidenger;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lannera.droidengerlite.R;

public final class AddAccountDialogFragment extends android.support.v4.app.DialogFragment {
  /**
   * The rows and checkBoxes below are parallel arrays: index i of one matches index i of the other
   * and the layout's row i+1.
   */
  private RelativeLayout[] accountRows;

  CheckBox[] accountChecks;

  EditText accountInput;

  View.OnClickListener clickListener;

  private TextWatcher textWatcher;

  Button positiveButton;

  /**
   * The type code for the chosen row, saved and restored separately from the checkbox index.
   */
  int selectedType;

  public static AddAccountDialogFragment newInstance() {
    return new AddAccountDialogFragment();
  }

  /**
   * The listeners are built once per fragment instance and shared by every row. They receive the
   * fragment so they can reach its views and fields.
   */
  public AddAccountDialogFragment() {
    super();
    
    clickListener = new AccountTypeClickListener(this);
    textWatcher = new InputTextWatcher(this);
  }

  @Override
  public final Dialog onCreateDialog(Bundle savedInstanceState) {
    View addAccountView = LayoutInflater.from(getActivity()).inflate(
        R.layout.dialog_add_account_layout, null);

    this.accountInput = ((EditText) addAccountView
        .findViewById(R.id.edtAccountToAdd));

    this.accountRows = new RelativeLayout[8];
    this.accountRows[0] = ((RelativeLayout) addAccountView
        .findViewById(R.id.rlaAddAccount1));
    this.accountRows[1] = ((RelativeLayout) addAccountView
        .findViewById(R.id.rlaAddAccount2));
    this.accountRows[2] = ((RelativeLayout) addAccountView
        .findViewById(R.id.rlaAddAccount3));
    this.accountRows[3] = ((RelativeLayout) addAccountView
        .findViewById(R.id.rlaAddAccount4));
    this.accountRows[4] = ((RelativeLayout) addAccountView
        .findViewById(R.id.rlaAddAccount5));
    this.accountRows[5] = ((RelativeLayout) addAccountView
        .findViewById(R.id.rlaAddAccount6));
    this.accountRows[6] = ((RelativeLayout) addAccountView
        .findViewById(R.id.rlaAddAccount7));
    this.accountRows[7] = ((RelativeLayout) addAccountView
        .findViewById(R.id.rlaAddAccount8));

    this.accountChecks = new CheckBox[8];
    this.accountChecks[0] = ((CheckBox) addAccountView
        .findViewById(R.id.ckbAddAccount1));
    this.accountChecks[1] = ((CheckBox) addAccountView
        .findViewById(R.id.ckbAddAccount2));
    this.accountChecks[2] = ((CheckBox) addAccountView
        .findViewById(R.id.ckbAddAccount3));
    this.accountChecks[3] = ((CheckBox) addAccountView
        .findViewById(R.id.ckbAddAccount4));
    this.accountChecks[4] = ((CheckBox) addAccountView
        .findViewById(R.id.ckbAddAccount5));
    this.accountChecks[5] = ((CheckBox) addAccountView
        .findViewById(R.id.ckbAddAccount6));
    this.accountChecks[6] = ((CheckBox) addAccountView
        .findViewById(R.id.ckbAddAccount7));
    this.accountChecks[7] = ((CheckBox) addAccountView
        .findViewById(R.id.ckbAddAccount8));

    for (int i = 0; i < this.accountRows.length; i++) {
      // The tag is the row's array index, so a single listener can find the matching checkbox and
      // type.
      this.accountRows[i].setTag(Integer.valueOf(i));
      this.accountRows[i].setOnClickListener(this.clickListener);
      // Every box is cleared first so that only the restored or default box ends up checked.
      this.accountChecks[i].setChecked(false);
    }

    if (savedInstanceState != null) {
      // The saved index must be 0 to 7. onSaveInstanceState writes it only when a checkbox is checked; if it is
      // absent, Bundle.getInt returns 0.
      this.accountChecks[savedInstanceState
          .getInt("SELECTED_ACCOUNT_INDEX")].setChecked(true);
      this.selectedType = savedInstanceState.getInt("SELECTED_ACCOUNT_TYPE");
    } else {
      // Default choice: checkbox 1 with type 5, which AccountPagerAdapter.getPageTitle labels
      // "GOOGLE TALK", matching the hint set further down.
      this.accountChecks[1].setChecked(true);
      this.selectedType = 5;
    }

    AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.DIALOG_ADD_ACCOUNT_TITLE)
        .setView(addAccountView).setIcon(null)
        .setPositiveButton(R.string.BUTTON_ADD,
            new ProfileSaveClickListener(this))
        .setNegativeButton(R.string.BUTTON_CANCEL,
            new DialogClickListener(this))
        .create();

    // AlertDialog only creates its buttons once shown, so show() must come before getButton or the
    // positive button would be null. The dialog is hidden again before it is returned.
    dialog.show();

    this.positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
    // Adding stays disabled when the dialog opens.
    this.positiveButton.setEnabled(false);

    // The watcher is attached before the restored text is set, so restoring the text also passes
    // through the watcher.
    this.accountInput.addTextChangedListener(this.textWatcher);

    if (savedInstanceState != null) {
      this.accountInput.setText(savedInstanceState
          .getString("ACCOUNT_TEXT"));
      // This puts the cursor after the restored text.
      this.accountInput.setSelection(accountInput.getText().length());
      this.accountInput.setHint(savedInstanceState
          .getString("SELECTED_ACCOUNT_HINT"));
    } else {
      this.accountInput.setHint(R.string.ACCOUNT_GTALK_HINT);
    }

    dialog.hide();
    return dialog;
  }

  @Override
  public final void onSaveInstanceState(Bundle out) {
    // Only the first checked box is saved, together with the type, text and hint. If no box is
    // checked nothing is written, and onCreateDialog then falls back to the Bundle defaults.
    for (int i = 0; i < this.accountChecks.length; i++) {
      if (this.accountChecks[i].isChecked()) {
        out.putInt("SELECTED_ACCOUNT_INDEX", i);
        out.putInt("SELECTED_ACCOUNT_TYPE", this.selectedType);
        out.putString("ACCOUNT_TEXT", this.accountInput
            .getText().toString());
        out.putString("SELECTED_ACCOUNT_HINT", this.accountInput
            .getHint().toString());
        break;
      }
    }
  }

  @Override
  public final void onDestroyView() {
    // Unhooking the listeners and nulling every view reference keeps the fragment from holding the
    // destroyed view tree.
    for (int i = 0; i < this.accountRows.length; i++) {
      this.accountRows[i].setOnClickListener(null);
    }
    this.accountInput.removeTextChangedListener(this.textWatcher);
    this.clickListener = null;
    this.textWatcher = null;

    for (int i = 0; i < this.accountRows.length; i++) {
      this.accountRows[i] = null;
      this.accountChecks[i] = null;
    }
    this.accountRows = null;
    this.accountChecks = null;
    this.accountInput = null;
    this.positiveButton = null;

    super.onDestroyView();
  }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
  }
}
