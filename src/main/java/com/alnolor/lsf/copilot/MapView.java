/*
 * Draws the map image with overlays and turns touches into panning, pinch zoom, landing taps,
 * bus-line drawing and storm-circle placement. Every position is stored as a fraction of the map.
 * updateMatrix recomputes left, top and size from zoom and pan before each touch and draw, and x()
 * and y() turn fractions into pixels. An analysis loads App's inputs from the bus line and target,
 * then runs AnalysisRunnable workers off the UI thread and merges them with GetData. showResult is
 * posted back to the UI thread, where it stores the route and updates the MapActivity. The
 * forecast steps through stormPhase and forecastPhase using nextForecast and prevForecast.
 */
package com.alnolor.lsf.copilot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The zoomable map. Points are fractions of the map (0..1); the grid cell of a point is
 * (int)(x*500), (int)(y*500). A tap sets the landing point, a drag pans, a pinch zooms; the
 * analysed route, storm circles, forecast, markers, timing and height profile are drawn on top.
 */
public class MapView extends AppCompatImageView {
    public boolean showmushrooms, showboats, showfires, showvans, showupgrade, showchugs, showtunnels, showheli, showchest, showloot, showammo;
    public boolean isShowingMarker = true, isQuickDrawing, isForecasting, isForecasted, isShowingTiming;
    public boolean showDrops, storm1Analyzed, storm2Analyzed;
    /** Storm circle mode (with showDrops, which only ShowStorm sets): 0 off, 1 or 2 the phase whose circle a tap places. In the forecast: 1 setting the zone, 2 stepping the circles. */
    public int stormPhase;
    /** Forecast step: in phase 1, 1 places the zone and 2 the airdrops; in phase 2, the circle shown. */
    public int forecastPhase;

    static final int WORKERS = 4;
    /**
     * Indexed by storm phase. Slot 0 is unused because phase 0 means off. The radii are fractions
     * of the map side, so 0.2 is 100 cells.
     */
    static final float[] STORM_RADIUS = {0, 0.2f, 0.1f};
    static final float ZONE_RADIUS = 0.3f;
    static final int FORECAST_CIRCLES = 5;

