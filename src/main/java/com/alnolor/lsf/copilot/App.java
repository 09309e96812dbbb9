/*
 * Holds the process-wide static state that both screens share, along with the inputs and outputs
 * of the route analysis. onCreate loads the terrain heights into landing once, before any analysis
 * reads them. The static helpers act on MenuPage and current_activity, which must already point at
 * live activities. They forward calls to the map screen only when it is the current one. Map
 * openings are counted in shared preferences, and that count decides when the rating prompt
 * appears.
 */
package com.alnolor.lsf.copilot;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.PopupWindow;

import com.google.android.ump.ConsentInformation;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * The application: shared state of both screens, and the inputs and outputs of the route analysis
 * (AnalysisRunnable reads the inputs, GetData writes the outputs). Distances are in grid cells of
 * 5.2 m, heights in metres, speeds in metres a second, times in seconds.
 */
public class App extends Application {
    public static Activity current_activity;
    public static MenuActivity MenuPage;
    /** The one popup shown at a time, on either screen. */
    public static PopupWindow popup;
    public static ConsentInformation consentInformation;

    /** True: the user has not paid. Nothing in the app sets it false. */
    public static boolean isFreeToPlay = true;
    public static boolean got_product = false;
    public static String currentVersion = BuildConfig.VERSION_NAME;
    public static String lastVersion = "";
    public static boolean analyzed = false;
    public static boolean analyzeAfterVideo = false;
    public static boolean isSynching = false;

    /** Map openings after which the rate prompt is shown. */
    static final int RATING_OPENINGS = 5;

    // analysis inputs
    /** The landing cell. */
    public static int[] target = new int[2];
    /** Terrain heights of the 500 x 500 cells, index ix*500+iy. */
    public static double[] landing = new double[250000];
    /** Height above the ground at which the glider opens by itself. */
    public static double Deploy = 100;
    /** Glider sink and horizontal speeds; GliderH2 is GliderH squared. */
    public static double GliderV = 5;
    public static double GliderH = 15;
    /**
     * Computed once when the class loads, from the initial GliderH. Assigning GliderH later does
     * not change it, so both must be set together.
     */
    public static double GliderH2 = GliderH * GliderH;
    /** Horizontal speed in free fall, and the slowest and fastest vertical speeds of the fall. */
    public static double FreeFallH = 25;
    public static double FreeFallMin = 10;
    public static double FreeFallMax = 60;
    /** The bus's height and speed. */
    public static double BusAlt = 830;
    public static double BusSpeed = 30;
    /** The bus's way in cells a second, the span of the route in seconds and its start cell. */
    public static double BusDx, BusDy, DropStart, DropStop, DropStartX, DropStartY;

    // analysis outputs
    public static double Time = Double.MAX_VALUE;
    public static int[] deploy = new int[2];
    public static int[] jump = new int[2];
    public static double deploy_altitude;
    public static boolean isSelfDeploy = false;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sprefs = getSharedPreferences("com.alnolor.lsf", MODE_PRIVATE);
        // This is an empty string when no version has ever been stored.
        lastVersion = sprefs.getString("lastVersion", "");
        currentVersion = BuildConfig.VERSION_NAME;
        try (InputStream in = getResources().openRawResource(R.raw.terrain)) {
            // The buffer is exactly one byte per grid cell. readFully throws EOFException if the
            // resource is shorter than 250000 bytes, and the catch turns that into a start-up
            // failure. Any extra bytes are ignored.
            byte[] heights = new byte[landing.length];
            new DataInputStream(in).readFully(heights);
            // The mask reads each signed byte as an unsigned height from 0 to 255 m. For example,
            // byte -6 becomes 250.
            for (int i = 0; i < heights.length; i++) landing[i] = heights[i] & 0xff;
        } catch (Exception e) {
            throw new IllegalStateException("terrain data missing", e);
        }
    }

    /** Opens the map from the menu; after RATING_OPENINGS openings, while allowed, asks for a rating. */
    public static void ShowMap() {
        // MenuPage must be set, because it is the context for both the intent and the preferences.
        MenuPage.startActivity(new Intent(MenuPage, MapActivity.class));
        SharedPreferences sprefs = MenuPage.getSharedPreferences("com.alnolor.lsf", Activity.MODE_PRIVATE);
        int counter = sprefs.getInt("counterRating", 0) + 1;
        // commit writes synchronously, so the count survives even if the process ends right away.
        // The counter is never reset here. Once it reaches RATING_OPENINGS, every later opening
        // prompts again for as long as canShowRating stays true.
        sprefs.edit().putInt("counterRating", counter).commit();
        if (counter >= RATING_OPENINGS && sprefs.getBoolean("canShowRating", true)) {
            MenuPage.ShowRate();
        }
    }

    public static void SetAnalyzed(boolean val) {
        analyzed = val;
        // The flag changes on every call. Only a MapActivity that is current gets told, and a null
        // current_activity fails the instanceof test.
        if (current_activity instanceof MapActivity) ((MapActivity) current_activity).SetAnalyzed(val);
    }

    public static void SetMapMessage(String msg) {
        if (current_activity instanceof MapActivity) ((MapActivity) current_activity).SetMapMessage(msg);
    }

    /** The app's store page: the store app when there is one, else the browser. */
    public static void startRating() {
        String id = BuildConfig.APPLICATION_ID;
        try {
            // The market scheme is handled by an installed store app. With none installed,
            // ActivityNotFoundException sends the user to the web page instead.
            current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            current_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }
}
