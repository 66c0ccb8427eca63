/*
 * Keeps this list view's padding, minimum size and background in a lazily created Scaler in vm,
 * and passes each child to vm.scale before the superclass adds it. Measuring runs vm.onMeasure
 * before the ListView pass. The suggested minimums are read back from the scaler, so values given
 * to setMinimumWidth/Height take effect only through it.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableListView extends ListView implements Interfaces.IScaleableView {
	protected Scaler vm;

	public ScaleableListView(Context context) {
		this(context, null);
	}

	public ScaleableListView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.listViewStyle);
	}

	/**
	 * defStyle, which is listViewStyle when it comes from the two-argument constructor, goes only
	 * to the scaler; the superclass is built with its own default style.
	 */
	public ScaleableListView(Context context, AttributeSet attrs, int defStyle) {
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
					// Reaches the superclass directly; this class's setPadding would hand the
					// values back to the scaler.
					ScaleableListView.super.setPadding(l, t, r, b);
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
	 * Empty, so the superclass version of this hook never runs for this view.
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
