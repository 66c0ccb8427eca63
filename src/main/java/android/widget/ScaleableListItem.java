/*
 * Routes this two-line list item's sizing through a Scaler held in vm. The constructors hand the
 * XML attributes to it, and setPadding, setMinimumWidth/Height and background changes all go to
 * it. Measuring calls vm.onMeasure before the superclass pass. Each child is passed to vm.scale
 * before it is attached, and children carry the nested LayoutParams, which remember their unscaled
 * size and margins so setScale can recompute them from those defaults. The item also acts as its
 * own context menu info and always reports the expanded drawable state.
 */
package android.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

public class ScaleableListItem extends TwoLineListItem implements
		ContextMenu.ContextMenuInfo, Interfaces.IScaleableView {
	/**
	 * Margin layout params that keep the sizes they were built with as defaults, so repeated
	 * setScale calls each start from the same base instead of compounding.
	 */
	public static class LayoutParams extends RelativeLayout.LayoutParams
			implements Interfaces.Scaleable {
		public int deflm = 0;
		public int deftm = 0;
		public int defrm = 0;
		public int defbm = 0;
		private int defWidth = 0;
		private int defHeight = 0;

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			defWidth = this.width;
			defHeight = this.height;
			deflm = this.leftMargin;
			deftm = this.topMargin;
			defrm = this.rightMargin;
			defbm = this.bottomMargin;
		}

		/**
		 * Only width and height become defaults here; the four margin defaults stay 0, so setScale
		 * sets every margin to 0.
		 */
		public LayoutParams(ViewGroup.LayoutParams p) {
			super(p);
			defWidth = p.width;
			defHeight = p.height;
		}

		@Override
		public void setScale(float sx, float sy) {
			// MATCH_PARENT and WRAP_CONTENT are negative and 0 has nothing to scale, so only fixed
			// sizes change. E.g. defWidth 100 at sx 1.5 gives 150, truncated toward zero.
			if (defWidth > 0)
				this.width = (int) (defWidth * sx);
			if (defHeight > 0)
				this.height = (int) (defHeight * sy);
			this.leftMargin = (int) (deflm * sx);
			this.topMargin = (int) (deftm * sy);
			this.rightMargin = (int) (defrm * sx);
			this.bottomMargin = (int) (defbm * sy);
		}
	}

	/**
	 * Created lazily by getScaler; methods below that read vm directly assume the constructor's
	 * getScaler call has already run. It has no initializer: in Java one would run after the
	 * superclass constructor and reset a scaler created during it.
	 */
	public Scaler vm;

	public ScaleableListItem(Context context) {
		this(context, null);
	}

	public ScaleableListItem(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaleableListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getScaler().setAttrs(attrs, defStyle);
	}

	@Override
	public void addView(View child, int index,
			android.view.ViewGroup.LayoutParams params) {
		vm.scale(child);
		super.addView(child, index, params);
	}

	@Override
	protected boolean addViewInLayout(View child, int index,
			android.view.ViewGroup.LayoutParams params,
			boolean preventRequestLayout) {
		vm.scale(child);
		return super.addViewInLayout(child, index, params, preventRequestLayout);
	}

	@Override
	protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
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
				protected void onPadding(int l, int t, int r, int b) {
					// Goes straight to the superclass, bypassing this class's setPadding override,
					// which would hand the values back to the scaler.
					ScaleableListItem.super.setPadding(l, t, r, b);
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
	public int[] onCreateDrawableState(int extraSpace) {
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		mergeDrawableStates(drawableState, new int[] { android.R.attr.state_expanded });
		return drawableState;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		vm.onMeasure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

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
	protected LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(super.generateDefaultLayoutParams());
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateLayoutParams(
			android.view.ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}
}
