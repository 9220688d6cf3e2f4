package filelist;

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
 * Rows of the file picker: folders with their count texts, files with a check box. Check states
 * are kept by position.
 */
public class CheckableFileAdapter extends BaseAdapter implements CompoundButton.OnCheckedChangeListener {
	private ArrayList items;
	private SparseBooleanArray checkedStates = new SparseBooleanArray();
	private LayoutInflater inflater;

	public CheckableFileAdapter(Context context, ArrayList items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/** Shows another list (or the same list after its contents changed). */
	public void setItems(ArrayList items) {
		this.items = items;
		notifyDataSetChanged();
	}

	public int getCount() { return items.size(); }
	public Object getItem(int position) { return items.get(position); }
	public long getItemId(int position) { return position; }

	public boolean isChecked(int position) {
		return checkedStates.get(position, false);
	}

	public void setChecked(int position, boolean isChecked) {
		checkedStates.put(position, isChecked);
		notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_checkable_file, parent, false);
		}
		FileItem item = (FileItem) items.get(position);
		CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
		checkBox.setOnCheckedChangeListener(null);
		checkBox.setTag(Integer.valueOf(position));
		checkBox.setChecked(isChecked(position));
		checkBox.setOnCheckedChangeListener(this);
		checkBox.setVisibility(item.isFolder() ? View.INVISIBLE : View.VISIBLE);
		((TextView) convertView.findViewById(R.id.title)).setText(item.getName());
		((TextView) convertView.findViewById(R.id.folderCount)).setText(item.getFolderCountText());
		((TextView) convertView.findViewById(R.id.mediaCount)).setText(item.getMediaCountText());
		return convertView;
	}

	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		checkedStates.put(((Integer) buttonView.getTag()).intValue(), isChecked);
	}
}
