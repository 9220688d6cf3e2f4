/*
 * Builds a Dialog without a title whose only content is one ImageView. Tapping the image steps the
 * index field through the "imageIdArray" argument, which must hold at least one id.
 */
package explain;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * Shows the drawables of the argument "imageIdArray" one after another: a tap shows the next
 * image, a tap on the last one closes the dialog.
 */
public class ExplainDialogFragment extends DialogFragment {
	/**
	 * Index of the image on screen. It is not saved in the instance state, so a recreated fragment
	 * starts again at the first image.
	 */
	private int index;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final ArrayList<Integer> imageIds = getArguments().getIntegerArrayList("imageIdArray");
		final ImageView image = new ImageView(getActivity());
		image.setAdjustViewBounds(true);
		image.setImageResource(imageIds.get(index));
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index++;
				// With three ids, taps move index from 0 to 1 to 2; the third tap makes it 3 and
				// dismisses the dialog.
				if (index < imageIds.size()) {
					image.setImageResource(imageIds.get(index));
				} else {
					dismiss();
				}
			}
		});
		Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(image);
		return dialog;
	}
}
