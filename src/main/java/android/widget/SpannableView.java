/*
 * A TextView that builds styled text by appending pieces with spans attached, and that scales its
 * padding, minimum size and text size through a Scaler. The text starts as an empty spannable
 * buffer. Each append method records the length before and after appending, so a span covers just
 * the new text. Pattern-based methods create a fresh span for each regex match through a
 * SpanFactory, and a switch span swaps between two spans on each click. The caller's text size is
 * kept unscaled and is reapplied with the horizontal factor on every rescale.
 */
package android.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import syrinor.java.Invoker;

public class SpannableView extends TextView implements ContextMenu.ContextMenuInfo, Interfaces.IScaleableView {
    /**
     * Called once per match, because one span object can occupy only one range in a Spannable.
     */
    public interface SpanFactory {

        Object createSpan();

    }

    public class SubSpan {

        /**
         * This initializer runs before the constructor body appends, so start is the length before
         * the text. Appending "abc" to 5 characters gives a range of 5 to 8.
         */
        private final int start = length();

        private final int end;

        public SubSpan(final CharSequence text) {
            append(text);
            end = length();
        }

        public void setSpan(final Object span) {
            SpannableView.this.setSpan(start, end, span);
        }

    }

    public SpannableView(final Context context) {
        this(context, null);
    }

    public SpannableView(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public SpannableView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        getScaler().setAttrs(attrs, defStyle);
        // Keeps the unscaled size from the attributes, so a rescale never scales a value that is
        // already scaled.
        mTextSize = getTextSize();
        setRawTextSize(getScaler().getScaledX(mTextSize));
        // An empty SPANNABLE buffer lets getSpannable cast the text.
        setText("", BufferType.SPANNABLE);
    }

    public void appendHtml(final String html) {
        append(Html.fromHtml(html));
    }

    public void appendImage(final Drawable d) {
        appendImage("*", d);
    }

    public void appendImage(final String text, final Drawable d) {
        // ImageSpan draws within the drawable's bounds, so they are set to its intrinsic size
        // first.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        appendWithSpan(text, new ImageSpan(d));
    }

    public void appendSwitchSpan(final CharSequence text, final Object span1, final Object span2) {
        appendSwitchSpan(text, span1, span2, null);
    }

    public void appendSwitchSpan(final CharSequence text, final Object span1, final Object span2, final Invoker onSwitchListener) {
        final int start = length();
        append(text);
        final int end = length();
        // make sure that initial state and spannable object are in-sync
        final Spannable spannable = getSpannable();
        // on starts false, matching span1 being applied last. Each click removes the active span,
        // applies the other one over the same range and reports the new state. Clicks reach this
        // span only after setTextClickable.
        spannable.setSpan(new ClickableSpan() {
            boolean on = false;

            @Override
            public void onClick(final View widget) {
                if (on) {
                    spannable.removeSpan(span2);
                    spannable.setSpan(span1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    on = false;
                } else {
                    spannable.removeSpan(span1);
                    spannable.setSpan(span2, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    on = true;
                }
                if (onSwitchListener != null) {
                    onSwitchListener.invoke(on);
                }
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // set initial value
        spannable.setSpan(span1, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void appendWithSpan(final CharSequence text, final Object span) {
        final int start = length();
        append(text);
        getSpannable().setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void appendWithSpan(final CharSequence text, final String pattern,
                               final SpanFactory spanFactory) {
        final int start = length();
        append(text);
        // Match offsets are relative to text, so start is added. With 10 characters already
        // present, a match at 2 to 5 becomes 12 to 15.
        final Matcher matcher = Pattern.compile(pattern).matcher(text);
        while (matcher.find()) {
            getSpannable().setSpan(spanFactory.createSpan(), matcher.start() + start,
                    matcher.end() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        return this;
    }

    @Override
    public Scaler getScaler() {
        if (vm == null) {
            vm = new Scaler(this) {
                @Override
                protected void onPadding(final int left, final int top, final int right, final int bottom) {
                    SpannableView.super.setPadding(left, top, right, bottom);
                }

                @Override
                protected void onScale() {
                    // getPaint can be null while the view is still being constructed, for example
                    // when the View constructor sets a background and that triggers a rescale.
                    if (SpannableView.this.getPaint() != null) {
                        setRawTextSize(vm.getScaledX(mTextSize));
                    }
                    super.onScale();
                }
            };
        }
        return vm;
    }

    public Spannable getSpannable() {
        // Precondition: the current text must be a Spannable, as the constructor sets it up.
        return (Spannable) getText();
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        return vm.getMinimumHeight();
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        return vm.getMinimumWidth();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The scaler sees the measured size first, so a changed size rescales padding and text
        // before TextView measures.
        vm.onMeasure(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void recomputePadding() {
        // suppress
    }

    public void removeSpan(final Object span) {
        getSpannable().removeSpan(span);
    }

    @Override
    public void setBackground(final Drawable background) {
        getScaler().setBackground(background);
        super.setBackground(background);
    }

    @Override
    public void setBackgroundDrawable(final Drawable background) {
        getScaler().setBackground(background);
        super.setBackgroundDrawable(background);
    }

    public void setHtml(final String html) {
        setText(Html.fromHtml(html));
    }

    public void setImageSpan(final String pattern, final Drawable d) {
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Each match gets its own ImageSpan, and all of them draw the same drawable.
        setSpan(pattern, new SpanFactory() {
            @Override
            public Object createSpan() {
                return new ImageSpan(d);
            }
        });
    }

    @Override
    public void setPadding(final int left, final int top, final int right, final int bottom) {
        getScaler().setPadding(left, top, right, bottom);
    }

    private void setRawTextSize(final float size) {
        // Goes straight to TextView in pixels, bypassing this class's setTextSize, which would
        // store the value as unscaled.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setSpan(final int start, final int end, final Object span) {
        getSpannable().setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public void setSpan(final String pattern, final SpanFactory spanFactory) {
        final Spannable spannable = getSpannable();
        // Matches run over the whole current text, so spans can be added after the text is built.
        final Matcher matcher = Pattern.compile(pattern).matcher(spannable);
        while (matcher.find()) {
            spannable.setSpan(spanFactory.createSpan(), matcher.start(), matcher.end(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    public void setText(final String format, final Object... args) {
        super.setText(String.format(format, args));
    }

    public void setTextClickable() {
        // Lets ClickableSpans, such as those from appendSwitchSpan, receive clicks.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setTextSize(final int unit, final float size) {
        final Context c = getContext();
        final Resources r = c == null ? Resources.getSystem()
                : c.getResources();
        // Converted to pixels and kept unscaled. For example, 10sp at a scaled density of 2 is
        // 20px, shown as 30px at factor 1.5. Without a context, the system display metrics are
        // used.
        mTextSize = TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
        setRawTextSize(vm.getScaledX(mTextSize));
    }

    private float mTextSize;

    /**
     * Has no initializer, so a scaler that getScaler creates during the super constructor is kept.
     */
    private Scaler vm;

}
