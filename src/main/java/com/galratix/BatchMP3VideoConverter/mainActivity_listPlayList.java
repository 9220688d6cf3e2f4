/*
 * Lists media files and folder entries for the current audio or video mode, sorted by path, with a
 * check box on each row, and lets the user pick rows before leaving the screen. On create,
 * loadPreferences reads per-mode SharedPreferences, and the loaders then build the rows, skipping
 * the hidden folders stored in deactiveFolderFull. updateSelection checks every row except those
 * whose path is in uncheckedPaths. The OK button and a row tap both save the list: saveList writes
 * the text files and updates uncheckedPaths, and savePlayList then stores uncheckedPaths. Both
 * then raise flagLoadFilesChanged, show a spinner and post finishTask on the handler.
 */
package com.galratix.BatchMP3VideoConverter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import app.work.stats.ExplainOverlay;
import app.work.stats.FolderEntry;
import app.work.stats.MediaItem;
import prefs.PrefFlags;
import storage.AppFiles;

public class mainActivity_listPlayList extends Activity {
	
	private ListView listView;
	private MediaItemAdapter adapter;
	private ProgressDialog progressDialog;
	private ToggleButton toggleAll;
	private Activity activity;

	private List items=new ArrayList();
	/**
	 * Paths to leave unchecked. Saved per mode
	 * under "playPlayListUnchecked" + "Audio"/"Video".
	 */
	private List uncheckedPaths=new ArrayList();	// 「チェックされていない」アイテムたち
	/**
	 * Read from "deactiveFolder_" plus the mode suffix, one folder per line.
	 */
	private ArrayList deactiveFolders=new ArrayList();		// 非表示にするフォルダたち
	/**
	 * Read from "deactiveFolderFull_" plus the mode suffix and passed to both
	 * MediaItem.loadMediaItems and FolderEntry.loadFolders in onCreate.
	 */
	private ArrayList deactiveFolderFull=new ArrayList();	//　非表示にしたフォルダたち
	
	private Handler handler;
	/**
	 * Set from "flagAudio" in loadPreferences; it picks the "Audio" or "Video" suffix for every
	 * per-mode key.
	 */
	private boolean audioMode=false;
	/**
	 * Empty after OK, or the tapped row's path after a row tap; savePlayList stores it as
	 * "aFileMediaPath".
	 */
	private String lastFilePath="";
	
	public mainActivity_listPlayList() {
		// A no-argument Handler binds to the looper of the thread that constructs the activity,
		// and finishTask and refreshTask run on that thread.
		handler = new Handler();
	}

	// 設定ファイルの読み込み
	private void loadPreferences(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// フラグ
		String audioMode_s;
		// The assignment inside the condition sets the field too. Example: flagAudio true gives
		// the keys "playPlayListUncheckedAudio", "deactiveFolder_Audio" and
		// "deactiveFolderFull_Audio".
		if(audioMode=prefs.getBoolean("flagAudio",false)) audioMode_s="Audio"; else audioMode_s="Video";
		// プレイリストでチェックされていないファイルたち
		String items_chk=prefs.getString("playPlayListUnchecked"+audioMode_s,"");
		HashSet duplicatedCheck=new HashSet();	// 重複チェックのため
		// An empty or missing value leaves uncheckedPaths empty, and updateSelection then checks
		// every row.
		if(items_chk.equals("")==false){	// 存在しない場合もあり
			String[] savedPaths=items_chk.split("\n");
			for(int i=0;i<savedPaths.length;i++){
				// Blank or whitespace-only lines are skipped; duplicates keep only their first
				// occurrence, compared untrimmed.
				if(savedPaths[i].trim().equals(""))continue;	
				if(duplicatedCheck.contains(savedPaths[i])==false){
					duplicatedCheck.add(savedPaths[i]);	//同じファイルを登録しないよう、重複チェックを行う
					uncheckedPaths.add(savedPaths[i]);	// 存在しない場合もあり
				}
			}
		}
		
		// 非表示にするフォルダたちを読み込み
		String deactiveFolder=prefs.getString("deactiveFolder_"+audioMode_s,"");
		if(deactiveFolder.equals("")==false){	// 存在しない場合もあり
			String[] folders=deactiveFolder.split("\n");
			for(int i=0;i<folders.length;i++){
				// Unlike the unchecked paths, these lines are neither filtered for blanks nor
				// de-duplicated.
				deactiveFolders.add(folders[i]);	// 存在しない場合もあり
			}
		}
		
		// 非表示にしたフォルダたちのリストを読み込み
		String savedFullFolders=prefs.getString("deactiveFolderFull_"+audioMode_s,"");
		if(savedFullFolders.equals("")==false){	// 存在しない場合もあり
			String[] fullFolders=savedFullFolders.split("\n");
			for(int i=0;i<fullFolders.length;i++){
				this.deactiveFolderFull.add(fullFolders[i]);	// 存在しない場合もあり
			}
		}
	}
	
