/*
 * Draws a horizontal row of filled dots, one per page. The dot at the active index takes its color
 * from a per-position color table and the rest are grey. Each setter stores its value and calls
 * invalidate so onDraw repaints with the new state. Every constructor calls init, which sets the
 * paint, radius and spacing. onMeasure sizes the view to fit the row exactly and ignores the
 * parent's measure specs.
 */
package com.brinerex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.brinerex.R;

public class CirclePageIndicator extends View {
    private Paint paint;
    private int radius;
    private int spacing;
    private int inactiveColor;
    private int[] activeColors;
    private int count;
    private int activeIndex;

    public CirclePageIndicator(Context context) {
        super(context);
        init();
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        radius = dpToPx(4);
        // The gap between dots is one and a half diameters; at 2 pixels per dp, the radius is 8
        // and the spacing 24.
        spacing = radius * 3;

        activeColors = new int[]{
                Color.WHITE, ContextCompat.getColor(getContext(), R.color.colorAccent), ContextCompat.getColor(getContext(), R.color.colorPrimary)
        };

        inactiveColor = Color.parseColor("#c6c6c6");

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        // Gives the layout editor preview three dots, since count otherwise stays 0 and nothing is
        // drawn.
        if (isInEditMode()) {
            count = 3;
        }
    }

    public int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setCount(int count) {
        this.count = count;
        invalidate();
    }

    public void setActiveIndex(int activeIndex) {
        this.activeIndex = activeIndex;
        invalidate();
    }

    public void setActiveColors(int[] activeColors) {
        this.activeColors = activeColors;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width: all circle diameters plus the gaps between them; never negative when empty
        int contentWidth = Math.max(0, radius * 2 * count + spacing * (count - 1));
        // With radius 8 and spacing 24, three dots measure 16*3 + 24*2 = 96 pixels wide and 16
        // pixels tall.
        setMeasuredDimension(contentWidth, radius * 2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < count; i++) {
            int cx = radius;

            if (i > 0) {
                // Each center sits one diameter plus spacing after the previous one, so with
                // radius 8 and spacing 24 the centers fall at 8, 48 and 88.
                cx += (radius * 2 + spacing) * i;
            }

            // Only the active dot is colored, and only if a color exists for its position
            if (activeIndex == i && i < activeColors.length) {
                paint.setColor(activeColors[i]);
            } else {
                paint.setColor(inactiveColor);
            }

            canvas.drawCircle(cx, radius, radius, paint);
        }
    }
}
