/*
 * Gives this image view scaled padding, minimum, maximum and drawable sizes, plus its own checked
 * state. Sizes flow through the Scaler in vm; after a rescale the scaler's onScale hook reruns
 * ImageView's bounds setup by reflection. A BitmapDrawable background is replaced by a state list
 * with dimmer copies for the pressed and the checked or selected states. When the view is
 * checkable, clicks toggle the checked state, and each change notifies an Invoker listener.
 */
package android.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import com.weldanex.ObjectManager;

import syrinor.java.Invoker;

public class ScaleableView extends ImageView2 implements Interfaces.IScaleableView,
		Checkable {
	private boolean bCheckable;
	private boolean bChecked;
	private Scaler vm;

	private Invoker mListener = null;

	public ScaleableView(Context context) {
		this(context, null);
	}

	public ScaleableView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaleableView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getScaler().setAttrs(attrs, defStyle);

		// Index 0 is checked and 1 is checkable, following the order of this array. Checkable is
		// set first, and no listener exists yet, so no callback fires here.
		TypedArray ta = context.obtainStyledAttributes(attrs,
				new int[] { android.R.attr.checked, android.R.attr.checkable }, defStyle, 0);
		setCheckable(ta.getBoolean(1, false));
		setChecked(ta.getBoolean(0, false));

		ta.recycle();
	}

	/**
	 * Non-bitmap drawables, null included, come back unchanged. For a bitmap, StateListDrawable
	 * picks the first matching entry in the order added, so pressed wins over checked or selected,
	 * and the empty state set, which matches anything, must come last. The copies share the
	 * original Bitmap and force a fixed alpha whenever setAlpha is called: 50 of 255 is about 20%
	 * opaque, 100 about 39%.
	 */
	private Drawable getStatefulDrawable(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bd = (BitmapDrawable) drawable;
			StateListDrawable sd = new StateListDrawable();
			drawable = sd;
			Drawable dr = new BitmapDrawable(getResources(), bd.getBitmap()) {
				@Override
				public void setAlpha(int alpha) {
					super.setAlpha(50);
				}
			};
			sd.addState(new int[] { android.R.attr.state_pressed }, dr);
			dr = new BitmapDrawable(getResources(), bd.getBitmap()) {
				@Override
				public void setAlpha(int alpha) {
					super.setAlpha(100);
				}
			};
			sd.addState(new int[] { android.R.attr.state_checked }, dr);
			sd.addState(new int[] { android.R.attr.state_selected }, dr);
			sd.addState(new int[] {}, bd);
		}
		return drawable;
	}

	@Override
	public Scaler getScaler() {
		if (vm == null) {
			vm = new Scaler(this) {
				@Override
				protected void onPadding(int l, int t, int r, int b) {
					ScaleableView.super.setPadding(l, t, r, b);
				}

				@Override
				protected void onScale() {
					super.onScale();
					// Runs after the scaler's own onScale, so ImageView recomputes the drawable's
					// bounds from the newly scaled sizes.
					new ObjectManager(ScaleableView.this).invoke(ImageView.class,
							"configureBounds");
				}
			};
		}
		return vm;
	}

	@Override
	protected int getSuggestedHeight(int height) {
		height = super.getSuggestedHeight(height);
		// A maximum of 0 or less means no cap: 300 with a maximum of 200 gives 200, and with 0 it
		// stays 300.
		int m = vm.getMaximumHeight();
		if (m > 0) {
			height = Math.min(height, m);
		}
		return height;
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
	protected int getSuggestedWidth(int width) {
		width = super.getSuggestedWidth(width);
		int m = vm.getMaximumWidth();
		if (m > 0) {
			width = Math.min(width, m);
		}
		return width;
	}

	@Override
	public boolean isChecked() {
		return bChecked;
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is always reserved, though it is filled only while checked.
		final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
		if (isChecked())
			mergeDrawableStates(drawableState, new int[] { android.R.attr.state_checked });
		return drawableState;
	}

	@SuppressLint("WrongCall")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		vm.onMeasure(widthMeasureSpec, heightMeasureSpec);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public boolean performClick() {
		// Toggling comes before super.performClick, so click listeners already see the new state.
		if (bCheckable)
			toggle();
		return super.performClick();
	}

	@Override
	protected void recomputePadding() {
	}

	@Override
	public void setBackground(Drawable d) {
		d = getStatefulDrawable(d);
		getScaler().setBackground(d);
		super.setBackground(d);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setBackgroundDrawable(Drawable d) {
		d = getStatefulDrawable(d);
		getScaler().setBackground(d);
		super.setBackgroundDrawable(d);
	}

	@Override
	protected void setDrawableHeight(int h) {
		super.setDrawableHeight(getScaler().getScaledY(h));
	}

	@Override
	protected void setDrawableWidth(int w) {
		super.setDrawableWidth(getScaler().getScaledX(w));
	}

	@Override
	public void setMinimumHeight(int minHeight) {
		vm.setMinimumHeight(minHeight);
	}

	@Override
	public void setMinimumWidth(int minWidth) {
		vm.setMinimumWidth(minWidth);
	}

	public void setOnCheckedChangeListener(Object receiver, String name) {
		mListener = new Invoker(receiver, name);
		// Clickable so that touches reach performClick, the path that toggles the state.
		setClickable(true);
	}

	public void setOnCheckedChangeListener(Invoker listener) {
		mListener = listener;
		setClickable(true);
	}

	public void setCheckable(boolean b) {
		bCheckable = b;
	}

	@Override
	public void setChecked(boolean b) {
		// Calls with the current state are ignored, so the listener hears only real changes, with
		// this view and the new value; setCheckedState changes the state without notifying.
		if (bChecked != b) {
			setCheckedState(b);
			if (mListener != null)
				mListener.invoke(this, b);
		}
	}

	public void setCheckedState(boolean b) {
		bChecked = b;
		refreshDrawableState();
	}

	@Override
	public void setPadding(int l, int t, int r, int b) {
		getScaler().setPadding(l, t, r, b);
	}

	@Override
	public void toggle() {
		setChecked(!bChecked);
	}
}
