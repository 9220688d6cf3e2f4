/*
 * Displays a list of media items, each with a checkbox, title, path and thumbnail, and keeps
 * per-position checked and enabled flags. The constructor first removes every item whose file name
 * ends in "_modCodec" and remembers the base name it belongs to. It then marks the matching
 * originals as disabled, and finally starts a background thread that fills the thumbnail map.
 * getView reads the thumbnail map and the disabled names when it binds each row, so rows get grey
 * text and lose their checkbox and image once their name is in that set. Checkbox changes flow
 * back through onCheckedChanged, which uses the position stored in each checkbox's tag.
 */
package com.galratix.BatchMP3VideoConverter;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.work.stats.MediaItem;

public abstract class MediaItemAdapter extends android.widget.ArrayAdapter
		implements android.widget.CompoundButton.OnCheckedChangeListener {
	/**
	 * Checked flag per adapter position, written by the checkbox listener and by setChecked;
	 * positions never written read as unchecked.
	 */
	private SparseBooleanArray checkedStates;
	/**
	 * Enabled flag per adapter position, filled in the constructor after companions are removed
	 * and rewritten in getView; unknown positions read as disabled.
	 */
	private SparseBooleanArray enabledStates;
	List items;
	Context context;
	android.content.ContentResolver resolver;
	LayoutInflater inflater;
	/**
	 * Thumbnails are keyed by path. getView checks thumbnailPaths before reading the map. The loader
	 * thread writes both while getView reads them, so both are synchronized.
	 */
	Map thumbnails = Collections.synchronizedMap(new HashMap());
	Set thumbnailPaths = Collections.synchronizedSet(new HashSet());
	ThumbnailLoader thumbnailThread;
	/**
	 * basePath, baseName and separatorIndex are scratch fields shared by the constructor and
	 * getView. They hold no per-item state.
	 */
	String basePath;
	String baseName;
	int separatorIndex;
	HashSet modCodecNames;

	/**
	 * Created with the adapter, so it runs on the thread that built the adapter; the loader thread
	 * uses it to ask for notifyDataSetChanged there instead of touching the list from its own
	 * thread.
	 */
	private Handler refreshHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			MediaItemAdapter.this.notifyDataSetChanged();
		}
	};

	/**
	 * Background worker that puts one bitmap per item path into the shared thumbnail map, falling
	 * back to a bundled placeholder image.
	 */
	class ThumbnailLoader extends Thread
	{
		android.media.MediaMetadataRetriever retriever = new android.media.MediaMetadataRetriever();
		android.media.ThumbnailUtils thumbUtils = new android.media.ThumbnailUtils();
		android.graphics.Bitmap placeholder;
		/**
		 * Checked once at the top of each loop pass, so cancel stops the loader before the next
		 * item, not in the middle of one.
		 */
		boolean cancelled;

		public ThumbnailLoader() { placeholder = android.graphics.BitmapFactory.decodeResource(MediaItemAdapter.this.context.getResources(), R.drawable.comp40_60x60playonlist);
			cancelled = false;
		}

		public void cancel() { cancelled = true; }

		public void run() {
			// Loads at most the first 200 thumbnails, then refreshes the list once
			for (int i = 0; i < MediaItemAdapter.this.items.size(); i++) {
				if (cancelled) {
					break;
				}

				if (i >= 200) {
					break;
				}
				try
				{
					// Items whose id is -1 are not looked up in MediaStore and get the placeholder
					// instead.
					if (((MediaItem) MediaItemAdapter.this.items.get(i)).id != -1L) {
						android.graphics.Bitmap bm = android.provider.MediaStore.Video.Thumbnails.getThumbnail(MediaItemAdapter.this.resolver, ((MediaItem) MediaItemAdapter.this.items.get(i)).id, android.provider.MediaStore.Video.Thumbnails.MICRO_KIND, null);
						if (bm == null) {
							// The bitmap goes into the map before the path goes into the set, so a
							// getView that sees the path in the set also finds its bitmap.
							MediaItemAdapter.this.thumbnails.put(((MediaItem) MediaItemAdapter.this.items.get(i)).path, placeholder);
							MediaItemAdapter.this.thumbnailPaths.add(((MediaItem) MediaItemAdapter.this.items.get(i)).path); continue;
						}

						MediaItemAdapter.this.thumbnails.put(((MediaItem) MediaItemAdapter.this.items.get(i)).path, bm);
						MediaItemAdapter.this.thumbnailPaths.add(((MediaItem) MediaItemAdapter.this.items.get(i)).path); continue;
					}

					MediaItemAdapter.this.thumbnails.put(((MediaItem) MediaItemAdapter.this.items.get(i)).path, placeholder);
					MediaItemAdapter.this.thumbnailPaths.add(((MediaItem) MediaItemAdapter.this.items.get(i)).path);
				}
				catch (IllegalArgumentException e)
				{
					// A failure on one item is logged and the loop moves on; that item keeps no
					// entry, so its row shows no image.
					e.printStackTrace();
				}
				catch (RuntimeException e) {
					e.printStackTrace();
				}
			}
			try {
				retriever.release();
			} catch (java.io.IOException e) {
				e.printStackTrace();
			}
			// Sent after the loop even if it was cancelled, so the list gets one redraw that picks
			// up every thumbnail stored so far.
			refreshHandler.sendEmptyMessage(0);
		}
	}
	public MediaItemAdapter(Context context, List items) {
		super(context, 0, items);
		this.items = items;
		this.context = context;
		this.resolver = context.getContentResolver();
		this.inflater = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

		// The capacity is only a hint from the count before removals; the arrays grow as needed.
		this.checkedStates = new SparseBooleanArray(this.items.size());
		this.enabledStates = new SparseBooleanArray(this.items.size());

		// Collects the names of files that have a "_modCodec" companion and drops the companions from the list
		this.modCodecNames = new HashSet();
		for (int i = 0; i < this.items.size(); i++) {
			// Example: "/media/clip_modCodec.mp4" gives "/media/clip_modCodec", then "modCodec"
			// after the last underscore, so "clip" is recorded and the item is dropped.
			this.separatorIndex = ((MediaItem)this.items.get(i)).path.lastIndexOf('.');
			if (this.separatorIndex < 0) continue;
			this.basePath = ((MediaItem)this.items.get(i)).path.substring(0, this.separatorIndex);

			this.separatorIndex = this.basePath.lastIndexOf('_');
			// The underscore must sit past index 1; otherwise basePath keeps the whole path
			// without extension and only matches when it is exactly "modCodec".
			if (this.separatorIndex > 1) {
				this.basePath = this.basePath.substring(this.separatorIndex + 1);
			}
			if (this.basePath.equals("modCodec")) {
				// separatorIndex still holds the underscore position found in basePath, which is a
				// prefix of the full path, so it cuts the full path at the same underscore.
				this.basePath = ((MediaItem)this.items.get(i)).path.substring(0, this.separatorIndex);
				this.separatorIndex = this.basePath.lastIndexOf('/');
				this.basePath = this.basePath.substring(this.separatorIndex + 1);
				this.modCodecNames.add(this.basePath);

				// Removes from the list passed in, which is also the adapter's backing list; i--
				// makes the next pass look at the item that shifted into this slot.
				this.items.remove(i);
				i--;
			}
		}

		// Example: "/media/clip.mp4" reduces to base name "clip"; with "clip" recorded above,
		// position i is stored as disabled. Positions here refer to the list after removals.
		for (int i = 0; i < this.items.size(); i++) {
			this.separatorIndex = ((MediaItem)this.items.get(i)).path.lastIndexOf('.');
			if (this.separatorIndex < 0) {
				this.basePath = ((MediaItem)this.items.get(i)).path;
			} else {
				this.basePath = ((MediaItem)this.items.get(i)).path.substring(0, this.separatorIndex);
			}
			this.separatorIndex = this.basePath.lastIndexOf('/');
			this.baseName = this.basePath.substring(this.separatorIndex + 1);
			if (this.modCodecNames.contains(this.baseName))
				this.enabledStates.put(i, false);
			else {
				this.enabledStates.put(i, true);
			}
		}

		// Started last so the loader walks the final list with the companions already removed.
		this.thumbnailThread = new ThumbnailLoader();
		this.thumbnailThread.start();
	}
	
	public boolean isItemEnabled(int index) {
		return this.enabledStates.get(index, false);
	}
	
	public boolean isChecked(int position) {
		return this.checkedStates.get(position, false);
	}

	public void setChecked(int position, boolean isChecked) {
		this.checkedStates.put(position, isChecked);
		// Rebinds the rows so the visible checkbox shows the new value.
		notifyDataSetChanged();
	}
	
	public View getView(final int position, View convertView, final ViewGroup parent) {
		MediaItem item = (MediaItem)getItem(position);

		ViewHolder holder;
		if (convertView == null) {
			convertView = this.inflater.inflate(R.layout.list_item_media2, null);

			holder = new ViewHolder();
			holder.title = ((TextView)convertView.findViewById(R.id.title));
			holder.checkBox = ((CheckBox)convertView.findViewById(R.id.checkbox));
			holder.path = ((TextView)convertView.findViewById(R.id.path));
			holder.image = ((ImageView)convertView.findViewById(R.id.item_image));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		// The tag is updated before any setChecked so that a listener callback fired by the
		// recycled checkbox writes to this row's position, not the one it last showed.
		holder.checkBox.setTag(Integer.valueOf(position));
		holder.checkBox.setChecked(this.checkedStates.get(position, false));
		holder.checkBox.setOnCheckedChangeListener(this);
		holder.checkBox.setChecked(isChecked(position));

		holder.title.setText(item.title);
		holder.path.setText(item.path);
		// A recycled row would still show the previous item's image, so it is cleared to null
		// until the loader has stored this path.
		if (this.thumbnailPaths.contains(item.path))
		{
			holder.image.setImageBitmap(
					(android.graphics
							.Bitmap)this.thumbnails
							.get(item.path));
		}
		else
			holder.image.setImageBitmap(null);
		// Recomputes the base name the same way as the constructor, using the shared scratch
		// fields, which only works while getView runs on a single thread.
		this.separatorIndex = item.path.lastIndexOf('.');
		if (this.separatorIndex < 0) {
			this.basePath = item.path;
		} else {
			this.basePath = item.path.substring(0, this.separatorIndex);
		}
		this.separatorIndex = this.basePath.lastIndexOf('/');
		this.baseName = this.basePath.substring(this.separatorIndex + 1);
		if (this.modCodecNames.contains(this.baseName)) {
			holder.title.setTextColor(Color.GRAY);
			holder.path.setTextColor(Color.GRAY);
			holder.checkBox.setVisibility(View.INVISIBLE);
			holder.image.setVisibility(View.INVISIBLE);
			// Keeps enabledStates in step with what the row shows, so isEnabled agrees with the
			// greyed-out look.
			this.enabledStates.put(position, false);
		} else {
			holder.title.setTextColor(Color.GREEN);
			holder.path.setTextColor(Color.WHITE);
			holder.checkBox.setVisibility(View.VISIBLE);
			holder.image.setVisibility(View.VISIBLE);
			this.enabledStates.put(position, true);
		}
		
		return convertView;
	}

	static class ViewHolder
	{
		TextView title, path;
		CheckBox checkBox;
		ImageView image;
	}

	/**
	 * ListView calls this to decide whether a row can be clicked or selected, so disabled
	 * companion-originals cannot be picked.
	 */
	public boolean isEnabled(int position) {
		return isItemEnabled(position);
	}
	
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		// Stores the new state without notifyDataSetChanged, because the checkbox already shows
		// it; the tag is the Integer position set in getView.
		this.checkedStates.put(((Integer)compoundButton.getTag()).intValue(), isChecked);
	}
}
