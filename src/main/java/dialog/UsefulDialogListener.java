/*
 * Callback implemented by the activity that hosts UsefulDialog.
 */
package dialog;

/**
 * The activity under a UsefulDialog, told when the dialog closes.
 */
public interface UsefulDialogListener {
	void onDialogClosed();
}
