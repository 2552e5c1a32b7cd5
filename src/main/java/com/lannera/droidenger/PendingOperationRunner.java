package com.lannera.droidenger;

/**
 * Runs the step queued in pendingAction (1 add, 2 delete, 3 import), then dismisses the matching
 * progress dialog by its tag. pendingAction is reset for every value, even unmatched ones.
 */
final class PendingOperationRunner implements Runnable {
	final UserProfileManagerActivity activity;
	
	PendingOperationRunner(UserProfileManagerActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		switch (activity.pendingAction) {
		case 1: {
			activity.insertAccountType(activity.pendingAccountName, activity.pendingIndex);
			// This tag must match the one used when the add progress dialog was shown, or the
			// lookup finds nothing.
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ADD_PROGRESS_DIALOG");
			progress.dismiss();
		} break;
		case 2: {
			activity.removeAccount(activity.pendingIndex);
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DELETE_PROGRESS_DIALOG");
			progress.dismiss();
		} break;
		case 3: {
			activity.autoImportAccounts();
			ProgressDialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("IMPORT_PROGRESS_DIALOG");
			progress.dismiss();
		} break;
		}
		activity.pendingAction = 0;
	}
}
