/*
 * Stand-in for the alorma timeline library's TimelineView: draws a vertical line with a circle
 * marker. Type 0 (first) draws the line only below the marker, 3 (last) only above it, others
 * (1, middle) through it. Alignment places the marker: positive centres it, else near the top.
 */
package com.alorma.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int type = 1;
    private int alignment = -1;

    public TimelineView(Context context) {
        this(context, null);
    }

    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        paint.setColor(Color.GRAY);
        paint.setStrokeWidth(2 * density);
    }

    public void setTimelineType(int type) {
        this.type = type;
        invalidate();
    }

    public void setTimelineAlignment(int alignment) {
        this.alignment = alignment;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 6 * density;
        float x = getWidth() / 2f;
        float y = alignment > 0 ? getHeight() / 2f : getPaddingTop() + 16 * density;
        if (type != 0) canvas.drawLine(x, 0, x, y, paint);
        if (type != 3) canvas.drawLine(x, y, x, getHeight(), paint);
        canvas.drawCircle(x, y, radius, paint);
    }
}
