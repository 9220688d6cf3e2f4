/*
 * An Android screen that shows the folders holding the current mode's media (audio or video,
 * chosen by the "flagAudio" preference) as a browsable tree, where unchecking a folder marks it
 * deactivated. The tree comes from playlistPaths, the distinct parent folders of allMediaPaths,
 * and currentPath is the prefix being browsed. onCreate must load the settings, the media paths,
 * the folder set and the stored deactivations, then validate the path, before the first listing.
 * Every check change goes through syncDeactiveFolders, which has to run before currentPath moves.
 * A coalesced refresh redraws the "F:" and "M:" counts, and onPause writes everything back to
 * SharedPreferences under keys suffixed with the mode.
 */
package com.galratix.BatchMP3VideoConverter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.drawerlayout.widget.DrawerLayout;

import paths.PathUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import app.work.stats.ExplainOverlay;
import app.work.stats.FolderFilterAdapter;
import app.work.stats.ColoredFileAdapter;
import app.work.stats.MediaItem;
import app.work.stats.FolderEntry;
import app.work.stats.FolderItem;

import storage.AppFiles;

public class mainActivity_listFolderFilter extends Activity {



    /**
     * Folder paths the user unchecked, each ending in "/". They are kept in order and saved
     * newline-separated under "deactiveFolder_" plus the mode.
     */
    private ArrayList deactiveFolderList = new ArrayList();
    /**
     * The subset of deactiveFolderList that is a prefix of at least one playlist folder. Check
     * states and both counters read from it.
     */
    private ArrayList deactiveFolderFullList = new ArrayList();
    /**
     * Every playlist folder under a topmost deactivated entry, rebuilt by buildFolderFullList just
     * before saving.
     */
    private ArrayList deactiveFolderAllList = new ArrayList();
    private String[] deactiveFolders;


    /**
     * Folder being browsed, always ending in "/" once validated, for example "/x/a/". Child paths
     * are built as currentPath + name + "/".
     */
    private String currentPath;
    private TextView currentPathView;


    /**
     * Full paths of media files for the current mode, plus the app's output folder entries that
     * were missing.
     */
    private ArrayList allMediaPaths = new ArrayList();

    /**
     * Distinct parent folders of the media files in first-seen order, with the set mirroring the
     * list for fast membership tests.
     */
    ArrayList playlistPaths = new ArrayList();
    HashSet playlistPathSet = new HashSet();

    private HashSet mediaPathSet;
    private Handler handler = new Handler();

    private boolean audioMode=false;

    private DrawerLayout drawerLayout;
    private ProgressDialog progressDialog;

    private Button fileButton;
    private ListView leftDrawerList;
    private String[] fileNames;
    private TextView listPathView;
    /**
     * Set by updateSubFolders when the requested folder has no subfolders, after it has already
     * stepped currentPath back to the parent, and by btnClick_parent at the root.
     */
    private boolean atTopFolder;


    /**
     * FolderItem rows for the subfolders of currentPath. The position in this list is the adapter
     * position used by the check-state calls.
     */
    private List folderItems;
    private FolderFilterAdapter folderAdapter;
    private ListView folderListView;


    /**
     * Rebuilds deactiveFolderAllList and then writes all three keys for the active mode. Blank
     * entries are dropped, and commit writes synchronously.
     */
    private void saveSettings() {

        String flagAV = "Audio";

        if (!audioMode) {
            flagAV = "Video";
        } else {
            flagAV = "Audio";
        }

        buildFolderFullList();



        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();


        StringBuilder sb1 = new StringBuilder();
        for (int k = 0; k < deactiveFolderList.size(); k++) {
            if (!((String) deactiveFolderList.get(k)).trim().equals(""))
                sb1.append(deactiveFolderList.get(k)).append("\n");
        }
        editor.putString("deactiveFolder_" + flagAV, sb1.toString());


        StringBuilder sb2 = new StringBuilder();
        for (int k = 0; k < deactiveFolderAllList.size(); k++) {
            if (!((String) deactiveFolderAllList.get(k)).trim().equals(""))
                sb2.append(deactiveFolderAllList.get(k)).append("\n");
        }
        editor.putString("deactiveFolderFull_" + flagAV, sb2.toString());

        editor.putString("folderFilterCurrentPath_" + flagAV, currentPath);
        editor.commit();


    }

