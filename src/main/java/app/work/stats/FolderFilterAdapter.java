/*
 * Feeds a list view from FolderItem objects, one row per folder, and keeps each row's check state
 * in checkedStates keyed by position, not by folder. Rows are recycled, and bindCheckBox points a
 * reused check box at its new position. A user tap (onCheckedChanged) and setChecked both write
 * into the same array. CheckableFileAdapter inherits this state handling for its own rows.
 */
package app.work.stats;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galratix.BatchMP3VideoConverter.R;

import java.util.ArrayList;

/**
 * Rows of the folder filter: a folder, its counts and a check box that switches it on or off.
 * Check states are kept by position in checkedStates; the file picker's rows reuse them.
 */
public class FolderFilterAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Positions never set read as unchecked. States do not move when the items change, so they
	 * belong to positions.
	 */
	public SparseBooleanArray checkedStates = new SparseBooleanArray();
	protected ArrayList items;
	protected LayoutInflater inflater;

	public FolderFilterAdapter(Context context, ArrayList items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public int getCount() { return items.size(); }
	public Object getItem(int position) { return items.get(position); }
	public long getItemId(int position) { return position; }

	public boolean isChecked(int position) {
		return checkedStates.get(position, false);
	}

	public void setChecked(int position, boolean isChecked) {
		checkedStates.put(position, isChecked);
		// Rebinds the visible rows so their boxes show the new state.
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_folder_filter, parent, false);
		}
		// The list must hold FolderItem objects, or this cast fails.
		FolderItem item = (FolderItem) items.get(position);
		bindCheckBox(convertView, position);
		((TextView) convertView.findViewById(R.id.title)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.fileCount)).setText(item.getFileCount());
		((TextView) convertView.findViewById(R.id.mediaCount)).setText(item.getMediaCount());
		return convertView;
	}

	/**
	 * Binds the row's check box to the check state at position. The listener stays attached, so a
	 * state changed through setChecked reaches onCheckedChanged when the row is bound again.
	 */
	protected CheckBox bindCheckBox(View row, int position) {
		CheckBox checkBox = (CheckBox) row.findViewById(R.id.checkbox);
		// The order is tag, then listener, then state. setChecked on a recycled box may fire
		// onCheckedChanged, and because the tag is already updated, the callback writes this row's
		// own state back to its own position, not into the position the row showed before.
		checkBox.setTag(Integer.valueOf(position));
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setChecked(isChecked(position));
		return checkBox;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The tag holds the row position that bindCheckBox set.
		checkedStates.put(((Integer) buttonView.getTag()).intValue(), isChecked);
	}
}
