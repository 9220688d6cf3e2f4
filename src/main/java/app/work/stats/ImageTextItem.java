/*
 * A mutable picture-and-text pair; both fields are null until set.
 */
package app.work.stats;

import android.graphics.Bitmap;

/**
 * One row of ImageTextAdapter: a picture and its text.
 */
public class ImageTextItem {
	private Bitmap image;
	private String text;

	public Bitmap getImage() {
		return image;
	}

	public void setImage(Bitmap image) {
		this.image = image;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
