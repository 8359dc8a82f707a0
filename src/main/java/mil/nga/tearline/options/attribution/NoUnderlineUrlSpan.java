/*
 * URL link span whose drawing first applies URLSpan's link styling, then turns the underline off;
 * click handling is inherited unchanged.
 */
package mil.nga.tearline.options.attribution;

import android.text.TextPaint;
import android.text.style.URLSpan;

import androidx.annotation.NonNull;

public class NoUnderlineUrlSpan extends URLSpan {

    public NoUnderlineUrlSpan(String url) {
        super(url);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        super.updateDrawState(paint);
        paint.setUnderlineText(false);
    }
}
