/*
 * Stores an int through Preference's persist methods and draws a fresh SeekBar in the widget frame
 * each time the row is bound. The value field mirrors the stored int, so a rebound bar starts at
 * the saved position.
 */
package com.galratix.BatchMP3VideoConverter.galratixSetting;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * An integer preference set with a seek bar from 0 to 10 (video_quality: default 5, crf = 28 -
 * value). The bar sits in the preference's widget frame; each move is stored at once.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	private static final int MAX = 10;
	private int value = 5;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// The default given in XML, or 5 when the attribute has none.
		return a.getInt(index, value);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// Persisting at once makes the default a stored value even before the bar is moved.
		value = restorePersistedValue ? getPersistedInt(value) : (Integer) defaultValue;
		persistInt(value);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		ViewGroup frame = (ViewGroup) view.findViewById(android.R.id.widget_frame);
		// Clears bars from an earlier bind, since the same row view may be bound again.
		frame.removeAllViews();
		frame.setVisibility(View.VISIBLE);
		SeekBar bar = new SeekBar(getContext());
		bar.setMax(MAX);
		// setProgress from code reports fromUser as false, so this does not write the preference.
		bar.setProgress(value);
		bar.setOnSeekBarChangeListener(this);
		// The bar is 160 dp wide: 320 px at density 2.0.
		frame.addView(bar, new LinearLayout.LayoutParams((int) (160 * getContext().getResources().getDisplayMetrics().density), ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// callChangeListener lets a registered listener reject the value, and then neither the
		// field nor the stored value changes.
		if (fromUser && callChangeListener(progress)) {
			value = progress;
			persistInt(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
