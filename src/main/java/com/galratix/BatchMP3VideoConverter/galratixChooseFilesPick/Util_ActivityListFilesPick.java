/*
 * Presents a drill-down list of folders and files, lets the user check files, and writes the
 * checked files' full paths to a list file before closing. In media mode the folder tree is
 * virtual: it comes from the scanned media paths, and a file is listed only if its full path was
 * scanned. In file mode the real file system is listed, and on Android 11 and later the files of a
 * folder picked in the system tree picker are copied into a staging folder and listed from there.
 * Navigation works through currentPath, which ends in '/', and through the items list the adapter
 * shows: buildVirtualFolders clears it and adds folders, and loadDirectoryEntries adds or replaces
 * files. After that the adapter is reset, the rows are checked, and a posted runnable fills in
 * per-folder counts. The mode flags and the last folder are read from default shared preferences,
 * and the folder is saved again in onPause.
 */
package com.galratix.BatchMP3VideoConverter.galratixChooseFilesPick;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galratix.BatchMP3VideoConverter.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;

import app.work.stats.FolderEntry;
import app.work.stats.MediaItem;
import filelist.CheckableFileAdapter;
import filelist.FileItem;
import prefs.PrefFlags;
import storage.AppFiles;
import paths.PathUtils;

//@formatter:off

/**
 * Lets the user pick files from the scanned media folders (or from any folder in file mode)
 * and writes the chosen paths to convertList/tmpLastList_convert.txt.
 */

public class Util_ActivityListFilesPick extends Activity{
	/*
	 * Vars
	 */
	//Main list	
	private TextView currentPathView;
	private ListView  listView;
	/**items are FileItems  */
	private List items;
	
	/**current folder, always ends with '/' */
	private String currentPath;
	/**
	 * Full paths of the scanned media files plus the folder-entry paths; in media mode a file row
	 * is shown only if currentPath + name is in this set, and in file mode the set is never built
	 * and stays null.
	 */
	private HashSet knownPaths;
	/*
	 * UI vars
	 */
	private ToggleButton allToggle;
	/**context for the preference flags */
	private Activity activity;
	private ProgressDialog progressDialog;
	/**
	 * Full path of the last tapped file; the OK button empties it, and onPause stores its value
	 * under "aFileMediaPath".
	 */
	private String selectedPath = "";
	/**
	 * refreshRunnable is posted to this handler, so the count texts are computed after the current
	 * UI work has finished.
	 */
	private Handler handler = new Handler();
	private CheckableFileAdapter adapter;

	/**
	 * Media paths followed by any folder-entry paths not already present, with nulls removed;
	 * stays empty in file mode.
	 */
	private ArrayList storagePaths = new ArrayList<>();
	/**folders of the scanned paths */
	ArrayList scannedFolders = new ArrayList<>();
	/**
	 * Mirrors scannedFolders so the duplicate test in buildScannedSet is a set lookup instead of a
	 * list scan.
	 */
	HashSet scannedFolderSet = new HashSet<>();
	
	//1 variable flag for files (not video or audio)
	private boolean  
	flagAudio,
	flagFile;

	/**
	 * Matched in onActivityResult to recognise the result of the folder-tree picker.
	 */
	static final int PICK_FOLDER_REQUEST_CODE = 776; 

//================================================================================//
//							Lifecycle Methods								      //
//================================================================================//	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.util_list_single_choice_for_drilldown_files_pick);
	
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		progressDialog = new ProgressDialog(this); 
		activity = this;
		/*
		 * Views
		 */	
		currentPathView = (TextView) this.findViewById(R.id.currentPath);
		allToggle = (ToggleButton) this.findViewById(R.id.togAllList);
		
		// Order matters: loadPrefs sets flagAudio, flagFile and currentPath, which every later
		// step reads, and loadScannedPaths fills storagePaths, which buildScannedSet and
		// validateCurrentPath depend on.
		this.loadPrefs();
		this.loadScannedPaths();
		
