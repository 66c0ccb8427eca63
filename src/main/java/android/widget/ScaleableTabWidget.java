/*
 * Holds this tab widget's padding, minimum size and background in a lazily made Scaler, and passes
 * each child to vm.scale before it is attached. Children use ScaleableLinearLayout.LayoutParams.
 * checkLayoutParams accepts only that type and the three generateLayoutParams methods produce it,
 * so params of any other type are converted when a child is added.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableTabWidget extends TabWidget implements Interfaces.IScaleableView {
	protected Scaler vm;

	public ScaleableTabWidget(Context context) {
		this(context, null);
	}

	/**
	 * There is no three-argument constructor, so the scaler always gets 0 as its default style.
	 */
	public ScaleableTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		getScaler().setAttrs(attrs, 0);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		vm.scale(child);
		super.addView(child, index, params);
	}

	@Override
	protected boolean addViewInLayout(View child, int index,
			ViewGroup.LayoutParams params, boolean preventRequestLayout) {
		vm.scale(child);
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		// Returning false makes the framework rebuild the params through generateLayoutParams(p)
		// below.
		return p instanceof ScaleableLinearLayout.LayoutParams;
	}

	@Override
	public Scaler getScaler() {
		if (vm == null) {
			vm = new Scaler(this) {
				@Override
				protected void onPadding(int l, int t, int r, int b) {
					// Bypasses this class's setPadding, which only forwards to the scaler.
					ScaleableTabWidget.super.setPadding(l, t, r, b);
				}
			};
		}
		return vm;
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
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		vm.onMeasure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Empty, so the superclass version never runs for this view.
	 */
	@Override
	protected void recomputePadding() {
	}

	@Override
	public void setBackground(Drawable d) {
		getScaler().setBackground(d);
		super.setBackground(d);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable d) {
		getScaler().setBackground(d);
		super.setBackgroundDrawable(d);
	}

	@Override
	public void setMinimumHeight(int minHeight) {
		vm.setMinimumHeight(minHeight);
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		vm.setMinimumWidth(minWidth);
	}

	@Override
	public void setPadding(int l, int t, int r, int b) {
		getScaler().setPadding(l, t, r, b);
	}

	@Override
	protected ScaleableLinearLayout.LayoutParams generateDefaultLayoutParams() {
		// Wraps the superclass default in the scaleable type so that it passes checkLayoutParams.
		return new ScaleableLinearLayout.LayoutParams(super.generateDefaultLayoutParams());
	}

	@Override
	public ScaleableLinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new ScaleableLinearLayout.LayoutParams(getContext(), attrs);
	}

	@Override
	protected ScaleableLinearLayout.LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		return new ScaleableLinearLayout.LayoutParams(p);
	}
}
