package android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * ImageView that fits its picture in the view and lets the user zoom it by pinching or double
 * tapping, and pan it while zoomed. The listener hears when the picture becomes wider than the
 * view and when it fits across again.
 */
public class EnlargeableView extends ImageView {

	public interface OnResizedListener {
		void onResized(boolean horizontalOverflowed);
	}

	private static final float MAX_SCALE = 4.0f;
	private static final float DOUBLE_TAP_SCALE = 2.0f;

	private final Matrix mMatrix = new Matrix();
	private final RectF mRect = new RectF();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private OnResizedListener mOnResizedListener;
	/**
	 * Zoom relative to the fitted picture; 1 is fitted.
	 */
	private float mScale = 1.0f;
	private boolean mHorizontalOverflowed;

	public EnlargeableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// A zoomed picture goes back to fit; a fitted one is doubled around the tap.
				zoomBy(mScale > 1.0f ? 1.0f / mScale : DOUBLE_TAP_SCALE, e.getX(), e.getY());
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				mMatrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
		fitToView();
	}

	public void setOnResizedListener(OnResizedListener listener) {
		mOnResizedListener = listener;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// ImageView's constructor sets android:src before this class's fields exist; the
		// constructor fits that picture itself.
		if (mGestureDetector != null) {
			fitToView();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToView();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A removed page no longer holds a wide picture.
		setHorizontalOverflowed(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getPointerCount() > 1 && getParent() != null) {
			// A pinch belongs to the picture, not to a pager around it.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		mScaleDetector.onTouchEvent(event);
		if (!mScaleDetector.isInProgress()) {
			mGestureDetector.onTouchEvent(event);
		}
		return true;
	}

	/**
	 * Scales the picture to fit inside the view, centred, and drops any zoom.
	 */
	private void fitToView() {
		mScale = 1.0f;
		if (isShowing()) {
			Drawable d = getDrawable();
			mMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
					new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		} else {
			mMatrix.reset();
		}
		applyMatrix();
	}

	private void zoomBy(float factor, float focusX, float focusY) {
		float scale = Math.max(1.0f, Math.min(MAX_SCALE, mScale * factor));
		float f = scale / mScale;
		mScale = scale;
		mMatrix.postScale(f, f, focusX, focusY);
		applyMatrix();
	}

	/**
	 * Keeps the picture centred along a side that fits and its edges on the view's edges along
	 * a side that is larger, then shows it and reports a change of horizontal overflow.
	 */
	private void applyMatrix() {
		boolean overflowed = false;
		if (isShowing()) {
			Drawable d = getDrawable();
			mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(mRect);
			mMatrix.postTranslate(getCorrection(mRect.left, mRect.right, getWidth()),
					getCorrection(mRect.top, mRect.bottom, getHeight()));
			overflowed = mRect.width() > getWidth() + 0.5f;
		}
		setImageMatrix(mMatrix);
		setHorizontalOverflowed(overflowed);
	}

	/**
	 * True once there is a sized picture in a sized view.
	 */
	private boolean isShowing() {
		Drawable d = getDrawable();
		return d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && getWidth() > 0 && getHeight() > 0;
	}

	private static float getCorrection(float start, float end, int size) {
		if (end - start <= size) {
			return (size - (end - start)) / 2 - start;
		} else if (start > 0) {
			return -start;
		} else if (end < size) {
			return size - end;
		}
		return 0;
	}

	private void setHorizontalOverflowed(boolean overflowed) {
		if (overflowed != mHorizontalOverflowed) {
			mHorizontalOverflowed = overflowed;
			if (mOnResizedListener != null) {
				mOnResizedListener.onResized(overflowed);
			}
		}
	}
}
