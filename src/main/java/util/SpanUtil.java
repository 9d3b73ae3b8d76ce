package util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;

import androidx.annotation.NonNull;

import com.evdavan.aio.R;
import com.evdavan.aio.activity.WebViewActivity;

/**
 * Styles parts of a text. Each method styles every occurrence of each given part and returns the
 * builder, so calls can be chained.
 */
public class SpanUtil {

    private interface SpanFactory {
        Object create();
    }

    private static SpannableStringBuilder apply(CharSequence text, SpanFactory factory, String... parts) {
        SpannableStringBuilder builder = text instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
        String str = builder.toString();
        for (String part : parts) {
            if (TextUtils.isEmpty(part)) {
                continue;
            }
            int start = str.indexOf(part);
            while (start >= 0) {
                builder.setSpan(factory.create(), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                start = str.indexOf(part, start + part.length());
            }
        }
        return builder;
    }

    /** The parts in the given colour. */
    public static SpannableStringBuilder buildColorSpan(CharSequence text, int color, String... parts) {
        return apply(text, () -> new ForegroundColorSpan(color), parts);
    }

    /** The parts at the given size (px). */
    public static SpannableStringBuilder applySize(CharSequence text, int sizePx, String... parts) {
        return applySize(text, sizePx, false, parts);
    }

    /** The parts at the given size (px), and bold when asked. */
    public static SpannableStringBuilder applySize(CharSequence text, int sizePx, boolean bold, String... parts) {
        SpannableStringBuilder builder = apply(text, () -> new AbsoluteSizeSpan(sizePx), parts);
        return bold ? apply(builder, () -> new StyleSpan(Typeface.BOLD), parts) : builder;
    }

    /** The parts underlined. */
    public static SpannableStringBuilder buildLineSpan(CharSequence text, String... parts) {
        return apply(text, UnderlineSpan::new, parts);
    }

    /**
     * The privacy text with its three parts filled in (%1$s, %2$s, %3$s) as links: the first and
     * third open the privacy policy, the second the terms of use, in WebViewActivity.
     */
    public static SpannableStringBuilder format(Context context, String text, String privacy, String terms, String more) {
        SpannableStringBuilder builder = apply(String.format(text, privacy, terms, more), () -> new PageSpan(context, R.string.about_privacy_url), privacy);
        apply(builder, () -> new PageSpan(context, R.string.about_terms_url), terms);
        return apply(builder, () -> new PageSpan(context, R.string.about_privacy_url), more);
    }

    /** A link (link colour, underlined) that opens a web page given by a string resource. */
    private static class PageSpan extends ClickableSpan {
        private final Context context;
        private final int urlRes;

        PageSpan(Context context, int urlRes) {
            this.context = context;
            this.urlRes = urlRes;
        }

        @Override
        public void onClick(@NonNull View widget) {
            Intent intent = new Intent(context, WebViewActivity.class);
            intent.putExtra("url", context.getString(urlRes));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
