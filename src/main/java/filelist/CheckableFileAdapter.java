/*
 * Reuses FolderFilterAdapter's position-keyed check states and bindCheckBox, but binds FileItem
 * rows to its own layout. setItems swaps the list without a new adapter.
 */
package filelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galratix.BatchMP3VideoConverter.R;

import java.util.ArrayList;

import app.work.stats.FolderFilterAdapter;

/**
 * Rows of the file picker: folders with their count texts, files with a check box. Check states
 * are kept by position, as in the folder filter.
 */
public class CheckableFileAdapter extends FolderFilterAdapter {

	public CheckableFileAdapter(Context context, ArrayList items) {
		super(context, items);
	}

	/** Shows another list (or the same list after its contents changed). */
	public void setItems(ArrayList items) {
		// checkedStates is kept, so the new list takes over the old check marks by position unless
		// the caller changes them.
		this.items = items;
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_checkable_file, parent, false);
		}
		// The list must hold FileItem objects, or this cast fails.
		FileItem item = (FileItem) items.get(position);
		CheckBox checkBox = bindCheckBox(convertView, position);
		// INVISIBLE keeps the box's space so folder and file names line up. Folder rows still
		// carry a check state.
		checkBox.setVisibility(item.isFolder() ? View.INVISIBLE : View.VISIBLE);
		((TextView) convertView.findViewById(R.id.title)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.folderCount)).setText(item.getFolderCountText());
		((TextView) convertView.findViewById(R.id.mediaCount)).setText(item.getMediaCountText());
		return convertView;
	}
}