    // Descends while the current folder holds a single subfolder that is not itself a playlist folder (at most 10 levels).
    private void expandSingleChild() {
        int safety=0;
        while (folderItems.size() == 1 && !playlistPathSet.contains(currentPath + ((FolderItem) folderItems.get(0))
                .getName() + "/") && !atTopFolder && safety < 10) {
            safety ++;
            // Auto-descent follows the click rule that only checked folders can be opened, so the
            // single child is checked first. The sync runs while currentPath still points at its
            // parent, so the correct child path is recorded.
            if (!folderAdapter.isChecked(0)) {
                folderAdapter.setChecked(0, true);
                syncDeactiveFolders();
            }
            currentPath = currentPath + ((FolderItem) folderItems.get(0)).getName() + "/";
            atTopFolder = false;
            updateSubFolders();
            // The child had no subfolders, so updateSubFolders has already moved currentPath back
            // and the loop stops without a refresh.
            if (atTopFolder)
                return;
            updateFileList();
            restoreCheckStates();
            folderListView.setAdapter(folderAdapter);
        }
        scheduleRefresh();
    }

    /**
     * Climbs past levels that have one non-playlist child by calling btnClick_parent. That call
     * re-enters this method, and at the root btnClick_parent sets atTopFolder, which ends the
     * loop.
     */
    private void goUpSingleChild() {
        int safety=0;
        while (folderItems.size() == 1 && !playlistPathSet.contains(currentPath + ((FolderItem) folderItems.get(0))
                .getName() + "/") && !atTopFolder && safety < 10) {
            safety ++;

            if (!folderAdapter.isChecked(0)) {
                folderAdapter.setChecked(0, true);
                syncDeactiveFolders();
            }
            btnClick_parent(null);



        }
        scheduleRefresh();
    }

    /**
     * Copies into the full list each deactivated entry that prefixes some playlist folder. The
     * break adds an entry once even when several folders match, and stale entries with no
     * remaining media are left out.
     */
    private void collectDeactiveFolders() {
        for (int j = 0; j < deactiveFolderList.size(); j++) {

            String instr = (String) deactiveFolderList.get(j);

            for (int i = 0; i < playlistPaths.size(); i++) {
                if(((String) playlistPaths.get(i)).length()<instr.length())continue;
                if(!((String) playlistPaths.get(i)).substring(0, instr.length()).equals(instr))continue;
                deactiveFolderFullList.add(deactiveFolderList.get(j));
                break;
            }

        }

        deactiveFolderFullList.removeAll(Collections.singleton(null));

    }

