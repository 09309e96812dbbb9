package com.alnolor.lsf.copilot;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.ump.ConsentInformation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

/**
 * One instance registers itself as App.current_activity in onCreate. The panel views (menuView,
 * favoriteView, settingsView, moreView, helpView) are inflated again each time they open, so their
 * listeners always belong to the newest copy and earlier copies are simply dropped.
 */
public class MapActivity extends AppCompatActivity {
    /**
     * The zoomable map view. Most modes change its public flags directly and then call invalidate,
     * so the next draw picks up the change.
     */
    private MapView mImageView;
    private ScaleGestureDetector mScaleGestureDetector;
    private float mScaleFactor = 1.0f;
    private AdView mAdView;
    private AdView mAdView1;
    public ConsentInformation consentInformation;
    /**
     * True while ads are treated as unavailable. ShowAds sets it at the start and it is set again
     * on network-error failures. A banner load, or a failure that is not a network error, clears
     * it. While it is true, free-to-play go and go_storm return without analyzing, and ShowVideo
     * shows the load-issue popup instead of loading.
     */
    boolean nogo = false;
    /**
     * The loaded rewarded ad, or null. It is nulled when loading or showing fails and when the ad
     * is dismissed, so a non-null value means an ad is ready to show.
     */
    private RewardedAd mRewardedVideoAd;
    /**
     * Panels added to map_layout on demand. ShowMenu and HideMenu find the open one by comparing
     * map_layout's children against these references.
     */
    View menuView;
    View moreView;
    View favoriteView;
    View settingsView;
    View helpView;
    int lootRotation = 0;
    /**
     * Favorite action put off behind a rewarded video: 1 runs UseFavorite, 2 UseCurrentLocation, 3
     * SetAsDefault, and 0 means none. locationId holds the slot. The reward handler replays the
     * action once and then sets both back to 0.
     */
    int locationAction = 0;
    int locationId = 0;
    /**
     * Storm display step cycled by ShowStorm: 0 is off, and 1 and 2 are copied into
     * mImageView.stormPhase. The timing, forecast and bus-drop modes set it back to 0.
     */
    int stormRotation = 0;
    /**
     * Chooses StormAnalyze over Analyze when an analysis resumes after a video. go clears it and
     * go_storm sets it.
     */
    boolean analyzingStorm=false;

    /**
     * Favorite slot selected in the favorites panel, 1 to 10, or 0 for none. The first tap on a
     * slot stores it here, and a second tap on the same slot uses it.
     */
    int selected_location = 0;
    /**
     * True between the EditName call that starts a rename and the one that saves it. Selecting
     * another slot in NewLocation's rows also ends it.
     */
    boolean editing_name;
    /**
     * Alternates the reset button while isResetting is set. False means the next tap opens the
     * camera scanner; true means the next tap takes the picture.
     */
    boolean isSnaping=false;
    /**
     * Legacy camera opened in ShowScanner. It is released by ResetButton, by the next ShowScanner
     * call and when the preview surface is destroyed.
     */
    Camera camera;
    SurfaceView cameraView;
    /**
     * Framing overlay drawn over the camera preview. takeImage later passes it the frame it found,
     * as fractions of the photo.
     */
    OverlayView overlayView;

    /**
     * Request code sent with the camera permission request and checked in
     * onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_CODE = 100;

    /**
     * Menu item armed by a first tap: 1 bus drop, 2 favorites, 3 marker, 4 draw bus, 5 topography,
     * 6 forecast, 7 timing, 8 storm, 9 settings, 10 help, and 0 for none. A later tap on the same
     * item sees its number here and runs it. ShowMenu and HideMenu set it back to 0.
     */
    int selected_menu_item = 0;
    /**
     * Visibility of middle_msg saved when the menu opens, because the menu hides it. Every path
     * that closes a panel restores it from here.
     */
    int msg_vis_bckup;
    /**
     * When true, the reset button drives the snapshot camera instead of resetting the route.
     * onCreate sets it, and so does every route reset.
     */
    boolean isResetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The activity must be registered before anything below shows a toast or posts work
        // through App.current_activity.
        super.onCreate(savedInstanceState);
        // Callbacks elsewhere reach this screen through App.current_activity: the toasts in the ad
        // callbacks, and the account threads that post UI updates.
        App.current_activity = this;
        consentInformation = App.consentInformation;

        setContentView(R.layout.activity_map);

        mImageView = findViewById(R.id.imageView);
        // takeImage decodes the same drawable again for its pixel comparison, so changing the
        // image here also changes what the snapshot matches against.
        mImageView.setImageResource(R.drawable.map);
        mImageView.setMaxZoom(8f);


