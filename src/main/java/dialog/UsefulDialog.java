/*
 * A DialogFragment that shows a fixed title and text with one OK button.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.galratix.BatchMP3VideoConverter.R;

/**
 * The useful tips. However it closes, the activity under it is told through
 * UsefulDialogListener.onDialogClosed when it implements it.
 */
public class UsefulDialog extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.useful_title)
				.setMessage(R.string.useful_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// onDismiss runs for OK, back and cancelling alike. When no activity is attached,
		// getActivity is null and the instanceof test skips the call.
		if (getActivity() instanceof UsefulDialogListener) {
			((UsefulDialogListener) getActivity()).onDialogClosed();
		}
	}
}
