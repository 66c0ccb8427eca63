/*
 * A HorizontalScrollView holding a single horizontal RadioView created in the constructor. Child
 * views, adapter, checking and listener calls are all forwarded to that RadioView. Each addView
 * overload attaches RadioView instances directly and redirects any other child into the inner
 * view, so the scroll view keeps one direct child.
 */
package android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import syrinor.java.Invoker;

public class HorizontalScrollRadio extends HorizontalScrollView {
    protected RadioView mRadioView;

    public HorizontalScrollRadio(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadioView = new RadioView(context);
        mRadioView.setOrientation(LinearLayout.HORIZONTAL);

        // This goes through the overloads below and reaches super.addView, because the child is a
        // RadioView.
        addView(mRadioView);
    }

    // Only the inner RadioView is a direct child; everything else goes into it.
    @Override
    public void addView(View child) {
        // Index -1 appends the child at the end.
        addView(child, -1);
    }

    @Override
    public void addView(View child, int index) {
        // Any RadioView, including mRadioView, becomes a direct child; every other view goes
        // inside mRadioView.
        if (child instanceof RadioView) {
            super.addView(child, index);
        } else {
            mRadioView.addView(child, index);
        }
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        addView(child, -1, params);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof RadioView) {
            super.addView(child, index, params);
        } else {
            mRadioView.addView(child, index, params);
        }
    }

    public void check(int index) {
        // The meaning of index is whatever RadioView.check defines.
        mRadioView.check(index);
    }

    public void setAdapter(Adapter adapter) {
        mRadioView.setAdapter(adapter);
    }

    public void setOnCheckedChangeListener(Invoker listener) {
        mRadioView.setOnCheckedChangeListener(listener);
    }

    public void setOnCheckedChangeListener(Object handler, String name) {
        mRadioView.setOnCheckedChangeListener(handler, name);
    }

    public int getCheckedChildIndex() {
        return mRadioView.getCheckedChildIndex();
    }

    public RadioView getRadioView() {
        // Exposes the inner view for calls not forwarded here.
        return mRadioView;
    }
}
