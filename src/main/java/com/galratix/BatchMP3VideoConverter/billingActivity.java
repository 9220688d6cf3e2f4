/*
 * Shows what the user has bought and offers the purchase that removes ads, through an
 * InterstitialLoader set up in onCreate. The option views start hidden and are only filled when
 * the loader reports an update. That report is posted to the UI thread and shows either the free
 * or the no-ads state. Activity lifecycle calls are passed on to the loader.
 */
package com.galratix.BatchMP3VideoConverter;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.work.stats.ExplainOverlay;
import app.work.stats.InterstitialLoader;

public class billingActivity extends android.app.Activity {
	private Activity activity;
	private TextView optionListText;
	private TextView priceText;
	private TextView noAdsOptionText;
	private LinearLayout noAdsLayout;
	InterstitialLoader billing;
	
	private Handler uiHandler;
	
	/**
	 * Shows the "free" option text, makes the purchase row visible and fills the price from the
	 * loader.
	 */
	private void showFreeOption() {
		this.optionListText.setText(getString(R.string.view_billing_yourOption_free));
		this.noAdsOptionText.setVisibility(android.view.View.VISIBLE);
		this.noAdsLayout.setVisibility(android.view.View.VISIBLE);
		this.priceText.setText(this.billing.getPrice());
	}

    private void clearOptions() {
		this.optionListText.setText("");
		this.priceText.setText("");
		this.noAdsOptionText.setVisibility(android.view.View.INVISIBLE);
		this.noAdsLayout.setVisibility(android.view.View.INVISIBLE);
	}

	/**
	 * Hides the purchase row the same way clearOptions does, since the option is already owned.
	 */
	private void showNoAdsOption() {
		this.optionListText.setText(getString(R.string.view_billing_yourOption_noAds));
		this.noAdsOptionText.setVisibility(android.view.View.INVISIBLE);
		this.noAdsLayout.setVisibility(4);
	}
	
	public void btnClick_buyNoAds(View v) {
		this.billing.purchase(this.billing.getNoAdsProduct());
	}
	
	public void btnClick_detailNoAds(View v) {
		new ExplainOverlay(this).addText("4m", "left", getString(R.string.view_billing_detail_noAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_billing);

		this.activity = this;
		this.uiHandler = new Handler();
		this.optionListText = ((TextView)findViewById(R.id.txYourOptionList));
		this.priceText = ((TextView)findViewById(R.id.txPriceNoAds));
		this.noAdsOptionText = ((TextView)findViewById(R.id.txOptionNoAds));
		this.noAdsLayout = ((LinearLayout)findViewById(R.id.ll1));
		// Views start empty and hidden so nothing is shown before the loader has reported the
		// purchase state.
		clearOptions();
		
		this.billing = new InterstitialLoader(this) {
			public void onBillingUpdated() {
				// onBillingUpdated may arrive off the UI thread, so view changes are posted to the
				// Handler made in onCreate on the main thread.
				uiHandler.post(new Runnable()
				{
					public void run() {
						if (isNoAdsPurchased()) {
							billingActivity.this.showNoAdsOption();
						} else {
							billingActivity.this.showFreeOption();
						}
						if (isNoAdsPurchased()) { new ExplainOverlay(billingActivity.this.activity) {
							public void onClosed() {}
						}.addText("4m", "left", billingActivity.this.getString(R.string.view_billing_youAreNoAds), R.id.rlRoot, R.id.rlRoot, 20, true, 100);

							// Clears the WebView cache, including files on disk, once no-ads is
							// confirmed.
							new WebView(billingActivity.this.activity).clearCache(true);
						}
					}
				});
			}
		};

		this.billing.startSetup();
	}

	
	/**
	 * Passes each lifecycle step to the loader; the null checks cover the case where onCreate
	 * never assigned it.
	 */
	public void onDestroy() {
		super.onDestroy();
		if (this.billing != null)
			this.billing.destroy();
	}

	
	public void onPause() {
		super.onPause();
		if (this.billing != null)
			this.billing.pause();
	}
	
	protected void onResume() {
		super.onResume();
		if (this.billing != null)
			this.billing.resume();
	}
}
