/*
 * Opens the manual list and other screens that carry explanation overlays, and checks what each
 * tap shows. Overlays are children of the root layout rlRoot tagged ExplainOverlay plus an id, and
 * layers collects them; dialog explanations are read through getExplainDialog. Two tests start a
 * screen twice and show that an overlay seen once does not come back, so the second start depends
 * on the first having run.
 */
package com.galratix.BatchMP3VideoConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The manual, the tips and the licence. */
@RunWith(RobolectricTestRunner.class)
public class ManualTest {

    private manual_list manual;

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
        // setup brings the activity to the resumed state, and idling lets posted work finish
        // before rows are tapped.
        manual = Robolectric.buildActivity(manual_list.class).setup().get();
        TestEnv.idle();
    }

    /** Five rows; rows 3 and 4 lay text and picture under id 100, the next tap clears the last; a tapped row turns grey. */
    @Test
    public void manualRowsShowCommentOverlays() {
        ListView list = manual.findViewById(R.id.listView);
        assertEquals(5, list.getAdapter().getCount());
        tap(2);
        // Index 2 is the third row; the second child of its overlay is the picture.
        assertEquals(R.drawable.manual008_comment, imageId(layers(manual, 100).get(1)));
        tap(3);
        List<View> shown = layers(manual, 100);
        // Tapping the next row cleared the previous overlay, leaving only this row's text and
        // picture.
        assertEquals(2, shown.size());
        assertEquals(R.drawable.manual009_no_comment, imageId(shown.get(1)));
        // The tapped row's text is now grey.
        assertEquals(ContextCompat.getColor(manual, R.color.gray),
                ((TextView) list.getChildAt(3).findViewById(R.id.txt)).getCurrentTextColor());
    }

    @Test
    public void imageRowsPageThroughPictures() {
        tap(1);
        Dialog dialog = manual.getExplainDialog().getDialog();
        // The picture is the first child of the dialog's content view.
        ImageView image = (ImageView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int id : new int[]{R.drawable.explain030_choose1, R.drawable.explain031_choose2, R.drawable.explain032_choose3}) {
            assertTrue(dialog.isShowing());
            assertEquals(id, shadowOf(image.getDrawable()).getCreatedFromResId());
            // Each tap moves to the next picture, and the tap on the third closes the dialog.
            image.performClick();
            TestEnv.idle();
        }
        assertFalse(dialog.isShowing());
    }

    @Test
    public void lastRowOpensLicence() {
        tap(4);
        // The licence dialog is found by its fragment tag.
        DialogFragment licence = (DialogFragment) manual.getSupportFragmentManager().findFragmentByTag("LicenseDialogFragment");
        assertTrue(licence.getDialog().isShowing());
        WebView web = licence.getDialog().findViewById(R.id.web);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
    }

    /** The main screen's button explanation comes on the first start only (id 0). */
    @Test
    public void mainShowsButtonExplanationOnce() {
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling for 1500 ms lets the delayed explanation appear.
        TestEnv.idleFor(1500);
        assertTrue(first.getExplainDialog().getDialog().isShowing());
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestEnv.idleFor(1500);
        // The second start makes no explanation dialog at all, so getExplainDialog returns null.
        assertNull(second.getExplainDialog());
    }

    @Test
    public void settingsInfoShowsVersionAndFinishesOnTap() {
        // The info action is passed as an extra of the starting intent.
        TraActivity tra = Robolectric.buildActivity(TraActivity.class,
                new Intent(manual, TraActivity.class).putExtra("action", "actionInfo")).setup().get();
        View info = layers(tra, 100).get(0);
        assertTrue(((TextView) ((ViewGroup) info).getChildAt(0)).getText().toString()
                .startsWith("(" + tra.getString(R.string.setting_info_version) + ":" + TraActivity.getAppVersionName(tra) + ")"));
        info.performClick();
        // A tap on the info overlay finishes the activity.
        assertTrue(tra.isFinishing());
    }

    /** The play list's first-visit image shows once (id 28); its tap brings the text tip (id 29). */
    @Test
    public void overlayShownOnceById() {
        mainActivity_listPlayList first = Robolectric.buildActivity(mainActivity_listPlayList.class).setup().get();
        TestEnv.idle();
        ((ViewGroup) layers(first, 28).get(0)).getChildAt(0).performClick();
        assertTrue(layers(first, 28).isEmpty());
        assertEquals(1, layers(first, 29).size());
        mainActivity_listPlayList second = Robolectric.buildActivity(mainActivity_listPlayList.class).setup().get();
        TestEnv.idle();
        assertTrue(layers(second, 28).isEmpty());
    }

    private void tap(int row) {
        ListView list = manual.findViewById(R.id.listView);
        shadowOf(list).performItemClick(row);
        TestEnv.idle();
    }

    private static List<View> layers(Activity activity, int id) {
        ViewGroup root = activity.findViewById(R.id.rlRoot);
        List<View> found = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            // Only direct children of rlRoot are searched, and the tag is compared with equals, so
            // views without a tag never match.
            if (("ExplainOverlay" + id).equals(root.getChildAt(i).getTag())) found.add(root.getChildAt(i));
        }
        return found;
    }

    private static int imageId(View layer) {
        // The image is the first child of an overlay layer, and its drawable records the resource
        // it came from.
        return shadowOf(((ImageView) ((ViewGroup) layer).getChildAt(0)).getDrawable()).getCreatedFromResId();
    }
}