        // Starts the screen with App's analyzed state cleared, so no earlier result is treated as
        // current.
        App.SetAnalyzed(false);
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);

        // Ads, the rewarded video and the nogo gate are set up only for free-to-play users.
        // mAdView and mAdView1 are assigned only in ShowAds, so any code that touches them checks
        // App.isFreeToPlay first, as ShowMenu does.
        if(App.isFreeToPlay)
            ShowAds();

        overlayView = findViewById(R.id.overlayView);
        // The overlay stays hidden until ShowScanner shows it over the camera preview.
        overlayView.setVisibility(View.GONE);
        LinearLayout go = findViewById(R.id.go_button);
        // The go button runs go, which decides between analyzing now and showing a rewarded video
        // first.
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go(v);
            }
        });
        LinearLayout reset = findViewById(R.id.reset_button);
        // The reset button runs ResetRoute, which either works the snapshot camera or resets the
        // route, depending on isResetting.
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetRoute(v);
            }
        });

        // The route starts reset and isResetting is set, so the first tap on the reset button
        // opens the camera scanner instead of resetting again.
        mImageView.ResetRoute();
        isResetting=true;
        // Each layer flag is loaded from its preference and is off by default. Keys and field
        // names do not always match: showcampfire feeds showfires, showupgrades feeds showupgrade
        // and showchug feeds showchugs. ShowSettings writes the same keys, so both places must
        // change together.
        mImageView.showmushrooms = appSP.getBoolean("showmushrooms", false);

        mImageView.showboats = appSP.getBoolean("showboats", false);
        mImageView.showfires = appSP.getBoolean("showcampfire", false);
        mImageView.showvans = appSP.getBoolean("showvans", false);
        mImageView.showupgrade = appSP.getBoolean("showupgrades", false);
        mImageView.showchugs = appSP.getBoolean("showchug", false);
        mImageView.showtunnels = appSP.getBoolean("showtunnels", false);
        mImageView.showheli = appSP.getBoolean("showheli", false);

        mImageView.showchest = appSP.getBoolean("showchest", false);
        mImageView.showloot = appSP.getBoolean("showloot", false);
        mImageView.showammo = appSP.getBoolean("showammo", false);

        // The storm analysis button stays hidden until ShowStorm or ShowStormButton shows it.
        findViewById(R.id.storm_button).setVisibility(View.GONE);

        // Redraws once, so the layer flags loaded above take effect.
        mImageView.invalidate();

        GetCredits();
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);

        // Loads the default favorite as the map's first target. defaultlocation reads 0 when never
        // set and is -1 after its slot is removed. Neither number is a slot saved by the methods
        // here, so x reads the -1 default and no target is set.
        int defaultPreference = appSP.getInt("defaultlocation",0);
        float x,y;
        x = appSP.getFloat("location"+defaultPreference+"x",-1);
        y = appSP.getFloat("location"+defaultPreference+"y",-1);
        // A missing key reads as -1, and any larger x is taken as a stored position. Only then
        // does the map get an initial target.
        if(x>-1)
            mImageView.setInitTarget(new PointF(x,y));

    }

    @Override
    public void onResume() {
        super.onResume();

    }


    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the landing target and both ends of the bus route as six floats.
        // onRestoreInstanceState reads the same keys back as three points, in the same order.
        PointF target =mImageView.getLanding();

        savedInstanceState.putFloat("LandingX", target.x);
        savedInstanceState.putFloat("LandingY", target.y);

        PointF start =mImageView.getBusStart();
        savedInstanceState.putFloat("StartX", start.x);
        savedInstanceState.putFloat("StartY", start.y);

        PointF end =mImageView.getBusEnd();
        savedInstanceState.putFloat("EndX", end.x);
        savedInstanceState.putFloat("EndY", end.y);




        super.onSaveInstanceState(savedInstanceState);
    }



    public void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Bundle.getFloat returns 0 for a missing key, so a bundle without these entries would
        // place all three points at the origin.
        PointF target = new PointF(savedInstanceState.getFloat("LandingX"),savedInstanceState.getFloat("LandingY"));
        PointF start = new PointF(savedInstanceState.getFloat("StartX"),savedInstanceState.getFloat("StartY"));
        PointF end = new PointF(savedInstanceState.getFloat("EndX"),savedInstanceState.getFloat("EndY"));

        // The three-argument setPoints sets the landing target and both route ends together.
        // takeImage uses a two-argument form for the route alone.
        mImageView.setPoints(target,start,end);

    }

    private void loadRewardedVideoAd() {
        // Starts an asynchronous load. mRewardedVideoAd changes only when one of the callbacks
        // below fires, so it is unchanged when this method returns.
        RewardedAd.load(this,"ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback(){
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        // The ad is stored before setVideoCallback runs, because that method
                        // attaches its callback to whatever mRewardedVideoAd holds. The callback
                        // belongs to this ad object, so each newly loaded ad needs it again.
                        mRewardedVideoAd = rewardedAd;
                        setVideoCallback();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        // With no ad stored, the next ShowVideo call starts another load, unless
                        // nogo makes it show the load-issue popup instead.
                        mRewardedVideoAd = null;
                    }
                });
    }

    /**
     * Attaches the dismiss handling to the ad that has just loaded.
     */
    private void setVideoCallback() {
        if(mRewardedVideoAd!=null) {
            // Attaches the full-screen handling. Its dismiss branch is where an analysis that was
            // waiting for the video finally runs.
            mRewardedVideoAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    // Called when ad is shown.

                }

                // Dropping the ad when it fails to show makes the next ShowVideo start a fresh
                // load instead of trying this ad again.
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // Called when ad fails to show.
                    mRewardedVideoAd = null;
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when ad is dismissed.
                    // Set the ad reference to null so you don't show the ad a second time.

                    if(App.analyzeAfterVideo) {
                        // The waiting analysis runs here, after the reward handler in ShowVideo
                        // has set App.analyzeAfterVideo back to true. A video closed before the
                        // reward leaves the flag false, as ShowVideo set it, and nothing runs.
                        // analyzingStorm chooses between storm and normal analysis.
                        if(analyzingStorm)
                            mImageView.StormAnalyze();
                        else
                            mImageView.Analyze();
                    }
                    // The toast uses App.current_activity as its context, which onCreate set to
                    // this activity.
                    Toast.makeText(App.current_activity, "Watching an ad gives you 10 guaranteed ad-free calculations. Check out the GET MORE section to bank even more upfront.", Toast.LENGTH_SHORT).show();


                    // A new load starts before the old reference is cleared. The new ad arrives
                    // later through the load callback, which stores it and attaches this same
                    // handling again.
                    loadRewardedVideoAd();
                    mRewardedVideoAd = null;
                }

                @Override
                public void onAdImpression() {
                    // Called when an impression is recorded for an ad.
                }

                @Override
                public void onAdClicked() {
                    // Called when ad is clicked.
                }
            });
        }

    }


    /**
     * Shows the rewarded ad if one is ready. Otherwise it shows the load-issue popup while nogo is
     * set, or starts a load so that a later call can show the ad. The view argument is never read,
     * so callers pass null.
     */
    public void ShowVideo(View view){
        if (mRewardedVideoAd != null) {

            // Cleared before showing so that the reward handler takes its else branch. That branch
            // runs any favorite action waiting in locationAction and then sets the flag back to
            // true, which lets the dismiss callback run the waiting analysis.
            App.analyzeAfterVideo = false;
            mRewardedVideoAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                    // Each earned reward adds ten calculations to lastAd and raises the count to
                    // at least ten. Example: -2 becomes 8, which is then raised to 10; 4 becomes
                    // 14.
                    int lastad = appSP.getInt("lastAd", 10);
                    lastad = lastad + 10;
                    if(lastad<10) lastad=10;
                    // commit writes synchronously, so a go that follows right away reads the new
                    // count.
                    appSP.edit().putInt("lastAd", lastad).commit();

                    if(App.analyzeAfterVideo) {
                        if(analyzingStorm)
                            mImageView.StormAnalyze();
                        else
                            mImageView.Analyze();
                    }
                    else{
                        // Replays the favorite action saved by UseFavorite, UseCurrentLocation or
                        // SetAsDefault with the slot they stored. Both fields are then cleared, so
                        // the action runs only once.
                        if(locationAction>0) {
                            if(locationAction==1)
                                UseFavorite(locationId);
                            if(locationAction==2)
                                UseCurrentLocation(locationId);
                            if(locationAction==3)
                                SetAsDefault(locationId);


                            locationAction=0;
                            locationId=0;
                        }

                        App.analyzeAfterVideo=true;
                    }
                }
            });
        } else if(nogo) {
            // Ads are known to be unavailable, so instead of loading, a notice pops up. A tap
            // anywhere on it closes it. App.popup is shared by every popup in this class, so
            // opening this one replaces the reference to any earlier one.
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.loadad_issue, null);

            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
                }
            });

            // create the popup window
            App.popup = new PopupWindow(popupView,  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            App.popup.setElevation(5.0f);
            App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
        }else{
            // No ad is ready and no ad problem is known. A load starts, this call shows nothing,
            // and the next call can show the loaded ad.
            loadRewardedVideoAd();
        }
    }



    /**
     * Decodes a drawable at its stored pixel size. inScaled false skips density scaling,
     * inSampleSize 1 keeps every pixel, and ARGB_8888 keeps full color, so pixel coordinates read
     * from the bitmap match the image file.
     */
    public static Bitmap getBitmapFromResources(Resources resources, int id){


        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = false;
        opts.inDither = false;
        opts.inSampleSize = 1;
        opts.inScaled=false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeResource(resources, id, opts);
    }


    /**
     * Starts a best-drop analysis. Paid users analyze at once. Free-to-play users spend one
     * calculation from lastAd, and once the count is below zero each tap has a three-in-ten chance
     * of a rewarded video first.
     */
    public void go(View v) {
        // Any open panel is closed first so that it does not cover the result.
        HideMenu();


        // Marks an analysis as wanted. ShowVideo clears this flag and the reward sets it again, so
        // the analysis can resume when the video closes.
        App.analyzeAfterVideo = true;
        // Turns on the map view's marker display for the result.
        mImageView.isShowingMarker=true;
        analyzingStorm=false;

        // With ads unavailable, a free-to-play tap does nothing: no calculation is spent and no
        // analysis runs. analyzingStorm has already been cleared above.
        if(App.isFreeToPlay&&nogo) return;

        if(!App.isFreeToPlay) {
            mImageView.Analyze();
            return;
        }

        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        int lastad = appSP.getInt("lastAd", 10);
        // The count may go negative, and ShowGetMore shows negative counts as 0. Example: 0
        // becomes -1.
        lastad = lastad - 1;
        appSP.edit().putInt("lastAd", lastad).commit();


        Random rand = new Random();
        int upperbound = 10;
        // random value from 0 to 9
        int int_random = rand.nextInt(upperbound);


        // A video is due only when the count is below zero and the draw is 7, 8 or 9, three values
        // out of ten. In every other case the analysis runs directly, even with a negative count.
        // Example: lastad -1 with a draw of 4 analyzes now.
        if(lastad < 0&&int_random>6){

            if (mRewardedVideoAd != null) {
                // The count is set to 0 before the video, so an earned reward brings it to exactly
                // 10: 0 plus ten is 10, which also meets the floor of ten.
                appSP.edit().putInt("lastAd", 0).commit();
                // The analysis itself waits until the video is dismissed; the dismiss handling
                // attached in setVideoCallback runs it.
                ShowVideo(null);

            } else if(nogo) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.loadad_issue, null);

                popupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
                    }
                });

                // create the popup window
                App.popup = new PopupWindow(popupView,  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                App.popup.setElevation(5.0f);
                App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
            }else{
                // No ad is loaded yet. The analysis still runs now, and a load starts so a later
                // tap can show a video.
                mImageView.Analyze();
                loadRewardedVideoAd();
            }
        }else{
            mImageView.Analyze();
        }



    }
    /**
     * Same flow as go but for the storm analysis. analyzingStorm is set, so an analysis that
     * resumes after a video calls StormAnalyze. Unlike go, it does not turn on the marker.
     */
    public void go_storm(View v) {
        HideMenu();


        App.analyzeAfterVideo = true;
        // Returns before analyzingStorm is set, so a blocked tap leaves its previous value in
        // place.
        if(App.isFreeToPlay&&nogo) return;
        analyzingStorm=true;
        if(!App.isFreeToPlay) {
            mImageView.StormAnalyze();
            return;
        }

        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        int lastad = appSP.getInt("lastAd", 10);
        lastad = lastad - 1;
        // Spends one calculation, exactly as go does. Example: 3 becomes 2.
        appSP.edit().putInt("lastAd", lastad).commit();


        Random rand = new Random();
        int upperbound = 10;
        // random value from 0 to 9
        int int_random = rand.nextInt(upperbound);


        // Same gate as go: the count is below zero and the draw is 7 to 9.
        if(lastad < 0&&int_random>6){

            if (mRewardedVideoAd != null) {
                appSP.edit().putInt("lastAd", 0).commit();
                ShowVideo(null);

            } else if(nogo) {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                View popupView = inflater.inflate(R.layout.loadad_issue, null);

                popupView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try{
                            if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
                    }
                });

                // create the popup window
                App.popup = new PopupWindow(popupView,  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                App.popup.setElevation(5.0f);
                App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
            }else{
                // No ad is ready. The storm analysis runs now and a load is requested for a later
                // tap.
                mImageView.StormAnalyze();
                loadRewardedVideoAd();
            }
        }else{
            mImageView.StormAnalyze();
        }



    }


    /**
     * Sets up the two banners and the first rewarded load for free-to-play users. mAdView is the
     * banner shown over the map and mAdView1 the one shown while the menu is open; ShowMenu swaps
     * their visibility.
     */
    public void ShowAds()
    {
        // nogo starts true and stays true until a banner loads, or fails for a reason other than
        // the network. Until then, go and go_storm stay blocked.
        nogo = true;

        // The rewarded ad starts loading in parallel with the banners.
        loadRewardedVideoAd();


        // The map banner is made visible before its first request.
        mAdView = findViewById(R.id.adView);
        mAdView.setVisibility(View.VISIBLE);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The menu banner is requested only after the map banner's request finishes,
                // whether it succeeds or fails, so the two loads run one after the other.
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView1.loadAd(adRequest);
                // A working map banner shows that ads can load, which unblocks go.
                nogo=false;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError i) {
                AdRequest adRequest = new AdRequest.Builder().build();
                mAdView1.loadAd(adRequest);
                // Only a network error counts as ads being unavailable. Any other load failure
                // clears nogo, so the rest of the app stays usable.
                if(i.getCode()== AdRequest.ERROR_CODE_NETWORK_ERROR)
                {
                    nogo=true;
                    // Any popup already showing is closed first, because App.popup is about to
                    // point at a new one.
                    try{if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}

                    LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.loadad_issue, null);

                    popupView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try{
                                if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
                        }
                    });

                    // create the popup window
                    App.popup = new PopupWindow(popupView,  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    App.popup.setElevation(5.0f);
                    // Shown through post on main_layout, which queues the call on that view's
                    // message queue instead of showing the popup from inside the ad callback.
                    findViewById(R.id.main_layout).post(new Runnable() {
                        public void run() {
                            App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
                        }
                    });
                }else{
                    nogo=false;
                }
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {


            }

            @Override
            public void onAdClosed() {

            }
        });
        // The first request is made only after the listener is attached, so its result reaches the
        // handling above.
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);


        // mAdView1 is first requested from mAdView's listener above, so it has to be assigned
        // before that listener fires. It starts hidden until ShowMenu opens the menu.
        mAdView1 = findViewById(R.id.adView1);
        mAdView1.setVisibility(View.GONE);
        mAdView1.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A loaded menu banner also shows that ads work, and clears nogo.
                nogo=false;
            }

            @Override
            public void onAdOpened() {

            }

            @Override
            public void onAdClicked() {


            }

            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {

            }
        });
    }

    /**
     * Requests a fresh rewarded ad and a fresh map banner. mAdView is assigned only in ShowAds, so
     * this must run after ShowAds.
     */
    public void ReloadAds() {

        loadRewardedVideoAd();

        AdRequest adRequest = new AdRequest.Builder().build();

        mAdView.loadAd(adRequest);
    }

    /**
     * Opens the purchase popup when App.got_product is set, and otherwise a popup saying no
     * products are available. The earlier shared popup is dismissed first in both branches, so
     * only one popup is tracked at a time.
     */
    public void ShowPurchase(View v) {
        if(App.got_product) {
            try{
                if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}


            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.activity_billing, null);
            popupView.findViewById(R.id.purchase_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StartPurchase(v);
                }
            });

            // create the popup window
            App.popup = new PopupWindow(popupView,  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            App.popup.setElevation(5.0f);
            App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);

        }else{
            // This dismiss is outside a try, unlike the one in the other branch, so a failure here
            // would reach the caller.
            if(App.popup!=null) App.popup.dismiss();

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.loadad_issue, null);
            TextView txt =  popupView.findViewById(R.id.issue_txt);
            // The load-issue layout is reused, with its text replaced by the no-products message.
            txt.setText(R.string.no_products);
            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
                }
            });

            // create the popup window
            App.popup = new PopupWindow(popupView,  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            App.popup.setElevation(5.0f);
            App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
        }
    }
    /**
     * Colors favorite slots 1 to 5 in the favorites panel: orange for the slot stored as
     * defaultlocation and white for the others. With no default set (0 or -1), all five are white.
     * favoriteView must already be inflated.
     */
    public void ResetFav(){
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        int defaultPreference = appSP.getInt("defaultlocation",0);

        if(defaultPreference==1)
        {favoriteView.findViewById(R.id.menu_fav1).setBackgroundColor(getResources().getColor(R.color.orange,null));}
        else
            favoriteView.findViewById(R.id.menu_fav1).setBackgroundColor(getResources().getColor(R.color.white,null));

        if(defaultPreference==2)
        {favoriteView.findViewById(R.id.menu_fav2).setBackgroundColor(getResources().getColor(R.color.orange,null));}
        else
            favoriteView.findViewById(R.id.menu_fav2).setBackgroundColor(getResources().getColor(R.color.white,null));
        if(defaultPreference==3)
        {favoriteView.findViewById(R.id.menu_fav3).setBackgroundColor(getResources().getColor(R.color.orange,null));}
        else
            favoriteView.findViewById(R.id.menu_fav3).setBackgroundColor(getResources().getColor(R.color.white,null));
        if(defaultPreference==4)
        {favoriteView.findViewById(R.id.menu_fav4).setBackgroundColor(getResources().getColor(R.color.orange,null));}
        else
            favoriteView.findViewById(R.id.menu_fav4).setBackgroundColor(getResources().getColor(R.color.white,null));
        if(defaultPreference==5)
        {favoriteView.findViewById(R.id.menu_fav5).setBackgroundColor(getResources().getColor(R.color.orange,null));}
        else
            favoriteView.findViewById(R.id.menu_fav5).setBackgroundColor(getResources().getColor(R.color.white,null));
    }
    /**
     * Second tap on the favorites item: closes the menu and slides in a newly inflated favorites
     * panel. The first tap arms item 2 and shows its label.
     */
    public void ShowFavorite(View v){
        if(selected_menu_item==2) {
            // hide the menu and show the favorite locations
            selected_menu_item = 0;

            for (int i = 0; i < ((FrameLayout) findViewById(R.id.map_layout)).getChildCount(); i++) {
                if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == menuView) {
                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                    animationEnd.setStartOffset(0);
                    menuView.startAnimation(animationEnd);
                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(menuView);
                }
            }

            Log.e("KIT", "SHOW FAVORITE");
            selected_location = 0;
            editing_name = false;
            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            // A new panel is inflated on each open, so selection and listeners start fresh.
            // selected_location and editing_name are reset to match.
            favoriteView = inflater.inflate(R.layout.favorite_menu, null);
            favoriteView.setVisibility(View.VISIBLE);
            ResetFav();
            selected_location = 0;

            // first tap selects a slot and edits its name, second tap uses it
            favoriteView.findViewById(R.id.menu_fav1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Tapping the slot that is already selected loads it as the map target and
                        // slides the panel out. Any other slot becomes the selection, and its name
                        // opens for editing.
                        if (selected_location == 1) {
                            UseFavorite(1);
                            for (int i = 0; i < ((FrameLayout) findViewById(R.id.map_layout)).getChildCount(); i++) {
                                if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == favoriteView) {
                                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                                    animationEnd.setStartOffset(0);
                                    favoriteView.startAnimation(animationEnd);
                                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(favoriteView);
                                }
                            }
                        } else {
                            selected_location = 1;
                            ResetFav();
                            SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                            // Green marks the selected slot. ResetFav has just repainted all five,
                            // so only this one is green.
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s;
                            // An empty stored name falls back to a default label. This also keeps
                            // the text at least one character long, which setSpan(0, 1) below
                            // needs.
                            if (!appSP.getString("name1", "").equals(""))
                                s = new SpannableString(appSP.getString("name1", ""));
                            else
                                s = new SpannableString("Unnamed Location 1");
                            // Enlarges the first character by half, the label style used across
                            // this screen.
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setText(s);
                            // The tag names the slot. EditName and the row click handlers from
                            // NewLocation find slot fields by this tag through findViewWithTag.
                            favoriteView.findViewById(R.id.editFavText).setTag("location1");
                            // The name field becomes focusable only now that a slot is selected,
                            // so it can be typed into. setSelectAllOnFocus below lets new text
                            // replace the old name in one go.
                            favoriteView.findViewById(R.id.editFavText).setFocusable(true);
                            favoriteView.findViewById(R.id.editFavText).setFocusableInTouchMode(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setSelectAllOnFocus(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                                    // Pressing done on the keyboard saves the typed text as name1,
                                    // then makes the field unfocusable, clears focus and hides the
                                    // keyboard.
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        Log.e("Kit", "KIT DONE");
                                        getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE).edit().putString("name1", ((EditText) favoriteView.findViewById(R.id.editFavText)).getText().toString()).commit();
                                        favoriteView.findViewById(R.id.editFavText).setFocusable(false);
                                        favoriteView.findViewById(R.id.editFavText).clearFocus();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(favoriteView.getWindowToken(), 0);
                                        // Returning true consumes the done action, so the editor
                                        // does not also run its default handling.
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Slot 2 handler: same steps as slot 1, using the name2 key and the location2 tag.
            favoriteView.findViewById(R.id.menu_fav2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (selected_location == 2) {
                            UseFavorite(2);
                            for (int i = 0; i < ((FrameLayout) findViewById(R.id.map_layout)).getChildCount(); i++) {
                                if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == favoriteView) {
                                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                                    animationEnd.setStartOffset(0);
                                    favoriteView.startAnimation(animationEnd);
                                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(favoriteView);
                                }
                            }
                        } else {
                            selected_location = 2;
                            ResetFav();
                            SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s;
                            // Empty names fall back to a numbered default label here too, so the
                            // text is never empty.
                            if (!appSP.getString("name2", "").equals(""))
                                s = new SpannableString(appSP.getString("name2", ""));
                            else
                                s = new SpannableString("Unnamed Location 2");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setText(s);
                            favoriteView.findViewById(R.id.editFavText).setTag("location2");
                            favoriteView.findViewById(R.id.editFavText).setFocusable(true);
                            favoriteView.findViewById(R.id.editFavText).setFocusableInTouchMode(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setSelectAllOnFocus(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        Log.e("Kit", "KIT DONE");
                                        getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE).edit().putString("name2", ((EditText) favoriteView.findViewById(R.id.editFavText)).getText().toString()).commit();
                                        favoriteView.findViewById(R.id.editFavText).setFocusable(false);
                                        favoriteView.findViewById(R.id.editFavText).clearFocus();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(favoriteView.getWindowToken(), 0);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Slot 3 handler: same steps as slot 1, using the name3 key and the location3 tag.
            favoriteView.findViewById(R.id.menu_fav3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (selected_location == 3) {
                            UseFavorite(3);
                            for (int i = 0; i < ((FrameLayout) findViewById(R.id.map_layout)).getChildCount(); i++) {
                                if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == favoriteView) {
                                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                                    animationEnd.setStartOffset(0);
                                    favoriteView.startAnimation(animationEnd);
                                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(favoriteView);
                                }
                            }
                        } else {
                            selected_location = 3;
                            ResetFav();
                            SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s;
                            if (!appSP.getString("name3", "").equals(""))
                                s = new SpannableString(appSP.getString("name3", ""));
                            else
                                s = new SpannableString("Unnamed Location 3");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setText(s);
                            favoriteView.findViewById(R.id.editFavText).setTag("location3");
                            favoriteView.findViewById(R.id.editFavText).setFocusable(true);
                            favoriteView.findViewById(R.id.editFavText).setFocusableInTouchMode(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setSelectAllOnFocus(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        Log.e("Kit", "KIT DONE");
                                        getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE).edit().putString("name3", ((EditText) favoriteView.findViewById(R.id.editFavText)).getText().toString()).commit();
                                        favoriteView.findViewById(R.id.editFavText).setFocusable(false);
                                        favoriteView.findViewById(R.id.editFavText).clearFocus();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(favoriteView.getWindowToken(), 0);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Slot 4 handler: same steps as slot 1, using the name4 key and the location4 tag.
            favoriteView.findViewById(R.id.menu_fav4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (selected_location == 4) {
                            UseFavorite(4);
                            for (int i = 0; i < ((FrameLayout) findViewById(R.id.map_layout)).getChildCount(); i++) {
                                if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == favoriteView) {
                                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                                    animationEnd.setStartOffset(0);
                                    favoriteView.startAnimation(animationEnd);
                                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(favoriteView);
                                }
                            }
                        } else {
                            selected_location = 4;
                            ResetFav();
                            SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s;
                            if (!appSP.getString("name4", "").equals(""))
                                s = new SpannableString(appSP.getString("name4", ""));
                            else
                                s = new SpannableString("Unnamed Location 4");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setText(s);
                            favoriteView.findViewById(R.id.editFavText).setTag("location4");
                            favoriteView.findViewById(R.id.editFavText).setFocusable(true);
                            favoriteView.findViewById(R.id.editFavText).setFocusableInTouchMode(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setSelectAllOnFocus(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        Log.e("Kit", "KIT DONE");
                                        getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE).edit().putString("name4", ((EditText) favoriteView.findViewById(R.id.editFavText)).getText().toString()).commit();
                                        favoriteView.findViewById(R.id.editFavText).setFocusable(false);
                                        favoriteView.findViewById(R.id.editFavText).clearFocus();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(favoriteView.getWindowToken(), 0);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Slot 5 handler: same steps as slot 1, using the name5 key and the location5 tag.
            favoriteView.findViewById(R.id.menu_fav5).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (selected_location == 5) {
                            UseFavorite(5);
                            for (int i = 0; i < ((FrameLayout) findViewById(R.id.map_layout)).getChildCount(); i++) {
                                if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == favoriteView) {
                                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                                    animationEnd.setStartOffset(0);
                                    favoriteView.startAnimation(animationEnd);
                                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(favoriteView);
                                }
                            }
                        } else {
                            selected_location = 5;
                            ResetFav();
                            SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s;
                            if (!appSP.getString("name5", "").equals(""))
                                s = new SpannableString(appSP.getString("name5", ""));
                            else
                                s = new SpannableString("Unnamed Location 5");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setText(s);
                            favoriteView.findViewById(R.id.editFavText).setTag("location5");
                            favoriteView.findViewById(R.id.editFavText).setFocusable(true);
                            favoriteView.findViewById(R.id.editFavText).setFocusableInTouchMode(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setSelectAllOnFocus(true);
                            ((EditText) favoriteView.findViewById(R.id.editFavText)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                @Override
                                public boolean onEditorAction(TextView tv, int actionId, KeyEvent event) {
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        Log.e("Kit", "KIT DONE");
                                        getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE).edit().putString("name5", ((EditText) favoriteView.findViewById(R.id.editFavText)).getText().toString()).commit();
                                        favoriteView.findViewById(R.id.editFavText).setFocusable(false);
                                        favoriteView.findViewById(R.id.editFavText).clearFocus();
                                        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(favoriteView.getWindowToken(), 0);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Makes the selected slot the default. With no selection (0) nothing happens.
            favoriteView.findViewById(R.id.default_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected_location > 0)
                        SetAsDefault(selected_location);
                }
            });
            // Stores the current landing point as the selected slot's position. With no selection
            // nothing happens.
            favoriteView.findViewById(R.id.location_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selected_location > 0)
                        UseCurrentLocation(selected_location);
                }
            });
            // Fills the first free slot with the current landing point.
            favoriteView.findViewById(R.id.new_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewLocation(v);
                }
            });
            // Starts or saves a rename of the selected slot. EditName ignores slot 0.
            favoriteView.findViewById(R.id.name_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditName(selected_location);
                }
            });
            // Removes the selected slot's saved data. RemoveLocation ignores slot 0.
            favoriteView.findViewById(R.id.remove_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RemoveLocation(selected_location);
                }
            });

            // The slide-in animation starts before the panel is added, so it plays as the panel
            // appears.
            Animation animationStart = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_in);
            animationStart.setStartOffset(0);
            favoriteView.startAnimation(animationStart);

            ((FrameLayout) findViewById(R.id.map_layout)).addView(favoriteView);
        }else {
            // First tap: arms item 2, highlights its button and shows its label.
            selected_menu_item = 2;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_fav);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("FAVORITE LOCATIONS ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            // Tapping the label works as the second tap, because it calls back here while item 2
            // is armed.
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowFavorite(v);
                    } catch (Exception e) {
                    }
                }
            });
        }


    }

    /**
     * Fills the first slot from 1 to 10 whose stored name is empty. It names the slot, saves the
     * current landing point there and adds an editable row for it to location_list. done stops any
     * later empty slot from being filled in the same call. If all ten slots have names, nothing
     * happens.
     */
    public void NewLocation(View view){
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        boolean done = false;

        for(int i=1; i<11;i++){
            String name;
            name = appSP.getString("name"+i,"");
            if(name.equals("") && !done) {
                name = "Unamed Location "+i;
                // The row is not focusable until EditName enables it, so a tap selects the row
                // instead of opening the keyboard.
                EditText txt=new EditText(this);
                txt.setFocusable(false);
                txt.setText(name);
                txt.setTextColor(getResources().getColor(R.color.Menu_Text_color,null));
                txt.setTextSize(getResources().getDimension(R.dimen.menu_text));
                Typeface face=Typeface.create("sans-serif-thin",Typeface.NORMAL);
                txt.setTypeface(face);
                // The tag lets the click handlers, EditName and RemoveLocation find this row by
                // slot number.
                txt.setTag("location"+i);

                txt.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ));
                // finalI copies the loop index, because the listener below can only capture an
                // effectively final value.
                final int finalI = i;
                // DoubleClickListener splits taps into onSingleClick and onDoubleClick. A single
                // tap selects the row; a double tap also uses it.
                txt.setOnClickListener(new DoubleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Log.e("Kit", "Click");
                        // Puts the previously selected row back to its normal colors before this
                        // row takes the selection.
                        if (selected_location != 0) {
                            favoriteView.findViewWithTag("location" + selected_location).setBackgroundColor(getResources().getColor(R.color.Menu_Background, null));
                            ((EditText) favoriteView.findViewWithTag("location" + selected_location)).setTextColor(getResources().getColor(R.color.Menu_Text_color, null));
                        }
                        ((Button) favoriteView.findViewById(R.id.default_btn)).setTextColor(getResources().getColor(R.color.Menu_Text_color, null));
                        ((Button) favoriteView.findViewById(R.id.name_btn)).setTextColor(getResources().getColor(R.color.Menu_Text_color, null));
                        ((Button) favoriteView.findViewById(R.id.location_btn)).setTextColor(getResources().getColor(R.color.Menu_Text_color, null));
                        ((Button) favoriteView.findViewById(R.id.remove_btn)).setTextColor(getResources().getColor(R.color.Menu_Text_color, null));


                        // Switching rows in the middle of a rename throws away the unsaved text by
                        // reloading the stored name, and ends editing.
                        if (editing_name&&selected_location>0&&selected_location!=finalI) {
                            favoriteView.findViewWithTag("location" + selected_location).setFocusable(false);
                            SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                            ((EditText) favoriteView.findViewWithTag("location" + selected_location)).setText(appSP.getString("name" + selected_location, ""));
                            editing_name = false;
                            ((Button)favoriteView.findViewById(R.id.name_btn)).setText("Edit Name");
                        }

                        // The selection moves to this row, and the dark blue text below marks it.
                        selected_location = finalI;

                        editing_name = false;
                        v.setBackgroundColor(getResources().getColor(R.color.bottom_favorite, null));

                        ((EditText) favoriteView.findViewWithTag("location" + selected_location)).setTextColor(getResources().getColor(R.color.dark_blue, null));
                    }

                    @Override
                    public void onDoubleClick(View v) {
                        Log.e("Kit", "Double Click");
                        if (selected_location != 0) {
                            favoriteView.findViewWithTag("location" + selected_location).setBackgroundColor(getResources().getColor(R.color.Menu_Background, null));
                            ((EditText) favoriteView.findViewWithTag("location" + selected_location)).setTextColor(getResources().getColor(R.color.Menu_Text_color, null));
                        }

                        // A double tap selects the slot and moves the map target to it at once.
                        selected_location = finalI;
                        v.setBackgroundColor(getResources().getColor(R.color.bottom_favorite, null));
                        ((EditText) favoriteView.findViewWithTag("location" + selected_location)).setTextColor(getResources().getColor(R.color.dark_blue, null));
                        UseFavorite(finalI);
                    }
                });
                ((LinearLayout) favoriteView.findViewById(R.id.location_list)).addView(txt,i-1);
                // Writing the name marks the slot as used, so the next call moves on to the next
                // empty slot.
                appSP.edit().putString("name"+i, name).commit();
                //save current position
                PointF target =mImageView.getLanding();
                // Each coordinate is committed on its own. onStart and UseFavorite read these same
                // keys.
                appSP.edit().putFloat("location"+String.valueOf(i)+"x",target.x).commit();
                appSP.edit().putFloat("location"+String.valueOf(i)+"y",target.y).commit();

                done = true;
            }

        }
    }

    /**
     * Clears slot loc: its name, its coordinates, and the default if it pointed at this slot. Then
     * it clears the panel's selection, dims the slot buttons and removes the slot's row. loc 0 or
     * below does nothing.
     */
    public void RemoveLocation(int loc){
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        SharedPreferences.Editor editor = appSP.edit();
        if(loc>0) {
            // The removals are collected in editor and written only by the commit at the end.
            editor.remove("name" + loc);
            editor.remove("location" + loc + "x");
            editor.remove("location" + loc + "y");

            // This read returns the stored value, because the editor has not been committed yet.
            // The default is set to -1 through its own commit, and onStart treats -1 as no
            // default.
            if (appSP.getInt("defaultlocation", -1) == loc)
                appSP.edit().putInt("defaultlocation", -1).commit();

            // A slot has just become free, so the new-location button is shown again.
            favoriteView.findViewById(R.id.new_location).setVisibility(View.VISIBLE);
            selected_location = 0;
            editing_name = false;
            ((Button) favoriteView.findViewById(R.id.default_btn)).setTextColor(getResources().getColor(R.color.Menu_Text_color_disabled, null));
            ((Button) favoriteView.findViewById(R.id.name_btn)).setTextColor(getResources().getColor(R.color.Menu_Text_color_disabled, null));
            ((Button) favoriteView.findViewById(R.id.location_btn)).setTextColor(getResources().getColor(R.color.Menu_Text_color_disabled, null));
            ((Button) favoriteView.findViewById(R.id.remove_btn)).setTextColor(getResources().getColor(R.color.Menu_Text_color_disabled, null));
            ((LinearLayout) favoriteView.findViewById(R.id.location_list)).removeView(favoriteView.findViewWithTag("location" + loc));


            // The collected key removals are written here, after the panel has been updated.
            editor.commit();
        }


    }

    public void StartPurchase(View v){
        HidePopup(v);
    }

    /**
     * Closes the shared App.popup. Any error from a popup that is not showing is ignored.
     */
    public void HidePopup(View v) {
        try{
            if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
    }

    /**
     * Leaves quick drawing and forecast modes, hides the forecast controls and asks the map view
     * to hide its path.
     */
    public void ShowMap(View view) {

        mImageView.isQuickDrawing=false;
        mImageView.isForecasting=false;
        mImageView.isForecasted=false;
        findViewById(R.id.phase_forecast).setVisibility(View.GONE);



        mImageView.HidePath();
    }
    /**
     * While isResetting is set, the reset button works the snapshot camera: the first tap opens
     * the scanner, the next takes the picture, and so on in turn. Otherwise it leaves the forecast
     * modes, clears the analyzed state, resets the route and relabels the button, then sets
     * isResetting.
     */
    public void ResetRoute(View v){
        if(isResetting)
        {
            if(isSnaping)
            {
                // takeImage returns at once. The photo is handled later, in its capture callback.
                takeImage();
                isSnaping=false;
            }
            else
            {
                // isSnaping flips after this call whatever ShowScanner managed to do, so the next
                // tap always goes to takeImage.
                ShowScanner();
                isSnaping=true;
            }
        }else{



            HideMenu();

            mImageView.isQuickDrawing=false;
            mImageView.isForecasting=false;
            mImageView.isForecasted=false;


            // SetAnalyzed(false) hides the deploy message.
            SetAnalyzed(false);

            findViewById(R.id.phase_forecast).setVisibility(View.GONE);

            TextView txtReset1 = findViewById(R.id.reset_txt1);
            // The label is split across two text views, a first letter and the rest, the same
            // layout the go button uses.
            txtReset1.setText("S");
            TextView txtReset2 = findViewById(R.id.reset_txt2);
            txtReset2.setText("NAPSHOT");
            mImageView.ResetRoute();
            isResetting=true;
        }
    }

    /**
     * Puts the button back to its reset label and shuts the camera down: the preview stops, the
     * camera is released, and the preview and overlay are hidden. Errors are ignored, so with no
     * camera open only the labels and isSnaping change.
     */
    public void ResetButton(){
        TextView txtReset1 = findViewById(R.id.reset_txt1);
        txtReset1.setText("R");
        TextView txtReset2 = findViewById(R.id.reset_txt2);
        txtReset2.setText("ESET");


        isSnaping = false;

        try {
            camera.stopPreview();
            camera.release();
        }catch(Exception e){}

        try {
            cameraView.setVisibility(View.GONE);
            overlayView.setVisibility(View.INVISIBLE);
        }catch(Exception e){}


    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the camera request is handled. On grant the scanner opens again, because
        // ShowScanner's first attempt ran before the user answered.
        if (requestCode == CAMERA_PERMISSION_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Camera Permission Granted", Toast.LENGTH_SHORT).show();
                ShowScanner();
            } else {
                Toast.makeText(this, "Camera Permission Denied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the back camera preview in surfaceView, with overlayView on top for framing the map.
     * Any earlier camera is stopped and released first, so each call starts from a newly opened
     * camera.
     */
    public void ShowScanner() {

        // requestPermissions returns without waiting for the answer, so the code below still runs
        // now. Without permission, opening the camera fails and the catches below log it.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_DENIED) {

            ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_CODE);
        }

        // Stop and release errors are ignored. This also covers the first call, when camera is
        // still null.
        try {
            camera.stopPreview();
        }catch(Exception e){}
        try {
            camera.release();
        }catch(Exception e){}
        try {
            overlayView = findViewById(R.id.overlayView);
            overlayView.setVisibility(View.VISIBLE);
            overlayView.setframe = false;
            cameraView = findViewById(R.id.surfaceView);
            // The surface gets a square buffer, as wide as it is tall.
            cameraView.getHolder().setFixedSize(cameraView.getWidth(),cameraView.getWidth());
            cameraView.setVisibility(View.VISIBLE);

            // Tapping the preview also takes the picture, without going through the reset button.
            cameraView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        takeImage();
                    }catch(Exception e){
                    }
                }
            });
        Log.e("test", "nb cameras" + Camera.getNumberOfCameras());
        try {
            // Camera.open with no argument opens the first back-facing camera. A failure is only
            // logged here; the outer catch handles whatever fails after it.
            camera = Camera.open();
        } catch (Exception e) {
            Log.e("camera", e.getMessage());
        }
        Camera.Parameters params = camera.getParameters();
        // JPEG quality is set to its maximum of 100.
        params.setJpegQuality(100);

            List<Camera.Size> sizes = params.getSupportedPictureSizes();
            int min_width = Integer.MAX_VALUE;
            // First pass: start from the narrowest supported picture size.
            Camera.Size chosen = sizes.get(0);
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width < min_width) {
                    chosen = sizes.get(i);
                    min_width = chosen.width;
                }
            }
            // Second pass: move to a wider size when width / height is 1 in integer division,
            // which accepts ratios from 1 up to just below 2. Example: 1920x1080 gives 1 and
            // qualifies, while 2000x1000 gives 2 and does not. chosen is updated during the pass,
            // so each accepted size must be wider than the one chosen before it.
            for (int i = 0; i < sizes.size(); i++) {
                // The integer division is part of the test. For example, 1600 / 1200 gives 1, so a
                // 1600 by 1200 size qualifies if it is wider than the current choice.
                if (sizes.get(i).width > chosen.width&&sizes.get(i).width/sizes.get(i).height==1)
                    chosen = sizes.get(i);

            }
            // The size chosen by the two passes applies to captured pictures only. The preview
            // size is chosen next.
            params.setPictureSize(chosen.width, chosen.height);


            // Preview sizes go through the same two passes, with one extra limit: the width must
            // be below two thirds of the map view's width. Example: a map view 1080 wide allows
            // preview widths under 720.
            sizes = params.getSupportedPreviewSizes();
            min_width = Integer.MAX_VALUE;
            chosen = sizes.get(0);
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width < min_width) {
                    chosen = sizes.get(i);
                    min_width = chosen.width;
                }
            }
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i).width > chosen.width&&sizes.get(i).width/sizes.get(i).height==1&&sizes.get(i).width<mImageView.getWidth()*2/3)
                    chosen = sizes.get(i);

            }
            params.setPreviewSize(chosen.width, chosen.height);
            List<String> focusModes = params.getSupportedFocusModes();
            // Auto focus is set only when the camera lists it among its focus modes.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                // set the focus mode
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }

            List<String> WhiteBalanceModes = params.getSupportedWhiteBalance();
            // Fluorescent white balance is set only when the camera supports it.
            if (WhiteBalanceModes.contains(Camera.Parameters.WHITE_BALANCE_FLUORESCENT)) {
                // set the white balance
                params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
            }

        // The automatic white balance and exposure locks are switched off where supported, so both
        // keep adjusting during the preview.
        if (params.isAutoWhiteBalanceLockSupported()) {
            params.setAutoWhiteBalanceLock(false);
        }

        if (params.isAutoExposureLockSupported()) {
            params.setAutoExposureLock(false);
        }
            // Asks for captured pictures to be rotated by 90 degrees, and keeps exposure
            // compensation at its neutral value.
            params.setRotation(90);
            params.setExposureCompensation(0);

        // None of the settings take effect until the parameters are set back on the camera.
        camera.setParameters(params);

        // Set the camera orientation
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
            camera.setDisplayOrientation(90);

        // The preview is attached to the surface now, and again in surfaceCreated below, for the
        // case where the surface is created later.
        camera.setPreviewDisplay(cameraView.getHolder());
        camera.startPreview();

        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() { // Ajout du listener de changements de state de la surface

            // A new surface gets the preview stopped, reattached and restarted on it.
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    camera.stopPreview();
                } catch (Exception e){
                }

                try {
                    camera.setPreviewDisplay(cameraView.getHolder()); // On lui ajoute le support de rendu à la surface
                    camera.setPreviewCallback(null);
                    camera.startPreview();
                } catch (Exception e) {
                    Log.e("camera", e.getMessage());
                }
            }

            public void surfaceChanged(SurfaceHolder holder, int arg0, int arg1, int arg2) {
            }

            // When the surface goes away the camera is released. Later stop and release calls then
            // fail, and those failures are ignored.
            public void surfaceDestroyed(SurfaceHolder holder) {

                try {
                    camera.stopPreview();

                } catch (Exception e){}
                try {
                    camera.release();
                } catch (Exception e){}
            }
        });

    }
        catch(Exception e){
            Log.e("camera issue", e.getMessage());
        }
    }

    /**
     * Takes a picture and, in its callback, reads a route off the photographed map. It finds the
     * blue-bordered frame, marks route-colored pixels that the map drawable does not have at the
     * same spot, finds the straight line that best covers the marks and passes its two ends, as
     * fractions of the frame, to mImageView.setPoints. The map border is then hidden, unless the
     * analysis throws first.
     */
    public void takeImage(){

        try {
            // takePicture returns at once. All the work below runs in the callback, which receives
            // the JPEG bytes.
            camera.takePicture(null, null, new Camera.PictureCallback() {

                @Override
                public void onPictureTaken(byte[] data, Camera camera) {

                    try{
                        // Turns the JPEG bytes into a bitmap before it is rotated.
                        Bitmap img = BitmapFactory.decodeByteArray(data, 0, data.length);// convert byte array into bitmap

                        Log.e("Kit","picutre taken "+img.getWidth()+" "+img.getHeight());
                        Matrix matrix = new Matrix();
                        // The preview orientation set in ShowScanner does not turn the captured
                        // data, so in portrait the bitmap is rotated here to match the screen.
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                            matrix.postRotate(90);
                        // A filtered copy applies the rotation. In portrait, width and height
                        // swap.
                        img =  Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);

                            // photo_pixels holds the rotated photo, row-major, so the pixel at x, y
                            // sits at index y * w + x.
                            int[] photo_pixels = new int[img.getWidth() * img.getHeight()];
                            img.getPixels(photo_pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());



                            img.copy(Bitmap.Config.ARGB_8888, true);
                        Log.e("kit","timing 0");
                        // Decoded without the options of getBitmapFromResources. Only its own
                        // width and height (w2, h2) are used below, so the index math stays
                        // consistent with whatever size this decode gives.
                        Bitmap map_image = BitmapFactory.decodeResource(App.current_activity.getResources(),
                                R.drawable.map);

                            // map_pixels holds the map drawable, row-major with stride w2.
                            int[] map_pixels = new int[map_image.getHeight() * map_image.getWidth()];
                            map_image.getPixels(map_pixels, 0, map_image.getWidth(), 0, 0, map_image.getWidth(), map_image.getHeight());

                        // w2 and h2 are the map's size; w and h start as the photo's size and are
                        // later reused for the search image.
                        int w2 = map_image.getWidth();
                        int h2 = map_image.getHeight();
                            int w = img.getWidth();
                            int h = img.getHeight();

                        boolean[] corresp;

                        // corresp marks photo pixels that have route color where the map has none.
                        // It has one entry per photo pixel, indexed y * w + x.
                        corresp = new boolean[w*h];

                            // per column: top and bottom border of the blue map frame
                            int[] top = new int[w * 2];
                        // per row: left and right border of the blue map frame
                        int[] left = new int[h * 2];
                        // mint and maxt collect the average top and bottom borders; countt and
                        // countb count the columns that found one.
                        int maxt = 0;
                        int mint = 0;
                        int countt = 0;
                        int countb = 0;
                            // Every second column is scanned from the top down, stepping two
                            // pixels, until a pixel passes the frame test: blue at least 190, red
                            // at most 50 and green at most 150. A second scan runs from the bottom
                            // up. Each scan stops at the middle row if it finds nothing.
                            for (int x = 0; x < w; x += 2) {
                                int pixel = photo_pixels[x];
                                int r = Color.red(pixel);
                                int g = Color.green(pixel);
                                int b = Color.blue(pixel);
                                int y = 0;
                                while ((b < 190 || r > 50 || g > 150) && y < h / 2) {
                                    y += 2;
                                    pixel = photo_pixels[(y * w) + x];
                                    r = Color.red(pixel);
                                    g = Color.green(pixel);
                                    b = Color.blue(pixel);
                                }
                                // Stores the row just above the hit. Example: a frame pixel first
                                // found at y = 120 stores 119.
                                top[x] = y-1;

                                y = h-1;
                                pixel = photo_pixels[(y * w) + x];
                                r = Color.red(pixel);
                                g = Color.green(pixel);
                                b = Color.blue(pixel);
                                while ((b < 190 || r > 50 || g > 150) && y > h / 2) {
                                    y -= 2;
                                    pixel = photo_pixels[(y * w) + x];
                                    r = Color.red(pixel);
                                    g = Color.green(pixel);
                                    b = Color.blue(pixel);
                                }
                                // Stores the row just below the bottom hit.
                                top[w + x] = y+1;

                                // Columns whose scan ran to the middle found no border, and the
                                // 2-pixel margin leaves them out of the average. Example: with h =
                                // 1000, tops under 498 and bottoms over 502 are counted.
                                if(top[x]<h/2-2) {
                                    mint += top[x];
                                    countt++;
                                }
                                if(top[w + x]>h/2+2) {
                                    maxt += top[w + x];
                                    countb++;
                                }

                            }

                        // When no column found a border, the sum is still 0, so the estimate stays
                        // at row 0.
                        if(countt>0)
                            mint /= countt;
                        if(countb>0)
                            maxt /= countb;

                        int minl = 0;
                        int maxl = 0;
                        int countl = 0;
                        int countr = 0;
                            // The same scan by rows gives the left and right borders in left[y]
                            // and left[h + y]. Only even rows are filled; odd entries stay 0.
                            for (int y = 0; y < h; y += 2) {
                                int x = 0;
                                int pixel = photo_pixels[(y * w) + x];
                                int r = Color.red(pixel);
                                int g = Color.green(pixel);
                                int b = Color.blue(pixel);

                                while ((b < 190 || r > 50 || g > 150) && x < w / 2) {
                                    x += 2;
                                    pixel = photo_pixels[(y * w) + x];
                                    r = Color.red(pixel);
                                    g = Color.green(pixel);
                                    b = Color.blue(pixel);
                                }
                                // Stores the column just left of the hit, as the column scan does
                                // for rows.
                                left[y] = x-1;

                                x = w-1;
                                pixel = photo_pixels[(y * w) + x];
                                r = Color.red(pixel);
                                g = Color.green(pixel);
                                b = Color.blue(pixel);
                                while ((b < 190 || r > 50 || g > 150) && x > w / 2) {
                                    x -= 2;
                                    pixel = photo_pixels[(y * w) + x];
                                    r = Color.red(pixel);
                                    g = Color.green(pixel);
                                    b = Color.blue(pixel);
                                }
                                left[h+y] = x+1;
                                // The same margin test as for columns. Example: with w = 800,
                                // lefts under 398 and rights over 402 are counted.
                                if(left[y]<w/2-2) {
                                    minl += left[y];
                                    countl++;
                                }
                                if(left[h + y]>w/2+2) {
                                    maxl += left[h + y];
                                    countr++;
                                }
                            }
                        if(countl>0)
                            minl /= countl;
                        if(countr>0)
                            maxl /= countr;


                        // average again, keeping only borders close to the first estimate
                        int vmix=0,vmax=0;
                        int vmicounter=0,vmacounter=0;
                        // Refines the first estimate using only the rows between the top and
                        // bottom borders, keeping left and right borders within a tenth of the
                        // width of their average. mint + (mint & 1) rounds an odd start up to
                        // even, so only filled rows are read. Example: w = 1000 and minl = 200
                        // keep left borders from 101 to 299.
                        for (int i = mint + (mint & 1); i < maxt; i += 2) {
                            if(Math.abs(left[i]-minl)<w/10)
                            {
                                vmix+=left[i];
                                vmicounter++;
                            }
                            if(Math.abs(left[h+i]-maxl)<w/10)
                            {
                                vmax+=left[h+i];
                                vmacounter++;
                            }
                        }
                        // With no row in range, the sum stays 0 and so does the refined border.
                        if(vmicounter>0)vmix/=vmicounter;
                        if(vmacounter>0)vmax/=vmacounter;
                        // The refined left and right borders replace the first estimate, and the
                        // column pass below ranges over them.
                        minl=vmix;
                        maxl=vmax;


                        int vmity=0,vmaty=0;
                        int vmitcounter=0,vmatcounter=0;
                        // The same refinement for the top and bottom borders, over the columns
                        // between the refined left and right borders and within a tenth of the
                        // height. vmity and vmaty become the frame's top and bottom.
                        for (int i = minl + (minl & 1); i < maxl; i += 2) {
                            if(Math.abs(top[i]-mint)<h/10)
                            {
                                vmity+=top[i];
                                vmitcounter++;
                            }
                            if(Math.abs(top[w+i]-maxt)<h/10)
                            {
                                vmaty+=top[w+i];
                                vmatcounter++;
                            }

                        }
                        if(vmitcounter>0)vmity/=vmitcounter;
                        if(vmatcounter>0)vmaty/=vmatcounter;

                        // Frame size in photo pixels. Example: borders at 200 and 700 give dw =
                        // 500.
                        float dw=maxl-minl;
                        float dh=vmaty-vmity;

                        Log.e("kit", "timing 1");
                        overlayView.setVisibility(View.VISIBLE);
                        // The overlay gets the frame as fractions of the photo. Example: minl 200
                        // in a photo 1000 wide gives 0.2.
                        overlayView.setFrame(minl/(float)w,vmity/(float)h,maxl/(float)w,vmaty/(float)h);

                        Log.e("kit"," dh "+dw+" dv "+dh);
                        // A zero height skips the analysis, which createBitmap would reject
                        // anyway. The border is still hidden at the end.
                        if(dh!=0) {

                            // A new bitmap the size of the frame, transparent at creation. Here
                            // only its size matters; marks are drawn into it after scaling.
                            Bitmap showImage = Bitmap.createBitmap((int) Math.ceil(dw), (int) Math.ceil(dh), Bitmap.Config.ARGB_8888);

                        // Any exception in this block is caught below and ends the callback
                        // without changing the route.
                        try {
                            // mark the photo's route-colored pixels that are not route-colored on the map
                            for (int x = minl;x < maxl; x+=1) {
                                for( int y = vmity; y< vmaty; y+=1) {
                                    int pixel = photo_pixels[y*w+x];
                                    // Route color: blue above 220, red below 75 and green
                                    // above 180.
                                    int b = Color.blue(pixel);
                                    int r = Color.red(pixel);
                                    int g = Color.green(pixel);
                                    if (b > 220 && r < 75 && g > 180) {
                                        // The relative position inside the frame is scaled to the
                                        // map drawable. Example: x - minl = 250, dw = 500 and w2 =
                                        // 2048 give mapx = 1024.
                                        float mapx = (x-minl)/dw*w2;
                                        float mapy = (y-vmity)/dh*h2;
                                        // Clamped to the drawable bounds so that edge pixels and
                                        // float rounding cannot index outside map_pixels.
                                        if (mapx < 0)
                                            mapx = 0;
                                        if (mapx >= w2)
                                            mapx = w2 - 1;

                                        if (mapy < 0)
                                            mapy = 0;
                                        if (mapy >= h2)
                                            mapy = h2 - 1;

                                        pixel = map_pixels[(int)mapy*w2+(int)mapx];
                                        // The photo pixel is marked only when the map lacks
                                        // route color at that spot.
                                        r = Color.red(pixel);
                                        b = Color.blue(pixel);
                                        g = Color.green(pixel);
                                        if (b < 220 || r > 75 || g < 180) {
                                            corresp[(y*w+x)]=true;
                                        }
                                    }
                                }
                            }

                        Log.e("test", "rotation start");
                        // The scale factor shrinks the search image: 8 for frames wider than 3600,
                        // 2 for frames under 1000, and 4 otherwise. Example: 2000 gives 4, so a
                        // 2000 by 1500 frame becomes 500 by 375.
                        int scale = showImage.getWidth()>3600 ? 8 : 4;
                        scale=showImage.getWidth()<1000?2:scale;
                        // Scaled without filtering. Because the bitmap is still transparent, only
                        // its new size matters.
                        showImage = Bitmap.createScaledBitmap(showImage,showImage.getWidth()/scale,showImage.getHeight()/scale,false);
                        // From here on, w and h hold the search image's size, not the photo's.
                        // Photo indexing below uses img.getWidth() instead.
                        w = showImage.getWidth();
                        h = showImage.getHeight();
                        // Each scale by scale block of the frame becomes one pixel, painted red if
                        // any photo pixel in the block was marked.
                        for (int x = minl; x < maxl;x+=scale) {
                            for( int y = vmity; y< vmaty; y+=scale){
                                boolean draw = false;
                                for (int xf = x; xf < x+scale; xf++) {
                                    for (int yf = y; yf < y+scale; yf++) {
                                        // Reads corresp with the photo's own width, because w has
                                        // been reused for the search image.
                                        int index = yf * img.getWidth() + xf;

                                        if(corresp[index])
                                        draw=true;

                                    }
                                }
                                if(draw)
                                {
                                    // Blocks that land past the scaled edge after integer division
                                    // are skipped.
                                    if(((x-minl)/scale)<w&&((y-vmity)/scale)<h)
                                        showImage.setPixel((x-minl)/scale,(y-vmity)/scale,Color.rgb(255,0,0));
                                }
                            }
                        }

                        // find the rotation and column where the marked pixels line up best
                        float bestangle=0;
                        int bestx=0;
                            double bestscore=0;
                        // Tries angles 0.5, 2.5 and so on up to 178.5, 90 in all. A line and its
                        // half-turn are the same line, so half a turn covers every direction. At
                        // each angle the image is turned about its centre and every fourth column
                        // is scored.
                        for (float angle = 0.5f; angle < 180f; angle+=2) {
                            Matrix myMatrix = new Matrix();
                            myMatrix.setRotate(angle, showImage.getWidth()/2, showImage.getHeight()/2);

                            // The filtered rotation spreads each mark over its neighbors, and the
                            // rotated bitmap grows to hold the turned corners.
                            Bitmap showImage2 =  Bitmap.createBitmap(showImage, 0, 0, showImage.getWidth(), showImage.getHeight(), myMatrix, true);
                            int[] search_pixels = new int[showImage2.getWidth() * showImage2.getHeight()];
                            showImage2.getPixels(search_pixels, 0, showImage2.getWidth(), 0, 0, showImage2.getWidth(), showImage2.getHeight());



                            int w3=showImage2.getWidth();
                            // The last four rows are left out of the scoring.
                            int h3=showImage2.getHeight()-4;
                            double score;

                            // A column's score is the red sum over a band three pixels wide,
                            // columns ax - 1 to ax + 1, across the scored rows. The marks are pure
                            // red, so the band lying along the most marks scores highest. Example:
                            // 40 fully red pixels in the band score 40 * 255 = 10200.
                            for (int ax = 1;ax<w3-2;ax+=4) {
                                score=0;
                                for (int ay = 0; ay < h3; ay += 1) {
                                    for (int ix = -1; ix < 2; ix++) {
                                        int px  = (ay * w3) + ax + ix;
                                        int r= Color.red(search_pixels[px]);
                                        score+=r;
                                    }
                                }
                                // Strictly greater keeps the first angle and column that reach the
                                // best score. If nothing was marked, bestscore stays 0 and the route
                                // is left as it is.
                                if(score>bestscore)
                                {
                                    bestscore=score;
                                    bestangle=angle;
                                    bestx=ax;
                                }

                            }

                        }
                        Log.e("test","rotation res "+bestx+" "+bestangle);
                        Log.e("kit", "timing 4");
                            Matrix myMatrix = new Matrix();
                            // The winning rotation is rebuilt, and the winning column is drawn
                            // over its full height in pure blue.
                            myMatrix.setRotate(bestangle, showImage.getWidth()/2, showImage.getHeight()/2);

                            showImage =  Bitmap.createBitmap(showImage, 0, 0, showImage.getWidth(), showImage.getHeight(), myMatrix, true);

                            for(int y=0;y<showImage.getHeight();y++) {
                                showImage.setPixel(bestx, y, Color.rgb(0, 0, 255));
                            }
                        // Turning back by -bestangle brings the drawn line into the frame's own
                        // orientation.
                        myMatrix = new Matrix();
                        myMatrix.setRotate(-bestangle, showImage.getWidth()/2, showImage.getHeight()/2);
                        // Turning back enlarges the canvas again, with the frame (the search image,
                        // w x h) centred in it; the line is read inside that area and relative to it.
                        showImage =  Bitmap.createBitmap(showImage, 0, 0, showImage.getWidth(), showImage.getHeight(), myMatrix, true);
                        showImage = Bitmap.createBitmap(showImage, (showImage.getWidth() - w) / 2, (showImage.getHeight() - h) / 2, w, h);


                        // The cropped result is read back in one array so the blue line can be
                        // searched pixel by pixel.
                        int[] search_pixels = new int[showImage.getWidth() * showImage.getHeight()];
                            showImage.getPixels(search_pixels, 0, showImage.getWidth(), 0, 0, showImage.getWidth(), showImage.getHeight());


                            int w3 = showImage.getWidth();
                            int h3 = showImage.getHeight();
                            // The start values lie outside every pixel position, so the first blue
                            // pixel found replaces them.
                            float startx = 1000000;
                            float endx = -10000;
                            float starty = 1000000;
                            float endy = -1000000;
                            // startx and endx receive the x of the leftmost and rightmost blue
                            // pixel, and starty and endy the matching y. Blue above 200 picks
                            // out the drawn line, since the marks are pure red.
                            for (int ax = 0;ax<w3;ax++) {
                                for (int ay = 0; ay < h3; ay ++) {
                                    int px = (ay * w3) + ax;
                                    int b = Color.blue(search_pixels[px]);
                                    if (b > 200) {
                                        if (ax < startx) {
                                            startx = ax;
                                            starty = ay;
                                        }
                                        if (ax > endx) {
                                            endx = ax;
                                            endy = ay;
                                        }
                                    }
                                }
                            }

                            // Converts to fractions of the frame. Example: x = 150 in a frame 600
                            // wide gives 0.25.
                            startx /= w3;
                            starty /= h3;
                            endx /= w3;
                            endy /= h3;

                            // nearly vertical line: take the ends by row instead of by column
                            if(Math.abs(startx-endx)<0.1)
                            {
                                // Resets the extremes so the row scan can find the topmost and
                                // bottommost blue pixels. Example: a start of 0.50 and an end of
                                // 0.55 differ by 0.05, under 0.1, so rows decide the ends.
                                startx=1000000;
                                starty=1000000;
                                endx=-10000;
                                endy=-1000000;


                                for (int ax = 0;ax<w3;ax++) {
                                    for (int ay = 0; ay < h3; ay ++) {
                                        int px = (ay * w3) + ax;
                                        int b = Color.blue(search_pixels[px]);
                                        if (b > 200) {
                                            if(ay < starty)
                                            {
                                                startx = ax;
                                                starty = ay;
                                            }

                                            if(ay > endy)
                                            {
                                                endx = ax;
                                                endy = ay;
                                            }

                                        }
                                    }
                                }
                                // The row-based ends are turned into fractions of the frame in the
                                // same way.
                                startx /= w3;
                                starty /= h3;
                                endx /= w3;
                                endy /= h3;

                            }
                                Log.e("Result","Bus start "+startx+" "+starty+" stop "+endx+" "+endy);

                            // The route is set only when the search scored something and the line
                            // spans more than 0.3 of the frame in fraction units. Example: (0.1,
                            // 0.2) to (0.8, 0.6) is about 0.81 long and is used; a stroke 0.2 long
                            // is ignored.
                            if (bestscore > 0 && Math.sqrt((startx - endx) * (startx - endx) + (starty - endy) * (starty - endy)) > 0.3) {
                                mImageView.setPoints(new PointF(startx, starty), new PointF(endx,endy));
                            }

                        Log.e("kit", "timing 5");
                        }catch(Exception ex){
                            // A failure in the analysis ends the callback here, so hideBorder is
                            // not reached.
                            ex.printStackTrace();
                            return;
                        }
                        }

                        // Reached after the frame analysis, or directly when the frame height was
                        // zero.
                        mImageView.hideBorder();
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            });
        } catch(Exception e){
            // Errors from takePicture itself, for example when no camera is open, are only logged.
            Log.e("Kit", "Error al capturar fotografia!");

        }

    }
    /**
     * Fits y = ab[0] x + ab[1] by least squares over size points packed as x, y pairs in XY.
     * Example: (0,1), (1,3), (2,5) give slope 2, intercept 1 and r = 1. A size of 0 gives NaN from
     * 0 / 0, and equal x values make xxDev 0, so the slope becomes infinite or NaN.
     */
    public double[] bestFit(double[] XY, int size)
    {
        double[] ab = new double[3]; // also known as beta (ab[0]), alpha (ab[1] and r (ab[2])
        double xSum=0,ySum=0,xxSum=0,yySum=0,xySum=0;
        // The first pass gathers the raw sums; the correlation below uses them directly.
        for(int i = 0; i<size; i++)
        {
            double x = XY[i*2];
            xSum+=x;
            xxSum+=x*x;
            double y = XY[i*2+1];
            ySum+=y;
            yySum+=y*y;
            xySum+=x*y;
        }
        double xMean = xSum / size;
        double yMean = ySum / size;
        double xyDev = 0;
        double xxDev = 0;
        // The second pass measures spread around the means, which gives the slope without
        // subtracting large sums.
        for(int i = 0; i<size; i++)
        {
            double y = XY[i*2+1];
            xyDev += (XY[i*2] - xMean) * (y - yMean);
            xxDev += (XY[i*2] - xMean) * (XY[i*2] - xMean);
        }
        ab[0] = xyDev / xxDev;
        ab[1] = yMean - ab[0] * xMean;

        // Pearson's r from the raw sums: the covariance term divided by the root of both variance
        // terms, each scaled by size.
        ab[2] = ((xySum*size-(xSum)*(ySum)) / Math.sqrt((xxSum*size - (xSum)*(xSum)) * (size* yySum-(ySum)*(ySum))));//calculate r

        return ab;

    }

    /**
     * Second tap on the topography item: leaves forecast mode, then shows the drop path only when
     * an analysis exists and the timing view is off. The first tap arms item 5.
     */
    public void ShowPath(View view) {

        if(selected_menu_item==5) {
            mImageView.isQuickDrawing=false;
            mImageView.isForecasting = false;
            mImageView.isForecasted = false;
            findViewById(R.id.phase_forecast).setVisibility(View.GONE);
            if(!mImageView.isShowingTiming&&App.analyzed) {
                mImageView.ShowPath();
            }

        }else {
            selected_menu_item = 5;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_topo);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("DROP  TOPOGRAPHY ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowPath(v);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Applies a reward the same way as the handler in ShowVideo: ten more calculations with a
     * floor of ten, then either the analysis resumes or a waiting favorite action is replayed.
     */
    public void onRewarded(RewardItem rewardItem) {
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        int lastad = appSP.getInt("lastAd", 10);
        lastad = lastad + 10;
        if(lastad<10) lastad=10;
        appSP.edit().putInt("lastAd", lastad).commit();

        // analyzingStorm picks the analysis, as in the dismiss handling.
        if(App.analyzeAfterVideo) {
            if(analyzingStorm)
                mImageView.StormAnalyze();
            else
                mImageView.Analyze();
        }
        else{
            if(locationAction>0) {
                if(locationAction==1)
                    UseFavorite(locationId);
                if(locationAction==2)
                    UseCurrentLocation(locationId);
                if(locationAction==3)
                    SetAsDefault(locationId);

                locationAction=0;
                locationId=0;
            }

            App.analyzeAfterVideo=true;
        }
    }

    /**
     * Same steps as the dismiss handling in setVideoCallback: resumes a waiting analysis, shows
     * the toast and starts a new load.
     */
    public void onRewardedVideoAdClosed() {
        if(App.analyzeAfterVideo) {
            if(analyzingStorm)
                mImageView.StormAnalyze();
            else
                mImageView.Analyze();
        }
        Toast.makeText(this, "Watching an ad gives you 10 guaranteed ad-free calculations. Check out the GET MORE section to bank even more upfront.", Toast.LENGTH_SHORT).show();

        loadRewardedVideoAd();
    }

    /**
     * A network error shows the load-issue popup and sets nogo. Any other code clears nogo, as the
     * banner listener does.
     */
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if(errorCode==AdRequest.ERROR_CODE_NETWORK_ERROR)
        {
            try{if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.loadad_issue, null);

            popupView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
                }
            });

            // create the popup window
            App.popup = new PopupWindow(popupView,  WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            App.popup.setElevation(5.0f);
            App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);
            nogo=true;
        }else{
            nogo=false;
        }
    }

    /**
     * A loaded rewarded ad unblocks go and go_storm.
     */
    public void onRewardedVideoAdLoaded() {
        nogo=false;
    }

    /**
     * Arms help as item 10 and shows its label. Unlike the other items, a second tap does nothing,
     * because the body runs only when the item is not armed yet.
     */
    public void ShowHelp(View view) {
        if(selected_menu_item!=10) {
            selected_menu_item = 10;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_help);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("COMING SOON ( TWITTER ) ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowHelp(v);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Closes the shared popup, ignoring any error. The account popup's background tap uses this,
     * and so does Unlink after a successful request.
     */
    public  void CloseHelp(View v){
        try {
            if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
    }

    /**
     * Only false has an effect: it hides the deploy message. true leaves the screen as it is.
     */
    public void SetAnalyzed(boolean val){
        if(!val) {
            TextView txt = findViewById(R.id.map_deploy);
            txt.setVisibility(View.INVISIBLE);
        }
    }



    /**
     * Shows the glider deployment message, automatic or manual according to auto, with an enlarged
     * first letter.
     */
    public void ShowDeploy(boolean auto){
        if(auto) {
            TextView txt = findViewById(R.id.map_deploy);
            txt.setVisibility(View.VISIBLE);
            SpannableString s = new SpannableString("AUTOMATIC GLIDER DEPLOYMENT");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            txt.setText(s);
        }else{
            TextView txt = findViewById(R.id.map_deploy);
            txt.setVisibility(View.VISIBLE);
            SpannableString s = new SpannableString("MANUAL GLIDER DEPLOYMENT");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            txt.setText(s);
        }
    }

    /**
     * An empty message hides the bottom message and clears its text; any other text is shown with
     * its first character enlarged. The empty case is handled on its own because setSpan(0, 1)
     * needs at least one character. msg must not be null.
     */
    public void SetMapMessage(String msg){
        if(msg.equals(""))
        {
            TextView txt = findViewById(R.id.map_deploy);
            txt.setVisibility(View.INVISIBLE);
            txt.setText("");
        }else {
            SpannableString s = new SpannableString(msg);
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt = findViewById(R.id.map_deploy);
            txt.setVisibility(View.VISIBLE);
            txt.setText(s);
        }
    }
    /**
     * Same as SetMapMessage but for middle_msg, and without the enlarged letter. ShowMenu hides
     * middle_msg while the menu is open and restores it from msg_vis_bckup afterwards.
     */
    public void SetMapMiddleMessage(String msg){
        if(msg.equals(""))
        {
            TextView txt = findViewById(R.id.middle_msg);
            txt.setVisibility(View.INVISIBLE);
            txt.setText("");
        }else {
            TextView txt = findViewById(R.id.middle_msg);
            txt.setVisibility(View.VISIBLE);
            txt.setText(msg);
        }
    }
    /**
     * Second tap on the marker item: leaves forecast mode, calls the map view's ShowMarker once an
     * analysis exists, and closes the menu. The first tap arms item 3.
     */
    public void ShowMarker(View view) {

        if(selected_menu_item==3) {

            mImageView.isQuickDrawing=false;
            mImageView.isForecasting = false;
            mImageView.isForecasted = false;
            findViewById(R.id.phase_forecast).setVisibility(View.GONE);
            if(App.analyzed)
                mImageView.ShowMarker();


            ShowMenu(null);
        }else {
            selected_menu_item = 3;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_marker);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("HIDE MARKER ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowMarker(v);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    /**
     * Moves the map target to a saved slot and clears the analyzed state. For free-to-play slot
     * numbers above 10, it first adds one to lastAd, and when the new count is 6 or more it puts
     * the action off behind a rewarded video as locationAction 1. Example: 5 becomes 6, so as
     * stays 10 and the video shows; 3 becomes 4, so as is 0 and the slot is used now.
     */
    public void UseFavorite(int location){
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);


        if(App.isFreeToPlay&&location>10) {
            int lastad = appSP.getInt("lastAd", 10);
            lastad = lastad + 1;
            appSP.edit().putInt("lastAd", lastad).commit();
            int as = 10;
            if (lastad < 6)
                as = 0;
            Log.e("ads nb", " " + Integer.toString(lastad));
            if (lastad > 10 || as > 7) {
                this.locationId = location;
                this.locationAction = 1;

                ShowVideo(null);

                return;
            } else {
                this.locationId = 0;
                this.locationAction = 0;
            }
        }


        float x,y;
        x = appSP.getFloat("location"+location+"x",-1);
        y = appSP.getFloat("location"+location+"y",-1);
        // A slot that was never saved reads -1 and leaves the target unchanged.
        if(x>-1) {
            mImageView.setTarget(new PointF(x, y));
            App.SetAnalyzed(false);
        }
        Log.d("Kit", "test favorite "+location);
    }
    /**
     * Stores the map's current landing point as the coordinates of slot location, for slots 1 to
     * 10, and confirms with a toast. 0 and numbers above 10 return at once.
     */
    public void UseCurrentLocation(int location){
        if(location==0||location>10)
            return;
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);

        if(App.isFreeToPlay&&location>10) {
            int lastad = appSP.getInt("lastAd", 10);
            lastad = lastad + 1;
            appSP.edit().putInt("lastAd", lastad).commit();
            int as = 10;
            if (lastad < 6)
                as = 0;
            if (lastad > 10 || as > 7) {
                this.locationId = location;
                this.locationAction = 2;

                ShowVideo(null);

                return;
            } else {
                this.locationId = 0;
                this.locationAction = 0;
            }
        }


        // Each coordinate is committed separately, under the same keys that UseFavorite and
        // onStart read.
        PointF target =mImageView.getLanding();
        appSP.edit().putFloat("location"+String.valueOf(location)+"x",target.x).commit();
        appSP.edit().putFloat("location"+String.valueOf(location)+"y",target.y).commit();
        Toast.makeText(App.current_activity, "Location updated with pointer on the map", Toast.LENGTH_SHORT).show();

        Log.d("Kit", "test current "+location);
    }
    /**
     * Makes slot location the default that onStart loads. A slot without coordinates first
     * receives the current landing point through UseCurrentLocation, so the default it stores has
     * a position. 0 and numbers above 10 return at once.
     */
    public void SetAsDefault(int location){
        if(location==0||location>10)
            return;
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);

        if(App.isFreeToPlay&&location>10) {

            int lastad = appSP.getInt("lastAd", 10);
            lastad = lastad + 1;
            appSP.edit().putInt("lastAd", lastad).commit();
            int as = 10;
            if (lastad < 6)
                as = 0;
            if (lastad > 10 || as > 7) {
                this.locationId = location;
                this.locationAction = 3;

                ShowVideo(null);

                return;
            } else {
                this.locationId = 0;
                this.locationAction = 0;
            }
        }

        float x;
        x = appSP.getFloat("location"+String.valueOf(location)+"x",-1);

        if(x>-1)
            appSP.edit().putInt("defaultlocation",location).commit();
        else {
            UseCurrentLocation(location);
            appSP.edit().putInt("defaultlocation",location).commit();
        }

        // Repaints the slot colors so the new default shows in orange.
        ResetFav();
    }

    /**
     * Toggles renaming of slot location. The first call makes its field editable, binds Enter to a
     * second call and shows the keyboard. The second call locks the field, hides the keyboard and
     * saves the text as name plus the slot number. 0 and numbers above 10 are ignored.
     */
    public void EditName(int location){
        if(location==0||location>10)
            return;
        if(!editing_name)
        {
            favoriteView.findViewWithTag("location"+location).setFocusable(true);
            favoriteView.findViewWithTag("location"+location).setFocusableInTouchMode(true);
            ((EditText)favoriteView.findViewWithTag("location"+location)).setSelectAllOnFocus(true);
            // Enter on key down calls EditName again, which takes the save branch because
            // editing_name is true by then.
            favoriteView.findViewWithTag("location"+location).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                            (keyCode == KeyEvent.KEYCODE_ENTER)) {
                        EditName(location);
                        return true;
                    }
                    return false;
                }
            });
            ((EditText)favoriteView.findViewWithTag("location"+location)).setImeActionLabel("Save", KeyEvent.KEYCODE_ENTER);
            // The flag is set here, so the next call, from Enter or the name button, saves.
            editing_name = true;
            ((Button)favoriteView.findViewById(R.id.name_btn)).setText("Save Name");

            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Forces the keyboard open, then asks it to target the slot field before focus moves
            // there.
            im.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            im.showSoftInput(favoriteView.findViewWithTag("location"+location), InputMethodManager.SHOW_FORCED);
            favoriteView.findViewWithTag("location"+location).requestFocus();

        }else{
            favoriteView.findViewWithTag("location"+location).setFocusable(false);
            favoriteView.findViewWithTag("location"+location).clearFocus();

            InputMethodManager imm = (InputMethodManager)getSystemService(
                    INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(favoriteView.getWindowToken(), 0);



            editing_name =false;
            ((Button)favoriteView.findViewById(R.id.name_btn)).setText("Edit Name");
            SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
            // The text is read from the field found by its slot tag and saved under the matching
            // name key.
            appSP.edit().putString("name"+location, ((EditText)favoriteView.findViewWithTag("location"+location)).getText().toString()).commit();
        }

        Log.d("Kit", "test name "+location);
    }



    /**
     * Opens a fixed web profile address in whatever app handles it. If nothing handles it, the
     * exception is ignored.
     */
    public void PostTwitter(View view){
        try
        {
            Uri uri = Uri.parse( "http://twitter.com/example_app" );
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }catch(Exception e){}
    }

    /**
     * Second tap on the timing item: puts TIME on the go button, hides reset, turns on the map's
     * timing view and clears all storm state, then closes the menu. The first tap arms item 7.
     */
    public  void  ShowTiming(View view){
        if(selected_menu_item==7) {
            mImageView.isQuickDrawing=false;
            mImageView.isForecasting = false;
            mImageView.isForecasted = false;

            final TextView txt1 = findViewById(R.id.go_txt1);
            txt1.setText("T");
            final TextView txt2 = findViewById(R.id.go_txt2);
            txt2.setText("IME");
            findViewById(R.id.reset_button).setVisibility(View.GONE);
            findViewById(R.id.go_button).setAlpha(1f);
            // The forecast phases may have dimmed the go button, so it is made fully visible and
            // clickable again.
            findViewById(R.id.go_button).setClickable(true);

            mImageView.hideBorder();
            findViewById(R.id.phase_forecast).setVisibility(View.GONE);
            mImageView.setTiming(true);


            findViewById(R.id.storm_button).setVisibility(View.GONE);
            // Storm state is cleared, so the storm view does not carry over into timing.
            stormRotation=0;
            mImageView.stormPhase=0;
            mImageView.showDrops=false;
            mImageView.storm2Analyzed=false;
            mImageView.storm1Analyzed=false;
            mImageView.isShowingTiming=true;


            mImageView.invalidate();
            ShowMenu(null);

        }else{
            selected_menu_item = 7;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_timer);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("TIMING ON THE MAP ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowTiming(v);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    /**
     * Second tap on the forecast item: shows the phase controls, switches the map to forecasting
     * with timing on, relabels the go button, clears storm state and resets the forecast, then
     * closes the menu. The first tap arms item 6.
     */
    public  void  ShowForecast(View view){
        if(selected_menu_item==6) {
            mImageView.isQuickDrawing=false;
            findViewById(R.id.phase_forecast).setVisibility(View.VISIBLE);
            mImageView.isForecasting = true;
            mImageView.setTiming(true);

            final TextView txt1 = findViewById(R.id.go_txt1);
            txt1.setText("S");
            final TextView txt2 = findViewById(R.id.go_txt2);
            txt2.setText("TORM ");
            final TextView txt3 = findViewById(R.id.go_txt3);
            txt3.setText(" F");
            final TextView txt4 = findViewById(R.id.go_txt4);
            txt4.setText("ORECAST");
            findViewById(R.id.reset_button).setVisibility(View.GONE);

            mImageView.hideBorder();
            findViewById(R.id.go_button).setAlpha(1f);
            findViewById(R.id.go_button).setClickable(true);

            findViewById(R.id.storm_button).setVisibility(View.GONE);
            stormRotation=0;
            mImageView.stormPhase=0;
            mImageView.showDrops=false;
            mImageView.storm2Analyzed=false;
            mImageView.storm1Analyzed=false;
            mImageView.isShowingTiming=true;
            mImageView.isForecasting = true;
            mImageView.isForecasted = false;
            // resetForecast runs after stormPhase is set to 0. The next-button label below reads
            // stormPhase afterwards, so it follows whatever resetForecast leaves.
            mImageView.resetForecast();

            // The back button stays hidden on the first phase.
            findViewById(R.id.prev_phase).setVisibility(View.INVISIBLE);
            if(mImageView.stormPhase==1) {
                ((Button) findViewById(R.id.next_phase)).setText("Set Zone");
            } else {
                ((Button) findViewById(R.id.next_phase)).setText("Next");
            }
            ((Button) findViewById(R.id.prev_phase)).setText("<");

            findViewById(R.id.go_button).setAlpha(1f);
            findViewById(R.id.go_button).setEnabled(true);

            mImageView.invalidate();
            ShowMenu(null);
        }else{
            selected_menu_item = 6;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_forecast);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("FORECAST THE STORM ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowForecast(v);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    /**
     * Advances the forecast by one phase. The go button can be used only at stormPhase 1, where
     * the next button reads Set Zone; at other phases it is dimmed to a quarter and not clickable.
     * The back button appears after any step forward.
     */
    public  void  nextForecast(View view) {
        mImageView.isQuickDrawing=false;

        findViewById(R.id.prev_phase).setVisibility(View.VISIBLE);

        mImageView.showDrops = false;
        mImageView.storm2Analyzed = false;
        mImageView.storm1Analyzed = false;
        mImageView.isForecasting = true;
        mImageView.nextForecast();
        if(mImageView.stormPhase==1) {
            findViewById(R.id.go_button).setAlpha(1f);
            findViewById(R.id.go_button).setClickable(true);
        }else{
            findViewById(R.id.go_button).setAlpha(0.25f);
            findViewById(R.id.go_button).setClickable(false);
        }
        if(mImageView.stormPhase==1) {
            ((Button) findViewById(R.id.next_phase)).setText("Set Zone");
        } else {
            ((Button) findViewById(R.id.next_phase)).setText("Next");
        }

        mImageView.invalidate();
    }
    /**
     * Steps the forecast back, with the same rules for the go button and label as nextForecast.
     * The back button hides again at stormPhase 1 with forecastPhase 1.
     */
    public  void  prevForecast(View view) {
        mImageView.isQuickDrawing=false;
        mImageView.showDrops = false;
        mImageView.storm2Analyzed = false;
        mImageView.storm1Analyzed = false;
        mImageView.isForecasting = true;
        mImageView.prevForecast();
        if(mImageView.stormPhase==1) {
            findViewById(R.id.go_button).setAlpha(1f);
            findViewById(R.id.go_button).setClickable(true);
        }else{
            findViewById(R.id.go_button).setAlpha(0.25f);
            findViewById(R.id.go_button).setClickable(false);
        }
        if(mImageView.stormPhase==1&&mImageView.forecastPhase==1) {
            findViewById(R.id.prev_phase).setVisibility(View.INVISIBLE);

        }
        if(mImageView.stormPhase==1) {
            ((Button) findViewById(R.id.next_phase)).setText("Set Zone");
        } else {
            ((Button) findViewById(R.id.next_phase)).setText("Next");
        }
        mImageView.invalidate();
    }
    /**
     * Adds an airdrop to the forecast in forecasting mode and redraws.
     */
    public  void  airDrop(View view) {
        mImageView.isQuickDrawing=false;
        mImageView.isForecasting = true;
        mImageView.addAirdrop();
        mImageView.invalidate();
    }

    /**
     * Paints all ten menu buttons white. Each first tap calls this before coloring its own button
     * green, so only one item is highlighted at a time. The buttons live in menuView, so the menu
     * must be attached.
     */
    public void ResetMenu(){
        findViewById(R.id.menu_home).setBackgroundColor(getResources().getColor(R.color.white,null));
        findViewById(R.id.menu_fav).setBackgroundColor(getResources().getColor(R.color.white,null));

        findViewById(R.id.menu_edit).setBackgroundColor(getResources().getColor(R.color.white,null));
        findViewById(R.id.menu_marker).setBackgroundColor(getResources().getColor(R.color.white,null));
        findViewById(R.id.menu_topo).setBackgroundColor(getResources().getColor(R.color.white,null));
        findViewById(R.id.menu_timer).setBackgroundColor(getResources().getColor(R.color.white,null));
        findViewById(R.id.menu_storm).setBackgroundColor(getResources().getColor(R.color.white,null));
        findViewById(R.id.menu_forecast).setBackgroundColor(getResources().getColor(R.color.white,null));
        findViewById(R.id.menu_settings).setBackgroundColor(getResources().getColor(R.color.white,null));
        findViewById(R.id.menu_help).setBackgroundColor(getResources().getColor(R.color.white,null));

    }

    /**
     * Second tap on the bus-drop item: leaves forecast mode and shows the reset button. If the
     * timing view was on, it turns it off, restores the BEST DROP label and clears storm state.
     * Then it closes the menu. The first tap arms item 1.
     */
    public void ShowBusDrop(View view) {
        if(selected_menu_item==1) {

            mImageView.isQuickDrawing=false;
            mImageView.isForecasting = false;
            mImageView.isForecasted = false;
            findViewById(R.id.phase_forecast).setVisibility(View.GONE);
            findViewById(R.id.reset_button).setVisibility(View.VISIBLE);

            mImageView.hideBorder();
            if(mImageView.isShowingTiming) {
                mImageView.setTiming(false);

                final TextView txt1 = findViewById(R.id.go_txt1);
                txt1.setText("B");
                final TextView txt2 = findViewById(R.id.go_txt2);
                txt2.setText("EST ");
                final TextView txt3 = findViewById(R.id.go_txt3);
                txt3.setText(" D");
                final TextView txt4 = findViewById(R.id.go_txt4);
                txt4.setText("ROP");
                findViewById(R.id.go_button).setAlpha(1f);
                findViewById(R.id.go_button).setClickable(true);

                findViewById(R.id.storm_button).setVisibility(View.GONE);
                stormRotation=0;
                mImageView.stormPhase=0;
                mImageView.showDrops=false;
                mImageView.storm2Analyzed=false;
                mImageView.storm1Analyzed=false;
                mImageView.invalidate();
            }
            // ShowMenu finds the open menu and closes it.
            ShowMenu(view);

        }else {
            selected_menu_item = 1;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_home);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("SHOW BUS DROP ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowBusDrop(v);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    /**
     * Closes any open menu, favorites or settings panel, leaves forecast mode, and slides in a
     * panel that shows the remaining count with a button to earn more.
     */
    public void ShowGetMore(View view) {
        GetCredits();

        selected_menu_item = 0;
        for(int i = 0;i<((FrameLayout) findViewById(R.id.map_layout)).getChildCount();i++) {
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == menuView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                menuView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(menuView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);

            }
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == favoriteView) {
                try {
                    findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);

                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                    animationEnd.setStartOffset(0);
                    favoriteView.startAnimation(animationEnd);
                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(favoriteView);
                } catch (Exception e) {
                }
            }
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == settingsView) {
                try {
                    findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);

                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                    animationEnd.setStartOffset(0);
                    settingsView.startAnimation(animationEnd);
                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(settingsView);
                } catch (Exception e) {
                }
            }
        }

        mImageView.isQuickDrawing=false;
        mImageView.isForecasting = false;
        mImageView.isForecasted = false;
        findViewById(R.id.phase_forecast).setVisibility(View.GONE);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        moreView = inflater.inflate(R.layout.more_menu, null);
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        int lastad = appSP.getInt("lastAd", 10);
        // Negative counts are shown as 0. Example: -3 shows 0.
        lastad = lastad<0?0:lastad;
        ((TextView)moreView.findViewById(R.id.hover_text_more)).setText("You have "+lastad+" guaranteed ad-free calculations remaining ");


        // The button's handler below shows or loads a video and then closes this panel.
        moreView.findViewById(R.id.get_more_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Tapping shows or loads a rewarded video and closes the panel at once, as MENU does.
                    ShowVideo(v);
                    ShowMenu(v);
                    findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);
                } catch (Exception e) {
                }
            }
        });

        // moreView is added on top of map_layout; ShowMenu and HideMenu remove it later.
        Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_in);
        animationEnd.setStartOffset(0);
        moreView.startAnimation(animationEnd);

        ((FrameLayout) findViewById(R.id.map_layout)).addView(moreView);
    }

    /**
     * Second tap on the settings item: closes the menu and slides in a panel of layer toggles. The
     * first tap arms item 9.
     */
    public  void  ShowSettings(View view) {

        if(selected_menu_item==9) {
            // hide the menu and show the map settings
            selected_menu_item = 0;
            for (int i = 0; i < ((FrameLayout) findViewById(R.id.map_layout)).getChildCount(); i++) {
                if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == menuView) {
                    Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                    animationEnd.setStartOffset(0);
                    menuView.startAnimation(animationEnd);
                    ((FrameLayout) findViewById(R.id.map_layout)).removeView(menuView);
                }
            }


            mImageView.isQuickDrawing = false;
            mImageView.isForecasting = false;
            mImageView.isForecasted = false;
            findViewById(R.id.phase_forecast).setVisibility(View.GONE);

            LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
            settingsView = inflater.inflate(R.layout.map_settings, null);
            SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);

            // Each button starts green when its preference is on and white when it is off, using
            // the same keys onCreate reads.
            if(appSP.getBoolean("showchest", false))
                settingsView.findViewById(R.id.menu_chest).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_chest).setBackgroundColor(getResources().getColor(R.color.white,null));

            if(appSP.getBoolean("showloot", false))
                settingsView.findViewById(R.id.menu_loot).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_loot).setBackgroundColor(getResources().getColor(R.color.white,null));
            if(appSP.getBoolean("showammo", false))
                settingsView.findViewById(R.id.menu_ammo).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_ammo).setBackgroundColor(getResources().getColor(R.color.white,null));

            if(appSP.getBoolean("showboats", false))
                settingsView.findViewById(R.id.menu_boat).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_boat).setBackgroundColor(getResources().getColor(R.color.white,null));

            if(appSP.getBoolean("showmushrooms", false))
                settingsView.findViewById(R.id.menu_mushroom).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_mushroom).setBackgroundColor(getResources().getColor(R.color.white,null));
            if(appSP.getBoolean("showcampfire", false))
                settingsView.findViewById(R.id.menu_fire).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_fire).setBackgroundColor(getResources().getColor(R.color.white,null));

            if(appSP.getBoolean("showupgrades", false))
                settingsView.findViewById(R.id.menu_upgrade).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_upgrade).setBackgroundColor(getResources().getColor(R.color.white,null));
            if(appSP.getBoolean("showchug", false))
                settingsView.findViewById(R.id.menu_slurp).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_slurp).setBackgroundColor(getResources().getColor(R.color.white,null));
            if(appSP.getBoolean("showtunnels", false))
                settingsView.findViewById(R.id.menu_zipline).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_zipline).setBackgroundColor(getResources().getColor(R.color.white,null));

            if(appSP.getBoolean("showheli", false))
                settingsView.findViewById(R.id.menu_heli).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_heli).setBackgroundColor(getResources().getColor(R.color.white,null));

            // showxp has no matching map view flag; only its button color reflects it.
            if(appSP.getBoolean("showxp", false))
                settingsView.findViewById(R.id.menu_xp).setBackgroundColor(getResources().getColor(R.color.green,null));
            else
                settingsView.findViewById(R.id.menu_xp).setBackgroundColor(getResources().getColor(R.color.white,null));


            // Each toggle flips its preference, copies it to the matching map view flag, redraws,
            // recolors its button and sets the panel label: blank when off, a description when on.
            // The blank label keeps one character, so setSpan(0, 1) still works.
            settingsView.findViewById(R.id.menu_chest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showchest", false)) {
                            appSP.edit().putBoolean("showchest", false).commit();
                            mImageView.showchest = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));

                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showchest", true).commit();
                            mImageView.showchest = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));

                            SpannableString s = new SpannableString("DISPLAY CHESTS ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Floor loot: preference showloot, map flag showloot.
            settingsView.findViewById(R.id.menu_loot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showloot", false)) {
                            appSP.edit().putBoolean("showloot", false).commit();
                            mImageView.showloot = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));

                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showloot", true).commit();
                            mImageView.showloot = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));

                            SpannableString s = new SpannableString("DISPLAY FLOOR LOOTS ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Ammo boxes: preference showammo, map flag showammo.
            settingsView.findViewById(R.id.menu_ammo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showammo", false)) {
                            appSP.edit().putBoolean("showammo", false).commit();
                            mImageView.showammo = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showammo", true).commit();
                            mImageView.showammo = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));

                            SpannableString s = new SpannableString("DISPLAY AMMO BOXES ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Boats: preference showboats, map flag showboats.
            settingsView.findViewById(R.id.menu_boat).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showboats", false)) {
                            appSP.edit().putBoolean("showboats", false).commit();
                            mImageView.showboats = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showboats", true).commit();
                            mImageView.showboats = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s = new SpannableString("DISPLAY BOATS ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Mushrooms: preference showmushrooms, map flag showmushrooms.
            settingsView.findViewById(R.id.menu_mushroom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showmushrooms", false)) {
                            appSP.edit().putBoolean("showmushrooms", false).commit();
                            mImageView.showmushrooms = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showmushrooms", true).commit();
                            mImageView.showmushrooms = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s = new SpannableString("DISPLAY MUSHROOMS ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Campfires: preference showcampfire, map flag showfires.
            settingsView.findViewById(R.id.menu_fire).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showcampfire", false)) {
                            appSP.edit().putBoolean("showcampfire", false).commit();
                            mImageView.showfires = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showcampfire", true).commit();
                            mImageView.showfires = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s = new SpannableString("DISPLAY CAMPFIRES ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Upgrade stations: preference showupgrades, map flag showupgrade.
            settingsView.findViewById(R.id.menu_upgrade).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showupgrades", false)) {
                            appSP.edit().putBoolean("showupgrades", false).commit();
                            mImageView.showupgrade = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showupgrades", true).commit();
                            mImageView.showupgrade = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s = new SpannableString("DISPLAY UPGRADE STATIONS ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Slurp barrels: preference showchug, map flag showchugs.
            settingsView.findViewById(R.id.menu_slurp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showchug", false)) {
                            appSP.edit().putBoolean("showchug", false).commit();
                            mImageView.showchugs = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showchug", true).commit();
                            mImageView.showchugs = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s = new SpannableString("DISPLAY SLURP BARRELS ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Ziplines: preference showtunnels, map flag showtunnels.
            settingsView.findViewById(R.id.menu_zipline).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showtunnels", false)) {
                            appSP.edit().putBoolean("showtunnels", false).commit();
                            mImageView.showtunnels = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showtunnels", true).commit();
                            mImageView.showtunnels = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s = new SpannableString("DISPLAY ZIPLINES ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // Helicopters: preference showheli, map flag showheli.
            settingsView.findViewById(R.id.menu_heli).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showheli", false)) {
                            appSP.edit().putBoolean("showheli", false).commit();
                            mImageView.showheli = false;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showheli", true).commit();
                            mImageView.showheli = true;
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s = new SpannableString("DISPLAY HELICOTERS ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });
            // This toggle only stores showxp and redraws; no map view flag changes.
            settingsView.findViewById(R.id.menu_xp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        if (appSP.getBoolean("showxp", false)) {
                            appSP.edit().putBoolean("showxp", false).commit();
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.white, null));
                            SpannableString s = new SpannableString(" ");
                            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        } else {
                            appSP.edit().putBoolean("showxp", true).commit();
                            mImageView.invalidate();
                            v.setBackgroundColor(getResources().getColor(R.color.green, null));
                            SpannableString s = new SpannableString("COMING SOON... ");
                            TextView txt = settingsView.findViewById(R.id.hover_text);
                            txt.setText(s);
                        }
                    } catch (Exception e) {
                    }
                }
            });


            // The settings panel slides in the same way as the menu.
            Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_in);
            animationEnd.setStartOffset(0);
            settingsView.startAnimation(animationEnd);

            ((FrameLayout) findViewById(R.id.map_layout)).addView(settingsView);

        }else {
            // First tap: arms item 9 and shows its label.
            selected_menu_item = 9;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_settings);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("MAP SETTINGS ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowSettings(v);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }



    /**
     * Opens the full-screen account popup. With a stored userid above 0 it hides the code entry
     * and turns the button into a logout that calls Unlink. Otherwise the button sends the typed
     * code through Verify. Tapping the popup background closes it.
     */
    public void ShowCode(View view) {
        // Clears the request lock, so a request can start from this popup.
        App.isSynching=false;

        mImageView.isQuickDrawing=false;
        mImageView.isForecasting = false;
        mImageView.isForecasted = false;
        findViewById(R.id.phase_forecast).setVisibility(View.GONE);

        try{
            if(App.popup!=null) App.popup.dismiss();}catch(Exception e){}
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        helpView = inflater.inflate(R.layout.activity_code, null);
        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        int id = appSP.getInt("userid",0);
        Log.e("Kit", "Userid = "+id);
        if(id>0) {
            helpView.findViewById(R.id.msg).setVisibility(View.GONE);
            ((Button)helpView.findViewById(R.id.verify)).setText("Logout");

            helpView.findViewById(R.id.code_txt).setVisibility(View.GONE);

            helpView.findViewById(R.id.enter_text).setVisibility(View.GONE);
        }
        // Tints the code field's background white.
        helpView.findViewById(R.id.code_txt).getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        helpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CloseHelp(v);
            }
        });

        if(id>0) {
            helpView.findViewById(R.id.verify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Unlink(v);
                }
            });
        }else{
            helpView.findViewById(R.id.verify).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Verify(v);
                }
            });
        }


        // create the popup window
        App.popup = new PopupWindow(helpView,  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        App.popup.setElevation(5.0f);
        // A focusable popup is needed for the code field to get keyboard input.
        App.popup.setFocusable(true);
        App.popup.update();
        App.popup.showAtLocation((View) findViewById(R.id.main_layout), Gravity.CENTER, 0, 0);

    }

    /**
     * Sends the typed code to the server on a new thread and shows the reply in the popup.
     */
    public void Verify(View view) {
        Log.e("kit","Verify");
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // Only one request runs at a time: App.isSynching is set here and cleared on the
                // UI thread after the reply is shown, or here when there is no usable reply.
                synchronized (App.class) {
                    if(App.isSynching)
                        return;
                    App.isSynching=true;
                }

                String code = ((EditText)helpView.findViewById(R.id.code_txt)).getText().toString();

                Map<String,String> args = new HashMap<String, String>();
                args.put("code",code);



                // PostToUrl blocks, which is why this runs off the UI thread. A null or malformed
                // reply throws inside the try below, and then only the lock is cleared.
                final JSONObject res = ServerUtils.PostToUrl("https://app-server.example/hooks/link_user.php", args);
                try{
                    Log.e("kit", "Verified");
                    // On success, the reply's code field holds the user id. It is stored as
                    // userid, and ShowCode then offers logout because it is above 0.
                    if(res.getBoolean("success")) {
                        Log.e("kit", "worked");
                        final int uid = res.getInt("code");

                        SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                        appSP.edit().putInt("userid", uid).commit();

                        // UI changes are posted to the UI thread. With no current activity they
                        // are skipped, and the lock stays set until ShowCode clears it.
                        if(App.current_activity!=null)
                            App.current_activity.runOnUiThread(new Runnable() {
                                public void run() {
                                        ((TextView)helpView.findViewById(R.id.msg)).setText("Thanks for registering your app.");
                                        helpView.findViewById(R.id.msg).setVisibility(View.VISIBLE);
                                        helpView.findViewById(R.id.verify).setVisibility(View.GONE);
                                        helpView.findViewById(R.id.code_txt).setVisibility(View.GONE);

                                        helpView.findViewById(R.id.enter_text).setVisibility(View.GONE);
                                        App.isSynching=false;

                                }
                            });
                    }else {
                        Log.e("kit", "didn't worked");
                        if(App.current_activity!=null)
                            App.current_activity.runOnUiThread(new Runnable() {
                                public void run() {
                                        helpView.findViewById(R.id.msg).setVisibility(View.VISIBLE);
                                        // On failure, the reply's code field is shown as the
                                        // message; a missing field is ignored.
                                        try{((TextView)helpView.findViewById(R.id.msg)).setText(res.getString("code"));}catch(Exception e){}
                                        App.isSynching=false;

                                }
                            });
                    }
                } catch (Exception e) {
                    App.isSynching=false;
                }
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Sends the stored userid to the server on a new thread. On success it sets userid to 0 and
     * closes the popup. It uses the same lock as Verify.
     */
    public void Unlink(View view) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                synchronized (App.class) {
                    if(App.isSynching)
                        return;
                    App.isSynching=true;
                }

                SharedPreferences appSP = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
                int id = appSP.getInt("userid",0);
                // Without a stored id no request is made, and the lock is released below.
                if(id>0) {


                    Map<String, String> args = new HashMap<String, String>();
                    args.put("userid", String.valueOf(id));


                    final JSONObject res = ServerUtils.PostToUrl("https://app-server.example/hooks/unlink_user.php", args);
                    try {
                        if (res.getBoolean("success")) {

                            // With userid back at 0, the next ShowCode offers code entry again.
                            appSP.edit().putInt("userid", 0).commit();

                            if (App.current_activity != null)
                                App.current_activity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        try {
                                            CloseHelp(null);
                                        } catch (Exception e) {
                                        }
                                        App.isSynching = false;

                                    }
                                });
                        }
                    } catch (Exception e) {
                    }
                }
                // The lock is released here once the request and its reply handling are done.
                App.isSynching=false;

            }
        };
        new Thread(runnable).start();
    }


    /**
     * Closes the first open panel found in map_layout (menu, favorites, settings or get-more) and
     * restores middle_msg. Unlike ShowMenu, it leaves the control button and banners alone, and it
     * opens nothing when no panel is open.
     */
    public  void  HideMenu(){
        selected_menu_item = 0;
        for(int i = 0;i<((FrameLayout) findViewById(R.id.map_layout)).getChildCount();i++) {
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == menuView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                menuView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(menuView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);
                return;
            }
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == favoriteView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                favoriteView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(favoriteView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);
                return;
            }
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == settingsView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                settingsView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(settingsView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);
                return;
            }
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == moreView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                moreView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(moreView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);
                return;
            }
        }
    }
    /**
     * Toggles the side panels. If any panel is open, the first one found is closed, middle_msg,
     * the control button and the map banner come back, and the method returns. Only when no panel
     * is open does it build and slide in a new menu.
     */
    public void ShowMenu(View view) {

        GetCredits();


        selected_menu_item = 0;

        for(int i = 0;i<((FrameLayout) findViewById(R.id.map_layout)).getChildCount();i++) {
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == menuView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                menuView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(menuView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);


                // The control button was hidden while the menu was open.
                findViewById(R.id.control_btn).setVisibility(View.VISIBLE);
                if(App.isFreeToPlay) {
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView1.setVisibility(View.GONE);
                }
                return;
            }
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == favoriteView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                favoriteView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(favoriteView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);


                findViewById(R.id.control_btn).setVisibility(View.VISIBLE);
                if(App.isFreeToPlay) {
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView1.setVisibility(View.GONE);
                }
                return;
            }
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == settingsView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                settingsView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(settingsView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);

                findViewById(R.id.control_btn).setVisibility(View.VISIBLE);
                if(App.isFreeToPlay) {
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView1.setVisibility(View.GONE);
                }
                return;
            }
            if (((FrameLayout) findViewById(R.id.map_layout)).getChildAt(i) == moreView) {
                Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
                animationEnd.setStartOffset(0);
                moreView.startAnimation(animationEnd);
                ((FrameLayout) findViewById(R.id.map_layout)).removeView(moreView);
                findViewById(R.id.middle_msg).setVisibility(msg_vis_bckup);

                findViewById(R.id.control_btn).setVisibility(View.VISIBLE);
                if(App.isFreeToPlay) {
                    mAdView.setVisibility(View.VISIBLE);
                    mAdView1.setVisibility(View.GONE);
                }
                return;
            }
        }




        selected_menu_item = 0;
        // middle_msg's visibility is saved before it is hidden, and every close path puts it back.
        msg_vis_bckup = findViewById(R.id.middle_msg).getVisibility();
        findViewById(R.id.middle_msg).setVisibility(View.INVISIBLE);

        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        // A new menu is inflated on each open, so the hover label and every listener belong to
        // this copy.
        menuView = inflater.inflate(R.layout.map_menu, null);



        // While the menu is open, the menu banner replaces the map banner; the close paths above
        // swap them back.
        if(App.isFreeToPlay) {
            mAdView1.setVisibility(View.VISIBLE);
            mAdView.setVisibility(View.GONE);
        }
        // The control button is hidden while the menu is open.
        findViewById(R.id.control_btn).setVisibility(View.GONE);


        // The get-more row opens the credits panel directly, without arming an item.
        menuView.findViewById(R.id.get_more_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowGetMore(v);
            }
        });
        // Each item button below calls its method, which arms on the first tap and acts on the
        // second. Exceptions are swallowed, so a failing mode does not escape the click handler.
        menuView.findViewById(R.id.menu_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowBusDrop(v);
                } catch (Exception e) {
                }
            }
        });
        menuView.findViewById(R.id.menu_topo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowPath(v);
                } catch (Exception e) {
                }
            }
        });
        menuView.findViewById(R.id.menu_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowTiming(v);
                } catch (Exception e) {
                }
            }
        });
        menuView.findViewById(R.id.menu_marker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowMarker(v);
                } catch (Exception e) {
                }
            }
        });

        menuView.findViewById(R.id.menu_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    StartDrawingBus(v);
                } catch (Exception e) {
                }
            }
        });
        menuView.findViewById(R.id.menu_fav).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowFavorite(v);
                } catch (Exception e) {
                }
            }
        });

        menuView.findViewById(R.id.menu_storm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowStorm();
                } catch (Exception e) {
                }
            }
        });

        menuView.findViewById(R.id.menu_forecast).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowForecast(v);
                } catch (Exception e) {
                }
            }
        });
        menuView.findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowSettings(v);
                } catch (Exception e) {
                }
            }
        });
        menuView.findViewById(R.id.menu_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ShowHelp(v);
                }catch(Exception e){}
            }
        });

        Animation animationEnd = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_in);
        animationEnd.setStartOffset(0);
        menuView.startAnimation(animationEnd);

        ((FrameLayout) findViewById(R.id.map_layout)).addView(menuView);
    }
    /**
     * Second tap on the draw item: when the timing view is off, clears the analyzed state, puts
     * the map in bus-drag mode with an instruction message, hides the border and closes the menu.
     * In timing view, the second tap only leaves forecast mode. The first tap arms item 4.
     */
    public void StartDrawingBus(View view){

        if(selected_menu_item==4) {
            mImageView.isQuickDrawing=false;
            mImageView.isForecasting = false;
            mImageView.isForecasted = false;
            findViewById(R.id.phase_forecast).setVisibility(View.GONE);
            if(!mImageView.isShowingTiming) {

                App.SetAnalyzed(false);
                mImageView.StartDraggingBus();
                mImageView.invalidate();
                App.SetMapMessage("TAP AND DRAG TO SET THE BUS ROUTE");

                mImageView.hideBorder();

                ShowMenu(null);
            }
        }else {
            selected_menu_item = 4;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_edit);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("DRAW BUS ROUTE ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        StartDrawingBus(v);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }
    /**
     * Direct version without the menu: leaves forecast mode and, unless the timing view is on,
     * starts the map's bus-circle drawing with the same instruction message.
     */
    public void StartQuickDrawingBus(View view){

        mImageView.isQuickDrawing=false;
        mImageView.isForecasting = false;
        mImageView.isForecasted = false;
        findViewById(R.id.phase_forecast).setVisibility(View.GONE);
        if(!mImageView.isShowingTiming) {

            App.SetAnalyzed(false);
            mImageView.StartBusCircle();
            mImageView.invalidate();
            App.SetMapMessage("TAP AND DRAG TO SET THE BUS ROUTE");
        }
    }

    /**
     * Second tap on the storm item: turns the timing view on if needed, then steps stormRotation
     * 0, 1, 2 and back to 0. Steps 1 and 2 set the matching stormPhase, show drops and the Storm
     * Analysis button, and clear the map message; step 0 hides the button and the drops. Example:
     * three confirmations starting from 0 give 1, 2, then 0.
     */
    public void ShowStorm() {

        if(selected_menu_item==8) {
            mImageView.isQuickDrawing=false;
            mImageView.isForecasting = false;
            mImageView.isForecasted = false;


            final TextView txt1 = findViewById(R.id.go_txt1);
            txt1.setText("T");
            final TextView txt2 = findViewById(R.id.go_txt2);
            txt2.setText("IME");
            // The go button shows TIME and reset is hidden, as in ShowTiming.
            findViewById(R.id.reset_button).setVisibility(View.GONE);
            findViewById(R.id.go_button).setAlpha(1f);
            findViewById(R.id.go_button).setClickable(true);

            mImageView.hideBorder();
            findViewById(R.id.phase_forecast).setVisibility(View.GONE);
            // Timing is turned on only when it is not already showing, so repeated confirmations
            // do not reset it.
            if(!mImageView.isShowingTiming) {
                mImageView.setTiming(true);

                final TextView txt1b = findViewById(R.id.go_txt1);
                txt1b.setText("T");
                final TextView txt2b = findViewById(R.id.go_txt2);
                txt2b.setText("IME");
                findViewById(R.id.storm_button).setVisibility(View.GONE);
            }

            Log.e("analysis debug ",""+stormRotation);
            if(stormRotation==0)
            {
                stormRotation=1;
                mImageView.stormPhase=1;
                mImageView.showDrops=true;
                mImageView.storm2Analyzed=false;
                mImageView.storm1Analyzed=false;

                findViewById(R.id.storm_button).setVisibility(View.VISIBLE);
                final Button btn = findViewById(R.id.storm_button);
                btn.setText("Storm Analysis");
                mImageView.invalidate();

                SetMapMessage("");
            }else if(stormRotation==1)
            {
                stormRotation=2;
                mImageView.stormPhase=2;
                mImageView.showDrops=true;

                findViewById(R.id.storm_button).setVisibility(View.VISIBLE);
                final Button btn = findViewById(R.id.storm_button);
                btn.setText("Storm Analysis");
                mImageView.storm2Analyzed=false;
                mImageView.storm1Analyzed=false;
                mImageView.invalidate();

                SetMapMessage("");
            }else{
                findViewById(R.id.storm_button).setVisibility(View.GONE);
                stormRotation=0;
                mImageView.stormPhase=0;
                mImageView.showDrops=false;
                mImageView.storm2Analyzed=false;
                mImageView.storm1Analyzed=false;
                mImageView.invalidate();
            }
            Log.e("analysis debug 1",""+stormRotation);
            // Closing the menu sets selected_menu_item to 0, so the next step needs the menu
            // opened and the storm item tapped twice again.
            ShowMenu(null);
        }else {
            selected_menu_item = 8;
            ResetMenu();
            ImageButton btn = findViewById(R.id.menu_storm);
            btn.setBackgroundColor(getResources().getColor(R.color.green,null));
            SpannableString s = new SpannableString("ANALYZE STORM CIRCLE ");
            s.setSpan(new RelativeSizeSpan(1.5f), 0, 1, 0);
            TextView txt=findViewById(R.id.hover_text);
            txt.setText(s);
            menuView.findViewById(R.id.hover_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ShowStorm();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Shows the storm analysis button, which ShowStorm otherwise shows and hides.
     */
    public  void  ShowStormButton(){
        findViewById(R.id.storm_button).setVisibility(View.VISIBLE);
    }


    public void GetCredits(){
    }

    public void onRewardedVideoStarted() {
    }

    public void onRewardedVideoAdOpened() {
    }

    public void onRewardedVideoCompleted() {
    }

}
