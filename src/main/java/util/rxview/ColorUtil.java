/*
 * Color helpers that work in the CMYK color space, plus a one-shot layout callback. rgbToCmyk and
 * cmykToRgb convert in both directions, and blendColors uses them to mix two colors linearly in
 * CMYK before turning the result back into an opaque RGB int.
 */
package util.rxview;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ColorUtil {

    private ColorUtil() {}

    public static void runOnGlobalLayout(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before running, so the runnable runs once, on the
                // next global layout pass only. The old method name is used below API 16.
                if (Build.VERSION.SDK_INT < 16) {
                    view.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
                }

                runnable.run();
            }
        });
    }

    /**
     * @return array C, M, Y, and K components
     */
    public static float[] rgbToCmyk(int color) {
        // Each channel is inverted to 0..1. Pure red 0xFFFF0000 gives c=0, m=1, y=1, min=0, so the
        // result is [0, 1, 1, 0].
        float c = 1.0f - ((color & 0x00ff0000) >> 16) / 255.0f;
        float m = 1.0f - ((color & 0x0000ff00) >> 8) / 255.0f;
        float y = 1.0f - (color & 0x000000ff) / 255.0f;
        float min = Math.min(c, Math.min(m, y));
        // When all three equal 1, the color is black. The division by 1 - min would be by zero
        // there, so C, M and Y are set to 1 and K is also 1.
        if (min != 1.0f) {
            c = (c - min) / (1 - min);
            m = (m - min) / (1 - min);
            y = (y - min) / (1 - min);
        } else {
            c = m = y = 1.0f;
        }
        return new float[] {c, m, y, min};
    }

    public static int withAlpha(float alpha, int baseColor) {
        // Alpha is scaled and clamped to 0..255: 0.5 gives (int)127.5 = 127, so the alpha byte is
        // 0x7F. Values outside 0..1 clamp to 0 or 255.
        int a = Math.min(255, Math.max(0, (int)(alpha * 255.0f))) << 24;
        int rgb = 0x00ffffff & baseColor;
        return a + rgb;
    }

    public static float clamp(final float value, final float low, final float high) {
        return Math.min(high, Math.max(low, value));
    }

    /**
     * @param alpha between 0.0 (1.0 - alpha = 1.0) and 1.0 (1.0 - alpha = 0.0)
     * @return combined color
     */
    public static int blendColors(int color1, int color2, float alpha) {
        // Blended in CMYK color space; the result is returned fully opaque.
        float[] cmyk1 = rgbToCmyk(color1);
        float[] cmyk2 = rgbToCmyk(color2);

        float[] color = new float[4];
        // Each component is interpolated linearly: alpha 0 gives color1's value and alpha 1 gives
        // color2's.
        color[0] = Math.min(1.0f, cmyk1[0] * (1.0f - alpha) + cmyk2[0] * alpha);
        color[1] = Math.min(1.0f, cmyk1[1] * (1.0f - alpha) + cmyk2[1] * alpha);
        color[2] = Math.min(1.0f, cmyk1[2] * (1.0f - alpha) + cmyk2[2] * alpha);
        color[3] = Math.min(1.0f, cmyk1[3] * (1.0f - alpha) + cmyk2[3] * alpha);

        // Subtracting 0x01000000 from a value with a zero top byte wraps around to set it to 0xFF:
        // 0x00102030 becomes 0xFF102030.
        return (0x00ffffff & cmykToRgb(color)) - 0x01000000;
    }

    public static int cmykToRgb(float[] color) {
        float c = color[0];
        float m = color[1];
        float y = color[2];
        float k = color[3];

        // K is folded back into each channel and inverted. [0, 1, 1, 0] gives r=255, g=0, b=0. The
        // cast truncates, so a round trip can lose one step per channel.
        int r = (int)((1.0f - Math.min(1.0f, c * (1 - k) + k)) * 255.0f);
        int g = (int)((1.0f - Math.min(1.0f, m * (1 - k) + k)) * 255.0f);
        int b = (int)((1.0f - Math.min(1.0f, y * (1 - k) + k)) * 255.0f);

        // Packs the channels as 0xRRGGBB with no alpha byte. blendColors adds the alpha.
        return ((0x0000ff & r) << 16) + ((0x0000ff & g) << 8) + (0x0000ff & b);
    }
}
