/*
 * Runs the main menu screen. On creation it asks the User Messaging Platform for the consent
 * status, then either loads and shows the consent form or goes straight to initializing the Mobile
 * Ads SDK, capped at the MA content rating. Buttons open the map, help and news. In the free
 * version the map button stays blocked while a banner ad loads, and the ad listener's nogo flag
 * decides whether ShowMap opens the map or a load-issue popup. Each popup is stored in the shared
 * App.popup, and most paths dismiss the one already there before replacing it. An update check
 * starts on creation, and a granted permission result leads to an install prompt, a download
 * progress dialog and an UpdateApp task.
 */
package com.alnolor.lsf.copilot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class MenuActivity extends AppCompatActivity {
	/**
	 * Created and shown by setProgressDialog and dismissed by doneProgress, so it is null until
	 * setProgressDialog has run.
	 */
	AlertDialog downloadDialog;
	View helpView;
	/**
	 * Becomes true only when the banner fails with a network error; while it is true, ShowMap
	 * shows a load-issue popup instead of the map. A later successful load, or any other load
	 * error, sets it back to false.
	 */
	boolean nogo = false;
	/**
	 * Pixel paddings computed in onCreate from the display density.
	 */
	int padding_vert = 0;
	int padding_horz = 0;

	/**
	 * Public, and also copied into App.consentInformation so other code reaching App sees the same
	 * object.
	 */
	public ConsentInformation consentInformation;
	/**
	 * The latest form handed to loadForm's success callback.
	 */
	private ConsentForm consentForm;

	/**
	 * Starts the consent request and then builds the menu while it runs. The consent callbacks
	 * read App.current_activity, which is assigned further down in this method, so they depend on
	 * being delivered after that assignment.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// Marks the user as not under the age of consent; the log call below only prints that flag
		// back.
		ConsentRequestParameters params = new ConsentRequestParameters.Builder()
				.setAdMobAppId("ca-app-pub-0000000000000000~0000000000")
				.setTagForUnderAgeOfConsent(false)
				.build();
		Log.e("SAM ",""+params.isTagForUnderAgeOfConsent());
		consentInformation = UserMessagingPlatform.getConsentInformation(this);
		consentInformation.requestConsentInfoUpdate(
				this,
				params,
				new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
					@Override
					public void onConsentInfoUpdateSuccess() {
						// The consent information state was updated.
						// You are now ready to check if a form is available.

						if(consentInformation.isConsentFormAvailable()){
							// A form exists, so ad initialization waits for loadForm's callbacks.
							loadForm();
						}else{
							//Do not need to obtain consent, initialize the mobile ads SDK
							MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA).build());
							// No form is needed, so ads are initialized right away with the same
							// MA rating cap used on every path.
							MobileAds.initialize(App.current_activity);
						}
					}
				},
				new ConsentInformation.OnConsentInfoUpdateFailureListener() {
					@Override
					public void onConsentInfoUpdateFailure(FormError formError) {
						// Handle the error.
						Log.e("consent","Error bringing consent form");
						//Still initialize the ad
						MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA).build());
						// A failed consent update does not block ads: the same initialization runs
						// as on the no-form path.
						MobileAds.initialize(App.current_activity);
					}
				});

		App.consentInformation = consentInformation;

		// The consent callbacks, the update dialog and setProgressDialog all use
		// App.current_activity, so it must point at this menu.
		App.current_activity = this;
		// A recreated activity starts with the map allowed until an ad load fails.
		nogo = false;
		DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
		// Example: at density 2.5, 10 * 2.5 = 25 px vertical and 20 * 2.5 = 50 px horizontal; the
		// int cast drops any fraction.
		padding_vert = (int) (10 * metrics.density);
		padding_horz = (int) (20 * metrics.density);

		findViewById(R.id.button_map).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowMap(v);
			}
		});
		findViewById(R.id.help_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowHelp(v);
			}
		});
		findViewById(R.id.news_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowAnnouncement();
			}
		});

		// Free version: the map button is made unclickable and the loading indicator shown until
		// the banner listener enables it again in onAdLoaded or on a non-network failure.
		if(App.isFreeToPlay){

			findViewById(R.id.map_progress).setVisibility(View.VISIBLE);
			findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
			findViewById(R.id.button_map).setClickable(false);
			ShowAds();

		}else{
			findViewById(R.id.button_map).setClickable(true);
			findViewById(R.id.map_progress).setVisibility(View.GONE);
			findViewById(R.id.loading_text).setVisibility(View.INVISIBLE);
		}

		// The announcement shows once per version, because ShowAnnouncement stores currentVersion
		// as lastVersion and a later start with the same version skips this branch.
		if (!App.currentVersion.equals(App.lastVersion)){
			ShowAnnouncement();
		}
		checkUpdate();
	}

	public void loadForm(){
		// Loads a consent form. Must be called on the main thread.
		UserMessagingPlatform.loadConsentForm(
				this,
				new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
					@Override
					public void onConsentFormLoadSuccess(ConsentForm consentForm) {
						MenuActivity.this.consentForm = consentForm;
						if(consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
							consentForm.show(
									MenuActivity.this,
									new ConsentForm.OnConsentFormDismissedListener() {
										@Override
										public void onConsentFormDismissed(@Nullable FormError formError) {
											// Handle dismissal by reloading form.
											loadForm();
										}
									});
						}else{
							//Initialize mobile ads
							MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA).build());
							MobileAds.initialize(App.current_activity);
						}
					}
				},
				new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
					@Override
					public void onConsentFormLoadFailure(FormError formError) {
						// Handle the error.
						//Still initialize the ad
						MobileAds.setRequestConfiguration(new RequestConfiguration.Builder().setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA).build());
						MobileAds.initialize(App.current_activity);
					}
				}
		);
	}
	/**
	 * execute() runs CheckUpdateApp as a task, so onCreate does not wait for the check.
	 */
	public void checkUpdate(){
		CheckUpdateApp checkApp = new CheckUpdateApp();
		checkApp.execute();
	}
	@Override
	public void onResume(){
		super.onResume();
	}
	/**
	 * Set only in ShowAds, which onCreate calls only for the free version.
	 */
	private AdView mAdView;
	/**
	 * Paid users, and free users whose banner has not hit a network error, register this menu in
	 * App and open the map through App.ShowMap. Only when nogo is set does it show the
	 * loadad_issue popup instead, which closes when tapped.
	 */
	public void ShowMap(View view){
		if(!App.isFreeToPlay) {
			App.current_activity = this;
			App.MenuPage = this;
			App.ShowMap();

		} else {
			if (nogo) {
				// Errors while dismissing the old popup are swallowed, so the new popup still
				// shows.
				try {
					if (App.popup != null) {
						App.popup.dismiss();
					}
				} catch (Exception e) {
				}
				LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
				View popupView = inflater.inflate(R.layout.loadad_issue, null);
				popupView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							if (App.popup != null) {
								App.popup.dismiss();
							}
						} catch (Exception e) {
						}
					}
				});
				App.popup = new PopupWindow(
						popupView,
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				);

				// Set an elevation value for popup window
				App.popup.setElevation(5.0f);
				App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
			} else {
				App.current_activity = this;
				App.MenuPage = this;
				App.ShowMap();
			}
		}
	}
	/**
	 * Shows the banner and requests an ad. The listener drives the map button: a network error
	 * sets nogo, disables the button and shows the error in a popup, while any other error or a
	 * successful load clears nogo and enables the button. The other listener methods do nothing.
	 */
	public void ShowAds(){
		mAdView = findViewById(R.id.adView);
		mAdView.setVisibility(View.VISIBLE);
		mAdView.setAdListener(new AdListener() {
			public void onAdClicked() {
				// Code to be executed when the user clicks on an ad.
			}

			public void onAdClosed() {
				// Code to be executed when the user is about to return
				// to the app after tapping on an ad.
			}

			public void onAdFailedToLoad(LoadAdError adError) {
				// Code to be executed when an ad request fails.
				if (adError.getCode() == AdRequest.ERROR_CODE_NETWORK_ERROR){
					nogo = true;
					// The button is disabled, and the progress bar and loading text stay visible.
					findViewById(R.id.button_map).setEnabled(false);
					findViewById(R.id.map_progress).setVisibility(View.VISIBLE);
					findViewById(R.id.button_map).setVisibility(View.VISIBLE);
					findViewById(R.id.loading_text).setVisibility(View.VISIBLE);
					Log.d("sam","showing add failed "+adError);
					try {
						if (App.popup != null) {
							App.popup.dismiss();
						}
					} catch (Exception e){}
					LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
					View popupView = inflater.inflate(R.layout.loadad_issue, null);
					TextView errordescr = popupView.findViewById(R.id.error_decription);
					// The popup shows the LoadAdError's text form.
					errordescr.setText(adError.toString());
					popupView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if(App.popup!=null) {
									App.popup.dismiss();
								}
							} catch (Exception e){}
						}
					});
					App.popup = new PopupWindow(
							popupView,
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT
					);

					// Set an elevation value for popup window
					App.popup.setElevation(5.0f);
					App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
				} else {
					// Any other error code is handled like a load, so the map stays usable without
					// an ad.
					nogo = false;
					findViewById(R.id.button_map).setEnabled(true);
					findViewById(R.id.button_map).setClickable(true);
					findViewById(R.id.map_progress).setVisibility(View.GONE);
					findViewById(R.id.loading_text).setVisibility(View.INVISIBLE);
				}
			}

			public void onAdLeftApplication() {
				// Code to be executed when the user has left the app.
			}

			public void onAdOpened() {
				// Code to be executed when an ad opens an overlay that
				// covers the screen.
			}

			public void onAdLoaded() {
				nogo = false;
				findViewById(R.id.button_map).setEnabled(true);
				findViewById(R.id.button_map).setClickable(true);
				findViewById(R.id.map_progress).setVisibility(View.GONE);
				findViewById(R.id.loading_text).setVisibility(View.INVISIBLE);
			}
		});
		mAdView.setVisibility(View.VISIBLE);
		// A request with default settings.
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		mAdView.loadAd(adRequest);
	}
	/**
	 * Builds the rating prompt. Yes calls App.startRating, and both Yes and No store canShowRating
	 * as false; Maybe stores counterRating as 0 instead. Each choice, and a tap outside the
	 * buttons, dismisses the popup. This method does not dismiss an existing App.popup before
	 * replacing it.
	 */
	public void ShowRate(){
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.activity_rate, null);

		View yesbutton = popupView.findViewById(R.id.rate_yes);
		yesbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.startRating();
				SharedPreferences sprefs = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
				// commit() writes synchronously, so the flag is saved before the popup closes.
				sprefs.edit().putBoolean("canShowRating", false).commit();
				try {
					if(App.popup!=null){
						App.popup.dismiss();
					}
				} catch (Exception e){}
			}
		});
		View nobutton = popupView.findViewById(R.id.rate_no);
		nobutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss the popup window
				SharedPreferences sprefs = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
				sprefs.edit().putBoolean("canShowRating", false).commit();
				try {
					if(App.popup!=null){
						App.popup.dismiss();
					}
				} catch (Exception e){}
			}
		});
		View maybebutton = popupView.findViewById(R.id.rate_maybe);
		maybebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismiss the popup window
				SharedPreferences sprefs = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
				sprefs.edit().putInt("counterRating", 0).commit();
				try {
					if(App.popup!=null){
						App.popup.dismiss();
					}
				} catch (Exception e){}
			}
		});
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(App.popup!=null){
						App.popup.dismiss();
					}
				} catch (Exception e){}
			}
		});
		App.popup = new PopupWindow(
				popupView,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
		);

		// Set an elevation value for popup window
		App.popup.setElevation(5.0f);
		try {
			// Showing is posted to main_layout so it runs once that view is attached, because
			// showAtLocation needs the anchor's window token.
			findViewById(R.id.main_layout).post(new Runnable() {
				public void run() {
					App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
				}
			});
		}catch (Exception e){}

	}
	/**
	 * Marks the current version as seen, both in preferences and in App.lastVersion, before the
	 * popup appears, so onCreate's version check does not reopen it for this version. The close
	 * button or a tap anywhere dismisses it.
	 */
	public void ShowAnnouncement(){
		try {
			if(App.popup!=null) {
				App.popup.dismiss();
			}
		} catch (Exception e){}
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View popupView = inflater.inflate(R.layout.activity_news, null);
		SharedPreferences sprefs = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
		// commit() makes the write synchronous, so the seen version is saved even if the app stops
		// right after.
		sprefs.edit().putString("lastVersion", App.currentVersion).commit();
		App.lastVersion = App.currentVersion;

		// Get a reference for the custom view close button
		View closebutton = popupView.findViewById(R.id.button_news);
		closebutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(App.popup!=null){
						App.popup.dismiss();
					}
				} catch (Exception e){}
			}
		});
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					if(App.popup!=null){
						App.popup.dismiss();
					}
				} catch (Exception e){}
			}
		});
		App.popup = new PopupWindow(
				popupView,
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
		);

		// Set an elevation value for popup window
		App.popup.setElevation(5.0f);
		// Posted because onCreate can call this before main_layout is attached; a failure to show
		// is ignored.
		findViewById(R.id.main_layout).post(new Runnable() {
			public void run() {
				try {
					App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
				}catch (Exception e){}
			}
		});

	}
	/**
	 * Has the single-View signature that android:onClick handlers require.
	 */
	public void ShowNews(View view){
		ShowAnnouncement();
	}
	/**
	 * If App.got_product is set, shows the billing popup, whose button calls StartPurchase.
	 * Otherwise it reuses the loadad_issue layout with the no_products text, and a tap closes it.
	 */
	public void ShowPurchase(View view){
		if(App.got_product) {
			try {
				if (App.popup != null) {
					App.popup.dismiss();
				}
			} catch (Exception e) {
			}
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.activity_billing, null);
			popupView.findViewById(R.id.purchase_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					StartPurchase(v);
				}
			});

			App.popup = new PopupWindow(
					popupView,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT
			);

			// Set an elevation value for popup window
			App.popup.setElevation(5.0f);
			findViewById(R.id.main_layout).post(new Runnable() {
				public void run() {
					App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
				}
			});
		} else {
			if(App.popup!=null){
				App.popup.dismiss();
			}
			LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
			View popupView = inflater.inflate(R.layout.loadad_issue, null);
			TextView issuetxt = popupView.findViewById(R.id.issue_txt);
			issuetxt.setText(R.string.no_products);
			popupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						if(App.popup!=null){
							App.popup.dismiss();
						}
					} catch (Exception e){}
				}
			});
			App.popup = new PopupWindow(
					popupView,
					LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT
			);

			// Set an elevation value for popup window
			App.popup.setElevation(5.0f);
			App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
		}

	}
	/**
	 * Closes the billing popup through HidePopup.
	 */
	public void StartPurchase(View view){
		HidePopup(view);
	}

	/**
	 * Shared dismiss helper; exceptions from dismiss are ignored.
	 */
	public void HidePopup(View view){
		try {
			if(App.popup!=null){
				App.popup.dismiss();
			}
		} catch (Exception e){}
	}

	/**
	 * Fills the help layout with a contact message, empties the lower text and hides both
	 * layout_low and layout_high. It then shows the popup at MATCH_PARENT size, so a tap anywhere
	 * on it calls CloseHelp.
	 */
	public void ShowHelp(View view){
		try {
			if(App.popup!=null) {
				App.popup.dismiss();
			}
		} catch (Exception e){}
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		helpView = inflater.inflate(R.layout.help, null);
		TextView fields = helpView.findViewById(R.id.help_title);
		fields.setText("Any question?\nDMs are open on Twitter \n@example_handle");

		fields = helpView.findViewById(R.id.help_text_low);
		fields.setText("");

		helpView.findViewById(R.id.layout_low).setVisibility(View.GONE);
		helpView.findViewById(R.id.layout_high).setVisibility(View.GONE);
		helpView.findViewById(R.id.help_title).setVisibility(View.VISIBLE);

		helpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CloseHelp(v);
			}
		});
		App.popup = new PopupWindow(
				helpView,
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT
		);

		// Set an elevation value for popup window
		App.popup.setElevation(5.0f);
		App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
	}

	public void CloseHelp(View view){
		try {
			if(App.popup!=null) {
				App.popup.dismiss();
			}
		} catch (Exception e){}
	}

	/**
	 * Opens a fixed share URL for the app's store page in whatever handles ACTION_VIEW for it.
	 */
	public void PostFacebook(View view){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://facebook.com/sharer/sharer.php?u=https://play.google.com/store/apps/details?id=com.alnolor.lsf.fortnitelandingtutorial"));
		startActivity(browserIntent);
	}
	/**
	 * Same approach as PostFacebook, with a share URL that also carries message text.
	 */
	public void PostTwitter(View v){
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/share?text=Land faster in Fortnite using CoPilot = Landing Assistant&url=https://play.google.com/store/apps/details?id=com.alnolor.lsf.fortnitelandingtutorial"));
		startActivity(browserIntent);
	}
	/**
	 * Returns true when the package manager finds packageName, and false when the lookup throws
	 * NameNotFoundException.
	 */
	private boolean checkAppInstall(String packageName) {
		PackageManager pm = getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return false;
	}


    /**
     * Acts only on request code 786 with a non-empty result whose first entry is granted. It then
     * asks whether to install the update; Yes shows the progress dialog and starts UpdateApp. No,
     * or any other result, does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The results array is empty when the request is interrupted, so it is checked before
		// reading grantResults[0].
		if(grantResults.length > 0){
			if (requestCode == 786 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
				new AlertDialog.Builder(App.current_activity)
						.setTitle("Update Available")
						.setMessage("There is an update available for Co-Pilot, do you want to install it?")

						// Specifying a listener allows you to take an action before dismissing the dialog.
						// The dialog is automatically dismissed when a dialog button is clicked.
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The cast fails if App.current_activity is not a MenuActivity;
								// the catch lets the download start without the dialog.
								try {
									((MenuActivity)App.current_activity).setProgressDialog();
								} catch (Exception e) {

								}
								new UpdateApp().execute();

							}
						})

						// A null listener allows the button to dismiss the dialog and take no further action.
						.setNegativeButton("No", null)
						.show();
			}
		}
	}

	/**
	 * Builds in code a horizontal row with an indeterminate spinner and a label, and shows it in a
	 * cancelable AlertDialog kept in downloadDialog.
	 */
	public void setProgressDialog() {
		LinearLayout llPadding = new LinearLayout(this);
		llPadding.setOrientation(LinearLayout.HORIZONTAL);
		// These paddings are raw pixels, not scaled by density.
		llPadding.setPadding(30, 30, 30, 30);
		llPadding.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams llParam = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		llParam.gravity = Gravity.CENTER;
		llPadding.setLayoutParams(llParam);

		final ProgressBar progressBar = new ProgressBar(App.current_activity);
		progressBar.setIndeterminate(true);
		progressBar.setPadding(0, 0, 30, 0);
		progressBar.setLayoutParams(llParam);

		// The text gets its own params object instead of the one already attached to the progress
		// bar.
		llParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		llParam.gravity = Gravity.CENTER;
		TextView tvText = new TextView(App.current_activity);
		tvText.setText("Downloading new update ...");
		tvText.setTextColor(Color.parseColor("#000000"));
		tvText.setTextSize(20);
		tvText.setLayoutParams(llParam);

		llPadding.addView(progressBar);
		llPadding.addView(tvText);

		AlertDialog.Builder builder = new AlertDialog.Builder(App.current_activity);
		builder.setCancelable(true);
		builder.setView(llPadding);

		downloadDialog = builder.create();
		downloadDialog.show();
		// The window's attributes are changed after show(), so the dialog is sized to wrap its
		// row.
		if (downloadDialog.getWindow() != null) {
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(downloadDialog.getWindow().getAttributes());
			layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			downloadDialog.getWindow().setAttributes(layoutParams);
		}
	}
	/**
	 * Needs setProgressDialog to have run first, since downloadDialog starts null.
	 */
	public void doneProgress(){
		downloadDialog.dismiss();
	}
}