    private PointF landing = new PointF(0.5f, 0.5f);
    private PointF busStart = new PointF(-1, -1);
    private PointF busEnd = new PointF(-1, -1);
    /** The analysed route: jump, deploy and landing point; one for the best drop and one a storm phase. */
    private PointF[] route;
    private final PointF[][] stormRoutes = new PointF[3][];
    /**
     * Indexed by phase 1 or 2, and slot 0 stays null. tap fills the slot of the current phase.
     */
    final PointF[] stormCircles = new PointF[3];
    /** Forecast circles as x, y, radius; the first is the zone. */
    final List<float[]> forecast = new ArrayList<>();
    private final List<PointF> airdrops = new ArrayList<>();
    private final List<String> markerKinds = new ArrayList<>();
    private final List<PointF> markerPoints = new ArrayList<>();
    private boolean isDraggingBus, moved;
    boolean isShowingPath;
    long timingStart;
    /**
     * panX and panY are in map sides, not pixels. A pan of 0.1 moves the map by a tenth of its
     * current size. A NaN lastX marks that the finger set changed.
     */
    private float maxZoom = 4, zoom = 1, panX, panY, lastX, lastY, downX, downY;
    /** Where the map is on the screen: its left and top edge and its side. */
    float left, top, size;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // This is the focus point as a map fraction, taken before the zoom changes.
                float fx = (detector.getFocusX() - left) / size, fy = (detector.getFocusY() - top) / size;
                // Zoom is kept within 1 to maxZoom, so the map is never smaller than its fitted
                // size.
                zoom = Math.max(1, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                float newSize = Math.min(getWidth(), getHeight()) * zoom;
                // keep the point under the fingers in place
                panX = (detector.getFocusX() - (getWidth() - newSize) / 2) / newSize - fx;
                panY = (detector.getFocusY() - (getHeight() - newSize) / 2) / newSize - fy;
                invalidate();
                return true;
            }
        });
        // Each line is read as kind, x, y, with x and y as map fractions. Lines without exactly
        // three fields are skipped, and so are lines whose very first character is #. A number
        // that fails to parse ends the constructor with IllegalStateException.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.markers)))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length != 3 || line.startsWith("#")) continue;
                markerKinds.add(f[0]);
                markerPoints.add(new PointF(Float.parseFloat(f[1]), Float.parseFloat(f[2])));
            }
        } catch (Exception e) {
            throw new IllegalStateException("marker data missing", e);
        }
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    private void updateMatrix() {
        // At zoom 1 with no pan, the map fills the shorter side of the view and is centred.
        size = Math.min(getWidth(), getHeight()) * zoom;
        left = (getWidth() - size) / 2 + panX * size;
        top = (getHeight() - size) / 2 + panY * size;
        // left, top and size are set even without a drawable, so touches still map to fractions.
        if (getDrawable() == null || getDrawable().getIntrinsicWidth() <= 0) return;
        Matrix m = new Matrix();
        // Each axis is scaled separately, stretching the drawable onto a size-by-size square.
        m.setScale(size / getDrawable().getIntrinsicWidth(), size / getDrawable().getIntrinsicHeight());
        m.postTranslate(left, top);
        setImageMatrix(m);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Refreshes the geometry first so that p matches what is on screen. p can fall outside
        // 0..1 when the user touches beside the map.
        updateMatrix();
        scaleDetector.onTouchEvent(e);
        PointF p = new PointF((e.getX() - left) / size, (e.getY() - top) / size);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX();
                downY = lastY = e.getY();
                moved = false;
                if (isDraggingBus) {
                    // While a bus line is being drawn, the start is fixed at finger-down and the
                    // end follows the finger.
                    busStart = p;
                    busEnd = new PointF(p.x, p.y);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                moved = true;
                // A second finger means the gesture can no longer be a tap. The NaN stops panning
                // from jumping when the finger set changes, until the next MOVE stores a fresh
                // position.
                lastX = Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                // The tap threshold is 10 dp. At density 3, a finger can move 30 px before the
                // touch counts as a drag.
                if (Math.hypot(e.getX() - downX, e.getY() - downY) > 10 * getResources().getDisplayMetrics().density) moved = true;
                if (isDraggingBus) {
                    busEnd = p;
                } else if (e.getPointerCount() == 1 && !scaleDetector.isInProgress() && !Float.isNaN(lastX) && size > 0) {
                    // Panning is converted to fractions. For example, a 100 px drag at size 1000
                    // changes panX by 0.1.
                    panX += (e.getX() - lastX) / size;
                    panY += (e.getY() - lastY) / size;
                }
                lastX = e.getX();
                lastY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (isDraggingBus) {
                    busEnd = p;
                    isDraggingBus = false;
                    // Quick drawing stretches the drawn segment across the whole map circle.
                    if (isQuickDrawing) extendToCircle();
                    isQuickDrawing = false;
                    App.SetMapMessage("");
                } else if (!moved) {
                    tap(p);
                }
                break;
        }
        invalidate();
        return true;
    }

    private void tap(PointF p) {
        // Precedence of a tap: placing the forecast zone comes first, then placing a storm circle,
        // and otherwise the tap sets the landing point.
        if (isForecasting && stormPhase == 1 && forecastPhase == 1) {
            forecast.clear();
            // A new zone replaces the whole previous forecast, circles included.
            forecast.add(new float[]{p.x, p.y, ZONE_RADIUS});
        } else if (!isForecasting && stormPhase > 0 && showDrops) {
            stormCircles[stormPhase] = p;
        } else {
            landing = p;
        }
    }

    /** Extends the drawn bus line both ways to where it meets the map's circle. */
    private void extendToCircle() {
        // Writes the line as busStart + t*(dx, dy) and solves |P(t) - (0.5, 0.5)|² = 0.25, the
        // circle inscribed in the map. Example: start (0.5, 0.5), end (0.6, 0.5) give a=0.01, b=0,
        // c=-0.25 and disc=0.01, so t is ±5 and the ends become x=0 and x=1. A zero-length drag or
        // a line that misses the circle leaves the points unchanged.
        float dx = busEnd.x - busStart.x, dy = busEnd.y - busStart.y;
        float ax = busStart.x - 0.5f, ay = busStart.y - 0.5f;
        double a = dx * dx + dy * dy, b = 2 * (dx * ax + dy * ay), c = ax * ax + ay * ay - 0.25;
        double disc = b * b - 4 * a * c;
        if (a == 0 || disc < 0) return;
        float t1 = (float) ((-b - Math.sqrt(disc)) / (2 * a)), t2 = (float) ((-b + Math.sqrt(disc)) / (2 * a));
        PointF start = new PointF(busStart.x + t1 * dx, busStart.y + t1 * dy);
        busEnd = new PointF(busStart.x + t2 * dx, busStart.y + t2 * dy);
        busStart = start;
    }

    public void StartDraggingBus() {
        isDraggingBus = true;
    }

    public void StartBusCircle() {
        isDraggingBus = true;
        isQuickDrawing = true;
    }

    public void ResetRoute() {
        busStart = new PointF(-1, -1);
        busEnd = new PointF(-1, -1);
        route = null;
        timingStart = 0;
        invalidate();
    }

    public PointF getLanding() {
        // Returns a copy, so callers cannot move the stored point. setPoints and setTarget, by
        // contrast, keep the caller's objects.
        return new PointF(landing.x, landing.y);
    }

    public PointF getBusStart() {
        return new PointF(busStart.x, busStart.y);
    }

    public PointF getBusEnd() {
        return new PointF(busEnd.x, busEnd.y);
    }

    public void setPoints(PointF target, PointF start, PointF end) {
        landing = target;
        setPoints(start, end);
    }

    public void setPoints(PointF start, PointF end) {
        busStart = start;
        busEnd = end;
        invalidate();
    }

    public void setTarget(PointF target) {
        landing = target;
        invalidate();
    }

    /** Targets the default favorite and centres the map on it. */
    public void setInitTarget(PointF target) {
        landing = target;
        // Centres the target on the screen. For example, x=0.8 gives panX=-0.3, so its pixel is
        // (W-size)/2 - 0.3*size + 0.8*size = W/2.
        panX = 0.5f - target.x;
        panY = 0.5f - target.y;
        updateMatrix();
        invalidate();
    }

    public void ShowMarker() {
        isShowingMarker = !isShowingMarker;
        invalidate();
    }

    public void ShowPath() {
        isShowingPath = true;
        invalidate();
    }

    public void HidePath() {
        isShowingPath = false;
        invalidate();
    }

    /** Closes the scanner: the reset button reads RESET again and its next tap clears the route. */
    public void hideBorder() {
        // The view's context must be a MapActivity, or the cast throws.
        MapActivity activity = (MapActivity) getContext();
        activity.ResetButton();
        activity.isResetting = false;
    }

    public void setTiming(boolean timing) {
        isShowingTiming = timing;
        timingStart = 0;
        invalidate();
    }

    /** The best drop to the landing point; while forecasting, the forecast of the storm circles. */
    public void Analyze() {
        if (isForecasting) {
            forecastStorm();
            return;
        }
        runAnalysis(landing, 0);
    }

    /** The best drop into the circle of the current storm phase, at its point nearest the bus route. */
    public void StormAnalyze() {
        // Needs a storm phase of 1 or 2 and a placed circle for it.
        PointF c = stormPhase > 0 ? stormCircles[stormPhase] : null;
        if (c == null) {
            App.SetMapMessage("TAP THE MAP TO PLACE THE STORM CIRCLE");
            return;
        }
        float dx = busEnd.x - busStart.x, dy = busEnd.y - busStart.y;
        float len2 = dx * dx + dy * dy;
        // Projects the circle centre onto the bus segment, with t clamped to 0..1, to get the
        // nearest point on the route. A zero-length route uses busStart.
        float t = len2 == 0 ? 0 : Math.max(0, Math.min(1, ((c.x - busStart.x) * dx + (c.y - busStart.y) * dy) / len2));
        PointF goal = new PointF(busStart.x + t * dx, busStart.y + t * dy);
        float d = (float) Math.hypot(goal.x - c.x, goal.y - c.y), r = STORM_RADIUS[stormPhase];
        // Pulls a goal lying outside the circle onto its edge, along the line to the centre. For
        // example, centre (0.5, 0.5), r=0.1 and goal (0.8, 0.5) give d=0.3, so the goal becomes
        // (0.6, 0.5).
        if (d > r) goal = new PointF(c.x + (goal.x - c.x) * r / d, c.y + (goal.y - c.y) * r / d);
        runAnalysis(goal, stormPhase);
    }

    /** Splits the grid between AnalysisRunnable workers off the UI thread, merges them, then shows the result. */
    private void runAnalysis(final PointF goal, final int phase) {
        // A negative x is the marker for no bus line, set at start and by ResetRoute.
        if (busStart.x < 0) {
            App.SetMapMessage("NO ROUTE FOUND");
            return;
        }
        App.target[0] = (int) (goal.x * 500);
        App.target[1] = (int) (goal.y * 500);
        double sx = busStart.x * 500, sy = busStart.y * 500, ex = busEnd.x * 500, ey = busEnd.y * 500;
        double cells = Math.hypot(ex - sx, ey - sy);
        App.DropStartX = sx;
        App.DropStartY = sy;
        App.DropStart = 0;
        // Route length in metres divided by bus speed. For example, 250 cells × 5.2 m / 30 m/s is
        // about 43.3 s.
        App.DropStop = cells * 5.2 / App.BusSpeed;
        // The unit direction times speed, divided by the cell size, gives cells per second. A
        // horizontal line at 30 m/s gives BusDx of about 5.77.
        App.BusDx = cells == 0 ? 0 : (ex - sx) / cells * App.BusSpeed / 5.2;
        App.BusDy = cells == 0 ? 0 : (ey - sy) / cells * App.BusSpeed / 5.2;
        // The outputs are reset before the workers start, so the merge through GetData begins from
        // no route.
        App.Time = Double.MAX_VALUE;
        App.isSelfDeploy = false;
        new Thread(new Runnable() {
            public void run() {
                AnalysisRunnable[] parts = new AnalysisRunnable[WORKERS];
                Thread[] threads = new Thread[WORKERS];
                for (int i = 0; i < WORKERS; i++) {
                    // Splits the first grid index into bands: with 4 workers they are 0-125,
                    // 125-250, 250-375 and 375-500. Integer division leaves no gaps.
                    parts[i] = new AnalysisRunnable(i * 500 / WORKERS, (i + 1) * 500 / WORKERS, 0, 500);
                    threads[i] = new Thread(parts[i]);
                    threads[i].start();
                }
                for (int i = 0; i < WORKERS; i++) {
                    try {
                        // GetData for each worker runs only after that worker has finished. The
                        // calls run one at a time, on this thread only.
                        threads[i].join();
                    } catch (InterruptedException e) {
                        // An interrupt abandons the run without showing any result.
                        return;
                    }
                    parts[i].GetData();
                }
                // showResult touches views and the activity, so it is posted to the UI thread.
                post(new Runnable() {
                    public void run() {
                        showResult(goal, phase);
                    }
                });
            }
        }).start();
    }

    private void showResult(PointF goal, int phase) {
        MapActivity activity = (MapActivity) getContext();
        if (App.Time == Double.MAX_VALUE) {
            App.SetMapMessage("NO ROUTE FOUND");
        } else {
            // The jump and deploy cells are converted back to map fractions, and the goal is kept
            // as the landing point.
            PointF[] found = {new PointF(App.jump[0] / 500f, App.jump[1] / 500f), new PointF(App.deploy[0] / 500f, App.deploy[1] / 500f), goal};
            if (phase == 0) route = found;
            else stormRoutes[phase] = found;
            if (phase == 1) storm1Analyzed = true;
            if (phase == 2) storm2Analyzed = true;
            App.SetAnalyzed(true);
            activity.ShowDeploy(!App.isSelfDeploy);
            activity.SetMapMiddleMessage(String.format(Locale.US, "%.1f s", App.Time));
            // The bus clock starts as soon as a result is shown.
            if (isShowingTiming) timingStart = SystemClock.uptimeMillis();
        }
        // This runs whether or not a route was found.
        hideBorder();
        invalidate();
    }

    public void resetForecast() {
        stormPhase = 1;
        forecastPhase = 1;
        forecast.clear();
        airdrops.clear();
        isForecasted = false;
    }

    public void addAirdrop() {
        airdrops.add(getLanding());
    }

    /** Each circle is half the one before, inside it, and drawn toward the airdrops that fall in it. */
    private void forecastStorm() {
        // Works only in storm phase 1 with a zone placed. The forecast is then cut back to the
        // zone alone and rebuilt.
        if (stormPhase != 1 || forecast.isEmpty()) return;
        while (forecast.size() > 1) forecast.remove(forecast.size() - 1);
        // Each circle has half the radius of the one before. Starting from a zone of 0.3, the
        // circles are 0.15, 0.075, 0.0375 and 0.01875, five entries in all.
        for (int k = 1; k < FORECAST_CIRCLES; k++) {
            float[] prev = forecast.get(k - 1);
            float r = prev[2] / 2, px = 0, py = 0;
            int n = 0;
            for (PointF a : airdrops) {
                if (Math.hypot(a.x - prev[0], a.y - prev[1]) <= prev[2]) {
                    px += a.x;
                    py += a.y;
                    n++;
                }
            }
            // Aims at the centroid of the airdrops inside the previous circle. With none inside,
            // the new circle is concentric with the previous one.
            float dx = n == 0 ? 0 : px / n - prev[0], dy = n == 0 ? 0 : py / n - prev[1];
            // room = prev radius - r keeps the new circle inside the old one. For example, with
            // prev radius 0.3 and r 0.15, a centroid 0.2 away moves the centre by only 0.15.
            float d = (float) Math.hypot(dx, dy), room = prev[2] - r;
            if (d > room) {
                dx = dx * room / d;
                dy = dy * room / d;
            }
            forecast.add(new float[]{prev[0] + dx, prev[1] + dy, r});
        }
        isForecasted = true;
        invalidate();
    }

    public void nextForecast() {
        // Step order: (1,1) goes to (1,2) once a zone exists, (1,2) goes to (2,1) once
        // forecastStorm has run, and phase 2 steps up to the last circle index.
        if (stormPhase == 1 && forecastPhase == 1) {
            if (!forecast.isEmpty()) forecastPhase = 2;
        } else if (stormPhase == 1) {
            if (isForecasted) {
                stormPhase = 2;
                forecastPhase = 1;
            }
        } else if (forecastPhase < forecast.size() - 1) {
            forecastPhase++;
        }
    }

    public void prevForecast() {
        // Phase 2 steps back down to circle 1 and then returns to (1,2). Phase 1 always goes back
        // to step 1.
        if (stormPhase == 2 && forecastPhase > 1) {
            forecastPhase--;
        } else if (stormPhase == 2) {
            stormPhase = 1;
            forecastPhase = 2;
        } else {
            forecastPhase = 1;
        }
    }

    private boolean markerShown(String kind) {
        switch (kind) {
            case "mushrooms": return showmushrooms;
            case "boats": return showboats;
            case "fires": return showfires;
            case "vans": return showvans;
            case "upgrade": return showupgrade;
            case "chugs": return showchugs;
            case "tunnels": return showtunnels;
            case "heli": return showheli;
            case "chest": return showchest;
            case "loot": return showloot;
            case "ammo": return showammo;
            default: return false;
        }
    }

    private float x(float fx) {
        // left and size come from the most recent updateMatrix call.
        return left + fx * size;
    }

    private float y(float fy) {
        return top + fy * size;
    }

    private void line(Canvas canvas, PointF a, PointF b, int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawLine(x(a.x), y(a.y), x(b.x), y(b.y), paint);
    }

    private void dot(Canvas canvas, PointF p, int color, float radius) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x(p.x), y(p.y), radius, paint);
    }

    private void circle(Canvas canvas, float fx, float fy, float fr, int color) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(3);
        canvas.drawCircle(x(fx), y(fy), fr * size, paint);
    }

    private void drawRoute(Canvas canvas, PointF[] r) {
        // Draws three segments: bus start to jump point, jump point to deploy point, and deploy
        // point to landing. A dot marks each of the first two ends.
        line(canvas, busStart, r[0], Color.YELLOW, 6);
        line(canvas, r[0], r[1], Color.rgb(255, 152, 0), 4);
        line(canvas, r[1], r[2], Color.GREEN, 4);
        dot(canvas, r[0], Color.YELLOW, 8);
        dot(canvas, r[1], Color.rgb(255, 152, 0), 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The matrix is set before the image is drawn, so the image and the overlays use the same
        // geometry.
        updateMatrix();
        super.onDraw(canvas);
        for (int i = 0; i < markerPoints.size(); i++) {
            // The hue comes from the low byte of the kind's hash, so each marker kind keeps a
            // stable colour.
            if (markerShown(markerKinds.get(i)))
                dot(canvas, markerPoints.get(i), Color.HSVToColor(new float[]{(markerKinds.get(i).hashCode() & 0xff) * 360 / 256f, 0.8f, 1}), 6);
        }
        if (isForecasting) {
            for (PointF a : airdrops) dot(canvas, a, Color.CYAN, 7);
            // In phase 2, circles up to forecastPhase are drawn, with the current one highlighted.
            // Otherwise only the zone is drawn. min(0, size-1) is -1 when the forecast is empty,
            // so nothing is drawn.
            int last = stormPhase == 2 ? Math.min(forecastPhase, forecast.size() - 1) : Math.min(0, forecast.size() - 1);
            for (int k = 0; k <= last; k++) {
                float[] c = forecast.get(k);
                circle(canvas, c[0], c[1], c[2], k == last ? Color.WHITE : Color.argb(120, 255, 255, 255));
            }
        } else if (stormPhase > 0 && showDrops) {
            for (int p = 1; p <= 2; p++) {
                if (stormCircles[p] != null) circle(canvas, stormCircles[p].x, stormCircles[p].y, STORM_RADIUS[p], Color.MAGENTA);
            }
        }
        if (showDrops) {
            // Storm routes are drawn only while showDrops is set, and only after their phase has
            // been analysed.
            if (storm1Analyzed && stormRoutes[1] != null) drawRoute(canvas, stormRoutes[1]);
            if (storm2Analyzed && stormRoutes[2] != null) drawRoute(canvas, stormRoutes[2]);
        }
        if (busStart.x >= 0) {
            line(canvas, busStart, busEnd, Color.WHITE, 4);
            dot(canvas, busStart, Color.WHITE, 8);
        }
        // The best-drop route is hidden whenever App.analyzed is false, even though it is still
        // stored.
        if (route != null && App.analyzed) drawRoute(canvas, route);
        if (isShowingMarker) dot(canvas, landing, Color.RED, 10);
        if (isShowingTiming && timingStart > 0 && busStart.x >= 0) drawTiming(canvas);
        if (isShowingPath && route != null) drawProfile(canvas);
    }

    /** Where the bus is since the clock started, and the seconds left to the jump point. */
    private void drawTiming(Canvas canvas) {
        // Seconds since showResult started the clock.
        float seconds = (SystemClock.uptimeMillis() - timingStart) / 1000f;
        float dx = busEnd.x - busStart.x, dy = busEnd.y - busStart.y;
        // Route length in metres: fraction × 500 cells × 5.2 m.
        float length = (float) Math.hypot(dx, dy) * 500 * 5.2f;
        // Fraction of the route covered so far. For example, 1300 m at 30 m/s reaches 1 after
        // about 43.3 s.
        float done = length == 0 ? 0 : Math.min(1, (float) (seconds * App.BusSpeed / length));
        PointF bus = new PointF(busStart.x + dx * done, busStart.y + dy * done);
        dot(canvas, bus, Color.BLUE, 10);
        String text = "BUS";
        if (route != null) {
            // Seconds until the bus reaches the jump point: the distance from busStart to the jump
            // point divided by bus speed, minus the time elapsed.
            double toJump = Math.hypot(route[0].x - busStart.x, route[0].y - busStart.y) * 500 * 5.2 / App.BusSpeed - seconds;
            text = toJump > 0 ? String.format(Locale.US, "JUMP IN %.0f s", toJump) : "JUMP!";
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTextSize(28);
        canvas.drawText(text, x(bus.x) + 12, y(bus.y), paint);
        // Redraws every 100 ms until the bus reaches the end of the line, which is what animates
        // it.
        if (done < 1) postInvalidateDelayed(100);
    }

    /** The heights along the route: terrain below, the fall and glide above it. */
    private void drawProfile(Canvas canvas) {
        int samples = 100;
        // The panel covers the bottom third of the view, with 100 columns across its width.
        float panelTop = getHeight() * 2 / 3f, panelHeight = getHeight() - panelTop, step = getWidth() / (float) samples;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(200, 0, 0, 0));
        canvas.drawRect(0, panelTop, getWidth(), getHeight(), paint);
        // Terrain is indexed ix*500+iy. The deploy height is the terrain height plus
        // deploy_altitude.
        double deployHeight = App.landing[cell(route[1].x) * 500 + cell(route[1].y)] + App.deploy_altitude;
        double landHeight = App.landing[cell(route[2].x) * 500 + cell(route[2].y)];
        float lastPath = -1;
        for (int i = 0; i <= samples; i++) {
            float f = i / (float) samples;
            // the first half is the fall, the second the glide
            PointF a = f < 0.5f ? route[0] : route[1], b = f < 0.5f ? route[1] : route[2];
            float g = f < 0.5f ? f * 2 : f * 2 - 1;
            double ground = App.landing[cell(a.x + (b.x - a.x) * g) * 500 + cell(a.y + (b.y - a.y) * g)];
            // Interpolates linearly: the fall goes from BusAlt down to deployHeight, and the glide
            // from there to the ground. BusAlt fills the panel, so at 830 m on a 600 px panel, a
            // height of 415 m sits 300 px above the bottom.
            double path = f < 0.5f ? App.BusAlt + (deployHeight - App.BusAlt) * g : deployHeight + (landHeight - deployHeight) * g;
            float groundY = (float) (getHeight() - ground / App.BusAlt * panelHeight);
            float pathY = (float) (getHeight() - path / App.BusAlt * panelHeight);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(121, 85, 72));
            canvas.drawRect(i * step, groundY, (i + 1) * step, getHeight(), paint);
            if (lastPath >= 0) {
                // The sample at exactly f=0.5 already uses glide geometry but still draws its
                // segment in the fall colour.
                paint.setColor(f <= 0.5f ? Color.rgb(255, 152, 0) : Color.GREEN);
                paint.setStrokeWidth(3);
                canvas.drawLine((i - 1) * step, lastPath, i * step, pathY, paint);
            }
            lastPath = pathY;
        }
    }

    private static int cell(float f) {
        // Clamps to 0..499, so fractions off the map read the nearest edge cell.
        return Math.max(0, Math.min(499, (int) (f * 500)));
    }
}
