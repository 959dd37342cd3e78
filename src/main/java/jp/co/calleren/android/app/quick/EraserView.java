/*
 * Shows a loaded image and lets the user paint, by touch, an alpha mask that decides where two
 * renderings of it show: the original through one paint, and a copy with the mask cut out through
 * the other. Touch events go from onTouch through startStroke, drawInterpolated and drawDab. These
 * map view points to image pixels with PointMapper, paint soft radial dabs into eraseMask (hard
 * paths go in at commit) and draw a tinted preview into overlayBitmap. commitStroke records the
 * stroke as a HistoryStep, and compositeLayers then cuts the mask out of a copy of the original.
 * Undo rebuilds the mask by replaying history from the start, while redo replays one step on top.
 * Two fingers, or one finger in move mode, change scale and offsets instead of drawing.
 */
package jp.co.calleren.android.app.quick;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;

/**
 * The constructor registers the view as its own OnTouchListener, so onTouch sees every event
 * before the default View handling.
 */
public class EraserView extends View
        implements View.OnTouchListener
{
    /**
     * Path of the current stroke in image pixels. ACTION_DOWN replaces it with a new object, so a
     * Stroke that kept the old one still holds that finished path.
     */
    private Path strokePath;
    /**
     * Drawing cache taken by the last getViewSS call; it is recycled at the start of the next
     * call.
     */
    private Bitmap viewCacheBitmap;
    /**
     * Canvas over eraseMask; it has to be recreated whenever eraseMask is replaced, as
     * resetWorkBitmap and initBitmaps do.
     */
    private Canvas maskCanvas;
    /**
     * Mask in image pixels; its alpha, not its colour, marks what compositeLayers removes from
     * workingBitmap through DST_OUT.
     */
    private Bitmap eraseMask;
    private Canvas workingCanvas;
    /**
     * Copy of originalImage with the mask cut out; onDraw and getSaveImg draw it over the
     * original.
     */
    private Bitmap workingBitmap;
    /**
     * Alpha of the mask paints for new strokes: 244 from initBitmaps, then 255 minus the value
     * given to setBlurEraserAlpha. Gradient dabs store it for replay.
     */
    private int paintAlpha;
    /**
     * Image as loaded and scaled by setImage and converted to ARGB_8888; resetWorkBitmap copies it
     * and compositeLayers redraws it.
     */
    private Bitmap originalImage;
    private Bitmap screenshotBitmap;
    private Canvas maskClearCanvas;
    /**
     * Set between a single-finger down and up; onDraw shows overlayBitmap only while it is true.
     */
    private boolean isDrawing;
    private ColorMatrixColorFilter colorFilter;
    /**
     * Soft dab radius at 100 %, half the image's long side; setSoftPenSize takes a percentage of
     * it.
     */
    private float baseSoftSize;
    /**
     * Hard stroke width at 100 %, a fifth of the long side.
     */
    private float baseHardSize;
    private Paint basePaint;
    /**
     * Created empty in initBitmaps and not changed in this class, so compositeLayers lays the
     * original and the mask on workingBitmap pixel for pixel.
     */
    private Matrix compositeMatrix;
    private Paint normalPaint;
    /**
     * Preview of the stroke in progress, the same size as workingBitmap; it is cleared after each
     * stroke.
     */
    private Bitmap overlayBitmap;
    /**
     * Carries the colour filter chosen by setFilter; initPaintsAndBitmaps gives it a greyscale
     * matrix first.
     */
    private Paint filterPaint;
    private Canvas overlayCanvas;
    private Paint overlayPaint;
    private Paint pathPaint;
    private Paint gradientPaint;
    /**
     * Maps view points to image pixels. Each call overwrites mappedX and mappedY, which callers
     * read straight after.
     */
    private PointMapper pointMapper;
    /**
     * Image-to-view transform that updateMatrix builds from rotation, scale and the offsets.
     */
    private Matrix displayMatrix;
    /**
     * Pointer offset at 100 %, a third of the image height.
     */
    private float maxOffset;
    private Paint offsetPointerPaint;
    /**
     * Anchor of the current pan or pinch in view pixels.
     */
    private float startX;
    private float startY;
    /**
     * Scale and finger distance when the second finger went down; a pinch scales relative to them.
     */
    private float startScale;
    private float startDistance;
    /**
     * Dabs or path of the stroke in progress. HistoryStep copies the list at commit, so clearing
     * it later leaves the recorded step intact.
     */
    private ArrayList<Stroke> currentStrokes;
    /**
     * Offset minus anchor at gesture start, so offset = finger + panOffset keeps the same image
     * point under the finger.
     */
    private float panOffsetX;
    /**
     * Committed steps, oldest first; undone steps stay at the end until a new stroke drops them.
     */
    private ArrayList<HistoryStep> history;
    private float panOffsetY;
    /**
     * Number of steps undone, counted from the end: only steps at indexes below size −
     * historyIndex are in the mask.
     */
    private int historyIndex;
    private float moveX;
    /**
     * Last interpolated point of the stroke in image pixels; drawInterpolated starts each segment
     * there.
     */
    private float lastStrokeX;
    private float moveY;
    private float lastStrokeY;
    /**
     * Two-element point, mapped in place through inverseMatrix when a finger lifts.
     */
    float[] mappedPoint;
    private float imageWidth;
    private float imageHeight;
    private Matrix inverseMatrix;
    private Paint cursorPaint;
    private Paint eraseMaskPaint;
    /**
     * Latest single-finger position in view pixels; setImage seeds it from the image size.
     */
    float touchX;
    float touchY;
    /**
     * Current transform. The base* fields below keep the fitted layout from loadConfig or
     * rotateImage, and hasTransformChanged compares the two sets.
     */
    private float offsetX = 0.0F;
    private float offsetY = 0.0F;
    private float scale = 1.0F;
    private float rotation = 0.0F;
    private float baseOffsetX = 0.0F;
    private float baseOffsetY = 0.0F;
    private float baseScale = 1.0F;
    private float baseRotation = 0.0F;
    /**
     * Cleared when a second finger appears, so the rest of that touch neither draws nor pans and
     * the stroke is discarded at ACTION_UP.
     */
    private boolean touchflag = true;
    /**
     * Chooses recover, which takes alpha out of the mask, over erase, which adds it;
     * setRecoverMode sets it.
     */
    private boolean recoverMode = false;
    private int cursorColor = Color.MAGENTA;
    private float softSizePercent = 50.0F;
    private float hardSizePercent = 50.0F;
    /**
     * Swaps which paint draws the original and which draws workingBitmap.
     */
    private boolean invert = false;
    /**
     * When engineOFFlag is also set, onTouch ignores every event.
     */
    private boolean saveTimeFlag = false;
    /**
     * Set while scaleImage shrinks the bitmaps after running out of memory.
     */
    private boolean engineOFFlag = false;
    /**
     * 0 gives no horizontal pointer offset, 1 makes it equal to the vertical one, and any other
     * value makes it the negative of the vertical one.
     */
    private int offsetType = 0;
    /**
     * Distance in image units between the finger and the point drawn; it is multiplied by scale to
     * get view pixels.
     */
    private float pointerOffsetY = 0.0F;
    private float pointerOffsetX = 0.0F;
    /**
     * When true, a single finger pans instead of drawing.
     */
    private boolean touchMoveMode = false;
    /**
     * When true, touch is ignored and no cursor is drawn.
     */
    private boolean filterFlag = false;
    /**
     * Hides the cursor while getViewSS grabs the drawing cache.
     */
    private boolean capturingFlag = false;
    /**
     * When set, touch points are reflected across the displayed image before mapping; see
     * drawInterpolated and startStroke.
     */
    private boolean mirrorH = false;
    private boolean mirrorV = false;
    /**
     * Soft dab radius and hard stroke width, both in image pixels.
     */
    private float softPenSize = 20.0F;
    private float hardPenSize = 10.0F;
    /**
     * Centre of the last painted soft dab in image pixels; it is reset to (0, 0) at each stroke
     * start.
     */
    int lastDabX = 0;
    int lastDabY = 0;
    /**
     * Cursor position in view pixels, taken from the last event that reached drawDab.
     */
    float cursorX = 0.0F;
    float cursorY = 0.0F;
    /**
     * 0 paints radial dabs and 1 paints a path; any other value paints nothing.
     */
    private int eraserType = 0;
    /**
     * When set, onDraw shows only the original image.
     */
    private boolean compOrgFlag = false;
    /**
     * Lets onDraw draw the brush ring even without a pointer offset; updateCursorPaint sets it.
     */
    private boolean cursorFlag = true;
    /**
     * Colour pairs, centre then edge, for the radial gradients: mask colours and preview colours,
     * each for erase and for recover. The current* arrays point at the pair configurePaints last
     * chose.
     */
    int[] eraseMaskColors;
    int[] recoverMaskColors;
    int[] eraseOverlayColors;
    int[] recoverOverlayColors;
    int[] currentOverlayColors;
    int[] currentMaskColors;
    private Context context;
    /**
     * Available area read from preferences. viewWidth and viewHeight start with the same values
     * and become the fitted image size in loadConfig.
     */
    private float screenWidth;
    private float screenHeight;
    private float viewWidth;
    private float viewHeight;

    /**
     * Sets up the colour pairs and sizes, then the paints, then loads the image.
     * initPaintsAndBitmaps must come first, so that updateMatrix, called from loadConfig, finds
     * displayMatrix. If loading fails, originalImage stays null and onTouch ignores every event.
     */
    public EraserView(Context context, Uri imageUri)
    {
        super(context);
        int[] maskColors = this.eraseMaskColors = new int[] { 0x88000000, 0 };
        this.recoverMaskColors = new int[] { Color.BLACK, 0x11000000 };
        int[] overlayColors = this.eraseOverlayColors = new int[] { 0x55dd57dd, 0xdd57dd };
        this.recoverOverlayColors = new int[] { 0x5553dae4, 0x53dae4 };
        this.currentOverlayColors = overlayColors;
        this.currentMaskColors = maskColors;
        this.context = context;
        Resources resources = context.getResources();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Both pairs read the same two keys with a default of 300; loadConfig then replaces the
        // view size with the fitted image size.
        this.screenWidth = preferences.getInt(resources.getString(R.string.set_view_width), 300);
        this.screenHeight = preferences.getInt(resources.getString(R.string.set_view_height), 300);
        this.viewWidth = preferences.getInt(resources.getString(R.string.set_view_width), 300);
        this.viewHeight = preferences.getInt(resources.getString(R.string.set_view_height), 300);
        initPaintsAndBitmaps();
        setImage(imageUri);
        setOnTouchListener(this);
    }

    /**
     * Called when a touch ends after a second finger joined. That stroke's soft dabs are already
     * in the mask, so the mask is rebuilt from history without them and the preview is wiped.
     */
    private void resetStrokes()
    {
        currentStrokes.clear();
        replayHistory();
        clearOverlay();
    }

    /**
     * Converts the touch to image coordinates through the rotation, as the hard path does, after
     * applying the pointer offset and any mirroring. It then lays dabs along the segment from the
     * previous point. The end point is not dabbed here; it becomes the start of the next segment.
     */
    private void drawInterpolated(MotionEvent event, Path path) {
        float eventX = event.getX();
        float eventY = event.getY();

        // The pointer offset is in image units; multiplying by scale gives view pixels, so the dab
        // lands away from the finger by that amount.
        float aPathY = eventY - pointerOffsetY * scale;
        float aPathX = eventX - pointerOffsetX * scale;

        // Zoom relative to the fitted scale. loadConfig sets viewWidth = imageWidth × baseScale,
        // so viewWidth × tempScale is the displayed image width.
        float tempScale = scale / baseScale;
        // mirror the touch point when the view is flipped
        if (mirrorV) {
            // Reflects across the displayed image whose top is offsetY: with offsetY 0 and a
            // displayed height of 500, y = 100 becomes 400.
            float tempHeight = viewHeight * tempScale - aPathY;
            aPathY = offsetY * 2.0F + tempHeight;
        }

        if (mirrorH) {
            float tempWidth = viewWidth * tempScale - aPathX;
            aPathX = offsetX * 2.0F + tempWidth;
        }

        // Subtracting the offsets leaves a point relative to the scaled image, which
        // transformPoint rotates back and divides by scale.
        pointMapper.transformPoint(rotation, aPathX - offsetX, aPathY - offsetY, scale);
        float dx2 = pointMapper.mappedX - lastStrokeX;
        float dy2 = pointMapper.mappedY - lastStrokeY;

        // fill the gap since the last point with evenly spaced dabs
        int steps = Math.max(Math.round((float) Math.sqrt(dx2 * dx2 + dy2 * dy2) / Math.max(softPenSize / 5.0F, 1.0F)), 1);
        // Dabs are spaced a fifth of softPenSize apart, with a floor of 1 px. A 30 px move with
        // softPenSize 20 gives a spacing of 4 and round(7.5) = 8 dabs, at i/8 of the way. A
        // zero-length move still dabs once at the previous point. Dab coordinates are truncated to
        // int.
        for (int i = 0; i < steps; i++) {
            drawDab((int) (lastStrokeX + dx2 * i / steps),
                    (int) (lastStrokeY + i * dy2 / steps), event, path);
        }
        lastStrokeX = pointMapper.mappedX;
        lastStrokeY = pointMapper.mappedY;
    }

    /**
     * Maps the touch-down point as drawInterpolated does and stores it as the first segment start,
     * so the first move dabs from where the finger went down. It then clears the stroke list and
     * configures the paints for the current type and mode. This must come before any dab, since it
     * picks currentMaskColors and the blend modes.
     */
    private void startStroke(float x, float y)
    {
        float tempScale = scale / baseScale;
        float aPathY = y - pointerOffsetY * scale;
        float aPathX = x - pointerOffsetX * scale;

        if (mirrorV) {
            float tempHeight = viewHeight * tempScale - aPathY;
            aPathY = offsetY * 2.0F + tempHeight;
        }

        if (mirrorH) {
            float tempWidth = viewWidth * tempScale - aPathX;
            aPathX = offsetX * 2.0F + tempWidth;
        }
        pointMapper.transformPoint(rotation, aPathX - offsetX, aPathY - offsetY, scale);
        lastStrokeX = pointMapper.mappedX;
        lastStrokeY = pointMapper.mappedY;
        // With the last dab at (0, 0), the first dab is painted unless it lies within 0.4 ×
        // softPenSize of the image origin.
        lastDabX = 0;
        lastDabY = 0;
        currentStrokes.clear();
        updateCursorPaint(true, false);
        configurePaints(eraserType, recoverMode, hardPenSize);
    }

    /**
     * Records the finished stroke as one history step, then rebuilds workingBitmap from the
     * updated mask and clears the preview.
     */
    private void commitStroke()
    {
        if (this.historyIndex != 0) {
            // drop the undone steps before adding a new one
            int size = this.history.size();
            // Worked: with five steps and two undone, entries are removed from the end until three
            // remain.
            while (this.history.size() > size - this.historyIndex && this.history.size() != 0) {
                this.history.remove(this.history.size() - 1);
            }
            this.historyIndex = 0;
        }

        if (this.eraserType == 1) {
            // The finished path goes into the mask once, as undo and redo replay it.
            this.maskCanvas.drawPath(this.strokePath, this.pathPaint);
            this.currentStrokes.add(new Stroke(this.recoverMode, 0, 0.0F, 0, 0, this.paintAlpha, null, this.hardPenSize, this.strokePath));
        }
        // Soft strokes become mode 0 and replay as gradients; anything else becomes mode 1 and
        // replays as paths. The constructor copies currentStrokes, so the next startStroke may
        // clear it.
        this.history.add(new HistoryStep(this.eraserType == 0 ? 0 : 1, this.currentStrokes));

        ((AEdit) this.context).onHistoryChanged(false);
        updateCursorPaint(false, false);
        // Runs after the mask update so workingBitmap includes this stroke.
        compositeLayers();
        clearOverlay();
    }

    /**
     * True when rotation is a whole multiple of 90, such as 180 or −90; 45 gives false.
     */
    private boolean isSquare() {
        return this.rotation % 90.0F == 0.0F;
    }

    /**
     * Soft mode paints a radial dab into the mask and the preview only when it is more than 0.4 *
     * softPenSize from the last painted dab (20 px for a size of 50), and records each painted dab
     * for replay. Hard mode redraws the whole path so far on the preview only; commitStroke puts
     * it into the mask.
     */
    private void drawDab(int x, int y, MotionEvent event, Path path) {
        // Distance from the last painted dab, not from the previous sample, so closely spaced
        // samples are skipped until the brush has moved far enough.
        int dx = Math.abs(lastDabX - x);
        int dy = Math.abs(lastDabY - y);
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        // Drops any gradient left by a soft dab, so the hard preview uses the flat colour set by
        // configurePaints.
        overlayPaint.setShader(null);
        if (eraserType == 0) {
            if (dist > softPenSize * 0.4F) {
                // gradientPaint's blend mode comes from configurePaints: SRC_OVER adds mask alpha
                // when erasing, and DST_OUT removes it when recovering.
                RadialGradient gradient = new RadialGradient(x, y, softPenSize, this.currentMaskColors, null, Shader.TileMode.CLAMP);
                gradientPaint.setShader(gradient);
                maskCanvas.drawCircle(x, y, softPenSize, gradientPaint);
                // Records what replayGradients needs to redraw this dab: centre, radius, the
                // current colour array and the alpha.
                this.currentStrokes.add(new Stroke(this.recoverMode, 0, 0.0F, x, y, this.paintAlpha, this.currentMaskColors, this.softPenSize, null));
                lastDabX = x;
                lastDabY = y;
                RadialGradient paintGradient = new RadialGradient(x, y, softPenSize, this.currentOverlayColors, null, Shader.TileMode.CLAMP);
                overlayPaint.setShader(paintGradient);
                overlayCanvas.drawCircle(x, y, softPenSize, overlayPaint);
            }
        } else if (eraserType == 1) {
            // Redraws the whole path so far. With the SRC mode set by configurePaints, overlapping
            // redraws replace preview pixels instead of building up alpha.
            overlayCanvas.drawPath(path, overlayPaint);
        }
        // The cursor follows the raw event in view pixels, not the mapped point.
        cursorX = event.getX();
        cursorY = event.getY();
    }

    /**
     * Redraws recorded paths into the mask. Here radius holds the stroke width, and each stroke's
     * recover flag picks the blend mode. The alpha is the current paintAlpha, which
     * configurePaints applies.
     */
    private void replayPaths(ArrayList<Stroke> strokes)
    {
        for (Stroke stroke : strokes) {
            configurePaints(1, stroke.inverted, stroke.radius);
            maskCanvas.drawPath(stroke.path, pathPaint);
        }
        invalidate();
    }

    /**
     * Redraws recorded dabs with their own centre, radius, colours and alpha. configurePaints
     * leaves currentMaskColors as the last replayed stroke chose; startStroke configures again
     * before the next dab, so that choice does not reach a new stroke.
     */
    private void replayGradients(ArrayList<Stroke> strokes)
    {
        for (Stroke stroke : strokes) {
            configurePaints(0, stroke.inverted, stroke.radius);
            gradientPaint.setAlpha(stroke.alpha);
            RadialGradient gradient = new RadialGradient(stroke.centerX, stroke.centerY, stroke.radius, stroke.gradientColors, null, Shader.TileMode.CLAMP);
            gradientPaint.setShader(gradient);
            maskCanvas.drawCircle(stroke.centerX, stroke.centerY, stroke.radius, gradientPaint);
        }
        invalidate();
    }

    /**
     * Creates displayMatrix and the paints that do not depend on the image; initBitmaps adds the
     * image-sized bitmaps and the stroke paints later.
     */
    private void initPaintsAndBitmaps()
    {
        cursorColor = ContextCompat.getColor(context, R.color.pink);
        displayMatrix = new Matrix();
        basePaint = new Paint();
        basePaint.setAntiAlias(true);
        basePaint.setFilterBitmap(true);
        normalPaint = new Paint();
        normalPaint.setDither(true);
        normalPaint.setFilterBitmap(true);
        normalPaint.setAntiAlias(true);
        normalPaint.setAlpha(254);
        ColorMatrix colorMatrix = new ColorMatrix();
        // Identity matrix: each channel maps to itself, so normalPaint draws colours unchanged.
        colorMatrix.set(new float[] { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        normalPaint.setColorFilter(colorFilter);
        filterPaint = new Paint();
        filterPaint.setDither(true);
        filterPaint.setFilterBitmap(true);
        filterPaint.setAntiAlias(true);
        eraseMaskPaint = new Paint();
        // DST_OUT scales destination alpha by one minus source alpha, so mask alpha removes
        // workingBitmap pixels in proportion.
        eraseMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        eraseMaskPaint.setAntiAlias(true);
        eraseMaskPaint.setDither(true);
        eraseMaskPaint.setAlpha(254);
        ColorMatrix greyMatrix = new ColorMatrix();
        // All three colour rows use the same weights, so R, G and B come out equal; setFilter(0)
        // builds the same matrix.
        greyMatrix.set(new float[] { 0.298912F, 0.586611F, 0.114478F, 0.0F, 0.0F, 0.298912F, 0.586611F, 0.114478F, 0.0F, 0.0F,
                0.298912F, 0.586611F, 0.114478F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
        colorFilter = new ColorMatrixColorFilter(greyMatrix);
        filterPaint.setColorFilter(colorFilter);
        filterPaint.setAlpha(254);
        offsetPointerPaint = new Paint();
        offsetPointerPaint.setColor(Color.WHITE);
        offsetPointerPaint.setStyle(Paint.Style.STROKE);
        offsetPointerPaint.setAlpha(255);
        offsetPointerPaint.setAntiAlias(true);
    }

    /**
     * Worked: a 1000 x 750 image gives baseSoftSize 500 and baseHardSize 200, both from the long
     * side, so the starting pens are 250 and 100, the 50 % the percent fields hold. It needs
     * workingBitmap and eraseMask to exist, and it starts a new, empty history.
     */
    private void initBitmaps() {
        float longSide = (this.imageWidth > this.imageHeight ? this.imageWidth : this.imageHeight);
        this.baseSoftSize = longSide / 2.0F;
        this.baseHardSize = (!(this.imageWidth > this.imageHeight) ? this.imageHeight : this.imageWidth) / 5.0F;
        this.softPenSize = this.baseSoftSize / 100.0F * 50.0F;
        this.hardPenSize = this.baseHardSize / 100.0F * 50.0F;
        this.compositeMatrix = new Matrix();
        this.currentStrokes = new ArrayList<>();
        this.history = new ArrayList<>();
        this.overlayBitmap = Bitmap.createBitmap(this.workingBitmap.getWidth(), this.workingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        this.overlayCanvas = new Canvas(this.overlayBitmap);
        this.workingCanvas = new Canvas(this.workingBitmap);
        this.maskCanvas = new Canvas(this.eraseMask);
        boolean unrotated = this.baseRotation == 0.0F;
        // The cursor starts at the view centre, with the sides swapped when a base rotation is
        // set.
        this.cursorX = (unrotated ? this.viewWidth : this.viewHeight) / 2.0F;
        this.cursorY = (unrotated ? this.viewHeight : this.viewWidth) / 2.0F;
        this.paintAlpha = 244;

        // Starts as a fill for soft dabs; configurePaints switches it to a stroke for hard paths.
        this.overlayPaint = new Paint();
        this.overlayPaint.setStyle(Paint.Style.FILL);
        this.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.overlayPaint.setAntiAlias(true);
        this.overlayPaint.setDither(true);
        this.overlayPaint.setStrokeJoin(Paint.Join.ROUND);
        this.overlayPaint.setStrokeCap(Paint.Cap.ROUND);

        // Round joins and caps give the mask path the same rounded ends as its preview.
        this.pathPaint = new Paint();
        this.pathPaint.setStyle(Paint.Style.STROKE);
        this.pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.pathPaint.setAntiAlias(true);
        this.pathPaint.setDither(true);
        this.pathPaint.setStrokeJoin(Paint.Join.ROUND);
        this.pathPaint.setStrokeCap(Paint.Cap.ROUND);

        this.gradientPaint = new Paint();
        this.gradientPaint.setStyle(Paint.Style.FILL);
        this.gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        this.gradientPaint.setAntiAlias(true);
        this.gradientPaint.setDither(true);

        // Cursor ring; updateCursorPaint changes its colour, width and alpha with the stroke
        // state.
        this.cursorPaint = new Paint();
        this.cursorPaint.setStyle(Paint.Style.STROKE);
        this.cursorPaint.setAntiAlias(true);
        this.cursorPaint.setDither(true);
        this.cursorPaint.setColor(ContextCompat.getColor(this.context, R.color.btn_save_color));
        this.cursorPaint.setStrokeWidth(3.0F);
        this.cursorPaint.setAlpha(200);
        invalidate();
    }

    /**
     * Used by redo after historyIndex has dropped: with five steps and historyIndex going from 2
     * to 1, it replays step 3. The mask already holds steps 0 to 2, so drawing only this step on
     * top is enough.
     */
    private void replayStep()
    {
        HistoryStep step = this.history.get(this.history.size() - this.historyIndex - 1);
        if (step.mode == 0) {
            replayGradients(step.strokes);
        } else {
            replayPaths(step.strokes);
        }
        compositeLayers();
        invalidate();
    }

    /**
     * Rebuilds the mask from a fresh copy by replaying steps 0 to size − historyIndex − 1; three
     * steps with one undone replays 0 and 1. When every step is undone the loop does not run, so
     * the reset before it is what empties the mask.
     */
    private void replayHistory()
    {
        if (this.historyIndex == this.history.size()) {
            resetWorkBitmap();
        }
        for (int i = 0; i < this.history.size() - this.historyIndex; i++)
        {
            HistoryStep step = this.history.get(i);
            if (i == 0) {
                resetWorkBitmap();
            }
            if (step.mode == 0) {
                replayGradients(step.strokes);
            } else {
                replayPaths(step.strokes);
            }
        }
        compositeLayers();
        invalidate();
    }

    /**
     * Recycles the bitmap if it is still live; callers keep their reference and must replace it or
     * set it to null.
     */
    private void clearBitmap(Bitmap bitmap)
    {
        if ((bitmap != null) && (!bitmap.isRecycled())) {
            bitmap.recycle();
        }
        System.gc();
    }

    /**
     * Replaces workingBitmap with a fresh copy of the original and eraseMask with an empty bitmap
     * of the same size, and builds new canvases on both. Both old bitmaps must be non-null.
     * overlayBitmap keeps its size.
     */
    private void resetWorkBitmap()
    {
        workingBitmap.recycle();
        workingBitmap = originalImage.copy(Bitmap.Config.ARGB_8888, true);
        // The mask canvas is dropped before its bitmap is recycled.
        maskCanvas = null;
        eraseMask.recycle();
        eraseMask = Bitmap.createBitmap(workingBitmap.getWidth(), workingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        workingCanvas = new Canvas(workingBitmap);
        maskCanvas = new Canvas(eraseMask);
        invalidate();
    }

    private void clearOverlay()
    {
        // Sets every pixel to transparent.
        overlayBitmap.eraseColor(0);
    }

    /**
     * Drawing the original first refills pixels that a recover stroke took back out of the mask;
     * the DST_OUT pass then cuts out what the mask still covers. Both draws land on
     * workingBitmap's existing content.
     */
    private void compositeLayers() {
        this.workingCanvas.drawBitmap(this.originalImage, this.compositeMatrix, this.normalPaint);
        this.workingCanvas.drawBitmap(this.eraseMask, this.compositeMatrix, this.eraseMaskPaint);
    }

    /**
     * A point is scaled first, then rotated about the centre of the scaled image, then shifted by
     * the offsets; PointMapper undoes the first two steps. Worked: rotation 0, scale 0.5 and
     * offsets (10, 20) put image pixel (100, 40) at (60, 40).
     */
    private void updateMatrix() {
        if (this.displayMatrix != null) {
            this.displayMatrix.reset();
            this.displayMatrix.preRotate(this.rotation, this.imageWidth * this.scale / 2.0F, this.imageHeight * this.scale / 2.0F);
            this.displayMatrix.preScale(this.scale, this.scale);
            this.displayMatrix.postTranslate(this.offsetX, this.offsetY);
        }
    }

    /**
     * Loads the image within a size limit derived from memory, upscales it if it is small, then
     * builds the working copy, the layout and the stroke state. On a load failure it notifies the
     * activity and returns with the bitmaps unset.
     */
    private void setImage(Uri uri)
    {
        float maxSide;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            maxSide = 1600.0F;
        } else {
            maxSide = 3000.0F;
        }
        int memoryClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // shrink the maximum size until it fits into 30% of the memory class
        for (; maxSide * maxSide * 4.0F * 8.0F > memoryClass * 1024 * 1024 / 100 * 30; maxSide *= 0.9F) {}

        // Releases any earlier working bitmap before a new image is loaded.
        clearBitmap(workingBitmap);
        System.gc();

        mappedPoint = new float[] { 0.0F, 0.0F };

        inverseMatrix = new Matrix();
        // The activity's fromCrop flag picks the loader; both loaders receive maxSide.
        originalImage = ((AEdit) context).fromCrop
                ? BitmapLoader.loadCroppedSelection(context, maxSide)
                : BitmapLoader.loadImage(context, uri, maxSide);
        Bitmap bitmap = originalImage;
        if (bitmap == null)
        {
            ((AEdit) context).onImageLoadFailed();
            return;
        }

        if (bitmap != null) {

            imageWidth = bitmap.getWidth();
            float height = imageHeight = originalImage.getHeight();

            // From here, 740 caps only the upscale target; an image loaded larger keeps its size.
            if (maxSide > 740.0F) {
                maxSide = 740.0F;
            }

            if (Math.max(imageWidth, height) < maxSide) {
                // Worked: 400x300 with maxSide = 740 gives upscale = max(1.85, 2.47) = 2.47, so the
                // result is 987x740. The short side is brought up to maxSide and the long side ends
                // above it.
                float upscale = Math.max(maxSide / Math.max(imageWidth, imageHeight), maxSide / Math.min(imageWidth, imageHeight));
                originalImage = Bitmap.createScaledBitmap(originalImage, Math.round(imageWidth * upscale), Math.round(imageHeight * upscale), true);
            }

            // ARGB_8888 keeps an alpha channel, which the working copy needs for the mask to cut
            // holes in it.
            if (originalImage.getConfig() != Bitmap.Config.ARGB_8888) {
                originalImage = originalImage.copy(Bitmap.Config.ARGB_8888, true);
            }
            try
            {
                workingBitmap = originalImage.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError e) {
                // The old working bitmap is recycled, so the original is what scaleImage shrinks.
                workingBitmap = originalImage;
                scaleImage(imageWidth / 2.0F, imageHeight / 2.0F);
            }
            // loadConfig must run first: it fits the layout and creates eraseMask, which
            // initBitmaps wraps in maskCanvas.
            loadConfig();
            initBitmaps();
            float shownWidth = this.baseRotation == 0.0F ? this.imageWidth : this.imageHeight;
            // Worked: an unrotated image 1000 wide at scale 0.5 puts touchX at 250; touchY sits a
            // third of the way down.
            this.touchX = (shownWidth * this.scale / 2.0F);
            float shownHeight = this.baseRotation == 0.0F ? this.imageHeight : this.imageWidth;
            this.touchY = (shownHeight * this.scale / 3.0F);
            // Worked: an image 900 high gives maxOffset 300, so setOffset(50) makes the pointer
            // offset 150.
            this.maxOffset = (this.imageHeight / 3.0F);
        }
    }

    private void setPathType(int type) {
    }

    /**
     * Sets up paints for one stroke type. Type 0: recover removes mask alpha with DST_OUT, erase
     * adds it with SRC_OVER, and the matching colour pairs become current; the size argument is
     * not used. Type 1: the same mode choice applies to the path paint, the width is used for
     * both the path and the preview, and the preview colour follows the mode. Other types change
     * nothing.
     */
    private void configurePaints(int type, boolean recover, float width) {
        if (type == 0)
        {
            if (recover)
            {
                this.gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                this.currentOverlayColors = this.recoverOverlayColors;
                this.currentMaskColors = this.recoverMaskColors;
            }
            else
            {
                this.gradientPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                this.currentOverlayColors = this.eraseOverlayColors;
                this.currentMaskColors = this.eraseMaskColors;
            }

            this.gradientPaint.setAlpha(this.paintAlpha);
            this.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            this.overlayPaint.setStyle(Paint.Style.FILL);
        }
        else if (type == 1)
        {
            if (recover)
            {
                this.pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                this.overlayPaint.setColor(getResources().getColor(R.color.liteblue));
            }
            else
            {
                this.pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                this.overlayPaint.setColor(ContextCompat.getColor(this.context, R.color.pink));
            }

            this.pathPaint.setStrokeWidth(width);
            // Only the alpha matters in the mask, because compositeLayers applies mask alpha
            // through DST_OUT.
            this.pathPaint.setColor(Color.BLACK);
            this.pathPaint.setAlpha(this.paintAlpha);
            this.overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
            this.overlayPaint.setStyle(Paint.Style.STROKE);
            this.overlayPaint.setStrokeWidth(width);
            // Translucent preview; onDraw draws the overlay only while a stroke is in progress.
            this.overlayPaint.setAlpha(100);
        }
    }

    /**
     * Fits the working bitmap into screenWidth x screenHeight. Worked: 2000x1000 into 1080x1500
     * gives scale min(0.54, 1.5) = 0.54 and a 1080x540 view. The offsets computed next are always
     * 0, because the view size has just been set to the scaled image size.
     */
    private void loadConfig() {
        imageWidth = workingBitmap.getWidth();
        float height = workingBitmap.getHeight();
        imageHeight = height;
        // Rebuilt from the current bitmap size, so points map correctly onto the smaller bitmaps
        // that scaleImage makes.
        pointMapper = new PointMapper(imageWidth, height);
        rotation = 0.0F;
        float min = Math.min(screenWidth / imageWidth, screenHeight / height);
        scale = min;
        viewWidth = imageWidth * min;
        viewHeight = imageHeight * min;
        offsetX = ((viewWidth - imageWidth * min) / 2.0F);
        offsetY = ((viewHeight - imageHeight * min) / 2.0F);
        baseRotation = rotation;
        baseScale = min;
        baseOffsetX = offsetX;
        baseOffsetY = offsetY;
        if (!AppUtils.isFitMode(this.context))
        {
            offsetX = (viewWidth - imageWidth * scale) / 2.0F;
            offsetY = (viewHeight - imageHeight * scale) / 2.0F;
        }
        updateMatrix();
        // The old mask is recycled before the new one is allocated, to make room for it.
        clearBitmap(eraseMask);
        try
        {
            eraseMask = Bitmap.createBitmap(workingBitmap.getWidth(),
                    workingBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
        catch (OutOfMemoryError e)
        {
            // When memory runs out, the bitmaps shrink to 80 % and scaleImage calls back into this
            // method, which retries the mask at the smaller size.
            engineOFFlag = true;
            scaleImage(imageWidth * 0.8F, imageHeight * 0.8F);
        }
        maskClearCanvas = null;
        // Canvas over the new mask, which starts transparent from createBitmap.
        maskClearCanvas = new Canvas(eraseMask);
        maskClearCanvas.drawColor(Color.argb(0, 0, 0, 0));
        invalidate();
    }

    /**
     * Discards every stroke: a fresh working copy and an empty mask, an empty history, then it
     * notifies the activity with true.
     */
    public void clearAll() {
        resetWorkBitmap();
        history.clear();
        historyIndex = 0;
        currentStrokes.clear();
        invalidate();
        ((AEdit) context).onHistoryChanged(true);
    }

    public int getEraserType() {
        return eraserType;
    }

    /**
     * Renders at image resolution: the view size divided by baseScale is the image size, and zoom
     * is 1 at the fitted scale. Worked: baseScale 0.5, scale 1 and offsetX 40 draw at zoom 2,
     * shifted 80 px. The paint swap matches onDraw. When memory runs out it falls back to a
     * capture of the view.
     */
    public Bitmap getSaveImg()
    {
        try {
            Bitmap saveBitmap = Bitmap.createBitmap(Math.round(this.viewWidth / this.baseScale),
                    Math.round(this.viewHeight / this.baseScale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(saveBitmap);
            Matrix matrix = new Matrix();
            float zoom = this.scale / this.baseScale;
            matrix.preRotate(this.rotation, this.imageWidth * zoom / 2.0F, this.imageHeight * zoom / 2.0F);
            matrix.preScale(zoom, zoom);
            matrix.postTranslate(this.offsetX / this.baseScale, this.offsetY / this.baseScale);
            if (this.invert)
            {
                canvas.drawBitmap(this.originalImage, matrix, this.filterPaint);
                canvas.drawBitmap(this.workingBitmap, matrix, this.normalPaint);
            }
            else
            {
                canvas.drawBitmap(this.originalImage, matrix, this.normalPaint);
                canvas.drawBitmap(this.workingBitmap, matrix, this.filterPaint);
            }
            return saveBitmap;
        }
        catch (OutOfMemoryError e) {
            return getViewSS();
        }
    }

    public float getViewH() {
        return this.viewHeight;
    }

    /**
     * capturingFlag stays true while the cache is built, so onDraw leaves out the cursor. The
     * cache is copied with createBitmap so the result outlives the disabled cache. If no cache is
     * available, it resets both flags and returns null.
     */
    public Bitmap getViewSS()
    {
        this.capturingFlag = true;
        invalidate();
        clearBitmap(this.viewCacheBitmap);
        setDrawingCacheEnabled(true);
        Bitmap drawingCache = getDrawingCache();
        this.viewCacheBitmap = drawingCache;
        if (drawingCache == null) {
            setDrawingCacheEnabled(false);
            this.capturingFlag = false;
            return null;
        }
        this.screenshotBitmap = Bitmap.createBitmap(drawingCache);
        setDrawingCacheEnabled(false);
        this.capturingFlag = false;
        return this.screenshotBitmap;
    }

    public float getViewW() {
        return this.viewWidth;
    }

    /**
     * Compares the current transform with the fitted layout using exact float equality; any pan,
     * zoom or rotation since the last fit gives true.
     */
    public boolean hasTransformChanged()
    {
        return (this.rotation != this.baseRotation) || (this.scale != this.baseScale) || (this.offsetX != this.baseOffsetX) || (this.offsetY != this.baseOffsetY);
    }

    /**
     * Releases the bitmaps and drops references without rebuilding anything; after this, methods
     * that use the context, the bitmaps or the cleared paints would meet null.
     */
    public void recycleAll()
    {
        context = null;
        maskClearCanvas = null;
        clearBitmap(eraseMask);
        eraseMask = null;
        clearBitmap(originalImage);
        originalImage = null;
        clearBitmap(workingBitmap);
        workingBitmap = null;
        clearBitmap(screenshotBitmap);
        screenshotBitmap = null;
        clearBitmap(viewCacheBitmap);
        viewCacheBitmap = null;
        maskCanvas = null;
        workingCanvas = null;
        currentOverlayColors = null;
        currentMaskColors = null;
        eraseMaskColors = null;
        recoverMaskColors = null;
        eraseOverlayColors = null;
        recoverOverlayColors = null;
        compositeMatrix = null;
        overlayCanvas = null;
        maskCanvas = null;
        clearBitmap(overlayBitmap);
        overlayBitmap = null;
        overlayPaint = null;
        pathPaint = null;
        gradientPaint = null;
    }

    /**
     * Returns to the fitted layout from loadConfig or the last rotateImage.
     */
    public void applyBaseTransform()
    {
        this.rotation = this.baseRotation;
        this.scale = this.baseScale;
        this.offsetX = this.baseOffsetX;
        this.offsetY = this.baseOffsetY;
        updateMatrix();
        invalidate();
    }

    /**
     * In compare mode the original is drawn alone, through filterPaint unless inverted, and the
     * method returns before the overlay and cursor. Otherwise the original goes under
     * workingBitmap, with invert choosing which one gets filterPaint, so holes cut by the mask
     * show the original through the other paint.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        try {
            if (workingBitmap != null) {
                Bitmap bitmap = originalImage;
                if (bitmap != null) {
                    if (this.compOrgFlag) {
                        if (this.invert) {
                            canvas.drawBitmap(bitmap, this.displayMatrix, this.normalPaint);
                        } else {
                            canvas.drawBitmap(bitmap, this.displayMatrix, this.filterPaint);
                        }
                        return;
                    }
                    if (this.invert) {
                        canvas.drawBitmap(bitmap, this.displayMatrix, this.filterPaint);
                        canvas.drawBitmap(this.workingBitmap, this.displayMatrix, this.normalPaint);
                    } else {
                        canvas.drawBitmap(bitmap, this.displayMatrix, this.normalPaint);
                        canvas.drawBitmap(this.workingBitmap, this.displayMatrix, this.filterPaint);
                    }
                }
            }

            // The preview uses displayMatrix because overlayBitmap is in image pixels, like the
            // mask.
            if (eraseMask != null && isDrawing)
                canvas.drawBitmap(overlayBitmap, this.displayMatrix, normalPaint);

        } catch (Exception ignored) {
        }

        // The ring is drawn where strokes land, which is the touch minus the pointer offset in
        // view pixels. Worked: softPenSize 100 at scale 0.5 gives a soft ring of radius 35.
        if (!capturingFlag && !touchMoveMode && !filterFlag) {
            if ((cursorFlag) || (this.pointerOffsetY != 0.0F)) {
                if (this.eraserType == 0)
                    canvas.drawCircle(this.cursorX - this.pointerOffsetX * this.scale,
                            this.cursorY - this.pointerOffsetY * this.scale,
                            this.softPenSize * this.scale * 0.7F, this.cursorPaint);
                else if (this.eraserType == 1) {
                    canvas.drawCircle(this.cursorX - this.pointerOffsetX * this.scale,
                            this.cursorY - this.pointerOffsetY * this.scale,
                            this.hardPenSize / 2.0F * this.scale, this.cursorPaint);
                }
            }

            // With an offset, a ring marks the finger itself and a line joins it to the drawing
            // point. The ring radius is 20 × scale / baseScale, so 20 px at the fitted scale.
            if (this.pointerOffsetY != 0.0F) {
                this.offsetPointerPaint.setStyle(Paint.Style.STROKE);
                this.offsetPointerPaint.setAlpha(100);
                this.offsetPointerPaint.setStrokeWidth(3.0F);
                canvas.drawCircle(this.cursorX, this.cursorY,
                        10.0F / this.baseScale * this.scale * 2.0F,
                        this.offsetPointerPaint);

                this.offsetPointerPaint.setStyle(Paint.Style.STROKE);
                this.offsetPointerPaint.setColor(this.cursorColor);
                this.offsetPointerPaint.setAlpha(80);
                canvas.drawLine(this.cursorX, this.cursorY,
                        this.cursorX - this.pointerOffsetX * this.scale,
                        this.cursorY - this.pointerOffsetY * this.scale, this.offsetPointerPaint);
                this.offsetPointerPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(this.cursorX, this.cursorY, 10.0F / this.baseScale
                        * this.scale * 2.0F, this.offsetPointerPaint);
            }
        }
        super.onDraw(canvas);
    }

    /**
     * Ignores the measure specs and always reports the fitted view size.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Returns true only for ACTION_DOWN of a drawing or panning touch, which keeps the rest of
     * that gesture arriving; every other path returns false. One finger draws, or pans in move
     * mode; two fingers pinch and pan; more are ignored.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if ((this.saveTimeFlag) && (this.engineOFFlag)) {
            return false;
        }

        if ((this.workingBitmap != null) && (this.originalImage != null)) {
            if (this.filterFlag)
                return false;

            int actionMasked = event.getActionMasked();
            int pointerCount = event.getPointerCount();
            int actionIndex = event.getActionIndex();

            // With a single pointer, getAction equals the masked action.
            if (pointerCount == 1) {
                int action = event.getAction();
                if (!this.touchMoveMode) {
                    this.touchX = event.getX();
                    float eventY = event.getY();
                    this.touchY = eventY;

                    if (action == MotionEvent.ACTION_DOWN) {
                        this.touchflag = true;
                        isDrawing = true;
                        strokePath = new Path();
                        // Maps the touch, minus offset and pointer offset, back through the
                        // rotation into image pixels for the path. startStroke maps it the same
                        // way for the soft dabs.
                        this.pointMapper.transformPoint(
                                this.rotation,
                                this.touchX - this.offsetX - this.pointerOffsetX * this.scale,
                                this.touchY - this.offsetY - this.pointerOffsetY * this.scale,
                                this.scale);

                        // The start point is truncated to whole pixels; later points keep their
                        // fractions.
                        this.strokePath.moveTo((int) this.pointMapper.mappedX,
                                (int) this.pointMapper.mappedY);
                        startStroke(this.touchX, this.touchY);
                        invalidate();
                        return true;
                    }
                    // Events other than down, move and up end here.
                    if (action != MotionEvent.ACTION_UP) {
                        if (action != MotionEvent.ACTION_MOVE) {
                            return false;
                        }
                        // Once a second finger has touched, moves no longer extend the stroke.
                        if (this.touchflag) {
                            this.pointMapper.transformPoint(
                                    this.rotation,
                                    this.touchX - this.offsetX - this.pointerOffsetX * this.scale,
                                    eventY - this.offsetY - this.pointerOffsetY * this.scale,
                                    this.scale);
                            this.strokePath.lineTo(this.pointMapper.mappedX,
                                    this.pointMapper.mappedY);
                            drawInterpolated(event, this.strokePath);
                            invalidate();
                        }
                    } else {
                        // The preview stops showing as soon as the finger lifts, whether the
                        // stroke is kept or not.
                        isDrawing = false;
                        if (!this.touchflag) {
                            this.strokePath.reset();
                            resetStrokes();
                            return false;
                        }
                        this.pointMapper.transformPoint(
                                this.rotation,
                                this.touchX - this.offsetX - this.pointerOffsetX * this.scale,
                                eventY - this.offsetY - this.pointerOffsetY * this.scale,
                                this.scale);
                        this.strokePath.lineTo((int) this.pointMapper.mappedX,
                                (int) this.pointMapper.mappedY);
                        // The path now ends at the lift point; commitStroke puts it into the mask
                        // in hard mode and records the step.
                        commitStroke();
                    }
                } else {
                    this.moveX = event.getX();
                    float eventY = this.moveY = event.getY();
                    // Worked: offsetX 10 and a touch at 100 give panOffsetX −90; moving to 150
                    // then sets offsetX to 60.
                    if (action == MotionEvent.ACTION_DOWN) {
                        this.touchflag = true;
                        this.startX = event.getX();
                        float downY = this.startY = event.getY();
                        this.panOffsetX = (this.offsetX - this.startX);
                        this.panOffsetY = (this.offsetY - downY);
                        return true;
                    }
                    if (action == MotionEvent.ACTION_UP) {
                        if (this.touchflag) {
                            this.startX = (event.getX() - this.offsetX);
                            this.startY = (event.getY() - this.offsetY);
                        }
                    } else {
                        if ((action != MotionEvent.ACTION_MOVE) || !this.touchflag) {
                            return false;
                        }
                        // startX − (startX − moveX) is just moveX, so the offset follows the
                        // finger plus the stored difference.
                        this.offsetX = this.startX - (this.startX - this.moveX) + this.panOffsetX;
                        this.offsetY = this.startY - (this.startY - eventY) + this.panOffsetY;
                        updateMatrix();
                    }
                }
            } else {
                if (pointerCount != 2) {
                    return false;
                }
                // A second finger ends drawing for the rest of this touch.
                this.touchflag = false;
                float spanX = event.getX(0) - event.getX(1);
                float spanY = event.getY(0) - event.getY(1);
                float distance = (float) Math.sqrt(spanX * spanX + spanY * spanY);
                this.moveX = ((event.getX(0) + event.getX(1)) / 2.0F);
                float midY = this.moveY = ((event.getY(0) + event.getY(1)) / 2.0F);
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    if (actionMasked == MotionEvent.ACTION_POINTER_DOWN) {
                        // Anchors the pinch at the finger midpoint and stores the scale and
                        // distance it starts from.
                        this.startX = ((event.getX(0) + event.getX(1)) / 2.0F);
                        float pinchY = this.startY = ((event.getY(0) + event.getY(1)) / 2.0F);
                        this.startScale = this.scale;
                        this.startDistance = distance;
                        this.panOffsetX = (this.offsetX - this.startX);
                        this.panOffsetY = (this.offsetY - pinchY);
                        return false;
                    }
                    if (actionMasked != MotionEvent.ACTION_POINTER_UP) {
                        return false;
                    }
                    // Lifting a finger while zoomed out below the fitted scale snaps back to the
                    // fitted layout.
                    if (this.scale < this.baseScale) {
                        this.displayMatrix.invert(this.inverseMatrix);
                        this.inverseMatrix.mapPoints(this.mappedPoint);
                        applyBaseTransformIfRotated();
                    } else {
                        // continue panning with the finger that stays down
                        int remaining = 1 - actionIndex;
                        this.startX = (event.getX(remaining) - this.offsetX);
                        this.startY = (event.getY(remaining) - this.offsetY);
                        this.displayMatrix.invert(this.inverseMatrix);
                        this.inverseMatrix.mapPoints(this.mappedPoint);
                    }
                } else {
                    // Worked: with startScale 1, fingers moving from 100 to 200 apart give ratio
                    // 2, scale 2, and offsetX = midX + 2 * (start offsetX - start midX), which
                    // zooms about the pinch midpoint. A distance of 0 is skipped so the ratio
                    // never divides by zero or collapses the scale.
                    if ((distance > 0.0F) && (this.startDistance > 0.0F)) {
                        float ratio = distance / this.startDistance;
                        this.scale = (this.startScale * ratio);
                        this.offsetX = (this.startX - (this.startX - this.moveX)
                                + this.panOffsetX * ratio);
                        this.offsetY = (this.startY - (this.startY - midY)
                                + this.panOffsetY * ratio);
                    }
                    updateMatrix();
                }
            }
            invalidate();
        }

        return false;
    }

    /**
     * A square image only turns by 90, with no change of layout. Otherwise it adds 90 to the base
     * rotation and refits: 90 and 270 swap the sides, while 0 and 180 do not. Worked: 2000 x 1000
     * on 1080 x 1500, turning from 0 to 90, gives scale min(0.75, 1.08) = 0.75, a 750 x 1500 view
     * and offsets (−375, 375). Those offsets move the rotation centre (750, 375) to the view
     * centre (375, 750). The results become the new base layout.
     */
    public void rotateImage()
    {
        this.imageWidth = this.workingBitmap.getWidth();
        float height = this.workingBitmap.getHeight();
        this.imageHeight = height;
        float width = this.imageWidth;
        if (width == height)
        {
            rotateBy90();
            updateMatrix();
            invalidate();
            return;
        }
        this.pointMapper = new PointMapper(width, height);
        float tempRotate = baseRotation;
        AEdit edit;
        int newWidth;
        int newHeight;
        // Base 90 turning to 180, or base 270 turning to 0, keeps the image's own proportions;
        // base 0 turning to 90, or base 180 turning to 270, uses the swapped fit below.
        if ((tempRotate != 0.0F) && (rotation != 180.0F))
        {
            rotation = tempRotate + 90.0F;
            if (rotation == 360.0F) {
                rotation = 0.0F;
            }
            float min = Math.min(screenWidth / width, screenHeight / height);
            scale = min;
            float w1 = this.imageWidth * min;
            viewWidth = w1;
            float h1 = this.imageHeight * min;
            viewHeight = h1;
            offsetX = ((w1 - this.imageWidth * min) / 2.0F);
            offsetY = ((h1 - this.imageHeight * min) / 2.0F);
            edit = (AEdit) this.context;
            newWidth = (int) w1;
            newHeight = (int) h1;
        }
        else
        {
            rotation = tempRotate + 90.0F;
            if (rotation == 360.0F) {
                rotation = 0.0F;
            }
            float min = Math.min(screenHeight / width, screenWidth / height);
            scale = min;
            float h1 = this.imageWidth * min;
            viewHeight = h1;
            float w1 = this.imageHeight * min;
            viewWidth = w1;
            offsetX = ((w1 - this.imageWidth * min) / 2.0F);
            offsetY = ((h1 - this.imageHeight * min) / 2.0F);
            edit = (AEdit) this.context;
            newWidth = (int) w1;
            newHeight = (int) h1;
        }
        // The activity is resized to the new view size before the base values are taken.
        edit.setEditorSize(newWidth, newHeight);
        ((AEdit) this.context).setEditorSize((int) viewWidth, (int) viewHeight);
        baseRotation = rotation;
        baseScale = scale;
        baseOffsetX = offsetX;
        baseOffsetY = offsetY;
        updateMatrix();
    }

    /**
     * Turns by 90 when rotation is already a right angle; otherwise it snaps to the nearest
     * multiple of 90, with exactly 45 going down. Worked: 30 becomes 0 and 60 becomes 90. The
     * caller updates the matrix.
     */
    public void rotateBy90() {
        if (this.rotation % 360.0F == 0.0F) {
            this.rotation = 0.0F;
        }
        float t = 90.0F;
        float newRotation;
        if (isSquare()) {
            newRotation = this.rotation + t;
        } else {
            // snap to the nearest multiple of 90
            float remainder = this.rotation % 90.0F;
            if (!(remainder > 45.0F)) {
                newRotation = this.rotation - remainder;
            } else {
                t = 90.0F - remainder;
                newRotation = this.rotation + t;
            }
        }
        this.rotation = newRotation;
        invalidate();
    }

    /**
     * Worked: a blur of 55 gives alpha 200; the new alpha applies only to strokes started later.
     */
    public void setBlurEraserAlpha(int blur)
    {
        this.paintAlpha = (255 - blur);
        invalidate();
    }

    public void setCompOriginal(boolean compare)
    {
        this.compOrgFlag = compare;
        invalidate();
    }

    public void setEraserType(int type)
    {
        this.eraserType = type;
        invalidate();
    }

    /**
     * Replaces the colour filter on filterPaint, which draws whichever layer onDraw hands it; an
     * unknown id leaves the filter unchanged.
     */
    public void setFilter(int filterId)
    {
        ColorMatrix colorMatrix = new ColorMatrix();
        ColorMatrixColorFilter filter;
        switch (filterId)
        {
            case 0:
            {
                colorMatrix.set(new float[] { 0.298912F, 0.586611F, 0.114478F, 0.0F, 0.0F, 0.298912F, 0.586611F, 0.114478F,
                        0.0F, 0.0F, 0.298912F, 0.586611F, 0.114478F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 1:
            {
                // Every output channel copies red, so the result is grey built from red alone;
                // cases 2 and 3 do the same with green and blue.
                colorMatrix.set(new float[] { 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F,
                        0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 2:
            {
                colorMatrix.set(new float[] { 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F,
                        0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 3:
            {
                colorMatrix.set(new float[] { 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F,
                        0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 4:
            {
                colorMatrix.set(new float[] { 0.393F, 0.769F, 0.189F, 0.0F, 0.0F, 0.349F, 0.686F, 0.168F, 0.0F, 0.0F,
                        0.272F, 0.534F, 0.131F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 5:
            {
                // The same weights as case 4, with a constant subtracted from each channel.
                colorMatrix.set(new float[] { 0.393F, 0.769F, 0.189F, 0.0F, -30.0F, 0.349F, 0.686F, 0.168F, 0.0F, -33.0F,
                        0.272F, 0.534F, 0.131F, 0.0F, -40.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 6:
            {
                // Red and green are scaled down, and blue is taken from alpha: an opaque pixel
                // gets blue 0.4 × 255 = 102.
                colorMatrix.set(new float[] { 0.9F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.7F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F,
                        0.4F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 7:
            {
                // Each channel gets 0.25 R + 0.5 G + 0.125 B + 51: black becomes 51, and white
                // reaches 274, which clamps to 255.
                colorMatrix.set(new float[] { 0.25F, 0.5F, 0.125F, 0.0F, 51.0F, 0.25F, 0.5F, 0.125F, 0.0F, 51.0F, 0.25F,
                        0.5F, 0.125F, 0.0F, 51.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 8:
            {
                colorMatrix.set(new float[] { 0.393F, 0.769F, 0.189F, 0.0F, 51.0F, 0.349F, 0.686F, 0.168F, 0.0F, 30.0F,
                        0.272F, 0.534F, 0.131F, 0.0F, 10.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 9:
            {
                // Each channel gets 1.5 × (R + G + B) − 255: equal channels of 100 give 195, 56 or
                // below give 0, and 114 or above clamp to 255.
                colorMatrix.set(new float[] { 1.5F, 1.5F, 1.5F, 0.0F, -255.0F, 1.5F, 1.5F, 1.5F, 0.0F, -255.0F, 1.5F, 1.5F,
                        1.5F, 0.0F, -255.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            case 10:
            {
                // LightingColorFilter multiplies by the first colour and adds the second.
                this.filterPaint.setColorFilter(new LightingColorFilter(0xffffff, Color.MAGENTA));
                break;
            }
            case 11:
            {
                // Each setColorFilter call replaces the paint's filter, so after this case only
                // the matrix built last stays on filterPaint.
                this.filterPaint.setColorFilter(new LightingColorFilter(0xffffff, Color.BLUE));
                this.filterPaint.setColorFilter(new LightingColorFilter(0xffffff, Color.GREEN));
                colorMatrix.set(new float[] { 0.473F, 0.679F, 0.199F, 0.0F, 0.0F, 0.459F, 0.566F, 0.178F, 0.0F, 0.0F,
                        0.392F, 0.434F, 0.151F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = this.colorFilter = new ColorMatrixColorFilter(colorMatrix);
                this.filterPaint.setColorFilter(filter);
                float sfa = 90 / 50.0F;
                float shift = (-0.5F * sfa + 0.5F) * 255.0F;
                colorMatrix.set(new float[] { sfa, 0.0F, 0.0F, 0.0F, shift, 0.0F, sfa, 0.0F, 0.0F, shift, 0.0F, 0.0F, sfa, 0.0F, shift,
                        0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = this.colorFilter = new ColorMatrixColorFilter(colorMatrix);
                this.filterPaint.setColorFilter(filter);
                colorMatrix.set(new float[] { -1.0F, 0.0F, 0.0F, 0.0F, 255.0F, 0.0F, -1.0F, 0.0F, 0.0F, 255.0F, 0.0F, 0.0F,
                        -1.0F, 0.0F, 255.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = this.colorFilter = new ColorMatrixColorFilter(colorMatrix);
                this.filterPaint.setColorFilter(filter);
                colorMatrix.set(new float[] { 1.0F, 0.0F, 0.0F, 0.5F, 0.0F, 0.0F, 1.0F, 0.0F, 0.5F, 0.0F, 0.0F, 0.0F, 1.0F,
                        0.5F, 0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = this.colorFilter = new ColorMatrixColorFilter(colorMatrix);
                this.filterPaint.setColorFilter(filter);
                this.filterPaint.setColorFilter(new LightingColorFilter(Color.GRAY, 0));
                // With sfa 1.8 the remainder is −0.8, so the red row is 1.63, −0.57, −0.06. Each
                // row sums to 1, so grey pixels are kept while each channel's distance from the
                // weighted mean grows by 1.8.
                float remainder = 1.0F - sfa;
                float sfr = 0.212671F * remainder;
                float sfg = 0.71516F * remainder;
                float sfb = remainder * 0.072169F;
                colorMatrix.set(new float[] { sfr + sfa, sfg, sfb, 0.0F, 0.0F, sfr, sfg + sfa, sfb, 0.0F, 0.0F, sfr, sfg, sfb + sfa, 0.0F,
                        0.0F, 0.0F, 0.0F, 0.0F, 1.0F, 0.0F });
                filter = new ColorMatrixColorFilter(colorMatrix);
                this.colorFilter = filter;
                this.filterPaint.setColorFilter(filter);
                break;
            }
            default:
                break;
        }
        invalidate();
    }

    public void setFlagFilter(boolean filterMode)
    {
        this.filterFlag = filterMode;
        invalidate();
    }

    /**
     * Worked: a baseHardSize of 200 at 30 % gives a width of 60 image pixels.
     */
    public void setHardPenSize(float percent)
    {
        this.hardPenSize = (this.baseHardSize / 100.0F * percent);
        invalidate();
    }

    public void setInvert(boolean invert)
    {
        this.invert = invert;
        invalidate();
    }

    /**
     * Zooms about the image centre. Worked: 1000 wide at scale 0.5, zoomed by 2, moves offsetX
     * down by 250, so the displayed centre stays at 250.
     */
    public void setMoveZoom(float zoom)
    {
        float width = this.imageWidth;
        float oldScale = this.scale;
        float height = this.imageHeight;
        float newScale = oldScale * zoom;
        this.scale = newScale;
        offsetX -= (width * newScale - width * oldScale) / 2.0F;
        offsetY -= (height * newScale - height * oldScale) / 2.0F;
        updateMatrix();
        invalidate();
    }

    /**
     * Worked: maxOffset 300 at 50 % gives a vertical offset of 150, and a horizontal one of 0, 150
     * or −150 depending on offsetType.
     */
    public void setOffset(int percent)
    {
        float offset = this.maxOffset / 100.0F * percent;
        this.pointerOffsetY = offset;
        if (this.offsetType == 0) {
            offset = 0.0F;
        } else if (this.offsetType != 1) {
            offset *= -1.0F;
        }
        this.pointerOffsetX = offset;
        invalidate();
    }

    /**
     * Recomputes the horizontal offset from the current vertical one, so switching the type keeps
     * the magnitude.
     */
    public void setOffsetType(int type)
    {
        this.offsetType = type;
        if (type == 0) {
            this.pointerOffsetX = 0.0F;
        } else if (type == 1) {
            this.pointerOffsetX = this.pointerOffsetY;
        } else {
            this.pointerOffsetX = this.pointerOffsetY * -1.0F;
        }
        invalidate();
    }

    /**
     * Only modes 0 and 2 change the mode and cursorColor, which colours the offset line in onDraw;
     * other values leave both as they were.
     */
    public void setRecoverMode(int mode)
    {
        if (mode == 0) {
            this.cursorColor = ContextCompat.getColor(this.context, R.color.pink);
            this.recoverMode = false;
        }
        else if (mode == 2) {
            this.cursorColor = ContextCompat.getColor(this.context, R.color.liteblue);
            this.recoverMode = true;
        }
        setPathType(mode);
        invalidate();
    }

    public void setSaveTime(boolean saveTime)
    {
        this.saveTimeFlag = saveTime;
    }

    public void setSoftPenSize(float percent)
    {
        this.softPenSize = (this.baseSoftSize / 100.0F * percent);
        invalidate();
    }

    public void setTouchMove(boolean touchMove)
    {
        this.touchMoveMode = touchMove;
    }

    /**
     * Resets scale and offsets; the rotation goes back to the base only when it is not a multiple
     * of 90.
     */
    public void applyBaseTransformIfRotated()
    {
        if (!isSquare()) {
            rotation = this.baseRotation;
        }
        scale = this.baseScale;
        offsetX = this.baseOffsetX;
        offsetY = this.baseOffsetY;
        updateMatrix();
        invalidate();
    }

    /**
     * Resizes both bitmaps to the given size and refits through loadConfig, which also allocates a
     * new mask. When memory runs out it retries at 80 % of the size, recursively.
     */
    public void scaleImage(float width, float height) {
        engineOFFlag = true;
        try
        {
            clearBitmap(eraseMask);
            System.gc();
            int newWidth = (int) width;
            int newHeight = (int) height;
            this.workingBitmap = Bitmap.createScaledBitmap(this.workingBitmap, newWidth, newHeight, true);
            if (this.workingBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                this.workingBitmap = this.workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            this.originalImage = Bitmap.createScaledBitmap(this.originalImage, newWidth, newHeight, true);
            if (this.originalImage.getConfig() != Bitmap.Config.ARGB_8888) {
                this.originalImage = this.originalImage.copy(Bitmap.Config.ARGB_8888, true);
            }
            loadConfig();
        }
        catch (OutOfMemoryError e)
        {
            scaleImage(width * 0.8F, height * 0.8F);
        }
        engineOFFlag = false;
    }

    /**
     * Returns 30 when undone steps remain after this redo, and 40 when none remain or there was
     * nothing to redo.
     */
    public int redo()
    {
        if (this.historyIndex > 0) {
            this.historyIndex--;
            replayStep();
            if (this.historyIndex == 0) {
                return 40;
            }
            return 30;
        }
        return 40;
    }

    /**
     * Returns 10 when more steps can still be undone, 21 when this undo reached the first step,
     * and 20 when there was nothing to undo.
     */
    public int undo()
    {
        if (this.historyIndex < this.history.size()) {
            this.historyIndex++;
            replayHistory();
            if (this.historyIndex == this.history.size()) {
                return 21;
            }
            return 10;
        }
        return 20;
    }

    /**
     * The mode colour is set on every call, so the final colour follows recoverMode. Width and
     * alpha follow eraserType, and cursorFlag decides whether onDraw shows the ring when there is
     * no pointer offset.
     */
    public void updateCursorPaint(boolean active, boolean cursorFlag) {
        if (active && cursorFlag) {
            this.cursorPaint.setColor(getResources().getColor(R.color.btn_save_color));
        } else if (active) {
            this.cursorPaint.setColor(Color.WHITE);
        }

        if (this.recoverMode) {
            this.cursorPaint.setColor(ContextCompat.getColor(this.context, R.color.liteblue));
        } else {
            this.cursorPaint.setColor(ContextCompat.getColor(this.context, R.color.pink));
        }

        if (eraserType == 1) {
            this.cursorPaint.setAlpha(255);
            this.cursorPaint.setStrokeWidth(3.0F);
        } else {
            this.cursorPaint.setAlpha(100);
            this.cursorPaint.setStrokeWidth(10.0F);
        }

        this.cursorFlag = cursorFlag;

        invalidate();
    }

    /**
     * Inverse of displayMatrix without its translation; callers subtract the offsets before
     * calling.
     */
    class PointMapper {
        float halfWidth;
        float halfHeight;
        float mappedX;
        float mappedY;
        float width;
        float height;

        PointMapper(float width, float height) {
            this.width = width;
            this.height = height;
        }

        // maps a view point back into image coordinates, undoing the rotation
        void transformPoint(double rotationDegrees, float touchX, float touchY, float scale) {
            halfWidth = (width * scale / 2.0F);
            halfHeight = (height * scale / 2.0F);
            double dx = touchX - halfWidth;
            double dy = touchY - halfHeight;

            double angle = rotationDegrees;
            // Turning by 360 − rotation undoes the view rotation, and the angle is then brought
            // into −180..180. Worked: rotation 90 gives −90, so mappedX = (dy + halfWidth) / scale
            // and mappedY = (halfHeight − dx) / scale.
            if (angle != 0.0D) {
                angle = 360.0D - angle;
            }

            if (angle < -180.0D) {
                angle = angle + 360.0D;
            } else if (angle > 180.0D) {
                angle = angle - 360.0D;
            }

            double cosOfAngle = Math.cos(Math.toRadians(angle));
            double sinOfAngle = Math.sin(Math.toRadians(angle));
            // Results are rounded to whole image pixels.
            mappedX = Math.round((cosOfAngle * dx - sinOfAngle * dy + this.halfWidth) / scale);

            mappedY = Math.round((dx * sinOfAngle + dy * cosOfAngle + this.halfHeight) / scale);
        }
    }

    /**
     * One undoable action: mode 0 replays its strokes as gradients, any other mode as paths. The
     * constructor copies the list, so later clearing of currentStrokes does not reach it.
     */
    class HistoryStep {
        public int mode;
        public ArrayList<Stroke> strokes;

        public HistoryStep(int mode, ArrayList<Stroke> strokes) {
            this.mode = mode;
            this.strokes = new ArrayList<>(strokes);
        }
    }

    /**
     * Gradient dabs fill the centre, colours and radius and leave the path null; hard strokes keep
     * the path, with radius holding the stroke width and the centre at 0.
     */
    public class Stroke {
        public boolean inverted;
        public int centerX;
        public int centerY;
        public int alpha;
        public float radius;
        public int[] gradientColors;
        public Path path;

        public Stroke(boolean inverted, int type, float value,
                      int centerX, int centerY, int alpha,
                      int[] gradientColors, float radius, Path path) {
            this.inverted = inverted;
            this.centerX = centerX;
            this.centerY = centerY;
            this.alpha = alpha;
            this.radius = radius;
            this.gradientColors = gradientColors;
            this.path = path;
        }
    }
}
