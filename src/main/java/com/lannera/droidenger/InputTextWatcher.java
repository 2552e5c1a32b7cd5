/*
 * Enables or disables the owning AddAccountDialogFragment's positive button on each text change,
 * based on the trimmed input and the selected account type.
 */
package com.lannera.droidenger;

import android.text.Editable;
import android.text.TextWatcher;

final class InputTextWatcher implements TextWatcher {
	final AddAccountDialogFragment owner;

	InputTextWatcher(AddAccountDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		String inputText = s.toString().trim();
		// Empty or whitespace-only input disables the button, and so does a space inside the text,
		// e.g. "a b".
		if(inputText.length() > 0) {
			if(inputText.contains(" "))
				owner.positiveButton.setEnabled(false);
			else {
				// type 18 accounts only accept numeric input
				if(owner.selectedType != 18)
					owner.positiveButton.setEnabled(true);
				else {
					boolean validNumber = true;
					// Long.valueOf throws for anything not parseable as a long, e.g. "12a" or a
					// number past the long range, and that leaves the button disabled.
					try {
						Long.valueOf(inputText);
					} catch(Exception e) {
						validNumber = false;
					}
					owner.positiveButton.setEnabled(validNumber);
				}
			}
		} else
			owner.positiveButton.setEnabled(false);
	}

	@Override
	public final void afterTextChanged(Editable s) {
	}
}