	private void savePreferenceFlags(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("flagAudioLast", audioMode);
		editor.putBoolean("flagFileLast", false);
		// commit writes synchronously, so the flags are stored before saveList goes on to write
		// files.
		editor.commit();
	}
	
	/**
	 * Writes the checked paths to fileName and updates uncheckedPaths to match the list on screen.
	 * Returns false, writing nothing, when no row is checked.
	 */
	private boolean saveList(String fileName){
		StringBuilder sb=new StringBuilder();	// チェックあり
		StringBuilder sbDone=new StringBuilder();		// disabled rows, for the done file
		
		// Seeded from uncheckedPaths so each row's membership test is a set lookup. Example:
		// "/a.mp3" is listed and its row is now checked, so it is removed from both; an unchecked
		// "/b.mp3" that is not listed is appended.
		HashSet duplicatedCheck=new HashSet(uncheckedPaths);	// 重複チェックのため
		for(int i=0;i<listView.getCount();i++){
			// A disabled row goes only to the done file, whatever its check state, and never
			// changes uncheckedPaths.
			if(adapter.isItemEnabled(i)==false){
				sbDone.append(((MediaItem)adapter.getItem(i)).path).append("\n");	// 使用できないものは無条件で記録
			}else{
				if(adapter.isChecked(i)){
					sb.append(((MediaItem)adapter.getItem(i)).path).append("\n");
					if(duplicatedCheck.contains(((MediaItem)adapter.getItem(i)).path)){
						uncheckedPaths.remove(((MediaItem)adapter.getItem(i)).path.trim());	
						duplicatedCheck.remove(((MediaItem)adapter.getItem(i)).path.trim());
					}
				}else{	// チェックが外されたものはチェックなしリストに記録
					if(duplicatedCheck.contains(((MediaItem)adapter.getItem(i)).path)==false){	// 未登録のもののみ登録
						uncheckedPaths.add(((MediaItem)adapter.getItem(i)).path.trim());	
						duplicatedCheck.add(((MediaItem)adapter.getItem(i)).path.trim());
					}
				}
			}
		}
		// No enabled row is checked. The changes to uncheckedPaths made in the loop above stay in
		// memory even though nothing is written.
		if(sb.toString()==null || sb.toString().equals("")){
			Toast.makeText(getApplicationContext(),getString(R.string.toast_listPlayList_noPlayList),Toast.LENGTH_LONG).show();
			return false;
		}
		// The flags and both files are written only when at least one path was collected.
		savePreferenceFlags();
		// Each path ends in "\n"; for example, two checked rows give "/a\n/b\n".
		AppFiles.writeText("convertList/" + fileName, sb.toString(), false);

		// Rewritten on every successful save, and written empty when no row is disabled.
		AppFiles.writeText("convertList/tmpLastList_done.txt", sbDone.toString(), false);
		
		return true;
	}
	
	/**
	 * Stores uncheckedPaths one per line, the format loadPreferences splits on "\n".
	 */
	private void savePlayList(){
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		// Same suffix rule as loadPreferences, so the saved value is read back under the same key.
		String audioMode_s=audioMode==true ? "Audio" : "Video";

		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<uncheckedPaths.size();i++){
			sb.append(uncheckedPaths.get(i)).append("\n");
		}
		
