package com.gmail.g30310.planet.core01;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a four-axis radar chart: a white background, a green band between each axis's outer and
 * inner bounds, gray cross axes, the value diamond filled and outlined in blue, and an icon at
 * each edge. Axes are indexed 0 top, 1 right, 2 bottom, 3 left. Every setter adds ZeroValue (0.5)
 * to its input, so a value of 0 still sits half a unit from the centre. mRange, also offset, sets
 * how many units span half the view width. The setters do not request a redraw.
 */
public class DialogAboutView extends View
{
    // data four-corner radar
    private String[] mText = new String[]{"AAA", "BBB", "CCC", "DDD"};
    /**
     * The per-axis arrays are sized by this count, and drawRadar ignores any array of another
     * length.
     */
    private static final int mCount =4;
    private float[] mMax = new float[mCount];
    private float[] mMin = new float[mCount];
    private float[] mValue = new float[mCount];
    private Bitmap[] mIcon = new Bitmap[mCount];
    
    // graph layout
    private float mRange = 6;
    
    // graph drawing
    Paint mPaintBg = new Paint();
    Paint mPaintBgGreen = new Paint();
    Paint mPaintLine = new Paint();
    Paint mPaintValue = new Paint();
    Paint mPaintValueFill = new Paint();

    //
    final float ZeroValue = 0.5f;

    public DialogAboutView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public DialogAboutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public DialogAboutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        mPaintBgGreen.setStyle(Paint.Style.FILL_AND_STROKE);
        // An alpha of 48 keeps the green band translucent over the white fill.
        mPaintBgGreen.setARGB(48,128,255,128);
        mPaintBg.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintBg.setColor(Color.rgb(255, 255, 255));
        // set gray
        mPaintLine.setARGB(32,64,64,64);
        mPaintLine.setStrokeWidth(3);
        //
        mPaintValueFill.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaintValueFill.setARGB(48,128,128,255);
        // set blue
        mPaintValue.setStyle(Paint.Style.STROKE); // border only
        mPaintValue.setARGB(255,128,128,255);
        mPaintValue.setStrokeWidth(5);
        invalidateTextPaintAndMeasurements();

    }

    private void invalidateTextPaintAndMeasurements() {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // (1) Bg: white
        // (2) Frame: green
        super.onDraw(canvas);

        // The whole canvas is filled first, so each frame starts from plain white.
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), mPaintBg);      // fill background

        //
        drawRadar(canvas, mMax, mPaintBgGreen);
        // The inner diamond is painted white over the green one, so only the band between min and
        // max stays green. This order is required.
        drawRadar(canvas, mMin, mPaintBg);
        
        // draw axes
        drawGage(canvas);
        
        // draw filed data
        drawRadar(canvas, mValue, mPaintValueFill);
        // The same diamond is drawn twice: a translucent fill, then a solid 5-pixel outline.
        drawRadar(canvas, mValue, mPaintValue);

        //
        drawIcon(canvas);

    }
    void drawRadar(Canvas canvas, float[] data, Paint pen)
    {
        final float ww = canvas.getWidth();
        final float hh = canvas.getHeight();
        final float xx = ww / 2;
        // Pixels per unit, taken from half the width and used on both axes. For example, width 800
        // and mRange 8.5 give about 47.06, so a value of 6.5 (stored as 7) reaches about 329 px
        // from the centre.
        final float scale = xx / mRange;
        final float yy = hh / 2;
        // diamond: top, right, bottom, left

        if (data.length != mCount)
            return;

        // draw from top
        final Path mPath = new Path();
        mPath.moveTo(xx,            yy - scale * data[0]);     // top
        mPath.lineTo(xx + scale * data[1], yy);                   // right
        mPath.lineTo(xx   ,         yy + scale * data[2]);      // bottom
        mPath.lineTo(xx - scale * data[3], yy);                  // left
        
        // enclose it
        mPath.close();
        
        canvas.drawPath(mPath, pen);
    }
    void drawGage(Canvas canvas)
    {
        // gage
        float ww = canvas.getWidth();
        float hh = canvas.getHeight();
        float xx = ww / 2;
        float yy = hh / 2;
        // Both axis lines stop a twelfth of the width short of each edge; the vertical line uses
        // the width-based margin too.
        float margin = ww / 12;

        // horizontal and vertical axis
        canvas.drawLine(margin, yy, ww-margin, yy, mPaintLine);
        canvas.drawLine(xx, margin, xx, hh-margin, mPaintLine);
    
    }
    // draw icon with top-left at (x,y) and size S
    void drawIcon(Canvas canvas, final float x, final float y, final float S, final Bitmap icon)
    {
        if (icon == null)
            return;
        final Rect src = new Rect(0, 0, icon.getWidth(), icon.getHeight());
        // The target square is truncated to whole pixels, and the icon is scaled into it whatever
        // its own size.
        final Rect dest = new Rect((int)x, (int)y, (int)(x + S), (int)(y + S));
        canvas.drawBitmap(icon, src, dest, mPaintBg);
    }
    void drawIcon(Canvas canvas) {
        // canvas size
        final float ww = canvas.getWidth();
        final float hh = canvas.getHeight();
        //
        final float S = ww / 6;
        // Each icon is a square a sixth of the width wide. For example, width 600 gives S 100 and
        // H 50, so the top icon's left edge is at 250, centred on the vertical axis.
        final float H = S / 2;
        // up
        {
            final float x = ww / 2 - H;
            final float y = 0;
            drawIcon(canvas, x, y, S, mIcon[0]);
        }
        // right
        {
            final float y = hh / 2 - H;
            drawIcon(canvas, ww - S, y, S, mIcon[1]);
        }
        // down
        {
            final float x = ww / 2 - H;
            drawIcon(canvas, x, hh-S, S, mIcon[2]);
        }
        // left
        {
            final float x = 0;
            final float y = hh / 2 - H;
            drawIcon(canvas, x, y, S, mIcon[3]);
        }
    }

    /**
     * Set the inner (a) and outer (r) bound of the given axis
     */
    public void setRange(int index, float a, float r) {
        // Both bounds get the 0.5 offset, the same as the values, so a band from 1.5 to 6.5 is
        // stored as 2 to 7.
        mMin[index] = a+ZeroValue;
        mMax[index] = r+ZeroValue;
    }
    public void setValue(int index, float a) {
        // The offset puts a value of 0 half a unit from the centre, so the value diamond never
        // collapses to a point.
        mValue[index] = a+ZeroValue;
    }
    public void setIcon(Context context, int index, int resourceId) {
        final Resources resources = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId);
        mIcon[index] = bitmap;
    }
    /**
     * For example, 8 becomes 8.5, which leaves room for a value of 8 (stored as 8.5) to reach the
     * edge of the half-width.
     */
    public void setRange(float range) {
        mRange = range+ZeroValue;
    }
    
}
