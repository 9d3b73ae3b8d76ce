package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.FrameLayout;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.renderer.BarChartRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The chart replacement draws the bars that ChartHelper feeds it, as tall as their values. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ChartHelperTest {

    @Test
    public void barsRiseToTheirValues() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BarChart chart = new BarChart(activity);
        activity.setContentView(chart, new FrameLayout.LayoutParams(720, 400));
        float[] values = {1, 2, 4, 0, 3};
        List<BarEntry> entries = new ArrayList<>();
        for (int i = 0; i < values.length; i++) entries.add(new BarEntry(i, values[i]));
        // as the all-time page's notes chart: rounded bars in a gradient, sized once laid out
        ChartHelper.setupBarChartWithType(chart, null, ChartHelper.TYPE_DEFAULT);
        ((BarChartRenderer) chart.getRenderer()).setRadius(100f);
        ChartHelper.setBarDataWithMode(chart, entries, Color.parseColor("#A19BDD"), Color.parseColor("#4B73F4"), true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // layout, then the rise of the bars

        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLACK);
        chart.draw(canvas);
        // bars: runs of columns holding the bar colours (the first and last are cut at the chart's
        // edges, as the library does without fitBars); a bar's height is that of its tallest column
        List<Integer> heights = new ArrayList<>();
        int tallest = 0;
        for (int x = 0; x <= bitmap.getWidth(); x++) {
            int h = x < bitmap.getWidth() ? barPixels(bitmap, x) : 0;
            if (h == 0 && tallest > 0) heights.add(tallest);
            tallest = h == 0 ? 0 : Math.max(tallest, h);
        }
        assertEquals(4, heights.size()); // the 0 draws nothing
        float unit = heights.get(2) / 4f;
        assertTrue(heights.get(2) > 0.75f * chart.getViewPortHandler().contentHeight()); // grown in full
        List<Float> drawn = new ArrayList<>();
        for (int h : heights) drawn.add(Math.round(h / unit * 8) / 8f);
        assertEquals(Arrays.asList(1f, 2f, 4f, 3f), drawn);
    }

    private static int barPixels(Bitmap bitmap, int x) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            int c = bitmap.getPixel(x, y);
            if (Color.blue(c) > 180 && Color.blue(c) - Color.red(c) > 40) n++;
        }
        return n;
    }
}
