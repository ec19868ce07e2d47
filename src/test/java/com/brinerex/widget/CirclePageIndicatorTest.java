/*
 * Measures and draws a real CirclePageIndicator into a bitmap using native graphics at xhdpi, then
 * checks its size and reads pixel colours at dot centres and gaps. draw() keeps the indicator in a
 * field so the tests can also assert on its measured size.
 */
package com.brinerex.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.brinerex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The page indicator is sized for its dots and colours the current one. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class CirclePageIndicatorTest {
    private static final int INACTIVE = Color.parseColor("#c6c6c6");

    private CirclePageIndicator indicator;

    /** Measures and draws an indicator; at density 2 a dot is 16 px wide and dots are 40 px apart. */
    private Bitmap draw(int count, int activeIndex) {
        indicator = new CirclePageIndicator(RuntimeEnvironment.getApplication());
        indicator.setCount(count);
        indicator.setActiveIndex(activeIndex);
        // UNSPECIFIED lets the indicator report the size it wants for its dots.
        int any = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        indicator.measure(any, any);
        // createBitmap rejects a zero width, so a count of 0 still gets a 1-pixel bitmap; the 16
        // px height is one dot.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, indicator.getMeasuredWidth()), 16, Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void measuresItsDotsAndColoursTheCurrentOne() {
        Bitmap dots = draw(3, 1);
        // Three dots span 16 + 2 × 40 = 96 px, with centres at 8, 48 and 88.
        assertEquals(96, indicator.getMeasuredWidth());
        assertEquals(16, indicator.getMeasuredHeight());
        assertEquals(INACTIVE, dots.getPixel(8, 8));
        assertEquals(ContextCompat.getColor(indicator.getContext(), R.color.colorAccent), dots.getPixel(48, 8));
        assertEquals(INACTIVE, dots.getPixel(88, 8));
        // x 28 lies in the gap between the first two dots, so nothing is drawn there.
        assertEquals(Color.TRANSPARENT, dots.getPixel(28, 8));
    }

    @Test
    public void aPageWithoutItsOwnColourStaysGreyAndNoPagesTakeNoSpace() {
        Bitmap dots = draw(4, 3);
        // Centres 8, 48, 88 and 128; even the dot at active index 3 draws grey.
        for (int x = 8; x < 160; x += 40) {
            assertEquals(INACTIVE, dots.getPixel(x, 8));
        }

        draw(0, 0);
        // A count of zero measures to zero width.
        assertEquals(0, indicator.getMeasuredWidth());
    }
}
