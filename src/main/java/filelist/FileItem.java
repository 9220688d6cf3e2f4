/*
 * Mutable holder for one file-picker row, read by CheckableFileAdapter.
 */
package filelist;

/**
 * A row of the file picker: a file (path is its folder, ending in '/') or a folder with its
 * folder and media count texts.
 */
public class FileItem {
	private String name;
	private String path;
	/**
	 * Defaults to a file: isFolder is false until setFolder is given Boolean.TRUE.
	 */
	private Boolean folder = Boolean.FALSE;
	/**
	 * The count texts start empty, so file rows show blank counts.
	 */
	private String folderCountText = "";
	private String mediaCountText = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public boolean isFolder() { return folder.booleanValue(); }
	public void setFolder(Boolean folder) { this.folder = folder; }
	public String getFolderCountText() { return folderCountText; }
	public void setFolderCountText(String text) { this.folderCountText = text; }
	public String getMediaCountText() { return mediaCountText; }
	public void setMediaCountText(String text) { this.mediaCountText = text; }
}
