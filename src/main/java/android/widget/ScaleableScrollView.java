/*
 * Passes this scroll view's padding, minimum size and background to a lazily made Scaler held in
 * vm, and passes every added child to vm.scale first. onMeasure lets the scaler see the measure
 * specs before the ScrollView pass. getSuggestedMinimumWidth/Height report the scaler's values
 * rather than the view's own fields.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableScrollView extends ScrollView implements Interfaces.IScaleableView {
	/**
	 * Protected, so subclasses see it too. It is created only by getScaler and otherwise read
	 * directly, so the constructor's getScaler call must come before any other use.
	 */
	protected Scaler vm;

	public ScaleableScrollView(Context context) {
		this(context, null);
	}

	public ScaleableScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.scrollViewStyle);
	}

	public ScaleableScrollView(Context context, AttributeSet attrs, int defStyle) {
		// The superclass applies its own default style; defStyle, scrollViewStyle from the shorter
		// constructors, reaches only the scaler.
		super(context, attrs);
		getScaler().setAttrs(attrs, defStyle);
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
	public Scaler getScaler() {
		if (vm == null) {
			vm = new Scaler(this) {
				@Override
				protected void onPadding(int l, int t, int r, int b) {
					// Sets padding on the superclass directly, since this class's setPadding only
					// forwards to the scaler.
					ScaleableScrollView.super.setPadding(l, t, r, b);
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
	 * No body: the superclass implementation is never called from here.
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
}
