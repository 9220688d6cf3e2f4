/*
 * Hosts the app's settings screen. The activity places a preference fragment, and that fragment's
 * onCreate stores itself in a static field and calls back into the activity. The activity then
 * inflates the preference XML, registers a listener on the default shared preferences and posts a
 * setup task. The activity's findPreference and addPreferencesFromResource forward to that
 * fragment, so they can only be used after the fragment's onCreate has run. The setup task
 * re-posts itself every 100 ms until the preferences can be found, then wires click handlers that
 * open other screens or outside apps and fills in summaries, and later preference changes refresh
 * those summaries.
 */
package com.galratix.BatchMP3VideoConverter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.galratix.BatchMP3VideoConverter.galratixSetting.SeekBarPreference;

import consent.ConsentReset;

/**
 * The preference fields below stay null until screenSetupTask looks them up, and updateSummaries
 * only writes a summary once its field is set.
 */
public class SettingPrefActivity extends PreferenceActivity {

	private SharedPreferences					prefs;
	private OnSharedPreferenceChangeListener	prefsListener;

	/**
	 * Static so the fragment can hand itself to the activity's lookup methods; a fragment created
	 * later, such as after recreation, overwrites it, and lookups then go to that newest fragment.
	 */
	public static SettingsFragment settingsFragment;
	/**
	 * Assigned only on a fresh start; after recreation it stays null, and the static field is what
	 * the lookups use.
	 */
	SettingsFragment fragment;

	private PreferenceScreen toBitratePref;

	private PreferenceScreen toMonoOrStereoPref;

	private PreferenceScreen toMp3OrM4aPref;

	private PreferenceScreen usefulPref;

	private PreferenceScreen noAdsPref;

	private PreferenceScreen reviewPref;

	private PreferenceScreen mailPref;

	private PreferenceScreen sharePref;

	private PreferenceScreen infoPref;

	private EditTextPreference suffixPref;

	private PreferenceScreen 		resetAdsConsentPref;

	/**
	 * Start values equal the defaults passed to the preference reads in updateSummaries, which
	 * overwrites them on each call.
	 */
	private int resolutionInt = 320;
	private int bitrateInt = 128;
	private String monoOrStereoString = "same";
	private String mp3OrM4aString = "mp3";

	Context context;
	
	private PreferenceScreen resolutionPref;

	private SeekBarPreference videoQualityPref;
	
