/*
 * Lists five manual topics, each with an image and a caption, and opens the matching help when a
 * row is tapped. The first two rows open an ExplainDialogFragment that pages through three image
 * resources passed in its arguments. The third and fourth rows show an ExplainOverlay text with id
 * 100 on rlRoot, and the fifth opens a license dialog. Before each tap is handled, overlay 100 is
 * removed, and the tapped caption turns gray. The last image dialog is kept so ExplainHost callers
 * can reach it through getExplainDialog.
 */
package com.galratix.BatchMP3VideoConverter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import app.work.stats.ExplainOverlay;
import app.work.stats.ImageTextAdapter;
import app.work.stats.ImageTextItem;

import explain.ExplainDialogFragment;
import explain.ExplainHost;

public class manual_list extends FragmentActivity implements ExplainHost {
	
	/**
	 * Kept so getExplainDialog can hand the open dialog to ExplainHost callers.
	 */
	private ExplainDialogFragment imageDialog;
	/**
	 * The five bitmaps are decoded once in onCreate, one per row, in display order.
	 */
	private Bitmap stepBitmap;
	private Bitmap folderBitmap;
	private Bitmap commentBitmap;
	private Bitmap noCommentBitmap;
	private Bitmap nothingBitmap;
	private Activity activity;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_list_item_single_choice);

		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setClickable(true);
		
		stepBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.manual001_step);
		folderBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.manual003_choose_folder);
		commentBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.manual008_comment);
		noCommentBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.manual009_no_comment);
		nothingBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.nothing);

		List imageTextItems = new ArrayList();

		ImageTextItem item1 = new ImageTextItem();
		item1.setImage(stepBitmap);
		item1.setText(getResources().getString(R.string.manual001_step));
		
		ImageTextItem item2 = new ImageTextItem();
		item2.setImage(folderBitmap);
		item2.setText(getResources().getString(R.string.manual003_choose_folder));

		ImageTextItem item3 = new ImageTextItem();
		item3.setImage(commentBitmap);
		item3.setText(getResources().getString(R.string.manual008_comment));

		ImageTextItem item4 = new ImageTextItem();
		item4.setImage(noCommentBitmap);
		item4.setText(getResources().getString(R.string.manual009_no_comment));

		ImageTextItem item5 = new ImageTextItem();
		item5.setImage(nothingBitmap);
		item5.setText(getResources().getString(R.string.manual010_about_this_app));

		imageTextItems.add(item1);
		imageTextItems.add(item2);
		imageTextItems.add(item3);
		imageTextItems.add(item4);
		imageTextItems.add(item5);
		
		ImageTextAdapter adapter = new ImageTextAdapter(this, imageTextItems){
	        @Override
	        public View getView(int position, View convertView, ViewGroup parent) {
	            return super.getView(position, convertView, parent);
	        }
		};
		
		activity=this;
		
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, final View view, int position, long id) {
				// Removes overlay id 100 left by an earlier tap on row 3 or 4 before showing new
				// help.
				clearExplain();
				// Makes the position 1-based: the first row, position 0, becomes 1.
				position++;
				if(position==1){
					imageDialog=new ExplainDialogFragment();
					ArrayList<Integer> imageIds=new ArrayList<Integer>();
					imageIds.add(R.drawable.explain000_button1);
					imageIds.add(R.drawable.explain000_button2);
					imageIds.add(R.drawable.explain000_button3);
					Bundle args=new Bundle();
					// The images are passed as a resource-id list under "imageIdArray" rather than
					// set on the fragment directly.
					args.putIntegerArrayList("imageIdArray",imageIds);
					imageDialog.setArguments(args);
					imageDialog.show(getSupportFragmentManager(), "" );
				}else if(position==2){
					imageDialog=new ExplainDialogFragment();
					ArrayList<Integer> imageIds=new ArrayList<Integer>();
					imageIds.add(R.drawable.explain030_choose1);
					imageIds.add(R.drawable.explain031_choose2);
					imageIds.add(R.drawable.explain032_choose3);
					Bundle args=new Bundle();
					args.putIntegerArrayList("imageIdArray",imageIds);
					imageDialog.setArguments(args);
					imageDialog.show(getSupportFragmentManager(), "" );
				}else if(position==3){
					ExplainOverlay ex=new ExplainOverlay(activity);
					ex.addText("4m","center",getString(R.string.manual008_comment1),R.id.rlRoot,R.id.rlRoot,20,true,100);
					ex.showComment();
				}else if(position==4){
					ExplainOverlay ex=new ExplainOverlay(activity);
					ex.addText("4m","center",getString(R.string.manual009_comment1),R.id.rlRoot,R.id.rlRoot,20,true,100);
					ex.showNoComment();
				}else if(position==5){
					LicenseDialogFragment licenseDialog=new LicenseDialogFragment();
					// Tagged with the class's simple name, while the image dialogs above use an
					// empty tag.
					licenseDialog.show(getSupportFragmentManager(),LicenseDialogFragment.class.getSimpleName());
				}
				((TextView)view.findViewById(R.id.txt)).setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray));
			}
		});
	}
	
	/**
	 * Static, so the fragment can be recreated without a reference to the enclosing activity.
	 */
	public static class LicenseDialogFragment extends DialogFragment {
	    /**
	     * Returned again if onCreateDialog is called more than once during this fragment's life,
	     * so the WebView is not inflated and loaded twice.
	     */
	    private Dialog cachedDialog;
	 
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        if (cachedDialog != null) {
	            return cachedDialog;
	        }
	 
	        final View contentView = View.inflate(getActivity(), R.layout.dialog_license, null);
	        final WebView webView = (WebView) contentView.findViewById(R.id.web);
	        // license.html is read from the app's assets folder.
	        webView.loadUrl("file:///android_asset/license.html");
	        return cachedDialog=new AlertDialog.Builder(getActivity())
	                .setTitle(getString(R.string.license))
	                .setView(contentView)
	                .create();
	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        cachedDialog = null;
	    }
	}
	
	private void clearExplain(){
        // Both calls target id 100 on rlRoot, the id used by the overlays for rows 3 and 4.
        ExplainOverlay.remove(this, R.id.rlRoot, 100);
        ExplainOverlay.remove(this, R.id.rlRoot, 100);
	}

	@Override
	public ExplainDialogFragment getExplainDialog(){
		// Null until row 1 or 2 is tapped; after that, the most recently created image dialog.
		return imageDialog;
	}
}
