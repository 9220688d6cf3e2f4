/*
 * Binds ImageTextItem objects to inflated rows and reuses a recycled row when it is given one.
 */
package app.work.stats;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galratix.BatchMP3VideoConverter.R;

import java.util.List;

/**
 * Rows of a picture and a text (R.layout.row_image_text: R.id.item_image, R.id.txt).
 */
public class ImageTextAdapter extends ArrayAdapter<ImageTextItem> {

	public ImageTextAdapter(Context context, List<ImageTextItem> items) {
		// Resource 0 is passed because getView inflates the row itself and never uses a base
		// layout.
		super(context, 0, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_image_text, parent, false);
		}
		// An item without an image gives a null bitmap, which leaves the ImageView empty.
		ImageTextItem item = getItem(position);
		((ImageView) convertView.findViewById(R.id.item_image)).setImageBitmap(item.getImage());
		((TextView) convertView.findViewById(R.id.txt)).setText(item.getText());
		return convertView;
	}
}