    /**
     * Only refills the full list when it is empty. It then keeps the topmost entries: because the
     * list is sorted, a parent such as "/a/" comes before "/a/b/", so the child is dropped as a
     * strict extension.
     */
    private void buildFolderFullList() {
        if (deactiveFolderFullList == null || deactiveFolderFullList.size() == 0) {
            for (int j = 0; j < deactiveFolderList.size(); j++) {

                String instr = (String) deactiveFolderList.get(j);

                for (int i = 0; i < playlistPaths.size(); i++) {
                    if (((String) playlistPaths.get(i)).length() < instr.length())
                        continue;
                    if (!((String) playlistPaths.get(i)).substring(0, instr.length()).equals(instr))
                        continue;
                    deactiveFolderFullList.add(deactiveFolderList.get(j));
                    break;
                }
            }
        }
        deactiveFolderFullList.removeAll(Collections.singleton(null));
        ArrayList top = new ArrayList();
        Collections.sort(deactiveFolderFullList);
        for (int a = 0; a < deactiveFolderFullList.size(); a++) {

            String out = (String) deactiveFolderFullList.get(a);
            boolean notSub = true;
            for (int b = 0; b < top.size(); b++) {
                String cur = (String) top.get(b);
                if (out.length() > cur.length() &&
                        out.substring(0, cur.length()).equals(cur)) {
                    notSub =false;
                    break;
                }
            }
            if (notSub) {
                top.add(out);
            }

        }
        deactiveFolderAllList.clear();
        // Example: top {"/a/"} and playlist folders "/a/", "/a/b/c/" and "/d/" give "/a/" and
        // "/a/b/c/". The >= test includes the folder equal to the entry.
        for (int a = 0; a < playlistPaths.size(); a++) {
            String out = (String) playlistPaths.get(a);
            for (int b = 0; b < top.size(); b++) {
                String cur = (String) top.get(b);
                if (out.length() >= cur.length() &&
                        out.substring(0, cur.length()).equals(cur)) {
                    // deactiveFolderAllList is rebuilt from every playlist folder that lies under a
                    // topmost deactivated entry. saveSettings stores it under "deactiveFolderFull_"
                    // + mode.
                    deactiveFolderAllList.add(playlistPaths.get(a));
                    break;
                }
            }

        }
    }

    /**
     * Keeps a restored path only if some playlist folder starts with it; otherwise it falls back
     * to "/".
     */
    private void validateCurrentPath() {
        String instr = this.currentPath;
        if (instr == null || instr.length() < 2) {
            this.currentPath = "/";
        }

        boolean matched = false;

        // With the default "" from loadSettings, currentPath becomes "/" above. Because instr is
        // still "", every folder matches, so "/" is kept.
        for (int i = 0; i < this.playlistPaths.size(); i++) {
            String out = (String) playlistPaths.get(i);

            if (out.length() < instr.length())
                continue;
            if (!out.substring(0, instr.length()).equals(instr))
                continue;
            matched = true;

            break;
        }

        if (matched == false) {


            this.currentPath = "/";
        }
    }

    /**
     * Restores only deactiveFolderList, trimmed of blanks and duplicates, together with the saved
     * path. onCreate rebuilds the full list from it once the media folders are known.
     */
    private void loadSettings() {

        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);

        String flagAV = "Audio";

        // The "flagAudio" preference chooses which mode's keys are read. It must be loaded before
        // loadMediaPaths, which fetches media for that mode.
        audioMode = sp.getBoolean("flagAudio", false);
        if (!audioMode)
            flagAV = "Video";
        else
            flagAV = "Audio";


        HashSet deactiveSet = new HashSet();
        String savedFolders = sp.getString("deactiveFolder_" + flagAV, "");
        if (!savedFolders.equals("")) {
            deactiveFolders = savedFolders.split("\n");
            for (int i = 0; i < deactiveFolders.length; i++) {
                if (deactiveFolders[i].trim().equals(""))
                    continue;
                if (deactiveSet.contains(deactiveFolders[i]))
                    continue;

                deactiveSet.add(deactiveFolders[i]);
                deactiveFolderList.add(deactiveFolders[i]);
            }
        }