	private PreferenceScreen privacyPolicyPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// commit() is asynchronous, so setupPreferences runs later, from the fragment's onCreate,
		// not from here. A recreated activity gets its fragment back in super.onCreate.
		if (savedInstanceState == null) {
			fragment = new SettingsFragment();
			getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			//各`Preference`の参照を取得
			settingsFragment = this;
			// settingsFragment must be assigned before this call, because setupPreferences reaches
			// the fragment only through that static field.
			SettingPrefActivity activity = (SettingPrefActivity) getActivity();
			activity.setupPreferences();
		}
	}

	@Override
	public void addPreferencesFromResource(int preferencesResId) {
		// Loads into the fragment whose onCreate is running, also one restored after recreation.
		settingsFragment.addPreferencesFromResource(preferencesResId);
	}

	@Override
	public Preference findPreference(CharSequence key) {
		// Returns null until the fragment has loaded the XML or when the key is absent; the retry
		// loops below check for that.
		return settingsFragment.findPreference(key);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Drops pending runs so neither polling runnable keeps firing while the screen is paused.
		handler.removeCallbacks(suffixSummaryTask);
		handler.removeCallbacks(screenSetupTask);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// prefs stays null if the fragment never ran setupPreferences, and the unregister is
		// skipped then.
		if (prefs != null) {
			prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
		}
	}

	//PreferenceScreenにあるPreferenceを設定する
	private void setupPreferences() {
		// Kept in a field so the anonymous listeners in the setup task can pass it to the consent
		// classes.
		context = this;
		
		//`PreferenceScreen`を`Activity`に設定（`Preference`ファイルIDを指定する）
		addPreferencesFromResource(R.xml.preference);

		//リスナーを設定
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Any key change, not only one with a shown summary, redraws all summaries.
		prefsListener = new OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				refreshSummaries();
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(prefsListener);

		// Deferred rather than run now, because this still executes inside the fragment's
		// onCreate.
		scheduleScreenSetup();
	}

	private void scheduleScreenSetup() {
		//画面設定
		handler.removeCallbacks(screenSetupTask);
		// A delay of 0 still waits until the message being handled, here the fragment's creation,
		// has finished.
		handler.postDelayed(screenSetupTask, 0);
	}

	//各`Preference`の概要とvalueのsummaryを更新する
	private void updateSummaries() {
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			//概要とvalueのsummaryを設定

			//解像度
			resolutionInt = sp.getInt("resolution", 320);
			// On the first call for a field only the reference is fetched and no summary is set;
			// the summary appears on the next call. screenSetupTask fills these fields before it
			// calls refreshSummaries, so that call already writes them. Example: with no stored
			// resolution the summary becomes 320.
			if (resolutionPref == null) {
				resolutionPref = (PreferenceScreen) findPreference("resolution");
			} else {
				resolutionPref.setSummary(String.valueOf(resolutionInt));
			}

			//「音声のビットレート」設定は概要に数値
			bitrateInt = sp.getInt("toBitrate", 128);
			if (toBitratePref == null) {
				toBitratePref = (PreferenceScreen) findPreference("toBitrate");
			} else {
				toBitratePref.setSummary(String.valueOf(bitrateInt));
			}

			//「モノラル・ステレオ変換」設定はそのままを文字列に
			monoOrStereoString = sp.getString("toMonoOrStereo", "same");
			if (toMonoOrStereoPref == null) {
				toMonoOrStereoPref = (PreferenceScreen) findPreference("toMonoOrStereo");
			} else {
				//「モノラル・ステレオ変換」はsummaryに文字列
				if (monoOrStereoString.equals("mono")) {
					toMonoOrStereoPref.setSummary(getString(R.string.alertDialog_setting_item_MonoOrStereoMono));
				} else if (monoOrStereoString.equals("stereo")) {
					toMonoOrStereoPref.setSummary(getString(R.string.alertDialog_setting_item_MonoOrStereoStereo));
				} else {
					toMonoOrStereoPref.setSummary(getString(R.string.alertDialog_setting_item_MonoOrStereoSame));
				}
			}

			//mp3 or m4a
			mp3OrM4aString = sp.getString("toMp3OrM4a", "mp3");
			if (toMp3OrM4aPref == null) {
				toMp3OrM4aPref = (PreferenceScreen) findPreference("toMp3OrM4a");
			} else {
				// Shown as stored, for example mp3 when nothing has been saved.
				toMp3OrM4aPref.setSummary(mp3OrM4aString);
			}

			int videoQuality = sp.getInt("video_quality", 5);
			if (videoQualityPref == null) {
				videoQualityPref = (SeekBarPreference) findPreference("video_quality");
			} else {
				videoQualityPref.setSummary(String.valueOf(videoQuality));
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Created during construction, so it posts to the looper of the thread that builds the
	 * activity.
	 */
	private Handler handler = new Handler();

	//各`Preference`の概要とvalueのsummaryを更新するWrapper
	private void refreshSummaries() {

		//`Preference`の概要とsummaryを更新
		updateSummaries();

		//「ファイル名の接尾辞」は概要にそのまま文字列を設定。これはすぐに反映
		handler.removeCallbacks(suffixSummaryTask);
		// Coalesces rapid changes: only the most recently posted run stays pending.
		handler.postDelayed(suffixSummaryTask, 0);
	}
	//「ファイル名の接尾辞」のsummary更新スレッド
	private Runnable suffixSummaryTask = new Runnable() {
		public void run() {
			//「ファイル名の接尾辞」を取得できなかったら100msecごとに再取得
			EditTextPreference suffixPref = (EditTextPreference) findPreference("suffix");
			if (suffixPref == null) {
				// Retries every 100 ms with no limit until the fragment can supply the suffix
				// entry.
				handler.postDelayed(this, 100);
			} else {
				//取得できたら概要にも反映させる
				suffixPref = (EditTextPreference) findPreference("suffix");
				// The summary simply mirrors whatever text the entry currently holds.
				suffixPref.setSummary(suffixPref.getText());
			}
		}
	};

	/**
	 * Uses the resolution entry as the sign that the XML is loaded; once it is found, every other
	 * key is looked up and cast without a null check, so each must exist in the preference XML
	 * with the matching type.
	 */
	private Runnable screenSetupTask = new Runnable() {
		@Override
		public void run() {

			//各`Preference`の参照を取得できなかったら100msec後に再取得
			resolutionPref  = (PreferenceScreen) findPreference("resolution");
			if (resolutionPref == null) {
				// Posts itself again and returns, leaving every other field untouched until a
				// later run.
				handler.postDelayed(this, 100);
			} else {
				resolutionPref  = (PreferenceScreen) findPreference("resolution");
					resolutionPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// Each entry of this kind opens TraActivity and names the settings
							// screen to show in the action extra; returning true marks the click
							// as handled.
							Intent intent = new Intent(getApplication(), TraActivity.class);
							intent.putExtra("action", "actionResolution");
							startActivity(intent);
							return true;
						}
					});

					//動画画質
				videoQualityPref = (SeekBarPreference) findPreference("video_quality");

					toBitratePref  = (PreferenceScreen) findPreference("toBitrate");
					toBitratePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(getApplication(), TraActivity.class);
							intent.putExtra("action", "actionAudioBitrate");
							startActivity(intent);
							return true;
						}
					});

					//モノラル・ステレオ変換
					toMonoOrStereoPref  = (PreferenceScreen) findPreference("toMonoOrStereo");
					toMonoOrStereoPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(getApplication(), TraActivity.class);
							intent.putExtra("action", "actionMonoOrStereo");
							startActivity(intent);
							return true;
						}
					});

					//mp3 or m4a
					toMp3OrM4aPref  = (PreferenceScreen) findPreference("toMp3OrM4a");
					toMp3OrM4aPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(getApplication(), TraActivity.class);
							intent.putExtra("action", "actionMp3OrM4a");
							startActivity(intent);
							return true;
						}
					});

					//広告削除
					noAdsPref  = (PreferenceScreen) findPreference("noads");
					noAdsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							// The remove-ads entry opens the billing screen and passes no extra.
							Intent intent = new Intent(getApplication(), billingActivity.class);
							startActivity(intent);

					return true;
				}
			});

			usefulPref  = (PreferenceScreen) findPreference("useful");
				usefulPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplication(), TraActivity.class);
						intent.putExtra("action", "actionUseful");
						startActivity(intent);
						return true;
					}
				});

				reviewPref  = (PreferenceScreen) findPreference("review");
				reviewPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
											String url = "https://play.google.com/store/apps/details?id=com.galratix.BatchMP3VideoConverter";
											// The review and privacy entries hand their URL to
											// whatever app handles ACTION_VIEW for it.
											Intent intent = new Intent(Intent.ACTION_VIEW);
											intent.setData(Uri.parse(url));
											startActivity(intent);
						return true;
					}
				});

				mailPref  = (PreferenceScreen) findPreference("mail");
				mailPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
								Intent email = new Intent(); 
								String mail = "feedback@mail.example"; 
								// ACTION_SENDTO with a mailto URI limits the choice to mail apps;
								// the subject is the app name and the body starts empty.
								email.setAction(Intent.ACTION_SENDTO); 
								email.setData(Uri.parse("mailto:"+mail)); 
								email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)); 
								email.putExtra(Intent.EXTRA_TEXT, ""); 
								startActivity(email); 
						return true;
					}
				});

				sharePref  = (PreferenceScreen) findPreference("share");
				sharePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent(getApplication(), TraActivity.class);
						intent.putExtra("action", "actionShare");
						startActivity(intent);
						return true;
					}
				});

					infoPref  = (PreferenceScreen) findPreference("info");
					infoPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							Intent intent = new Intent(getApplication(), TraActivity.class);
							intent.putExtra("action", "actionInfo");
							startActivity(intent);
							return true;
						}
					});

				privacyPolicyPref  = (PreferenceScreen) findPreference("privacyPolicy");
				privacyPolicyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
									String url = "https://privacy.example/privacy-policy";
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									startActivity(intent);
						return true;
					}
				});

				suffixPref  = (EditTextPreference) findPreference("suffix");
				

				//ads consent
				if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isNoAds", false)) {
					resetAdsConsentPref  = (PreferenceScreen) findPreference("resetAdsConsent");
					PreferenceCategory categoryPrivacy = (PreferenceCategory) findPreference("categoryPrivacy");
					categoryPrivacy.removePreference(resetAdsConsentPref);
				} else {

					switch (ConsentInformation.getInstance(context).getConsentStatus()) {
						// With no consent status recorded there is nothing to reset, so the entry
						// is removed here as well.
						case UNKNOWN:
							resetAdsConsentPref  = (PreferenceScreen) findPreference("resetAdsConsent");
							PreferenceCategory categoryPrivacy = (PreferenceCategory) findPreference("categoryPrivacy");
							categoryPrivacy.removePreference(resetAdsConsentPref);
							break;
						// Any known status gets a tap handler that sets it back to UNKNOWN and
						// then has ConsentReset request consent again.
						default:
							resetAdsConsentPref  = (PreferenceScreen) findPreference("resetAdsConsent");
							resetAdsConsentPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
								@Override
								public boolean onPreferenceClick(Preference preference) {
									ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
									new ConsentReset(context).requestConsent();
									return true;
								}
							});
					}
				}

			//各`Preference`の概要とsummaryを更新
			refreshSummaries();
		}
		}
	};
}
