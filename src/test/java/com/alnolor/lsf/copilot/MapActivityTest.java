/*
 * Robolectric tests drive the map screen through the Screens helpers: openMap starts the activity,
 * touch and click feed it input, and waitFor blocks until a background run sets a flag such as
 * App.analyzed. Positions on the map are fractions from 0 to 1, while App's jump, deploy and
 * target arrays hold cells of a 500-cell grid, so a map y of 0.3 is cell 150. The tests share
 * static state in App, the preferences and the camera shadow's photo, so setUp runs before each
 * test and analyse clears App.analyzed before every run. Credits live in the "lastAd" preference:
 * a fresh map shows 10, and each analysed drop lowers the count by one.
 */
package com.alnolor.lsf.copilot;

import static com.alnolor.lsf.copilot.Screens.assertShown;
import static com.alnolor.lsf.copilot.Screens.click;
import static com.alnolor.lsf.copilot.Screens.idle;
import static com.alnolor.lsf.copilot.Screens.mapView;
import static com.alnolor.lsf.copilot.Screens.menuItem;
import static com.alnolor.lsf.copilot.Screens.openMap;
import static com.alnolor.lsf.copilot.Screens.popupView;
import static com.alnolor.lsf.copilot.Screens.prefs;
import static com.alnolor.lsf.copilot.Screens.touch;
import static com.alnolor.lsf.copilot.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;