        currentPath = sp.getString("folderFilterCurrentPath_" + flagAV, "");
    }

    /**
     * Refreshes the file names for currentPath and opens the drawer only when there is at least
     * one media file to show.
     */
    public void btnClick_file(View currentButton) {
        updateFileList();

        if (!drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            if (fileNames.length != 0)
                drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    public void btnClick_nextList(View currentButton) {
        Intent intent = new Intent(this, mainActivity_listPlayList.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(intent);
    }

    /**
     * Syncs the check states against the current level before leaving it, because
     * syncDeactiveFolders maps list positions through currentPath.
     */
    public void btnClick_parent(View currentButton) {
        // At "/", which has length 1, there is no parent, so the method only reports the top and
        // sets atTopFolder.
        if(currentPath.length() > 1) {
            syncDeactiveFolders();

            moveToParentPath();

            atTopFolder = false;
            updateSubFolders();
            if (atTopFolder) {
                Toast.makeText(getApplicationContext(), getString(R.string.toast_listFolderFilter_isTopFolder),
                        Toast.LENGTH_SHORT).show();

            } else {
                updateFileList();
                restoreCheckStates();
                folderListView.setAdapter(folderAdapter);

                goUpSingleChild();
            }

        }else {
            atTopFolder = true;
            Toast.makeText(getApplicationContext(), getString(R.string.toast_listFolderFilter_isTopFolder), Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.my_list_item_single_choice_for_drilldown);


        // The second overlay is created inside onClosed, so its text appears only after the first
        // image overlay is dismissed.
        new ExplainOverlay(this) {
            @Override
            public void onClosed() {
                new ExplainOverlay(getHostActivity()).addText("tr", "center", mainActivity_listFolderFilter.this.getString(R.string.explain027_folderfilter_playlist), R.id.rlRoot, R.id.btnNextList, 20, false, 21);
            }
        }.showImage(R.id.rlRoot, R.drawable.explain026_folderfilter_system, R.drawable.explain026_folderfilter_system, false, 26);





        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
        this.progressDialog = new ProgressDialog(this);

        this.currentPathView = (TextView) findViewById(R.id.currentPath);
        this.fileButton = (Button) findViewById(R.id.btnFile);
        this.drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);


        this.drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerOpened(View drawerView) {
            }

            public void onDrawerClosed(View drawerView) {
                if (mainActivity_listFolderFilter.this.atTopFolder) {
                    mainActivity_listFolderFilter.this.updateFileList();
                }
            }

            public void onDrawerStateChanged(int newState) {
            }

            public void onDrawerSlide(View drawerView, float slideOffset) {
            }
        });
        this.leftDrawerList = (ListView) findViewById(R.id.left_drawer);

        this.leftDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mainActivity_listFolderFilter.this.drawerLayout.closeDrawers();
            }
        });

        this.listPathView = (TextView) findViewById(R.id.ListPath);



        // Order matters: loadSettings sets audioMode for loadMediaPaths, buildPathSet needs the
        // media paths, and collectDeactiveFolders and validateCurrentPath both test against
        // playlistPaths.
        loadSettings();
        loadMediaPaths();
        buildPathSet();

        collectDeactiveFolders();


        this.folderItems = new ArrayList();

        validateCurrentPath();
        updateSubFolders();
        updateFileList();

        this.folderAdapter = new FolderFilterAdapter(this, (ArrayList) this.folderItems) {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean isChecked) {


                // The tag holds the row position. Events whose state already matches checkedStates
                // are ignored, so an unchanged row triggers no sync or refresh.
                if (mainActivity_listFolderFilter.this.folderAdapter.checkedStates.get(((Integer) v
                        .getTag()).intValue()) != isChecked) {
                    mainActivity_listFolderFilter.this.folderAdapter.checkedStates.put((Integer) v
                            .getTag(), isChecked);
                    mainActivity_listFolderFilter.this.folderAdapter.notifyDataSetChanged();
                    mainActivity_listFolderFilter.this.syncDeactiveFolders();
                    mainActivity_listFolderFilter.this.scheduleRefresh();
                }

            }
        };

        this.folderListView = (ListView) findViewById(R.id.listView);
        this.folderListView.setAdapter(this.folderAdapter);

        this.folderListView.setTextFilterEnabled(true);

        this.restoreCheckStates();


        expandSingleChild();



        this.folderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FolderItem currentItem = (FolderItem) mainActivity_listFolderFilter.this.folderListView.getItemAtPosition(position);

                // Unchecked folders cannot be opened, so the toast names the folder and navigation
                // stops.
                if (!mainActivity_listFolderFilter.this.folderAdapter.isChecked(position))
                {
                    Toast.makeText(mainActivity_listFolderFilter.this.getApplicationContext(), mainActivity_listFolderFilter.this.getString(R.string.toast_listFolderFilter_isNotChecked, currentItem.getName()), Toast.LENGTH_SHORT).show();
                    return;
                }


                // Records this level's checks before currentPath changes to the child.
                mainActivity_listFolderFilter.this.syncDeactiveFolders();


                mainActivity_listFolderFilter.this.currentPath = mainActivity_listFolderFilter.this.currentPath + ((FolderItem) mainActivity_listFolderFilter.this.folderItems.get(position)).getName() + "/";
                // The files are listed for the child before updateSubFolders can step back. In a
                // folder without subfolders, the drawer then shows that folder's files even though
                // currentPath has returned to the parent.
                mainActivity_listFolderFilter.this.updateFileList();


                mainActivity_listFolderFilter.this.atTopFolder = false;
                mainActivity_listFolderFilter.this.updateSubFolders();
                // The clicked folder has no subfolders: the drawer opens on its files if there are
                // any, and onDrawerClosed later refreshes the list for the restored path.
                if (mainActivity_listFolderFilter.this.atTopFolder) {
                    if (!mainActivity_listFolderFilter.this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                        if (mainActivity_listFolderFilter.this.fileNames.length != 0) {
                            mainActivity_listFolderFilter.this.drawerLayout.openDrawer(Gravity.LEFT);
                            return;
                        }
                        return;
                    }
                    return;
                }



                mainActivity_listFolderFilter.this.restoreCheckStates();
                mainActivity_listFolderFilter.this.folderListView.setAdapter(mainActivity_listFolderFilter.this.folderAdapter);





                mainActivity_listFolderFilter.this.expandSingleChild();




            }
        });

    }

    /**
     * Back closes an open drawer first. Otherwise it shows a spinner and finishes through a posted
     * runnable, so the dialog is shown before the activity ends.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            boolean drawerIsOpen = drawerLayout.isDrawerOpen(Gravity.LEFT);
            if (drawerIsOpen) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                this.progressDialog.setCancelable(true);
                this.progressDialog.show();
                this.handler.postDelayed(this.finishRunnable, 0);
            }
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Cancels any pending count refresh and saves the current checks. The sync must come before
     * saveSettings so the visible level's changes are included.
     */
    public void onPause() {
        super.onPause();
        if (this.progressDialog != null) {
            if (this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }
        this.handler.removeCallbacks(this.refreshRunnable);
        syncDeactiveFolders();
        saveSettings();
    }

    private Runnable finishRunnable = new Runnable() {
        public void run() {

            mainActivity_listFolderFilter.this.finish();
        }
    };


    /**
     * Example: "/a/b/" is cut to "/a/b", whose last "/" is at index 2, giving "/a/". The root "/"
     * is left unchanged.
     */
    public void moveToParentPath() {
        if(currentPath.length() > 1) {

            int lastSlash = currentPath.substring(0, currentPath.length() - 1).lastIndexOf("/");
            currentPath = currentPath.substring(0, lastSlash + 1);

        }

    }

    /**
     * Loads the media paths for the current mode and appends the output folder entries, which the
     * set lets through only once.
     */
    public void loadMediaPaths()
    {

        allMediaPaths = MediaItem.getMediaPaths(this, audioMode);

        ArrayList outputPaths = FolderEntry.getFolderPaths();
        mediaPathSet = new HashSet(allMediaPaths);


        // Adds media files in the app's output folder that are not yet media paths. The set keeps
        // allMediaPaths free of duplicates.
        for (int i=0;i<outputPaths.size();i++) {
            String outputPath = (String) outputPaths.get(i);
            if(!mediaPathSet.contains( outputPaths.get(i) )) {
                allMediaPaths.add(outputPath);
                mediaPathSet.add(outputPath);
            }

        }


        allMediaPaths.removeAll(Collections.singleton(null));
        mediaPathSet.removeAll(Collections.singleton(null));



    }

    /**
     * A row is checked unless currentPath + name + "/" is in the full list. With an empty full
     * list, every row is checked.
     */
    public void restoreCheckStates()
    {
        HashSet deactiveSet = new HashSet(this.deactiveFolderFullList);

        if (this.deactiveFolderFullList.size() < 1) {
            for (int i = 0; i < this.folderListView.getCount(); i++) {
                this.folderAdapter.setChecked(i, true);
            }
        } else {
            for (int i = 0; i < this.folderListView.getCount(); i++) {
                if (!deactiveSet.contains(this.currentPath + ((FolderItem) this.folderItems.get(i)).getName() + "/")) {
                    this.folderAdapter.setChecked(i, true);
                } else {
                    this.folderAdapter.setChecked(i, false);
                }
            }
        }
    }




    /**
     * Shows only the entries of currentPath whose full path is a known media file.
     */
    public void updateFileList()
    {

        this.listPathView.setText(getString(R.string.view_listFolderFilter_currentPath, currentPath));

        ArrayList tmpFileNames = AppFiles.listFileNames(this.currentPath);
        tmpFileNames.removeAll(Collections.singleton(null));

        StringBuilder fileNamesBuilder = new StringBuilder();
        for (int i = 0; i < tmpFileNames.size(); i++) {
            if (this.mediaPathSet.contains(this.currentPath + tmpFileNames.get(i))) {
                fileNamesBuilder.append(tmpFileNames.get(i)).append("\n");
            }
        }
        if (!fileNamesBuilder.toString().equals("")) {
            this.fileNames = fileNamesBuilder.toString().split("\n");
        } else {
            // Java drops trailing empty strings, so ",".split(",") yields a zero-length array.
            // That hides the file button and keeps the drawer closed.
            this.fileNames = ",".split(",");
        }


        if (this.fileNames.length == 0) {
            this.fileButton.setVisibility(View.INVISIBLE);
        } else  this.fileButton.setVisibility(View.VISIBLE);


        this.leftDrawerList.setAdapter(new ColoredFileAdapter(this, this.fileNames, true));
    }



    /**
     * Each child name is the text of a playlist folder between currentPath and the next "/".
     * seenNames keeps one row per name, so "/x/a/b/" and "/x/a/c/" both give "a" under "/x/".
     */
    public void updateSubFolders()
    {
        int plusLen = this.currentPath.length();
        HashSet seenNames = new HashSet();

        boolean noChildFound = true;
        for (int i = 0; i < this.playlistPaths.size(); i++) {

            String playlistPath = (String) this.playlistPaths.get(i);


            if (playlistPath.length() <= plusLen) {
                continue;
            }
            if (!this.currentPath.equals(playlistPath.substring(0, plusLen))) {
                continue;
            }

            if (noChildFound) {
                this.currentPathView.setText(this.currentPath);



                // The old rows are cleared only once a child is found. When nothing matches,
                // folderItems keeps the previous level's rows.
                if (!this.folderItems.isEmpty())
                    this.folderItems.clear();
                noChildFound = false;
            }

            String childName = playlistPath.substring(plusLen);

            childName = childName.substring(0, childName.indexOf("/"));

            if (seenNames.contains(childName)) {
                continue;
            }

            seenNames.add(childName);

            FolderItem newFolderitem = new FolderItem();
            newFolderitem.setName(childName);

            newFolderitem.setFileCount("?/?");



            this.folderItems.add(newFolderitem);

        }

        // No subfolders: step back to the parent and flag it. The caller decides whether to open
        // the drawer or show a toast.
        if (noChildFound) {
            moveToParentPath();


            this.atTopFolder = true;
            return;
        }
        if (this.atTopFolder) {
            return;
        }

        Collections.sort(this.folderItems, new Comparator<FolderItem>() {
            public int compare(FolderItem current, FolderItem o) {
                return current.getName().compareTo(o.getName());
            }
        });
    }

    /**
     * Sets every visible row to the toggle's state, then records the result and redraws the
     * counts.
     */
    public void togClick_alllist(View currentToggle)
    {
        if (((ToggleButton) currentToggle).isChecked()) {
            for (int i = 0; i < this.folderListView.getCount();
                 i++) {
                this.folderAdapter.setChecked(i, true);
            }
        } else {
            for (int i = 0; i < this.folderListView.getCount();
                 i++) {
                this.folderAdapter.setChecked(i, false);
            }
        }

        syncDeactiveFolders();
        scheduleRefresh();
    }


    /**
     * Reduces each media path to its folder through PathUtils. Paths without a folder are skipped,
     * and the set keeps each folder once.
     */
    public void buildPathSet() {

        for (int i = 0; i < this.allMediaPaths.size(); i++) {
            String tmp = PathUtils.getFolderPath((String) this.allMediaPaths.get(i));
            if(tmp == null) continue;
            if (!this.playlistPathSet.contains(tmp)) {
                this.playlistPaths.add(tmp);
                this.playlistPathSet.add(tmp);
            }
        }
        this.playlistPaths.removeAll(Collections.singleton(null));
        this.playlistPathSet.removeAll(Collections.singleton(null));

    }


    /**
     * Removing before posting merges several requests in one event into a single later run of both
     * counters on the handler's thread.
     */
    public void scheduleRefresh() {
        mainActivity_listFolderFilter.this.handler.removeCallbacks(this.refreshRunnable);
        mainActivity_listFolderFilter.this.handler.postDelayed(this.refreshRunnable, 0);
    }

    private Runnable refreshRunnable = new Runnable() {
        public void run() {
            mainActivity_listFolderFilter.this.updateFileCounts();
            mainActivity_listFolderFilter.this.folderAdapter.notifyDataSetChanged();
            mainActivity_listFolderFilter.this.updateMediaCounts();
            mainActivity_listFolderFilter.this.folderAdapter.notifyDataSetChanged();
        }
    };

    /**
     * For each child, fullLen counts the playlist folders strictly below it, and count counts the
     * deactivated entries strictly below it. Example: child "a/" with folders "/x/a/b/" and
     * "/x/a/c/" and "/x/a/b/" deactivated gives "F:1/2". An unchecked child shows "F:0/" followed
     * by fullLen.
     */
    public void updateFileCounts() {

        ArrayList currentDeactive = new ArrayList();
        int plusLen = this.currentPath.length();

        for (int i = 0; i < this.deactiveFolderFullList.size(); i++) {

            String tmp1 = (String) this.deactiveFolderFullList.get(i);

            // An entry equal to currentPath passes with an empty suffix, but the strict length
            // test below stops it from matching any child.
            if (tmp1.length() < plusLen) {
                continue;
            }
            if (!this.currentPath.equals(tmp1.substring(0, plusLen))) {
                continue;
            }

            currentDeactive.add(tmp1.substring(plusLen));
        }


        for (int i = 0; i < this.folderItems.size(); i++) {
            String fullEntry = ((FolderItem) this.folderItems.get(i)).getName() + "/";
            int len = fullEntry.length();
            int count = 0;


            for (int j = 0; j < currentDeactive.size(); j++) {
                String tmp1 = (String) currentDeactive.get(j);

                if (tmp1.length() <= len) {
                    continue;
                }


                if (!fullEntry.equals(tmp1.substring(0, len))) {
                    continue;
                }
                count++;
            }
            int fullLen = 0;
            String childPath = this.currentPath + fullEntry;




            for (int j = 0; j < this.playlistPaths.size(); j++) {
                String tmp1 = (String) this.playlistPaths.get(j);

                if (tmp1.length() <= childPath.length()) {
                    continue;
                }


                if (!childPath.equals(tmp1.substring(0, childPath.length()))) {
                    continue;
                }
                fullLen++;
            }

            if(this.folderAdapter.checkedStates.get(i))
                ((FolderItem) this.folderItems.get(i)).setFileCount("F:" + String.valueOf(fullLen - count) + "/" + String.valueOf(fullLen));
            else
                ((FolderItem) this.folderItems.get(i)).setFileCount("F:" + 0 + "/" + String.valueOf(fullLen));
        }
    }
    /**
     * Counts the media files below each child, and those lying under a deactivated folder. If the
     * child itself is unchecked, its own "a/" entry matches every file, so it shows "M:0/n". The
     * break counts each file once even when several deactivated folders contain it.
     */
    public void updateMediaCounts() {


        ArrayList currentDeactive = new ArrayList();
        ArrayList currentMedia = new ArrayList();

        int plusLen = this.currentPath.length();

        for (int i = 0; i < this.deactiveFolderFullList.size(); i++) {

            String tmp1 = (String) this.deactiveFolderFullList.get(i);


            if (tmp1.length() < plusLen) {
                continue;
            }
            if (!this.currentPath.equals(tmp1.substring(0, plusLen))) {
                continue;
            }

            currentDeactive.add(tmp1.substring(plusLen));
        }


        for (int i = 0; i < this.allMediaPaths.size(); i++) {

            String tmp1 = (String) this.allMediaPaths.get(i);

            if (tmp1.length() < plusLen) {
                continue;
            }
            if (!this.currentPath.equals(tmp1.substring(0, plusLen))) {
                continue;
            }

            currentMedia.add(tmp1.substring(plusLen));
        }


        for (int i = 0; i < this.folderItems.size(); i++) {
            String fullEntry = ((FolderItem) this.folderItems.get(i)).getName() + "/";
            int len = fullEntry.length();
            int count = 0;
            int fullLen=0;

            for (int j = 0; j < currentMedia.size(); j++) {
                String tmp1 = (String) currentMedia.get(j);


                if (tmp1.length() <= len) {


                    continue;
                }


                if (!fullEntry.equals(tmp1.substring(0, len))) {

                    continue;
                }
                fullLen++;

                int len2 = tmp1.length();
                for (int k = 0; k < currentDeactive.size(); k++) {

                    String deac = (String) currentDeactive.get(k);

                    if (len2 > deac.length() &&
                            deac.equals(tmp1.substring(0, deac.length()))) {

                        count++;
                        break;
                    }

                }
            }


            ((FolderItem) this.folderItems.get(i)).setMediaCount("M:" + String.valueOf(fullLen - count) + "/" + String.valueOf(fullLen));

        }
    }



    /**
     * Compares each visible row with the lists, using sets taken before the loop. Unchecked rows
     * not yet in deactiveFolderList are added, and checked rows found there are removed from both
     * lists. Rows of other levels are untouched.
     */
    public void syncDeactiveFolders()
    {
        HashSet deactiveSet = new HashSet(this.deactiveFolderList);
        HashSet deactiveSetFull = new HashSet(this.deactiveFolderFullList);
        for (int i = 0; i < this.folderListView.getCount(); i++) {

            String childPath = this.currentPath + ((FolderItem) this.folderItems.get(i)).getName() + "/";
            if (!this.folderAdapter.isChecked(i)) {

                if (!deactiveSet.contains(childPath)) {
                    this.deactiveFolderList.add(childPath.trim());

                    if (!deactiveSetFull.contains(childPath)) {
                        this.deactiveFolderFullList.add(childPath.trim());
                    }
                }
            } else if (deactiveSet.contains(childPath)) {
                this.deactiveFolderList.remove(childPath.trim());


                if (deactiveSetFull.contains(childPath)) {
                    this.deactiveFolderFullList.remove(childPath.trim());
                }
            }
        }
    }
}