		editor.putString("playPlayListUnchecked"+audioMode_s, sb.toString());
		editor.putString("aFileMediaPath", lastFilePath);
		editor.commit();
	}
	
	/**
	 * OK is hidden while no row is checked. Checked rows that are disabled count too, so OK can show
	 * with nothing to save; btnClick_ok then stops at saveList.
	 */
	private void updateOkButton(){
		int checkedNumber=0;
		for(int i=0;i<listView.getCount();i++){
			if(adapter.isChecked(i)) checkedNumber++;
		}
		if(checkedNumber==0){
			findViewById(R.id.btnOk).setVisibility(View.INVISIBLE);
		}else{
			findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
		}
		
	}
	
	
	
    // フォルダフィルターボタン
    public void btnClick_folderFilter (View v) {
    	// フォルダフィルターアクティビティを呼び出す
    	Intent intent = new Intent(this, mainActivity_listFolderFilter.class);
    	// With NO_HISTORY, the filter activity is not kept in the back stack once the user leaves
    	// it.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    	startActivity(intent);
    }
    
    // okボタン
    public void btnClick_ok (View v) {
    	// This must run before savePlayList, because saveList updates the uncheckedPaths that
    	// savePlayList stores. When it wrote nothing, its toast shows and the screen stays.
    	if (!saveList("tmpLastList_convert.txt")) return;
    	// OK stores an empty aFileMediaPath, while a row tap stores that row's path.
    	lastFilePath="";
    	// リストを保存し、フラグを上げて音楽を読み込むように指令
    	PrefFlags.putBoolean(activity,"flagLoadFilesChanged",true);	// 新たに音楽を読んでほしい
    	savePlayList();
		// 初期状態からプログレスダイアログをだそう
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// The spinner covers the screen until the posted finishTask ends the activity.
		progressDialog.setCancelable(true);
		progressDialog.show();
		// エンディング
		handler.postDelayed(finishTask,0);
    }

    
	// チェックなしリストにあるアイテム以外を選択状態にする
	public void updateSelection(){
		// 最初にアイテムリストすべてを選択状態にして、
		for(int i=0;i<listView.getCount();i++){
			// Every row starts checked. It is unchecked again only if its path exactly matches an
			// entry in uncheckedPaths. The cost is rows × entries.
			adapter.setChecked(i, true);
			
			// もしチェックなしリストに存在すれば選択をはずす
			for(int j=0;j<uncheckedPaths.size();j++){
				if(((MediaItem)adapter.getItem(i)).path.equals(uncheckedPaths.get(j))){
					adapter.setChecked(i, false);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout supplies listView, toggleButton and btnOk, all looked up below.
		setContentView(R.layout.my_list_item_single_choice_and_mediafilter);
		activity=this;
		
		// プログレスダイアログを用意
		if(progressDialog!=null && progressDialog.isShowing())progressDialog.dismiss();
		progressDialog = new ProgressDialog(this);

		
		// This must run first, because audioMode and deactiveFolderFull, both used by the loaders
		// below, are set here.
		loadPreferences();
		// 音楽ファイルを取得
		List fileItems=MediaItem.loadMediaItems(this, audioMode, deactiveFolderFull);
		List folderItems=FolderEntry.loadFolders(deactiveFolderFull);
		for(int i=0;i<folderItems.size();i++){	//　フォルダリストを追加
			// Each folder becomes a MediaItem carrying its name and path, so folders and files
			// share one adapter and one sort.
			fileItems.add(MediaItem.fromFolder(((FolderEntry)folderItems.get(i)).name,((FolderEntry)folderItems.get(i)).path));
		}
		folderItems.clear();
		// フォルダアイテムとファイルアイテムを同じリストに入れてパス順にソート
		Collections.sort(fileItems, new Comparator() {
			@Override
			public int compare(Object item1, Object item2) {
				return compareItems((MediaItem)item1,(MediaItem)item2);
			}
			public int compareItems(MediaItem item1, MediaItem item2){
				// String.compareTo compares UTF-16 code units, so uppercase sorts first:
				// "/Music/B" comes before "/Music/a", and a folder path comes before the files
				// inside it.
				return item1.path.compareTo(item2.path);
			}
		});
		// アダプタを
		adapter= new MediaItemAdapter(this, fileItems){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				super.onCheckedChanged(buttonView, isChecked);
				// After a check box changes, OK visibility is recomputed by counting checked rows.
				updateOkButton();
			}

		};
		// buttonを
        toggleAll = (ToggleButton)findViewById(R.id.toggleButton);
        // With no rows, the select-all toggle is hidden and the toast below reports that no media
        // was found.
        if(adapter.isEmpty()){
        	toggleAll.setVisibility(View.INVISIBLE);
        }else{
        	toggleAll.setVisibility(View.VISIBLE);
        }
		if(adapter.isEmpty()){
			Toast.makeText(getApplicationContext(),getString(R.string.toast_listPlayList_noMedia),Toast.LENGTH_SHORT).show();
		}

		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView adapterView, View view, int position, long id) {
				// The tapped row is checked first so its path is included in the written list; the
				// return value of saveList is not used on this path.
				if(adapter.isChecked(position)==false) adapter.setChecked(position, true);
				saveList("tmpLastList_convert.txt");
				lastFilePath=((MediaItem)adapter.getItem(position)).path;	// 選択したファイルを指定
				PrefFlags.putBoolean(activity,"flagLoadFilesChanged",true);	// 新たに音楽を読んでほしい
				savePlayList();
				
				// 初期状態からプログレスダイアログをだそう
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setCancelable(true);
				progressDialog.show();

				// エンディング
				handler.postDelayed(finishTask,0);
			}
			
		});
		
		// Redraws the list after 500 ms, unless onPause removes the task first.
		handler.postDelayed(refreshTask,500);	// ディレイを設けてリフレッシュ

		// Every row is checked, then any row whose path exactly matches an entry in uncheckedPaths
		// is unchecked.
		updateSelection();
		if(uncheckedPaths.isEmpty()){	// チェックなしリストが空ならすべて選択
			for(int i = 0 ; i < listView.getCount(); i++){
				adapter.setChecked(i, true);
			}
		}
		// Sets the initial OK visibility from the check states just applied.
		updateOkButton();
		
	}
	
	private Runnable refreshTask = new Runnable() {  
        public void run() {
            // リストを再描画
            adapter.notifyDataSetChanged();
            // invalidateViews rebuilds the visible rows, not only the data binding.
            listView.invalidateViews();
        }
    };

    private Runnable finishTask = new Runnable() {  
        public void run() {
            // 終わり
            finish();
        }
    };

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back does not call saveList or savePlayList, so check changes made on this screen are
		// not stored.
		if (keyCode == KeyEvent.KEYCODE_BACK) {	// 戻るボタンが押されたとき
			progressDialog.setMessage("");
			// 初期状態からプログレスダイアログをだそう
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.show();
			// エンディング
			handler.postDelayed(finishTask,0);
			//戻るボタンの既定の処理はさせない
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause(){
        super.onPause();
        // Removing the pending tasks means that a pause before finishTask runs leaves the activity
        // open.
        if(progressDialog!=null && progressDialog.isShowing())progressDialog.dismiss();
        if(adapter!=null && adapter.thumbnailThread!=null)adapter.thumbnailThread.cancel();
        handler.removeCallbacks(finishTask);
        handler.removeCallbacks(refreshTask);
 	}

	@Override
	protected void onResume(){
        super.onResume();
		// The adapter was built in onCreate, which always runs before onResume.
		if(adapter.isEmpty()){
			Toast.makeText(getApplicationContext(),getString(R.string.toast_listPlayList_noMedia),Toast.LENGTH_SHORT).show();
		}

    	// Shows explain image 28 on rlRoot; its onNext adds text overlay 29 with the start-playing
    	// hint.
    	new ExplainOverlay(this){
    		@Override
    		public void onNext() {
    			new ExplainOverlay(getHostActivity()).addText("4m","center",mainActivity_listPlayList.this.getString(R.string.explain029_playlist_startplaying),R.id.rlRoot,R.id.rlRoot,20,true,29);
    		}
    	}.showImage(R.id.rlRoot, R.drawable.explain028_playlist_system, R.drawable.explain028_playlist_system, false, 28);
	}

	
	public void togClick_alllist (View v) {
		// The toggle's new state is applied to every row, and then OK visibility is updated.
		boolean allChecked=((ToggleButton)v).isChecked();
		if(allChecked){
			for(int i=0;i<listView.getCount();i++){
				adapter.setChecked(i, true);
			}
		}else{
			for(int i=0;i<listView.getCount();i++){
				adapter.setChecked(i, false);
			}
		}
		updateOkButton();
	}

}
