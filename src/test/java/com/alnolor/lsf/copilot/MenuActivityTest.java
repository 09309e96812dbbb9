/*
 * Robolectric tests drive the launch menu through Screens' startMenu and click, steering ad
 * loading with MobileAds.failLoadsWithCode, where 0 lets the banner load. The map button unlocks
 * when the banner loads or fails with any code but a network error; a network error keeps it
 * locked and shows a popup. Popups go through App.popup and are read with popupView(), while the
 * preferences record the last announced version and the rating counter and flag.
 */
package com.alnolor.lsf.copilot;

import static com.alnolor.lsf.copilot.Screens.click;
import static com.alnolor.lsf.copilot.Screens.idle;
import static com.alnolor.lsf.copilot.Screens.popupView;
import static com.alnolor.lsf.copilot.Screens.prefs;
import static com.alnolor.lsf.copilot.Screens.startMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuActivityTest {
    /**
     * Runs before every test because the tests set static fields such as
     * MobileAds.failLoadsWithCode, App.popup and App.got_product, which otherwise carry over
     * between tests.
     */
    @Before
    public void setUp() {
        Screens.reset();
    }

    @Test
    public void startAsksConsentInitialisesAdsAndUnlocksTheMapWhenTheBannerLoads() {
        MenuActivity menu = startMenu();
        // At start ads are initialised, and the loaded banner unlocks the map button and hides the
        // progress view.
        assertTrue(MobileAds.initialized);
        assertTrue(menu.findViewById(R.id.button_map).isClickable());
        assertEquals(View.GONE, menu.findViewById(R.id.map_progress).getVisibility());
        assertFalse(menu.nogo);
    }

    @Test
    public void aNetworkErrorKeepsTheMapLockedAndSaysWhyOtherErrorsUnlockIt() {
        // Set before startMenu, so the very first banner load fails with a network error.
        MobileAds.failLoadsWithCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
        MenuActivity menu = startMenu();
        assertTrue(menu.nogo);
        assertFalse(menu.findViewById(R.id.button_map).isEnabled());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.loading_text).getVisibility());
        assertTrue(App.popup.isShowing());
        // The error popup quotes the failure code.
        assertTrue(((TextView) popupView().findViewById(R.id.error_decription)).getText().toString().contains("Code: 2"));
        MobileAds.failLoadsWithCode = 0; // the network is back and the banner loads
        ((AdView) menu.findViewById(R.id.adView)).loadAd(new AdRequest.Builder().build());
        // Idling runs the load's callback, which re-enables the map button.
        idle();
        assertTrue(menu.findViewById(R.id.button_map).isEnabled());

        // Any other failure code unlocks the map and sets the loading text INVISIBLE.
        MobileAds.failLoadsWithCode = 3;
        menu = startMenu();
        assertFalse(menu.nogo);
        assertTrue(menu.findViewById(R.id.button_map).isClickable());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.loading_text).getVisibility());
    }

    @Test
    public void theAnnouncementShowsOncePerVersionAndAgainFromTheNewsButton() {
        startMenu();
        assertTrue(App.popup.isShowing());
        assertNotNull(popupView().findViewById(R.id.button_news));
        // The shown version is saved, so later starts with the same version skip the announcement.
        assertEquals(BuildConfig.VERSION_NAME, prefs().getString("lastVersion", ""));
        popupView().performClick();
        assertFalse(App.popup.isShowing());
        startMenu(); // the menu created again in the same process
        assertFalse(App.popup.isShowing());

        ((App) RuntimeEnvironment.getApplication()).onCreate(); // the next start of the app
        // Even after the app starts again the saved version still matches, so no announcement
        // appears.
        MenuActivity menu = startMenu();
        assertFalse(App.popup.isShowing());

        click(menu, R.id.news_button);
        assertTrue(App.popup.isShowing());
        assertNotNull(popupView().findViewById(R.id.button_news));
        // Kept to show that the second tap closes this popup rather than stacking another one on
        // it.
        PopupWindow first = App.popup;
        click(menu, R.id.news_button); // a second tap leaves one news popup, which a tap closes
        assertFalse(first.isShowing());
        popupView().performClick();
        assertFalse(App.popup.isShowing());
    }

    @Test
    public void helpOpensFullScreenAndATapClosesIt() {
        MenuActivity menu = startMenu();
        click(menu, R.id.help_button);
        assertTrue(App.popup.isShowing());
        assertTrue(((TextView) popupView().findViewById(R.id.help_title)).getText().toString().startsWith("Any question?"));
        // The help popup fills the screen with its lower layout hidden.
        assertEquals(View.GONE, popupView().findViewById(R.id.layout_low).getVisibility());
        popupView().performClick();
        assertFalse(App.popup.isShowing());
    }

    @Test
    public void theMapButtonOpensTheMapButNotWhileAdsCannotLoad() {
        MenuActivity menu = startMenu();
        click(menu, R.id.button_map);
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), started.getComponent().getClassName());

        MobileAds.failLoadsWithCode = AdRequest.ERROR_CODE_NETWORK_ERROR;
        menu = startMenu();
        // The network-error popup is dismissed so the popup checked below is the one this tap
        // opens.
        App.popup.dismiss();
        click(menu, R.id.button_map);
        // No activity starts while ads cannot load; the tap shows an issue popup instead.
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertTrue(App.popup.isShowing());
        assertNotNull(popupView().findViewById(R.id.issue_txt));
    }

    @Test
    public void theRatePromptAfterFiveOpeningsYesOpensTheStoreNoAndMaybe() {
        MenuActivity menu = startMenu();
        App.popup.dismiss(); // the announcement
        // Four openings pass without a prompt, and the fifth shows it.
        for (int i = 0; i < 4; i++) click(menu, R.id.button_map);
        assertFalse(App.popup.isShowing());
        click(menu, R.id.button_map);
        assertTrue(App.popup.isShowing());
        assertNotNull(popupView().findViewById(R.id.rate_yes));
        popupView().findViewById(R.id.rate_maybe).performClick();
        // "Maybe" resets the counter to 0, so the prompt returns after five more openings.
        assertEquals(0, prefs().getInt("counterRating", -1));
        assertFalse(App.popup.isShowing());

        for (int i = 0; i < 5; i++) click(menu, R.id.button_map);
        // Empties the queue of started activities left by those taps, so the next read returns the
        // store intent.
        while (shadowOf(menu).getNextStartedActivity() != null) { }
        popupView().findViewById(R.id.rate_yes).performClick();
        Intent store = shadowOf(menu).getNextStartedActivity();
        assertTrue(store.getDataString().contains("details?id=com.alnolor.lsf.copilot"));
        assertFalse(prefs().getBoolean("canShowRating", true));
        // Nulling the popup lets the assertion below prove that no popup was made once rating is
        // turned off.
        App.popup = null;
        for (int i = 0; i < 6; i++) click(menu, R.id.button_map);
        assertNull(App.popup);

        // A counter of 4 makes the next opening the fifth.
        prefs().edit().putBoolean("canShowRating", true).putInt("counterRating", 4).commit();
        click(menu, R.id.button_map);
        popupView().findViewById(R.id.rate_no).performClick();
        assertFalse(prefs().getBoolean("canShowRating", true));
    }

    @Test
    public void purchaseSaysNoProductsUnlessTheStoreHasOne() {
        MenuActivity menu = startMenu();
        click(menu, R.id.purchase_button);
        assertEquals(menu.getString(R.string.no_products), ((TextView) popupView().findViewById(R.id.issue_txt)).getText().toString());

        App.got_product = true;
        click(menu, R.id.purchase_button);
        assertTrue(App.popup.isShowing());
        assertNull(popupView().findViewById(R.id.issue_txt));
        popupView().findViewById(R.id.purchase_btn).performClick();
        assertFalse(App.popup.isShowing());
    }

    @Test
    public void shareButtonsOpenFacebookAndTwitter() {
        MenuActivity menu = startMenu();
        click(menu, R.id.facebook_button);
        // Only the prefix of each share link is checked.
        assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().startsWith("http://facebook.com/sharer"));
        click(menu, R.id.twitter_button);
        assertTrue(shadowOf(menu).getNextStartedActivity().getDataString().startsWith("http://twitter.com/share"));
    }
}
