/*
 * Robolectric tests that drive TraActivity through its "action" extra, the SettingPrefActivity
 * screen and the ads consent dialog that MainActivity shows. Each test starts from TestEnv.setUp,
 * builds fresh activities with Robolectric and idles the main looper so that posted work runs. It
 * then checks the default shared preferences, ConsentInformation's status and what is shown. The
 * tra and settings helpers each build one activity and idle once. consentDialog picks the consent
 * dialog out of everything shown by matching its message, and answerConsent clicks one of that
 * dialog's buttons.
 */
package com.galratix.BatchMP3VideoConverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;

import androidx.fragment.app.DialogFragment;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import billing.BillingStore;

/** The settings screen, the dialogs of TraActivity and the ads consent. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Set anew before each test; it supplies string resources, the default preferences and the
     * shadow's queue of started activities.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = TestEnv.setUp();
    }

    /** Each dialog stores the value its tapped row maps to, finishes, and the summary shows the value. */
    @Test
    public void dialogsSaveChoiceAndSummaryShowsIt() {
        SettingPrefActivity settings = settings();
        // Each row holds the action extra, the index of the dialog row to click, the preference
        // key, the value expected in storage and the summary text expected. For example, the first
        // row clicks row 3 of the resolution dialog, expects Integer 1280 under "resolution" and
        // the summary "1280". getAll keeps the stored type, so a String "1280" would fail the
        // check.
        Object[][] cases = {
                {"actionResolution", 3, "resolution", 1280, "1280"},
                {"actionAudioBitrate", 7, "toBitrate", 320, "320"},
                {"actionMonoOrStereo", 1, "toMonoOrStereo", "mono", app.getString(R.string.alertDialog_setting_item_MonoOrStereoMono)},
                {"actionMp3OrM4a", 1, "toMp3OrM4a", "m4a", "m4a"}};
        for (Object[] c : cases) {
            TraActivity tra = tra((String) c[0]);
            // Each pass builds a new TraActivity, so the latest dialog is the one that activity
            // just opened.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem((Integer) c[1]);
            // Lets the click's posted work run, such as saving and finishing, before the checks
            // read its effects.
            TestEnv.idle();
            assertEquals(c[3], PreferenceManager.getDefaultSharedPreferences(app).getAll().get(c[2]));
            assertTrue(tra.isFinishing());
            // The settings screen was built before the loop and is never rebuilt, so this expects
            // the open screen to follow preference changes.
            assertEquals(c[4], settings.findPreference((String) c[2]).getSummary().toString());
        }
        // Rebuilt after a rotation, the screen shows the same values.
        ActivityController<SettingPrefActivity> turned = Robolectric.buildActivity(SettingPrefActivity.class).setup();
        // recreate tears the activity down and builds it again, as a configuration change does.
        turned.recreate();
        TestEnv.idle();
        assertEquals("1280", turned.get().findPreference("resolution").getSummary().toString());
        // Back on the main screen the chosen format stays for the next conversion.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("m4a", PreferenceManager.getDefaultSharedPreferences(app).getString("toMp3OrM4a", ""));
    }

    @Test
    public void shareOpensChooserWithStoreLink() {
        TraActivity tra = tra("actionShare");
        // The chooser is the first activity started; it wraps the send intent under EXTRA_INTENT.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        assertEquals("[Android]" + app.getString(R.string.app_name), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.galratix.BatchMP3VideoConverter"));
        assertTrue(tra.isFinishing());
    }

    @Test
    public void closingUsefulTipsFinishesTraActivity() {
        TraActivity tra = tra("actionUseful");
        // Unlike the dialog actions, the tips are a DialogFragment tagged "DialogFragment", and
        // TraActivity stays open until its positive button is pressed.
        DialogFragment tips = (DialogFragment) tra.getSupportFragmentManager().findFragmentByTag("DialogFragment");
        assertTrue(tips.getDialog().isShowing());
        assertFalse(tra.isFinishing());
        ((AlertDialog) tips.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestEnv.idle();
        assertTrue(tra.isFinishing());
    }

    @Test
    public void unknownActionOpensNothing() {
        // "actionNone" matches no handled action, so nothing may be shown, started or added, and
        // the activity must not finish.
        TraActivity tra = tra("actionNone");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(tra.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(tra.isFinishing());
    }

    /** The start asks while the status is unknown and no purchase is recorded, and stores the answer. */
    @Test
    public void startAsksForConsentUntilAnswered() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Throws a NullPointerException if the first start showed no consent dialog, because
        // consentDialog then returns null.
        answerConsent(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        // Clears the recorded dialogs so that the check after the second start sees only dialogs
        // that start showed.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(consentDialog());
    }

    /** The reset entry shows only with a known status and no purchase; a click sets UNKNOWN and asks again. */
    @Test
    public void consentEntryVisibilityRule() {
        // With a fresh environment the status is still unknown, so the entry must be absent.
        assertNull(settings().findPreference("resetAdsConsent"));
        ConsentInformation.getInstance(app).setConsentStatus(ConsentStatus.PERSONALIZED);
        Preference entry = settings().findPreference("resetAdsConsent");
        // Calls the listener directly instead of tapping a view. The reset must open the consent
        // dialog again, which answerConsent then needs.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(app).getConsentStatus());
        answerConsent(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        assertNotNull(settings().findPreference("resetAdsConsent"));
        BillingStore.recordPurchase(app, "noads");
        // The purchase is only recorded in BillingStore's file; billingActivity is started before
        // the settings screen is expected to hide the entry.
        Robolectric.buildActivity(billingActivity.class).setup();
        assertNull(settings().findPreference("resetAdsConsent"));
    }

    private AlertDialog consentDialog() {
        // Scans every dialog shown, because other alert dialogs may be open. Only one that is
        // still showing and whose message equals consent_message counts; otherwise the result is
        // null.
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && app.getString(R.string.consent_message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private void answerConsent(int button) {
        consentDialog().getButton(button).performClick();
        TestEnv.idle();
    }

    private SettingPrefActivity settings() {
        SettingPrefActivity settings = Robolectric.buildActivity(SettingPrefActivity.class).setup().get();
        TestEnv.idle();
        return settings;
    }

    private TraActivity tra(String action) {
        TraActivity tra = Robolectric.buildActivity(TraActivity.class,
                new Intent(app, TraActivity.class).putExtra("action", action)).setup().get();
        TestEnv.idle();
        return tra;
    }
}
