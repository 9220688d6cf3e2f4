/*
 * Plain holder for one folder-filter row, read by FolderFilterAdapter.getView.
 */
package app.work.stats;

/**
 * A sub-folder row of the folder filter with its "F:" (folders) and "M:" (media) count texts.
 */
public class FolderItem {
	private String name;
	/**
	 * The counts start as empty strings, so a row without counts shows blank text.
	 */
	private String fileCount = "";
	private String mediaCount = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getFileCount() { return fileCount; }
	public void setFileCount(String fileCount) { this.fileCount = fileCount; }
	public String getMediaCount() { return mediaCount; }
	public void setMediaCount(String mediaCount) { this.mediaCount = mediaCount; }
}
