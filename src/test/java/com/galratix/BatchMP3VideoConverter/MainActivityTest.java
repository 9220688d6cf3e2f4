/*
 * Starts MainActivity with nothing chosen and checks the first screen. The first row of table tl1
 * holds the three choose buttons in order, the menu button is shown, and table tl2 is invisible.
 */
package com.galratix.BatchMP3VideoConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsAndShowsItsButtons() throws Exception {
        TestEnv.setUp();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The condition is never true, so this only lets 600 ms pass before the views are read;
        // its result is ignored.
        TestEnv.run(() -> false, 600);
        TableRow choose = (TableRow) ((android.view.ViewGroup) activity.findViewById(R.id.tl1)).getChildAt(0);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < choose.getChildCount(); i++) {
            assertTrue(choose.getChildAt(i).isShown());
            texts.append(((TextView) choose.getChildAt(i)).getText()).append('|');
        }
        assertEquals("Choose video|Choose audio|Choose file|", texts.toString());
        assertTrue(activity.findViewById(R.id.bMenu).isShown());
        // nothing chosen yet: no conversion or output buttons
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.tl2).getVisibility());
    }
}
