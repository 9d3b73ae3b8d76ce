/*
 * A Glide BitmapTransformation that makes a heavily blurred copy of the picture. transform draws
 * the source at a quarter of its size into a pooled ARGB_8888 bitmap, then runs three pairs of row
 * and column box blurs over its pixel array, passing the data back and forth between two arrays.
 * The small bitmap is returned, and the requested outWidth and outHeight are not used. equals,
 * hashCode and updateDiskCacheKey all rest on the fixed ID, so every instance counts as the same
 * transformation for caching.
 */
package util.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation that blurs the picture strongly (a backdrop): the picture is scaled down,
 * box-blurred three times in each direction (close to a Gaussian blur), and drawn back at full
 * size by the view.
 */
public class FastBlurTransformation extends BitmapTransformation {

    /**
     * Glide's cache keys come from this ID, so changing it means earlier cached results are no
     * longer matched.
     */
    private static final String ID = "util.image.FastBlurTransformation.1";
    private static final byte[] ID_BYTES = ID.getBytes(Charset.forName("UTF-8"));

    /**
     * Each side shrinks by four, e.g. 1080x1920 becomes 270x480.
     */
    private static final int SAMPLING = 4;
    /**
     * A radius of 10 gives a 21-pixel window.
     */
    private static final int RADIUS = 10;

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Math.max keeps a source under 4 px on a side at least 1x1, so the pool gets a valid
        // size.
        int width = Math.max(1, toTransform.getWidth() / SAMPLING);
        int height = Math.max(1, toTransform.getHeight() / SAMPLING);
        Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The canvas is scaled so the full-size source fits the small bitmap, and the filter flag
        // smooths the shrink.
        canvas.scale(1f / SAMPLING, 1f / SAMPLING);
        canvas.drawBitmap(toTransform, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] buffer = new int[pixels.length];
        // Each pass blurs pixels into buffer along rows, then buffer back into pixels along
        // columns, so the result is in pixels after every pass.
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, RADIUS, true);
            boxBlur(buffer, pixels, width, height, RADIUS, false);
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * One box-blur pass along rows (horizontal) or columns: each pixel becomes the mean of the
     * pixels within radius, the edges repeated.
     */
    static void boxBlur(int[] in, int[] out, int width, int height, int radius, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            // The sums start with the window centred on the first pixel, with its left half
            // clamped to that pixel.
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[index(line, clamp(i, length), width, horizontal)];
                // Alpha is read with >>>, so it stays 0..255 instead of being sign-extended.
                a += p >>> 24; r += (p >> 16) & 0xFF; g += (p >> 8) & 0xFF; b += p & 0xFF;
            }
            for (int i = 0; i < length; i++) {
                // Integer division truncates: an alpha sum of 2100 gives 100. The window then
                // slides by dropping the pixel at i - radius and adding the one at i + radius + 1.
                out[index(line, i, width, horizontal)] = ((a / window) << 24) | ((r / window) << 16) | ((g / window) << 8) | (b / window);
                int pOut = in[index(line, clamp(i - radius, length), width, horizontal)];
                int pIn = in[index(line, clamp(i + radius + 1, length), width, horizontal)];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                g += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                b += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static int index(int line, int i, int width, boolean horizontal) {
        // Data is row-major; for a column pass, line is the x coordinate and i is the y
        // coordinate.
        return horizontal ? line * width + i : i * width + line;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FastBlurTransformation;
    }

    @Override
    public int hashCode() {
        return ID.hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
    }
}
