/*
 * Drives the billing screen and the main screen under Robolectric to check how a recorded no-ads
 * purchase, the counters in default shared preferences and the rating prompt change what is shown
 * and which analytics events are logged. Each test seeds preferences or BillingStore first, then
 * builds the main screen with start() or cycles it with resume(), both followed by a TestEnv wait
 * before asserting. The rating prompt is found by its view tag under rlRoot and answered by
 * tapping a child of its first child.
 */
package com.galratix.BatchMP3VideoConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;

import billing.BillingStore;
import check.AdsDisabledCheck;

/** The no-ads purchase, the ad views, analytics and the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class BillingAdsTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Set by start(); resume() and pressToAudio() need start() to have run first.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void billingScreenOffersNoAdsAndBuyLeavesItFree() {
        billingActivity billing = Robolectric.buildActivity(billingActivity.class).setup().get();
        TestEnv.idle();
        assertEquals(app.getString(R.string.view_billing_yourOption_free), TestEnv.text(billing, R.id.txYourOptionList));
        // The shown price must match whatever BillingStore reports for "noads", so no amount is
        // fixed in the test.
        assertEquals(new BillingStore(app).getPrice("noads"), TestEnv.text(billing, R.id.txPriceNoAds));
        // Called directly with a null view; afterwards the screen still offers the free option and
        // keeps ll1 visible.
        billing.btnClick_buyNoAds(null);
        TestEnv.idle();
        assertEquals(app.getString(R.string.view_billing_yourOption_free), TestEnv.text(billing, R.id.txYourOptionList));
        assertEquals(View.VISIBLE, billing.findViewById(R.id.ll1).getVisibility());
        // getBoolean defaults to true here, so this passes only if "isNoAds" was stored as false,
        // not merely left absent.
        assertFalse(prefs.getBoolean("isNoAds", true));
        assertFalse(AdsDisabledCheck.isDisabled());
    }

    @Test
    public void freshInstallShowsAds() {
        start();
        ViewGroup banner = main.get().findViewById(R.id.adView);
        assertTrue(banner.isShown());
        // The banner must hold a visible child view, not just be shown itself.
        assertTrue(banner.getChildAt(0).isShown());
        assertEquals(View.GONE, main.get().findViewById(R.id.adView2).getVisibility());
    }

    @Test
    public void recordedPurchaseHidesAdsAndLogsNothing() {
        BillingStore.recordPurchase(app, "noads");
        // A nonzero conversion counter gives the main screen something it could log; with the
        // purchase recorded, events() must still be empty.
        prefs.edit().putLong("totalV2aCounter", 3).commit();
        billingActivity billing = Robolectric.buildActivity(billingActivity.class).setup().get();
        TestEnv.idle();
        assertEquals(app.getString(R.string.view_billing_yourOption_noAds), TestEnv.text(billing, R.id.txYourOptionList));
        start();
        assertEquals(View.GONE, main.get().findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, main.get().findViewById(R.id.adView2).getVisibility());
        // GONE alone isn't enough: no ad view may have been added into the banner either.
        assertEquals(0, ((ViewGroup) main.get().findViewById(R.id.adView)).getChildCount());
        assertTrue(events().isEmpty());
    }

    /** Without the ad areas the bar stays at the bottom and the buttons keep their place on the screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void noAdsScreenKeepsItsControls() throws Exception {
        BillingStore.recordPurchase(app, "noads");
        MainActivity activity = TestEnv.open(TestEnv.media("Movies/clip.mp4", 1).getPath() + "\n", "");
        // Native graphics mode gives real layout sizes, so the root's height equals the bottom
        // bar's bottom edge only when nothing takes space below the bar.
        assertEquals(activity.findViewById(R.id.rlRoot).getHeight(), activity.findViewById(R.id.llBottomBar).getBottom());
        for (int id : new int[]{R.id.tl1, R.id.btnVideo2Audio, R.id.btnVideo2Video}) {
            View button = activity.findViewById(id);
            Rect onScreen = new Rect();
            // getGlobalVisibleRect is false when the view is wholly off screen, and a visible
            // height below the view's own height means part of it is cut off.
            assertTrue(button.getGlobalVisibleRect(onScreen) && onScreen.height() == button.getHeight() && button.getHeight() > 0);
        }
        // One text line means the menu button's label is not wrapped.
        assertEquals(1, ((Button) activity.findViewById(R.id.bMenu)).getLineCount());
    }

    /** One event per band and kind; a band jumped over (3 to 12 skips 5) is never sent. */
    @Test
    public void milestoneBandsFireOnceAndSkippedBandsNever() {
        prefs.edit().putLong("totalA2aCounter", 3).commit();
        start();
        prefs.edit().putLong("totalA2aCounter", 12).commit();
        resume();
        resume();
        // Counter 3 falls in the band starting at 1 and 12 in the band starting at 10; the second
        // resume with 12 still stored adds nothing, so each band is sent once.
        assertEquals(Arrays.asList("fbEvent_count_a2a_00000001", "fbEvent_count_a2a_00000010"), events());
    }

    @Test
    public void ratingPromptRateOpensStorePage() {
        // 31 is above the 30 threshold, and one start-and-press round takes a rating count of 7
        // past 7, so the prompt shows on the first press.
        prefs.edit().putLong("totalV2vCounter", 31).putLong("ratingCount", 7).commit();
        start();
        answer(pressToAudio(), 1);
        // Answering rate must start an ACTION_VIEW for the app's store page and log the rate
        // event.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.galratix.BatchMP3VideoConverter", store.getDataString());
        assertTrue(events().contains("fbEvent_askForRating_rate"));
    }

    /** Armed above 30 conversions, shown once the counter is above 7; later restarts the count, no ends it. */
    @Test
    public void ratingThresholds() {
        prefs.edit().putLong("totalV2vCounter", 30).putLong("ratingCount", 7).commit();
        start();
        // At exactly 30 the prompt isn't armed, and ratingCount stays at 7, so the count only
        // moves once armed.
        assertNull(pressToAudio());
        assertEquals(7, prefs.getLong("ratingCount", 0));
        prefs.edit().putLong("totalV2vCounter", 31).putLong("ratingCount", 6).commit();
        resume();
        // From 6 each resume-and-press round adds one: the first reaches 7, not above 7, so
        // nothing shows; the second reaches 8 and shows the prompt.
        assertNull(pressToAudio());
        resume();
        answer(pressToAudio(), 2);
        resume();
        // After later the count restarts: one more round leaves it at 1 and shows nothing.
        assertNull(pressToAudio());
        assertEquals(1, prefs.getLong("ratingCount", 0));
        prefs.edit().putLong("ratingCount", 7).commit();
        resume();
        // Back at 7 the next round shows the prompt again; after no, the following round shows
        // nothing.
        answer(pressToAudio(), 3);
        resume();
        assertNull(pressToAudio());
    }

    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        TestEnv.idleFor(1500);
    }

    private void resume() {
        // A pause-resume cycle is what makes the main screen act on counters changed in
        // preferences, which the milestone and rating tests rely on.
        main.pause().resume();
        TestEnv.idleFor(1500);
    }

    private View pressToAudio() {
        main.get().findViewById(R.id.btnVideo2Audio).performClick();
        TestEnv.idle();
        // null means no prompt is present; the tag is how the test finds it.
        return main.get().findViewById(R.id.rlRoot).findViewWithTag("RatingDialog4444");
    }

    /** Taps the prompt's button: 1 rate, 2 later, 3 no, 4 mail. */
    private static void answer(View prompt, int button) {
        assertNotNull(prompt);
        ((ViewGroup) ((ViewGroup) prompt).getChildAt(0)).getChildAt(button).performClick();
        TestEnv.idle();
    }

    private List<String> events() {
        // Events logged so far, in logging order; tests compare the whole list, so any extra event
        // fails them.
        return FirebaseAnalytics.getInstance(app).getLoggedEvents();
    }
}
