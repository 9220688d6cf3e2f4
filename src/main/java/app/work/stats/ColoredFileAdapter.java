/*
 * An ArrayAdapter over a string array that recolours the text view of every row it hands out.
 */
package app.work.stats;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galratix.BatchMP3VideoConverter.R;

/**
 * File names in white on a dark row (TextView R.id.txt); with striped set, rows alternate two
 * dark backgrounds. Callers may override getView to colour a row further.
 */
public class ColoredFileAdapter extends ArrayAdapter {
	private boolean striped;

	public ColoredFileAdapter(Context context, String[] names) {
		this(context, names, false);
	}

	public ColoredFileAdapter(Context context, String[] names, boolean striped) {
		super(context, R.layout.row_colored_file, R.id.txt, names);
		this.striped = striped;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The base adapter inflates or reuses the row and sets the name. Colours are set on every
		// call because a reused row keeps the colours of the position it showed before.
		View row = super.getView(position, convertView, parent);
		TextView txt = (TextView) row.findViewById(R.id.txt);
		txt.setTextColor(Color.WHITE);
		// When striped, odd positions get the lighter grey: position 0 dark, 1 lighter, 2 dark.
		txt.setBackgroundColor(striped && position % 2 == 1 ? 0xFF3A3A3A : 0xFF222222);
		return row;
	}
}