		//prepare items for root	
		items  = new ArrayList();
		// With scannedFolders built and currentPath checked, buildVirtualFolders clears items and
		// adds the folder rows; loadDirectoryEntries below then adds the file rows.
		this.buildScannedSet();
		this.validateCurrentPath();
		this.buildVirtualFolders();
	
		//For Files Only
		if (flagFile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// The picker result arrives later in onActivityResult, so the list is first filled
			// from currentPath and is replaced only if the user confirms a folder.
			Uri uri = Uri.fromFile(new File(AppFiles.getStartFolderPath()));
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra("android.provider.extra.INITIAL_URI", uri);
			startActivityForResult(intent, PICK_FOLDER_REQUEST_CODE);
		}
		
		//build items for defaultRoot
		this.loadDirectoryEntries();
	
	//build ListView------------------------------------------------------------------	
		adapter = new CheckableFileAdapter(
					this, (ArrayList) items) {
			// Every check change recounts the checked files, so the chosen-count text and the OK
			// button's visibility follow each tap.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				super.onCheckedChanged(buttonView, isChecked);
				Util_ActivityListFilesPick.this.updateChosenStatus();
			}
		};
		listView= (ListView) this.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setTextFilterEnabled(true);
		
		//automatically drill down into single folders on first display---------------	
		this.descendIntoSingleFolder();
		// Media mode starts with every row checked; file mode starts with none (see
		// checkAllItems).
		this.checkAllItems();
		this.updateChosenStatus();
		this.updateAllToggleVisibility();
		
		//onClick------------------------------------------------------------------
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// folder: drill down into it
				if (((FileItem) listView.getItemAtPosition(position)) 
						.isFolder()) {
					// Virtual and real folder rows both hold a name relative to currentPath, so
					// appending name + "/" gives the child folder in either mode.
					currentPath = currentPath + ((FileItem) items.get(position)).getName() + "/";		
					buildVirtualFolders();
					loadDirectoryEntries();
					// The adapter is set again and handed the rebuilt items list so the rows and
					// their check states match the new folder.
					listView.setAdapter(adapter);
					adapter.setItems(
							(ArrayList) items);
					
					updateAllToggleVisibility();
					descendIntoSingleFolder();
					checkAllItems();
				} else {//file
					// A file tap records the file, makes sure it is checked, and writes every
					// checked file, not only the tapped one, before closing.
					selectedPath = currentPath 
							+ ((FileItem) items.get(position)).getName();
					PrefFlags.putBoolean(activity, "flagLoadFilesChanged", true);
					//check it if not already checked
					if (!adapter.isChecked(position)) {
						adapter.setChecked(position, true);
					}
					writePlaylistFile("tmpLastList_convert.txt");
					finish(); //leaves this activity
				}

				updateChosenStatus();
				
			}
		});//onClick end
	}//end.onCreate

	@Override
	public void onPause(){
		super.onPause();
		if (progressDialog != null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();
		// Drops a pending count refresh so it cannot run against a paused activity.
		handler.removeCallbacks( refreshRunnable );
		this.savePathPrefs();
	}//end.onPause
	
//================================================================================//
//							Options list methods								  //
//================================================================================//
	/**btnClick, "Parent" */
	public void btnClick_parent(View view) {
		// A length of 1 means currentPath is "/", which has no parent.
		if (currentPath.length() > 1){
			this.goUpOneLevel();
			this.buildVirtualFolders();
			this.loadDirectoryEntries();
			listView.setAdapter(adapter); //not necessary but just to "refresh"
			adapter.setItems((ArrayList) items); 
		
			// If the parent holds only one folder, ascendFromSingleFolder keeps climbing,
			// mirroring the automatic descent.
			this.ascendFromSingleFolder();
			this.checkAllItems();
			this.updateChosenStatus();
			this.updateAllToggleVisibility();
		}
	}//end.btnClick,"Parent"

	public void btnClick_ok(View view) {
		// Cleared so that onPause stores an empty value under "aFileMediaPath".
		selectedPath = "";
		PrefFlags.putBoolean(
				activity, "flagLoadFilesChanged", true);
		// The return value is ignored: if nothing is checked, a toast is shown and the activity
		// still finishes without writing.
		writePlaylistFile("tmpLastList_convert.txt");
		this.finish(); //closes activity
	}//end.btnClick,'Ok'

	/**
	 * Cuts the last segment. Example: "/a/b/" gives subPath "/a/b", the last '/' is at 2, and
	 * currentPath becomes "/a/"; "/" is left unchanged.
	 */
	public void goUpOneLevel() {
		if (currentPath.length() > 1) {
			String subPath = currentPath.substring(0, currentPath.length()-1); //trim end '/'
			int pos = subPath.lastIndexOf("/");
			currentPath = currentPath.substring(0, pos + 1);
		}
	}//end.goUpOneLevel

	/**
	 * In media mode this only appends file rows, relying on buildVirtualFolders having already
	 * cleared items and added the folders; in file mode it lists the real folder, replacing items.
	 */
	public void loadDirectoryEntries(){
		if (flagFile) {
			this.loadFilesystemEntries();
		} else {
			// Names from the folder as reported by AppFiles; null entries are removed before they
			// are matched against knownPaths.
			ArrayList entries = AppFiles.listFileNames(currentPath);
			entries.removeAll(Collections.singleton(null));
			List filePaths = new ArrayList();
			for (int i = 0; i < entries.size(); i++) {
				//add file only if its path is a scanned one
				if (
						flagFile 
						|| knownPaths.contains(currentPath + entries.get(i))
					){
					FileItem fi = new FileItem();
					fi.setName(entries.get(i).toString());
					fi.setFolder(Boolean.FALSE);
					fi.setPath(currentPath);
					filePaths.add(fi);
				}
			} //end.for loop (path)
			// String.compareTo is case-sensitive, so "Zed.mp3" sorts before "alpha.mp3".
			Collections.sort(filePaths, new Comparator<FileItem>() {
				public int compare(FileItem o1, FileItem o2) {
					return o1.getName().compareTo(o2.getName());
				}	                
			}); //end.sort
			// Appended after the folder rows, so folders stay at the top.
			items.addAll(filePaths);	
		}
	}//end loadDirectoryEntries
	
	/**
	 * Lists currentPath on disk, skipping dot-named entries, and puts sorted folders before sorted
	 * files. If listFiles returns null, nothing, or only hidden entries, it moves up one level and
	 * returns, leaving items and the title as they were.
	 */
	public void loadFilesystemEntries() {
		File currentDir = new File(currentPath);
		File[] files = currentDir.listFiles();
		List files_in_folder = new ArrayList();
		List folders_in_folder = new ArrayList();
		boolean flagFailedToGetFiles = true;
		if (files != null && files.length!=0) {
			flagFailedToGetFiles = true;
			for (int i = 0; i < files.length; i++) {
				//hide hidden files and directories
				if (1 >= files[i].getName().length() || !files[i].getName().substring(0, 1).equals(".")) {
					final String name = files[i].getName();
					// The flag is cleared by the first visible entry, so the title is set once and
					// the flag's final value tells whether anything visible was found.
					if (flagFailedToGetFiles) {
						currentPathView.setText(currentPath);
						flagFailedToGetFiles = false;
					}
					FileItem newItem = new FileItem();
					newItem.setName(name);
					newItem.setPath(currentPath);
					// Entries that are neither a regular file nor a directory get no row.
					if (files[i].isFile()) {
						newItem.setFolder(Boolean.FALSE);
						files_in_folder.add(newItem);
					} else if (files[i].isDirectory()) {
						newItem.setFolder(Boolean.TRUE);
						folders_in_folder.add(newItem);
					}
				}//end.if visible
			}//end.for loop
		}//end.if list found
		
		//nothing visible found: go back up
		if (flagFailedToGetFiles) {
			// currentPath now points at the parent while items still holds the previous rows;
			// callers then reset the adapter with those rows.
			this.goUpOneLevel();
			return; //no further processing required
		}

		Collections.sort(files_in_folder, new Comparator<FileItem>() {
			public int compare(FileItem o1, FileItem o2) {
				return o1.getName().compareTo(o2.getName());
			}	                
		});
		Collections.sort(folders_in_folder, new Comparator<FileItem>() {
			public int compare(FileItem o1, FileItem o2) {
				return o1.getName().compareTo(o2.getName());
			}	                
		});
		//unified list
		if (!items.isEmpty()) items.clear();
		// Folders first, then files, each group in name order.
		items.addAll(folders_in_folder);
		items.addAll(files_in_folder);
	}//end.loadFilesystemEntries

       
   /**
    * Checks or unchecks every adapter row, folders included, to match the toggle's new state.
    */
   public void togClick_allList(View view){
	   //add to list
		boolean checked = ((ToggleButton) view).isChecked();
		if (checked) {
			for (int i=0; i<listView.getCount(); i++)
				adapter.setChecked(i, true);
		} else {//uncheck
			for (int i=0; i<listView.getCount(); i++)
				adapter.setChecked(i, false);
		}
	}//end.btnClick , 'all'
   
   /**
    * Fills the folder rows' sub-folder counts and the media counts for all rows of the current
    * folder, notifying the adapter after each step so the rows redraw.
    */
   private Runnable refreshRunnable = new Runnable() {

	   @Override
	   public void run() {
	   //refresh the counts shown in the list
		   updateFolderItemCounts();
		   adapter.notifyDataSetChanged();

		   updateMediaCounts();
		   adapter.notifyDataSetChanged();
	   }
   };
   
   /**
    * Media mode only: gathers the scanned media paths for the current audio/video flag, then adds
    * each folder-entry path once, using knownPaths as the duplicate check.
    */
   public void loadScannedPaths(){
	   if (!flagFile) {
		   storagePaths = MediaItem.getMediaPaths(this, flagAudio);

		   ArrayList outputFilePaths = FolderEntry.getFolderPaths();
		   knownPaths = new HashSet<>(storagePaths);
		   for (int i = 0; i < outputFilePaths.size(); i++) {
			   String path = (String) outputFilePaths.get(i);
			   if (!knownPaths.contains(outputFilePaths.get(i))) {
				   storagePaths.add(path);
				   knownPaths.add(path);
			   }
		   }//end.for loop

		   storagePaths.removeAll(Collections.singleton(null));
		   knownPaths.removeAll(Collections.singleton(null));
	   }

   }//end.loadScannedPaths
   
/** builds one folder item per scanned sub-folder of the current path */
   public void buildVirtualFolders() {
	   if (flagFile) { //no virtual folders for plain files
		   return;
	   }
	   // Example: currentPath "/sd/" and a scanned folder "/sd/Music/Rock/" give tmp "Music/Rock/"
	   // and one row "Music"; a second folder "/sd/Music/Pop/" adds no row, because folderNames
	   // already holds "Music".
	   int startPos = currentPath.length();
	   HashSet folderNames = new HashSet();
	   // Every media-mode rebuild starts from an empty list; in file mode the early return above
	   // leaves the clearing to loadFilesystemEntries.
	   if (!items.isEmpty()) items.clear();
	   currentPathView.setText(currentPath);
	   for (int i = 0; i < scannedFolders.size(); i++) {
		   String path = (String) scannedFolders.get(i);
		   //only in a sub-folder of current
		   if (path.length() > startPos && currentPath.equals(path.substring(0, startPos))){
			   String tmp = path.substring(startPos);
			   String folderName = tmp.substring(0,tmp.indexOf("/"));
			   //add-----------------------------------------------------------------------------/
			   if (!folderNames.contains(folderName)) {
				   folderNames.add(folderName);
				   FileItem item = new FileItem();
				   item.setName(folderName);
				   item.setFolder(Boolean.TRUE);
				   // Shown until updateFolderItemCounts replaces it with the real count.
				   item.setFolderCountText("?/?");
				   // The empty path is harmless, because folder rows are skipped when the list
				   // file is written.
				   item.setPath("");//path
				   
				   items.add(item);
			   }
		   }//end.if contains
	   }

	    Collections.sort(items, new Comparator<FileItem>() {
			public int compare(FileItem o1, FileItem o2) {
				return o1.getName().compareTo(o2.getName());
			}	                
		});//end.sort
   }//end.buildVirtualFolders

   /**
    * For each folder row, counts the scanned folders whose path starts with currentPath + name +
    * "/" and is strictly longer, so nested folders at any depth are counted but the folder itself
    * is not.
    */
   public void updateFolderItemCounts() {
	   if (flagFile) return;//no virtual folders for plain files
	   for (int i = 0; i < items.size(); i++) {
		   String folderName = ((FileItem) items.get(i)).getName() + "/";
		   //number of scanned folders below this folder
		   String folderPath = currentPath + folderName;
		   int count = 0;
		   int startPos2 = folderPath.length();
		   for (int s = 0; s < scannedFolders.size(); s++) {
			   String path = (String) scannedFolders.get(s);
			   if (path.length() > startPos2
						&& folderPath.equals(path.substring(0, startPos2))) 
				   count++;
		   }
		   if (((FileItem) items.get(i)).isFolder()) {
			   ((FileItem) items.get(i)).setFolderCountText(
					   getString(R.string.view_txtActivityListFilesPick_folder,count));
		   }
	   }//end.i loop
	}//end.updateFolderItemCounts;
   
/**
 * Keeps the part after currentPath of each media path under it, then counts for every row the
 * relative paths that start with its name + "/". Example: currentPath "/sd/" and "/sd/Music/a.mp3"
 * give "Music/a.mp3", which counts 1 for row "Music". Media at any depth below a folder are
 * counted.
 */
public void updateMediaCounts(){
	if (flagFile) return; //no virtual folders for plain files
	ArrayList relativePaths = new ArrayList();
	int  startPos = currentPath.length();
	for (int i=0; i<storagePaths.size(); i++){
		String path =
				(String)
				storagePaths.get(i);
		// Using >= lets a path equal to currentPath through; its relative path is empty and never
		// matches any row.
		if (path.length() >= startPos 
				&& currentPath.equals( path.substring(0, startPos) ) ) {
			relativePaths.add(path.substring(startPos));
		}
	}
                          
	for (int i = 0; i < items.size(); i++) {
		String folderName = ((FileItem) items.get(i)).getName() + "/";
    	//number of elements in this folder
		int count = 0;
		int startPos2 = folderName.length();
		for (int k = 0; k < relativePaths.size(); k++) {
			String relativePath = (String) relativePaths.get(k);
			if (relativePath.length() > startPos2&& folderName.equals( relativePath.substring(
					0, startPos2) )
				) {
				count++;
			}
		}// end.for loop

		// The text is set on file rows too; their name + "/" never prefixes a media path, so their
		// count is 0.
		if (flagAudio)
			((FileItem) items.get(i)).setMediaCountText(
					getString(R.string.view_txtActivityListFilesPick_audio, count));
		else
			((FileItem) items.get(i)).setMediaCountText(getString(R.string.view_txtActivityListFilesPick_video, count));
	}//end.i loop
	
}//end.updateMediaCounts


   
/**
 * Jumps to external storage, then climbs out of any chain of single folders before checking rows
 * and refreshing the status.
 */
public void btnClick_sd(View view) {
		//"default" startup
		currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

		buildVirtualFolders();
		loadDirectoryEntries();
		listView.setAdapter(adapter);
		//climb up through single folders
		this.ascendFromSingleFolder();
		this.checkAllItems();
		this.updateChosenStatus();
		this.updateAllToggleVisibility();
	}//end.btnClick,'SD'
	

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
	   // Only a confirmed pick with this request code is handled; on cancel the list built in
	   // onCreate stays.
	   super.onActivityResult(requestCode, resultCode, resultData);
	   if (resultCode == Activity.RESULT_OK) {
		   if (requestCode == PICK_FOLDER_REQUEST_CODE) {
			   Uri treeUri = resultData.getData();
				copyTreeToTemp(treeUri);
		   	}     

		   
	   }
	   
   } //end.onActivityResult

	/**
	 * Copies the visible top-level files of the picked tree into the tmpRead staging folder and
	 * lists the copies, so the written list points at local file paths rather than content URIs.
	 */
	private void copyTreeToTemp(Uri treeUri) {
		/// Temp folder
		File tmpStagingFolder = new File(
				AppFiles.getWorkDirPath() + "/tmpRead"
			);
		if (tmpStagingFolder.exists())
			tmpStagingFolder.delete();
		tmpStagingFolder.mkdirs();
		List list = new ArrayList();
		
		DocumentFile pickedFolder = DocumentFile.fromTreeUri(this, treeUri); 
		DocumentFile[] children = pickedFolder.listFiles();

		//copy all files of the picked folder into the temp folder
		InputStream inFileStream = null;
		BufferedOutputStream outFileStream = null;
		int read = 0;
		byte[] bytes = new byte[1024];
		// Set before the loop so each row's path, and with it each line written later, points at
		// the staging copy.
		currentPath = tmpStagingFolder.getAbsolutePath() + "/";
		for (DocumentFile child : children) {
			//folders & hidden files not counted
			if (child.isDirectory()
					|| child.getName().startsWith(".")
					)
				continue; //no reason to copy a directory
			String newPath = tmpStagingFolder.getAbsolutePath() + "/" + child.getName();
			
			// Any failure while opening or copying is swallowed; that file gets no row, though a
			// partial copy may remain on disk.
			try {
				inFileStream = getContentResolver().openInputStream(
						child.getUri()
					);
				outFileStream = new BufferedOutputStream(new FileOutputStream(newPath));
				
				// Streams the document in 1024-byte chunks until read returns -1.
				while((read = inFileStream.read(bytes)) != -1){
					outFileStream.write(bytes, 0, read);
				}
				FileItem fi = new FileItem();
				fi.setName(child.getName());
				fi.setPath(currentPath);
				fi.setFolder(Boolean.FALSE);
				list.add(fi);
			} catch (Exception e) {
				
			} finally {
				// Streams are closed here even after a failed copy; errors while closing are
				// ignored.
				try { //clean up
					inFileStream.close();
					outFileStream.flush();
					outFileStream.close();
				} catch (Exception e) {}
			}
		}//end.for
		currentPathView.setText(currentPath);//refresh list view title
		
		//"sort list"
		Collections.sort(list, new Comparator() {
		    // Typed helper the raw comparator delegates to, ordering rows by name.
		    public int compareItems(FileItem a, FileItem b) {
		    	return a.getName().compareTo(b.getName());
		    }

			@Override
			public int compare(Object arg0, Object arg1) {
				return compareItems((FileItem)arg0, (FileItem)arg1);
			}
		});
		if (!items.isEmpty()) items.clear();
		items.addAll(list);
		
		//refresh ListView
		listView.setAdapter(adapter);
		adapter.setItems((ArrayList) items);
		this.updateAllToggleVisibility();				
		// The rows here are all files, so the descent loop does not move; in file mode
		// checkAllItems unchecks everything, so the user checks the wanted files.
		this.descendIntoSingleFolder();
		this.checkAllItems();		

		//hide the SD button and the button row
		Button btnSD = (Button) this.findViewById(R.id.btnSD);
		TableLayout tlParent = (TableLayout) this.findViewById(R.id.tlParent);
		// Hides the SD button and the tlParent row while the staging copies are shown.
		btnSD.setVisibility(View.INVISIBLE);
		tlParent.setVisibility(View.INVISIBLE);
					
	}//end.copyTreeToTemp

	/**
	 * Records the folder of each scanned path once, in the order of storagePaths; null folder
	 * paths are skipped.
	 */
	public void buildScannedSet(){
		if (flagFile) return; //no virtual folders for plain files
		//scannedFolders collects the folders of the scanned paths
		for (int i=0; i<storagePaths.size(); i++){
			String folderPath = 
					PathUtils.getFolderPath(
							(String)
							storagePaths.get(	i ) 
						); 
			//since can only be one of every
			if (folderPath != null
					&&
					!scannedFolderSet.contains(folderPath)) {
				// scannedFolderSet mirrors scannedFolders so each folder is added once.
				scannedFolders.add(folderPath);
				scannedFolderSet.add(folderPath);
			}
		}
		scannedFolders.removeAll(Collections.singleton(null));
		scannedFolderSet.removeAll(Collections.singleton(null));
	}//end.buildScannedSet
	
	/**
	 * Removing first means at most one refresh is pending; a delay of 0 still defers it until the
	 * handler's queue is processed.
	 */
	public void scheduleRefresh() {
		handler.removeCallbacks( refreshRunnable );
		handler.postDelayed(	refreshRunnable	, 0);
	}//end.scheduleRefresh