/**
 * Native graphics mode is needed because photo() draws and encodes a real bitmap and the snapshot
 * test draws the overlay onto a canvas.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapActivityTest {
    /**
     * Runs before every test because the tests read and set static fields such as App.analyzed,
     * App.popup, App.got_product and App.FreeFallH, which otherwise carry over between tests in
     * the same JVM.
     */
    @Before
    public void setUp() {
        Screens.reset();
    }

    /**
     * The cast throws ClassCastException if the id names a view that is not a TextView.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A bus route across the map and a tap on the landing point below it. */
    static void route(MapView view) {
        // The bus runs level at y 0.3 from x 0.2 to 0.8, and the tap at (0.5, 0.4) sits 0.1 below
        // its middle; on the 500-cell grid that is bus row 150 and landing cell (250, 200), the
        // numbers the drop tests check.
        view.setPoints(new PointF(0.2f, 0.3f), new PointF(0.8f, 0.3f));
        touch(view, 0.5f, 0.4f);
    }

    /** The map screen after a best drop to the route's landing point. */
    static MapActivity analysedMap() throws Exception {
        MapActivity map = openMap().get();
        route(mapView(map));
        analyse(map);
        return map;
    }

    static void analyse(MapActivity map) throws Exception {
        // Clearing the flag first makes waitFor wait for this run to finish, instead of returning
        // at once on a flag left true by an earlier run.
        App.analyzed = false;
        click(map, R.id.go_button);
        waitFor(() -> App.analyzed);
    }

    @Test
    public void bestDropShowsTheRouteTheDeploymentAndTheTimeAndSpendsACredit() throws Exception {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        route(view);
        // The landing point follows the tap, 0.5 of the map's width.
        assertEquals(0.5f, view.getLanding().x, 0.01f);
        analyse(map);
        assertEquals("AUTOMATIC GLIDER DEPLOYMENT", text(map, R.id.map_deploy));
        // The time is shown with one decimal and a unit, for example "42.3 s".
        assertTrue(text(map, R.id.middle_msg).matches("\\d+\\.\\d s"));
        assertEquals(150, App.jump[1]); // on the bus line
        // The deploy cell must lie within gliding reach of the landing cell (250, 200): its
        // distance in cells, times 5.2, may not exceed App.Deploy / App.GliderV * App.GliderH.
        assertTrue(Math.hypot(App.deploy[0] - 250, App.deploy[1] - 200) * 5.2 <= App.Deploy / App.GliderV * App.GliderH);
        // The default 10 is used only if the key is missing; reading 9 shows the run spent exactly
        // one of the starting 10 credits.
        assertEquals(9, prefs().getInt("lastAd", 10));
        // reset_txt1 reads "R" while a route is set and "S" once reset has cleared it, as the
        // snapshot test shows.
        assertEquals("R", text(map, R.id.reset_txt1));

        // on the plateau an earlier worker's manual glide is beaten by a later worker's automatic one
        view.setPoints(new PointF(0.12f, 0.70f), new PointF(0.88f, 0.22f));
        // setTarget places the landing point directly, without a tap.
        view.setTarget(new PointF(0.70f, 0.30f));
        analyse(map);
        assertEquals("AUTOMATIC GLIDER DEPLOYMENT", text(map, R.id.map_deploy));
    }

    @Test
    public void aLandingPointAboveTheGliderOpeningHeightIsReachedByAManualGlide() throws Exception {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        // FreeFallH is static, so its value is saved here and put back in the finally block even
        // if an assertion fails.
        double freeFall = App.FreeFallH;
        try {
            // Zeroing the whole height grid leaves the tower as the only raised cell.
            Arrays.fill(App.landing, 0);
            // The index is x * 500 + y, the landing cell (250, 200) that the target below falls
            // in.
            App.landing[250 * 500 + 200] = 300; // a 300 m tower under the landing point
            App.FreeFallH = 1; // a slow free fall, so that the glide covers the way
            view.setPoints(new PointF(0.2f, 0.3f), new PointF(0.8f, 0.3f));
            view.setTarget(new PointF(0.501f, 0.401f));
            analyse(map);
            System.out.println("T " + App.Time + " jump " + App.jump[0] + "," + App.jump[1] + " deploy " + App.deploy[0] + "," + App.deploy[1] + " self " + App.isSelfDeploy);
            assertTrue(App.isSelfDeploy);
            assertEquals("MANUAL GLIDER DEPLOYMENT", text(map, R.id.map_deploy));
            // Glide time: distance from the landing cell in cells, times 5.2, divided by the
            // horizontal glide speed.
            double glide = Math.hypot(App.deploy[0] - 250, App.deploy[1] - 200) * 5.2 / App.GliderH;
            // Bus time: the ride from the route's start at cell 100 (0.2 × 500) to the jump's x.
            double bus = Math.abs(App.jump[0] - 100) * 5.2 / App.BusSpeed;
            // Free fall covers the height from BusAlt down to the 300 m tower top, less what the
            // glide loses, at the speed FreeFallMax.
            double fall = (App.BusAlt - 300 - App.GliderV * glide) / App.FreeFallMax;
            // The three legs must add up to the shown time within half a second.
            assertEquals(bus + fall + glide, App.Time, 0.5);

            Arrays.fill(App.landing, 0); // the same tower on the grid's last row
            App.landing[499 * 500 + 200] = 300;
            // 0.999 × 500 puts the target on the grid's last x index, 499, where the tower now
            // stands.
            view.setTarget(new PointF(0.999f, 0.401f));
            analyse(map);
            assertEquals("MANUAL GLIDER DEPLOYMENT", text(map, R.id.map_deploy));
        } finally {
            App.FreeFallH = freeFall;
        }
    }

    @Test
    public void withoutARouteOrOutOfReachItSaysNoRouteFound() throws Exception {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        // With no bus route the click answers at once, so no waiting is needed.
        click(map, R.id.go_button);
        assertEquals("NO ROUTE FOUND", text(map, R.id.map_deploy));

        // Clearing the message makes the next assertion prove that the second click wrote it
        // again.
        map.SetMapMessage("");
        // A short route along the top edge, with the target near the bottom-right corner, leaves
        // the target out of reach.
        view.setPoints(new PointF(0.1f, 0.05f), new PointF(0.2f, 0.05f));
        view.setTarget(new PointF(0.9f, 0.95f));
        click(map, R.id.go_button);
        // This answer comes from the background run, so the text is polled; App.analyzed stays
        // false because no drop was found.
        waitFor(() -> text(map, R.id.map_deploy).equals("NO ROUTE FOUND"));
        assertFalse(App.analyzed);
    }

    @Test
    public void belowZeroSomeRunsShowAVideoFirstAndWhileAdsAreBlockedNothingRuns() throws Exception {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        view.setPoints(new PointF(0.45f, 0.3f), new PointF(0.55f, 0.3f));
        view.setTarget(new PointF(0.5f, 0.35f));
        // A negative credit count makes some runs play a rewarded video before they analyse.
        prefs().edit().putInt("lastAd", -5).commit();
        // Whether a run shows the video varies, so up to 60 runs are tried until RewardedAd.shown
        // counts one.
        for (int i = 0; i < 60 && RewardedAd.shown == 0; i++) analyse(map);
        assertEquals(1, RewardedAd.shown);
        assertEquals(10, prefs().getInt("lastAd", 0)); // 0 as the video starts, then the reward's 10

        // With nogo set a click must start nothing.
        map.nogo = true;
        App.analyzed = false;
        click(map, R.id.go_button);
        // The sleep and the idle give any run time to finish, so the unchanged flag and credit
        // count prove none started.
        Thread.sleep(300);
        idle();
        assertFalse(App.analyzed);
        assertEquals(10, prefs().getInt("lastAd", 0));
    }

    @Test
    public void theBusRouteIsDrawnByDragAndAQuickLineReachesTheMapsCircle() {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        // In edit mode the next drag draws the route from press to release.
        menuItem(map, R.id.menu_edit);
        assertEquals("TAP AND DRAG TO SET THE BUS ROUTE", text(map, R.id.map_deploy));
        touch(view, 0.2f, 0.2f, 0.8f, 0.6f);
        assertEquals(0.2f, view.getBusStart().x, 0.01f);
        assertEquals(0.6f, view.getBusEnd().y, 0.01f);

        float left = view.left; // once the route is drawn, a drag pans the map and leaves the landing point
        touch(view, 0.5f, 0.5f, 0.6f, 0.5f);
        // Dragging right by 0.1 of the width moves the map's left edge right.
        assertTrue(view.left > left);
        assertEquals(0.5f, view.getLanding().x, 0.001f);

        // The quick mode stretches the dragged segment across the whole map: a drag from x 0.45 to
        // 0.55 at y 0.5 becomes a line from x 0 to 1.
        click(map, R.id.quick_bus_button);
        touch(view, 0.45f, 0.5f, 0.55f, 0.5f);
        assertEquals(0f, view.getBusStart().x, 0.01f);
        assertEquals(1f, view.getBusEnd().x, 0.01f);
        assertEquals(0.5f, view.getBusEnd().y, 0.01f);
    }

    /** Robolectric's camera, handing takePicture's callback the photo that the test drew. */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        /**
         * Static so a test can set it before the activity's camera calls takePicture; every call
         * hands over the same array.
         */
        static byte[] photo;
        /**
         * Robolectric injects the shadowed Camera here, so the callback gets the camera it came
         * from.
         */
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            // Only the jpeg callback runs, and it runs synchronously, so the click that takes the
            // picture returns with the photo already read; the shutter and raw callbacks are
            // ignored.
            jpeg.onPictureTaken(photo, real);
        }
    }

    /**
     * A 640 x 480 photo of the map on a screen, where the overlay's frame asks for it: upright, the map fills the square
     * at 0.1..0.9 of the width, centred, with a blue border; the bus line, if given as its ends in the map (x1, y1, x2, y2).
     */
    static byte[] photo(float... line) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        Paint paint = new Paint();
        paint.setColor(Color.rgb(100, 100, 100));
        // The map is a 384-pixel grey square from (128, 48) to (512, 432), centred in the photo.
        canvas.drawRect(128, 48, 512, 432, paint);
        paint.setColor(Color.BLUE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        // Inset by half the 6-pixel stroke, the border covers 128 to 134 on the left, inside the
        // grey square's edge.
        canvas.drawRect(131, 51, 509, 429, paint);
        paint.setColor(Color.CYAN);
        // Map x runs up the photo and map y to the right, so (0.5, 0.1)–(0.5, 0.9) becomes the
        // level segment from (166.4, 240) to (473.6, 240).
        if (line.length == 4) canvas.drawLine(128 + line[1] * 384, 432 - line[0] * 384, 128 + line[3] * 384, 432 - line[2] * 384, paint); // the camera's picture lies on its side
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the drawn colours reach the decoder exactly; the quality value does
        // not apply to it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    @Config(shadows = PhotoCamera.class)
    public void aSnapshotReadsTheBusLineAndResetClearsIt() {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        String[] camera = {Manifest.permission.CAMERA};
        // Without permission the first tap asks for camera access instead of opening the scanner.
        click(map, R.id.reset_button);
        assertEquals(Manifest.permission.CAMERA, shadowOf(map).getLastRequestedPermission().requestedPermissions[0]);
        // A denied answer only shows a toast and opens nothing.
        map.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera Permission Denied", ShadowToast.getTextOfLatestToast());
        // The permission is granted in the shadow application before the success is reported, so
        // later permission checks see it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        map.onRequestPermissionsResult(100, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Camera Permission Granted", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, map.findViewById(R.id.overlayView).getVisibility());

        PhotoCamera.photo = photo(0.5f, 0.1f, 0.5f, 0.9f);
        // With the scanner open the tap takes the picture; the line at map x 0.5 from y 0.1 to 0.9
        // must come back as a near-vertical route more than 0.8 long.
        click(map, R.id.reset_button);
        PointF start = view.getBusStart(), end = view.getBusEnd();
        assertEquals(0.5f, start.x, 0.05f);
        assertEquals(0.5f, end.x, 0.05f);
        assertTrue(end.y - start.y > 0.8f);
        assertEquals("R", text(map, R.id.reset_txt1));
        // After a successful read the camera preview is hidden.
        assertEquals(View.GONE, map.findViewById(R.id.surfaceView).getVisibility());
        OverlayView overlay = map.findViewById(R.id.overlayView); // it draws the frame found in the photo
        Canvas screen = new Canvas(Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(), Bitmap.Config.ARGB_8888));
        overlay.draw(screen);
        // The frame found in the photo sets the overlay's top at 0.2 of its height.
        assertEquals(0.2f * overlay.getHeight(), overlay.top, 0.01f * overlay.getHeight());

        // A tap while a route is set clears it, leaving start x at −1 and the caption at "S" /
        // "NAPSHOT".
        click(map, R.id.reset_button);
        assertEquals(-1f, view.getBusStart().x, 0f);
        assertEquals("S", text(map, R.id.reset_txt1));
        assertEquals("NAPSHOT", text(map, R.id.reset_txt2));

        PhotoCamera.photo = photo(0.08f, 0.30f, 0.92f, 0.78f); // a slanted line is read to the frame's edges
        // The first tap reopens the scanner and the next one takes the picture.
        click(map, R.id.reset_button);
        overlay.draw(screen); // a new scan shows the centred square again
        // A fresh scan draws a square 0.8 of the width wide, centred in height: top = (h − 0.8w) /
        // 2.
        assertEquals((overlay.getHeight() - 0.8f * overlay.getWidth()) / 2, overlay.top, 1f);
        click(map, R.id.reset_button);
        start = view.getBusStart();
        end = view.getBusEnd();
        assertEquals(0f, start.x, 0.03f);
        // The slope is (0.78 − 0.30) / (0.92 − 0.08) = 0.48 / 0.84 ≈ 0.571; extended back from x
        // 0.08 to x 0 the line starts near y 0.254, and forward to x 1 it ends near 0.826.
        assertEquals(0.30f - 0.08f * 0.48f / 0.84f, start.y, 0.03f);
        assertEquals(1f, end.x, 0.03f);
        assertEquals(0.30f + 0.92f * 0.48f / 0.84f, end.y, 0.03f);

        click(map, R.id.reset_button); // a photo without a line leaves the route, and the scanner closes
        view.setPoints(new PointF(0.2f, 0.3f), new PointF(0.8f, 0.3f));
        // Called with no arguments, photo() draws no line.
        PhotoCamera.photo = photo();
        // The first tap opens the scanner and the second takes the lineless picture, which must
        // leave the route as set.
        click(map, R.id.reset_button);
        click(map, R.id.reset_button);
        assertEquals(0.2f, view.getBusStart().x, 0f);
        assertEquals(0.8f, view.getBusEnd().x, 0f);
        assertEquals("R", text(map, R.id.reset_txt1));
    }

    @Test
    public void theSideMenuOpensHighlightsThenRunsAndCloses() {
        MapActivity map = openMap().get();
        // Opening the menu hides the bottom control bar.
        click(map, R.id.menu_button);
        assertNotNull(map.findViewById(R.id.menu_home));
        assertEquals(View.GONE, map.findViewById(R.id.control_btn).getVisibility());
        // The first tap on an item only highlights it green and shows its hint; the second tap
        // runs it and closes the menu.
        click(map, R.id.menu_marker);
        assertEquals(map.getColor(R.color.green), ((ColorDrawable) map.findViewById(R.id.menu_marker).getBackground()).getColor());
        assertEquals("HIDE MARKER ", text(map, R.id.hover_text));
        click(map, R.id.menu_marker);
        assertNull(map.findViewById(R.id.menu_home));
        assertEquals(View.VISIBLE, map.findViewById(R.id.control_btn).getVisibility());

        click(map, R.id.menu_button);
        // A second tap on the menu button closes the menu again.
        click(map, R.id.menu_button);
        assertNull(map.findViewById(R.id.menu_home));
    }

    @Test
    public void favoritesAreNamedUsedSetAsDefaultUpdatedAddedAndRemoved() {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        menuItem(map, R.id.menu_fav);
        View slot = map.findViewById(R.id.menu_fav1);
        // An empty slot opens a name editor filled with a default name.
        click(map, R.id.menu_fav1);
        EditText name = map.findViewById(R.id.editFavText);
        assertEquals("Unnamed Location 1", name.getText().toString());
        name.setText("Home");
        // The done action saves the name under "name1".
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Home", prefs().getString("name1", ""));

        // The tap sets the landing point at (0.3, 0.6), which location_btn then saves into the
        // slot.
        touch(view, 0.3f, 0.6f);
        click(map, R.id.location_btn);
        assertEquals(0.3f, prefs().getFloat("location1x", -1), 0.01f);
        // Marking the slot as default stores its number and paints it orange.
        click(map, R.id.default_btn);
        assertEquals(1, prefs().getInt("defaultlocation", 0));
        assertEquals(map.getColor(R.color.orange), ((ColorDrawable) slot.getBackground()).getColor());

        touch(view, 0.7f, 0.2f);
        // Tapping a saved slot moves the landing point back to it and closes the menu.
        click(map, R.id.menu_fav1);
        assertEquals(0.3f, view.getLanding().x, 0.01f);
        assertNull(map.findViewById(R.id.menu_fav1));

        map = openMap().get(); // the next start centres on the default
        view = mapView(map);
        assertEquals(0.6f, view.getLanding().y, 0.01f);
        // Centred means the landing x, left edge plus 0.3 of the map size, sits at half the view's
        // width.
        assertEquals(view.getWidth() / 2f, view.left + 0.3f * view.size, 1f);

        menuItem(map, R.id.menu_fav);
        // new_location adds a row tagged "location2" to the list.
        click(map, R.id.new_location);
        View list = map.findViewById(R.id.location_list);
        EditText row = list.findViewWithTag("location2");
        assertEquals("Unamed Location 2", row.getText().toString());
        assertShown(row);
        row.performClick();
        // Runs main-looper tasks due within the next 400 ms before the selection is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, map.selected_location);
        // The first tap on name_btn lets the row be edited; the second saves its text.
        click(map, R.id.name_btn);
        row.setText("Work");
        click(map, R.id.name_btn);
        assertEquals("Work", prefs().getString("name2", ""));
        // Removing a slot deletes both its saved name and its row.
        click(map, R.id.remove_btn);
        assertFalse(prefs().contains("name2"));
        assertNull(list.findViewWithTag("location2"));
    }

    @Test
    public void hideMarkerTogglesTheLandingMarkerOfAnAnalysedRoute() throws Exception {
        MapActivity map = analysedMap();
        MapView view = mapView(map);
        menuItem(map, R.id.menu_marker);
        assertFalse(view.isShowingMarker);
        menuItem(map, R.id.menu_marker);
        assertTrue(view.isShowingMarker);
    }

    @Test
    public void dropTopographyShowsTheProfileAndTheMapButtonHidesIt() throws Exception {
        MapActivity map = analysedMap();
        MapView view = mapView(map);
        menuItem(map, R.id.menu_topo);
        assertTrue(view.isShowingPath);
        click(map, R.id.menu_button); // with the menu closed the whole map view, profile and all, is above the bottom bar
        assertShown(view);
        int[] mapAt = new int[2], barAt = new int[2];
        view.getLocationInWindow(mapAt);
        map.findViewById(R.id.control_btn).getLocationInWindow(barAt);
        // The map view's bottom edge must not reach below the top of the control bar.
        assertTrue(mapAt[1] + view.getHeight() <= barAt[1]);
        click(map, R.id.map_button);
        assertFalse(view.isShowingPath);
    }

    @Test
    public void timingModeStartsTheClockWithTheDrop() throws Exception {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        menuItem(map, R.id.menu_timer);
        assertEquals("T", text(map, R.id.go_txt1));
        assertEquals("IME", text(map, R.id.go_txt2));
        assertTrue(view.isShowingTiming);
        route(view);
        analyse(map);
        // The clock's start is recorded when the drop run completes, so it is above zero.
        assertTrue(view.timingStart > 0);
    }

    @Test
    public void stormAnalysisFindsTheDropIntoEachPhasesCircle() throws Exception {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        route(view);
        // Storm mode starts at phase 1 and shows the storm button.
        menuItem(map, R.id.menu_storm);
        assertEquals(1, view.stormPhase);
        assertEquals(View.VISIBLE, map.findViewById(R.id.storm_button).getVisibility());
        touch(view, 0.5f, 0.7f);
        assertEquals(0.4f, view.getLanding().y, 0.01f); // a tap places the circle, not the landing point
        App.analyzed = false;
        click(map, R.id.storm_button);
        // Storm runs report through storm1Analyzed, not App.analyzed.
        waitFor(() -> view.storm1Analyzed);
        assertTrue(view.showDrops);
        // the nearest point of the circle to the bus route: straight below it, on the circle's edge
        assertEquals(0.5f, App.target[0] / 500f, 0.01f);
        // The circle's centre is at y 0.7, the bus line at y 0.3 above it, so the nearest point is
        // the centre less the phase-1 radius.
        assertEquals(0.7f - MapView.STORM_RADIUS[1], App.target[1] / 500f, 0.01f);
        // A storm run spends one credit, like a drop.
        assertEquals(9, prefs().getInt("lastAd", 10));

        // Selecting storm again moves to phase 2 and drops the phase-1 result; a third time leaves
        // storm mode.
        menuItem(map, R.id.menu_storm);
        assertEquals(2, view.stormPhase);
        assertFalse(view.storm1Analyzed);
        menuItem(map, R.id.menu_storm);
        assertEquals(0, view.stormPhase);
        assertEquals(View.GONE, map.findViewById(R.id.storm_button).getVisibility());
    }

    @Test
    public void theForecastShrinksTheZoneTowardTheAirdropsPhaseByPhase() throws Exception {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        menuItem(map, R.id.menu_forecast);
        assertEquals(View.VISIBLE, map.findViewById(R.id.phase_forecast).getVisibility());
        assertEquals("Set Zone", text(map, R.id.next_phase));
        // The tap places the zone's first circle at the map's centre.
        touch(view, 0.5f, 0.5f);
        click(map, R.id.next_phase);
        assertEquals(View.VISIBLE, map.findViewById(R.id.prev_phase).getVisibility());
        // The tap at (0.7, 0.5) followed by airdrop_button gives the airdrop that the last circle
        // must contain, as checked below.
        touch(view, 0.7f, 0.5f);
        click(map, R.id.airdrop_button);
        click(map, R.id.go_button);
        assertTrue(view.isForecasted);
        for (int k = 1; k < view.forecast.size(); k++) {
            float[] outer = view.forecast.get(k - 1), inner = view.forecast.get(k);
            // Each circle [x, y, r] must lie wholly inside the one before: centre distance plus
            // inner radius at most the outer radius, with 1e-5 slack for float rounding.
            assertTrue(Math.hypot(inner[0] - outer[0], inner[1] - outer[1]) + inner[2] <= outer[2] + 1e-5);
        }
        float[] last = view.forecast.get(view.forecast.size() - 1);
        assertTrue(Math.hypot(last[0] - 0.7f, last[1] - 0.5f) <= last[2]); // drawn toward the airdrop
        click(map, R.id.next_phase);
        assertEquals(2, view.stormPhase);
        assertEquals("Next", text(map, R.id.next_phase));
        // In phase 2 the go button is dimmed to a quarter of full alpha.
        assertEquals(0.25f, map.findViewById(R.id.go_button).getAlpha(), 0f);
        click(map, R.id.next_phase);
        assertEquals(2, view.forecastPhase);
        click(map, R.id.prev_phase);
        click(map, R.id.prev_phase);
        assertEquals(1, view.stormPhase);
        click(map, R.id.prev_phase);
        // On the first phase prev_phase is INVISIBLE, so it still keeps its place in the layout.
        assertEquals(View.INVISIBLE, map.findViewById(R.id.prev_phase).getVisibility());

        click(map, R.id.map_button); // back on the map a tap sets the landing point, not a storm circle
        touch(view, 0.62f, 0.33f);
        assertEquals(0.62f, view.getLanding().x, 0.01f);
        assertNull(view.stormCircles[1]);
    }

    @Test
    public void aMapSettingIsSavedAndDrivesItsMarkers() {
        ActivityController<MapActivity> controller = openMap();
        MapActivity map = controller.get();
        menuItem(map, R.id.menu_settings);
        click(map, R.id.menu_chest);
        assertTrue(mapView(map).showchest);
        assertShown(map.findViewById(R.id.menu_xp)); // the last of the eleven toggles
        assertTrue(prefs().getBoolean("showchest", false));
        assertEquals(map.getColor(R.color.green), ((ColorDrawable) map.findViewById(R.id.menu_chest).getBackground()).getColor());
        // A new map instance reads the saved setting, so it starts with chests shown.
        assertTrue(mapView(openMap().get()).showchest);
        click(map, R.id.menu_chest);
        assertFalse(mapView(map).showchest);
        assertFalse(prefs().getBoolean("showchest", true));
    }

    @Test
    public void getMoreShowsTheCreditsAndAVideoAddsTen() {
        MapActivity map = openMap().get();
        click(map, R.id.menu_button);
        click(map, R.id.get_more_layout);
        // A fresh install shows the starting 10 credits.
        assertEquals("You have 10 guaranteed ad-free calculations remaining ", text(map, R.id.hover_text_more));
        click(map, R.id.get_more_btn);
        // Watching the video adds 10 to the 10 already there and closes the menu.
        assertEquals(20, prefs().getInt("lastAd", 0));
        assertTrue(map.findViewById(R.id.control_btn).isShown());
        assertNull(map.findViewById(R.id.get_more_btn));

        prefs().edit().putInt("lastAd", -3).commit();
        click(map, R.id.menu_button);
        click(map, R.id.get_more_layout);
        // A negative count is shown as 0, and the video then brings it to 10 rather than 7.
        assertEquals("You have 0 guaranteed ad-free calculations remaining ", text(map, R.id.hover_text_more));
        click(map, R.id.get_more_btn);
        assertEquals(10, prefs().getInt("lastAd", 0));
    }

    @Test
    public void purchaseOnTheMapSaysNoProductsUnlessTheStoreHasOne() {
        MapActivity map = openMap().get();
        click(map, R.id.purchase_button);
        assertEquals(map.getString(R.string.no_products), ((TextView) popupView().findViewById(R.id.issue_txt)).getText().toString());
        App.got_product = true;
        click(map, R.id.purchase_button);
        // With a product available the popup shows no issue text, and its purchase button closes
        // it.
        assertNull(popupView().findViewById(R.id.issue_txt));
        popupView().findViewById(R.id.purchase_btn).performClick();
        assertFalse(App.popup.isShowing());
    }

    @Test
    public void theLandingPointAndBusRouteSurviveRecreation() {
        ActivityController<MapActivity> controller = openMap();
        route(mapView(controller.get()));
        // recreate destroys and rebuilds the activity, so the landing point and route must be
        // restored into the new MapView.
        controller.recreate();
        idle();
        MapView view = mapView(controller.get());
        assertEquals(0.4f, view.getLanding().y, 0.01f);
        assertEquals(0.2f, view.getBusStart().x, 0.01f);
        assertEquals(0.8f, view.getBusEnd().x, 0.01f);
    }

    @Test
    public void theHelpIconSaysWhereToAskAndTwitterOpens() {
        MapActivity map = openMap().get();
        click(map, R.id.menu_button);
        click(map, R.id.menu_help);
        assertEquals("COMING SOON ( TWITTER ) ", text(map, R.id.hover_text));
        // The button starts an activity whose data is the account's profile link.
        click(map, R.id.twitter_button);
        assertEquals("http://twitter.com/example_app", shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void showBusDropLeavesTimingAndStormForBestDrop() {
        MapActivity map = openMap().get();
        MapView view = mapView(map);
        menuItem(map, R.id.menu_storm);
        // Choosing the home item leaves storm and timing modes and brings the reset button back.
        menuItem(map, R.id.menu_home);
        assertFalse(view.isShowingTiming);
        assertEquals(0, view.stormPhase);
        assertEquals("B", text(map, R.id.go_txt1));
        assertEquals("ROP", text(map, R.id.go_txt4));
        assertEquals(View.VISIBLE, map.findViewById(R.id.reset_button).getVisibility());

        View go = map.findViewById(R.id.go_button);
        // For each mode, forecast phase 2 first makes go unclickable; switching to the mode must
        // restore both clickability and full alpha.
        for (int mode : new int[]{R.id.menu_home, R.id.menu_timer, R.id.menu_storm}) {
            menuItem(map, R.id.menu_forecast); // forecast phase 2 dims the go button
            touch(view, 0.5f, 0.5f);
            // "Set Zone", go and "Next" together reach phase 2.
            click(map, R.id.next_phase);
            click(map, R.id.go_button);
            click(map, R.id.next_phase);
            assertFalse(go.isClickable());
            menuItem(map, mode);
            assertTrue(go.isClickable());
            assertEquals(1f, go.getAlpha(), 0f);
        }
    }
}
