/*
 * Short-lived settings screen that opens one dialog or action, chosen by the "action" string
 * extra, and then finishes. The four option dialogs load the current value from the default
 * SharedPreferences so they can show it in the title. Each offers a fixed list of choices, writes
 * the chosen value back under the same key, and finishes the activity when the dialog is dismissed
 * by a choice, Cancel or back. The info overlay, the share chooser and the UsefulDialog fragment
 * also end the activity when they close.
 */
package com.galratix.BatchMP3VideoConverter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.work.stats.ExplainOverlay;
import dialog.UsefulDialog;
import dialog.UsefulDialogListener;

public class TraActivity extends FragmentActivity
		implements UsefulDialogListener {
	/**
	 * Holds this activity for the ExplainOverlay constructor in showInfoDialog.
	 */
	private android.app.Activity activity;
	private int resolution=320;//解像度
	private int audioBitrate=128;//ビットレート
	private String audioFormat="mp3";//mp3orm4a
	private String channelMode="same";//monoorsterio
	
	/**
	 * Same flow as the other option dialogs: load the stored value, show it in a custom title,
	 * offer the choices with none preselected, save on click and then finish when the dialog is
	 * dismissed.
	 */
	private void showAudioBitrateDialog() {
		loadAudioBitrate();
        String[] items =
        {
                getString(R.string.alertDialog_setting_item_AudioBitrate32),
                getString(R.string.alertDialog_setting_item_AudioBitrate64),
                getString(R.string.alertDialog_setting_item_AudioBitrate96),
                getString(R.string.alertDialog_setting_item_AudioBitrate128),
                getString(R.string.alertDialog_setting_item_AudioBitrate160),
                getString(R.string.alertDialog_setting_item_AudioBitrate192),
                getString(R.string.alertDialog_setting_item_AudioBitrate256),
                getString(R.string.alertDialog_setting_item_AudioBitrate320)
        };
        View alertdialog_CustomTitle = getLayoutInflater().inflate(R.layout.alertdialog_custom_title, null);
        TextView titleView = (TextView)alertdialog_CustomTitle.findViewById(R.id.title);
        // The title shows the stored value, read just above, as a number; the list below starts
        // with no selection, which is what -1 requests.
        titleView.setText(getString(R.string.alertDialog_setting_title_audio_bitrate, Integer.valueOf(this.audioBitrate)));
        ArrayAdapter modeAdapter = new ArrayAdapter(getApplicationContext(), R.layout.alertdialog_custom_listitem_single, items);
        new android.app.AlertDialog.Builder(this).setCustomTitle(alertdialog_CustomTitle).setSingleChoiceItems(modeAdapter, -1, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(android.content.DialogInterface dialog, int which) {
                // The dialog index maps to the same order as the items array, e.g. which == 3
                // saves 128; the final else covers index 7 and saves 320.
                if (which == 0) {
                    TraActivity.this.saveAudioBitrate(32);
                } else if (which == 1) {
                    TraActivity.this.saveAudioBitrate(64);
                } else if (which == 2) {
                    TraActivity.this.saveAudioBitrate(96);
                } else if (which == 3) {
                    TraActivity.this.saveAudioBitrate(128);
                } else if (which == 4) {
                    TraActivity.this.saveAudioBitrate(160);
                } else if (which == 5) {
                    TraActivity.this.saveAudioBitrate(192);
                } else if (which == 6) {
                    TraActivity.this.saveAudioBitrate(256);
                } else {
                    TraActivity.this.saveAudioBitrate(320);
                }
                // Dismissing here triggers the dismiss listener, so a choice ends the activity
                // right after the value is saved.
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.alertDialog_common_cancel), null).show().setOnDismissListener(new android.content.DialogInterface.OnDismissListener()
        {
            // Registered on the dialog returned by show(), so it also runs for Cancel and back and
            // the activity never stays open behind a closed dialog.
            public void onDismiss(android.content.DialogInterface dialog) {
                TraActivity.this.finish();
            }
        });
    }

    private void showInfoDialog()
    {
        // The overlay replaces a dialog; its onClosed override finishes the activity the same way
        // the dismiss listeners do.
        new ExplainOverlay(activity) {
            public void onClosed() {
                super.onClosed();
                TraActivity.this.finish();
            }
        }.addText("4m", "left", "(" + getString(R.string.setting_info_version) + ":" + getAppVersionName(this) + ")\n\n" + getString(R.string.setting_thanks), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
    }

    /**
     * Offers "same", "mono" or "stereo", stored as those exact strings under "toMonoOrStereo".
     */
    private void showMonoOrStereoDialog() {
        loadMonoOrStereo();
        String[] items =
        {
                getString(R.string.alertDialog_setting_item_MonoOrStereoSame),
                getString(R.string.alertDialog_setting_item_MonoOrStereoMono),
                getString(R.string.alertDialog_setting_item_MonoOrStereoStereo)
        };
        View alertdialog_CustomTitle = getLayoutInflater().inflate(R.layout.alertdialog_custom_title, null);
        TextView titleView = (TextView)alertdialog_CustomTitle.findViewById(R.id.title);
        String channelModeLabel = "";
        // Turns the stored string back into its label; any value other than "mono" or "stereo" is
        // shown with the "same" label.
        if (this.channelMode.equals("mono")) {
            channelModeLabel = getString(R.string.alertDialog_setting_item_MonoOrStereoMono);
        } else if (this.channelMode.equals("stereo")) {
            channelModeLabel = getString(R.string.alertDialog_setting_item_MonoOrStereoStereo);
        } else {
            channelModeLabel = getString(R.string.alertDialog_setting_item_MonoOrStereoSame);
        }
        titleView.setText(getString(R.string.alertDialog_setting_title_monoOrStereo, channelModeLabel));
        ArrayAdapter modeAdapter = new ArrayAdapter(getApplicationContext(), R.layout.alertdialog_custom_listitem_single, items);
        new android.app.AlertDialog.Builder(this).setCustomTitle(alertdialog_CustomTitle).setSingleChoiceItems(modeAdapter, -1, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (which == 0) {
                    TraActivity.this.saveChannelMode("same");
                } else if (which == 1) {
                    TraActivity.this.saveChannelMode("mono");
                } else {
                    TraActivity.this.saveChannelMode("stereo");
                }
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.alertDialog_common_cancel), null).show().setOnDismissListener(new android.content.DialogInterface.OnDismissListener()
        {
            public void onDismiss(android.content.DialogInterface dialog) {
                TraActivity.this.finish();
            }
        });
    }

    private void showAudioFormatDialog() {
        loadAudioFormat();
        String[] items =
        {
                getString(R.string.alertDialog_setting_item_Mp3OrM4aMp3),
                getString(R.string.alertDialog_setting_item_Mp3OrM4aM4a)
        };
        View alertdialog_CustomTitle = getLayoutInflater().inflate(R.layout.alertdialog_custom_title, null);
        TextView titleView = (TextView)alertdialog_CustomTitle.findViewById(R.id.title);
        // Unlike the channel dialog, the title shows the stored string itself ("mp3" or "m4a"),
        // not a translated label.
        titleView.setText(getString(R.string.alertDialog_setting_title_mp3OrM4a, this.audioFormat));
        ArrayAdapter modeAdapter = new ArrayAdapter(getApplicationContext(), R.layout.alertdialog_custom_listitem_single, items);
        new android.app.AlertDialog.Builder(this).setCustomTitle(alertdialog_CustomTitle).setSingleChoiceItems(modeAdapter, -1, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (which == 0) {
                    TraActivity.this.saveAudioFormat("mp3");
                } else {
                    TraActivity.this.saveAudioFormat("m4a");
                }
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.alertDialog_common_cancel), null).show().setOnDismissListener(new android.content.DialogInterface.OnDismissListener()
        {
            public void onDismiss(android.content.DialogInterface dialog) {
                TraActivity.this.finish();
            }
        });
    }

    /**
     * Offers four resolutions; the index order matches the items array, e.g. which == 2 saves 720
     * and any other index past 1 and 2 saves 1280.
     */
    private void showResolutionDialog() {
        loadResolution();
        String[] items =
        {
                getString(R.string.alertDialog_setting_item_Resolution320),
                getString(R.string.alertDialog_setting_item_Resolution480),
                getString(R.string.alertDialog_setting_item_Resolution720),
                getString(R.string.alertDialog_setting_item_Resolution1280)
        };
        View alertdialog_CustomTitle = getLayoutInflater().inflate(R.layout.alertdialog_custom_title, null);
        TextView titleView = (TextView)alertdialog_CustomTitle.findViewById(R.id.title);
        titleView.setText(getString(R.string.alertDialog_setting_title_resolution, Integer.valueOf(this.resolution)));
        ArrayAdapter modeAdapter = new ArrayAdapter(getApplicationContext(), R.layout.alertdialog_custom_listitem_single, items);
        new android.app.AlertDialog.Builder(this).setCustomTitle(alertdialog_CustomTitle).setSingleChoiceItems(modeAdapter, -1, new android.content.DialogInterface.OnClickListener()
        {
            public void onClick(android.content.DialogInterface dialog, int which) {
                if (which == 0) {
                    TraActivity.this.saveResolution(320);
                } else if (which == 1) {
                    TraActivity.this.saveResolution(480);
                } else if (which == 2) {
                    TraActivity.this.saveResolution(720);
                } else {
                    TraActivity.this.saveResolution(1280);
                }
                dialog.dismiss();
            }
        }).setNegativeButton(getString(R.string.alertDialog_common_cancel), null)
            .show().setOnDismissListener(new android.content.DialogInterface
                .OnDismissListener()
        {
            @Override
            public void onDismiss(android
                                    .content.DialogInterface dialog)
            {
                TraActivity.this.finish();
            }
        });
    }

    /**
     * Builds a plain-text share with the app name and the store listing address for this package
     * and opens the system chooser.
     */
    private void shareApp() {
        String packageName = "com.galratix.BatchMP3VideoConverter";
        String text = "[Android]" + getString(R.string.app_name);
        String shareText = text + " " + "https://play.google.com/store/apps/details?id=" + packageName;
        ShareCompat.IntentBuilder sib = ShareCompat.IntentBuilder.from(this);
        sib.setChooserTitle(getString(R.string.setting_share) + ":" + getString(R.string.app_name));
        sib.setSubject(text);
        sib.setText(shareText);
        sib.setType("text/plain");
        sib.startChooser();
        // Finishes at once because the chooser opens as its own screen and this activity has
        // nothing left to show.
        finish();
    }

    /**
     * No callback here ends the activity; onDialogClosed does that when the UsefulDialogListener
     * side is told the dialog closed.
     */
    private void showUsefulDialog() {
        UsefulDialog da = new UsefulDialog();
        da.show(getSupportFragmentManager(), DialogFragment.class.getSimpleName());
    }

    /**
     * Returns the versionName of the running package, or an empty string when the package lookup
     * fails.
     */
    public static String getAppVersionName(Context context)
    {
        String versionName = "";
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * ビットレートをロードする
     */
    public void loadAudioBitrate() {
        // The default 128 matches the field's initial value, so the title reads the same before
        // anything has been saved.
        audioBitrate = PreferenceManager.getDefaultSharedPreferences(this).getInt("toBitrate", 128);
    }

    /**
     * モノラルorステレオをロードする
     */
    public void loadMonoOrStereo() {
        channelMode = PreferenceManager.getDefaultSharedPreferences(this).getString("toMonoOrStereo", "same");
    }

    /**
     * mp3orm4aをロードする
     */
    public void loadAudioFormat() {
        audioFormat = PreferenceManager.getDefaultSharedPreferences(this).getString("toMp3OrM4a", "mp3");
    }

    /**
     * 解像度をロードする
     */
    public void loadResolution() {
        resolution = PreferenceManager.getDefaultSharedPreferences(this).getInt("resolution", 320);
    }

    /**
     * commit writes synchronously, so the value is stored before the dialog is dismissed and the
     * activity finishes.
     */
    public void saveAudioBitrate(int bitrate) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putInt("toBitrate", bitrate);
        editor.commit();
    }

    public void saveChannelMode(String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putString("toMonoOrStereo", value);
        editor.commit();
    }

    public void saveAudioFormat(String value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putString("toMp3OrM4a", value);
        editor.commit();
    }

    public void saveResolution(int value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        android.content.SharedPreferences.Editor editor = sp.edit();
        editor.putInt("resolution", value);
        editor.commit();
    }

    /**
     * Callback from UsefulDialogListener that closes this activity along with the dialog.
     */
    @Override
    public void onDialogClosed() {
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tra);

        this.activity = this;
        Intent intent = getIntent();
        // Expects an "action" extra naming one of the seven entries checked below; each branch
        // opens exactly one screen or action.
        String action = intent.getStringExtra("action");
        if (action.equals("actionResolution")) {
            showResolutionDialog();
        } else if (action.equals("actionAudioBitrate")) {
            showAudioBitrateDialog();
        } else if (action.equals("actionMonoOrStereo")) {
            showMonoOrStereoDialog();
        } else if (action.equals("actionMp3OrM4a")) {
            showAudioFormatDialog();
        } else if (action.equals("actionUseful")) {
            showUsefulDialog();
        } else if (action.equals("actionShare")) {
            shareApp();
        } else if (action.equals("actionInfo")) {
            showInfoDialog();
        }
    }
}