//================================================================================//
//							Scan Methods									  //
//================================================================================//

		private void updateChosenStatus() {
		// Counts checked rows that are files; the OK button is shown only when at least one is
		// checked.
		int total = 0;
		for (int i=0; i<listView.getCount(); i++) {
			if 	(
					!((FileItem) adapter.getItem(i)).isFolder() //folders are not counted
					&&
					adapter.isChecked(i)
			) {
				total++;
			}
		}//end.for loop
		TextView txtChosenStatus = (TextView) this.findViewById(
				R.id.txtChosenStatus);
		txtChosenStatus.setText(
				getString(
						R.string.view_txtActivityListFilesPick_playlist,total));
		if (total == 0) this.findViewById(R.id.btnOk).setVisibility(View.INVISIBLE);
		if (total != 0) this.findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
	}//end.updateStatus
		
	/**
	 * commit() writes synchronously, so the saved folder is on disk before the activity finishes
	 * pausing.
	 */
	private void savePathPrefs() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				this).edit();

		// selected file path
		editor.putString("aFileMediaPath", selectedPath);
		//fileDrillDown
		editor.putString("folderFilterCurrentPath_FilesPick",
				currentPath);
			
		editor.commit();
	}//end.savePathPrefs

	private void updateAllToggleVisibility() {
		if (adapter.isEmpty())
			allToggle.setVisibility(View.INVISIBLE);
		else 
			allToggle.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns false with a toast if no file row is checked; otherwise stores the mode flags,
	 * deletes tmpLastList_done.txt and returns the result of AppFiles.writeText.
	 */
	private boolean writePlaylistFile(String name){
		//Purpose: write the full paths of the checked files, one per line, to convertList/<name>
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < listView.getCount(); i++) {
			if 	
			(
					!((FileItem) adapter.getItem(i)).isFolder()
				&&
				adapter.isChecked(i)
			) {
				// Row path plus name is the full path: currentPath in media and file mode, the
				// staging folder after a tree pick.
				sb.append(((FileItem) adapter.getItem(i)).getPath()	+ ((FileItem) adapter.getItem(i)).getName() );
			    sb.append("\n");
			}
		} 
		if (sb.toString() == null || sb.toString().equals("")) {
			Toast.makeText(getApplicationContext(), getString(R.string.toast_listPlayList_noPlayList), Toast.LENGTH_LONG).show();
			return false;
		}
		// Stored under the "Last" keys, separate from the "flagAudio"/"flagFile" keys that
		// loadPrefs reads.
		this.saveFlags();
		File delFile = new File(AppFiles.getAppDir() + "convertList/tmpLastList_done.txt");
		if (delFile.exists())
			delFile.delete();
		
		if (flagAudio) return AppFiles.writeText(
				"convertList/" + name, sb.toString(), false);
		else return AppFiles.writeText(
				"convertList/" + name, sb.toString(), false);
	}//end.writePlayList


	
	/**
	 * Falls back to "/" if the stored folder is too short or, in media mode, if no scanned path
	 * starts with it; loadPrefs turns a saved "/" back into external storage on the next launch.
	 */
	private void validateCurrentPath(){
		String startPath = currentPath;
		if (
				startPath == null || 
				startPath.length() < 2
			) 
			currentPath ="/";
		if (!flagFile) { //allows user-specified folders to always come up
			//only show scanned folders, in some cases currentPath not valid
			boolean scanned_parent = false;
			for (int i=0; i<storagePaths.size(); i++){
				String mediaPath = 
						(String)
						storagePaths.get(	
							i  
							);
				// Example: start "/sd/Music/" is kept if "/sd/Music/a.mp3" is a scanned path.
				if (mediaPath.length() >= startPath.length() 
						&& mediaPath.substring(0, startPath.length()).equals(startPath)
				) {
					scanned_parent = true;
					break;
				}	
			}//end.for
			if (!scanned_parent) //make sure a valid parent is always found/available
				currentPath = "/";
		}
	}//end.validateCurrentPath
	
	/**
	 * In media mode every row is checked; in file mode every row is unchecked.
	 */
	private void checkAllItems() {
		// check all items, except in plain file mode
		if (flagFile)
			uncheckAllItems();
		else {
			for (int i = 0; i < listView.getCount(); i++) {	
				adapter.setChecked(i, true);
			}//end.i

			allToggle = (ToggleButton) this.findViewById(R.id.togAllList);
			// Flips the toggle to match and runs the same handler a user tap would, which checks
			// every row again.
			if (!allToggle.isChecked()){
				allToggle.toggle();
				this.togClick_allList(allToggle);	
			}
		}
	}//end.checkAllItems
	
	private void uncheckAllItems() {
		for (int i = 0; i < listView.getCount(); i++) {	
			adapter.setChecked(i, false);
		}//end.i
		allToggle = (ToggleButton) this.findViewById(R.id.togAllList);
		// Same as in checkAllItems, but switching the toggle off and unchecking every row.
		if (allToggle.isChecked()){
			allToggle.toggle();
			this.togClick_allList(allToggle);	
		}
	}//end.uncheckAllItems
	
	private void saveFlags() {
		// Settings are used to maintain the prefs
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
				this).edit();
			
		editor.putBoolean("flagAudioLast",flagAudio);
		editor.putBoolean("flagFileLast",flagFile);
		editor.commit();
	}//end,saveFlags
	
	private void loadPrefs() {
		SharedPreferences prefs = PreferenceManager
		.getDefaultSharedPreferences(
				this
			);
		
		// Mode flags default to false, which means video media mode.
		flagAudio = prefs.getBoolean("flagAudio", false);
		flagFile = prefs.getBoolean("flagFile", false);
		
		//lastCurrentPath
		currentPath = prefs.getString("folderFilterCurrentPath_FilesPick",
			Environment.getExternalStorageDirectory().getAbsolutePath()
		);
		if (currentPath.equals("/"))
			currentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
		// Adds the trailing '/'; the default "/storage/emulated/0" becomes "/storage/emulated/0/".
		if (!currentPath.substring(currentPath.length() - 1).equals("/"))
			currentPath = currentPath + "/";

	}//end.loadPrefs

	/**
	 * While the only row is a folder, it moves into it and rebuilds, at most 10 times, then
	 * schedules the count refresh for the folder it ends in.
	 */
	private void descendIntoSingleFolder() {
		int i = 0;
		while (
				items.size()==1 
				&& 
			((FileItem) items.get(0)).isFolder()	
			&& i<10
		) {
			i++;
			currentPath = currentPath + ((FileItem) items.get(0)).getName() + "/";
			this.buildVirtualFolders();
			this.loadDirectoryEntries();
			listView.setAdapter(adapter);
			adapter.setItems((ArrayList) items);
			this.checkAllItems();
			this.updateChosenStatus();
			this.updateAllToggleVisibility();
		}
		this.scheduleRefresh();
	}//end.descendIntoSingleFolder

	/**
	 * Climbs while the only row is a folder and root is not reached, at most 10 times per loop;
	 * btnClick_parent calls this method again, so each nested climb runs its own bounded loop.
	 */
	private void ascendFromSingleFolder(){
		//mimics 'up' or 'parent' (for btnClick_parent)
		int i = 0;
		while (
				items.size()==1 
				&& 
				!currentPath.equals("/")
				&&
				((FileItem) items.get(0)).isFolder()	
				&& i<10
		) {
			i++;
			btnClick_parent(null);
		}
		this.scheduleRefresh();
	}//end.ascendFromSingleFolder

	
}
