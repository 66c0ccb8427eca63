package syrinor.android;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldanex.R;

/**
 * Vertical layout holding a header (pull_to_refresh_header_vertical) above a scrollable view
 * that fills the rest. Dragging down while the scrollable view is at its top opens the header;
 * letting go once the header is fully shown keeps it open and calls the OnRefreshListener, and
 * onRefreshComplete closes it again. The header's labels are set through ILoadingLayout.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements ILoadingLayout {

	public static interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * The header opens by half the finger's travel.
	 */
	private static final float FRICTION = 2.0f;

	private static final int STATE_RESET = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	private final T mRefreshableView;
	private final View mHeader;
	private final TextView mHeaderText;
	private final TextView mHeaderSubText;
	private final ImageView mHeaderImage;
	private final View mHeaderProgress;
	private final int mTouchSlop;

	private CharSequence mPullLabel;
	private CharSequence mReleaseLabel;
	private CharSequence mRefreshingLabel;

	private OnRefreshListener<T> mOnRefreshListener;
	private int mState = STATE_RESET;
	private boolean mIsBeingDragged;
	private float mInitialX;
	private float mInitialY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header_vertical, this, false);
		mHeaderText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_text);
		mHeaderSubText = (TextView) mHeader.findViewById(R.id.pull_to_refresh_sub_text);
		mHeaderImage = (ImageView) mHeader.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = mHeader.findViewById(R.id.pull_to_refresh_progress);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		mPullLabel = context.getString(R.string.pull_to_refresh_pull_label);
		mReleaseLabel = context.getString(R.string.pull_to_refresh_release_label);
		mRefreshingLabel = context.getString(R.string.pull_to_refresh_refreshing_label);

		// The inner view is built from the same attributes, then takes the id the ListActivity
		// and ExpandableListActivity screens look it up by.
		mRefreshableView = createRefreshableView(context, attrs);
		mRefreshableView.setId(android.R.id.list);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

		setState(STATE_RESET, 0);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		mIsBeingDragged = false;
		setState(STATE_RESET, 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mIsBeingDragged = false;
			mInitialX = event.getX();
			mInitialY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfPulled(event);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Reaches here only when no child took the touch; it is kept only if a pull could
			// start from it.
			mInitialX = event.getX();
			mInitialY = event.getY();
			return isReadyForPull();
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				startDragIfPulled(event);
			}
			if (mIsBeingDragged) {
				int distance = Math.max(0, Math.round((event.getY() - mInitialY) / FRICTION));
				setState(distance >= getHeaderHeight() ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH, distance);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				mIsBeingDragged = false;
				if (mState == STATE_RELEASE_TO_REFRESH && event.getActionMasked() == MotionEvent.ACTION_UP) {
					setState(STATE_REFRESHING, getHeaderHeight());
					if (mOnRefreshListener != null) {
						mOnRefreshListener.onRefresh(this);
					}
				} else {
					setState(STATE_RESET, 0);
				}
				return true;
			}
			break;
		}
		return false;
	}

	private void startDragIfPulled(MotionEvent event) {
		float dy = event.getY() - mInitialY;
		float dx = Math.abs(event.getX() - mInitialX);
		if (dy > mTouchSlop && dy > dx && isReadyForPull()) {
			mIsBeingDragged = true;
			mInitialY += mTouchSlop;
		}
	}

	/**
	 * A pull can start only when no refresh is running and the inner view cannot scroll further
	 * up. A hidden inner view, such as an empty list, counts as scrolled to its top.
	 */
	private boolean isReadyForPull() {
		return isEnabled() && mState != STATE_REFRESHING
				&& (mRefreshableView.getVisibility() != View.VISIBLE || !mRefreshableView.canScrollVertically(-1));
	}

	private int getHeaderHeight() {
		mHeader.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return mHeader.getMeasuredHeight();
	}

	/**
	 * Shows the header at the given height, with the label, arrow and progress of the state.
	 */
	private void setState(int state, int headerHeight) {
		mState = state;
		mHeaderText.setText(getLabel());
		if (mHeaderImage != null) {
			mHeaderImage.setVisibility(state == STATE_REFRESHING ? View.GONE : View.VISIBLE);
		}
		if (mHeaderProgress != null) {
			mHeaderProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		}
		LayoutParams lp = (LayoutParams) mHeader.getLayoutParams();
		lp.height = state == STATE_REFRESHING ? LayoutParams.WRAP_CONTENT : headerHeight;
		mHeader.setLayoutParams(lp);
		mHeader.setVisibility(state == STATE_RESET ? View.GONE : View.VISIBLE);
	}

	private CharSequence getLabel() {
		return mState == STATE_REFRESHING ? mRefreshingLabel
				: mState == STATE_RELEASE_TO_REFRESH ? mReleaseLabel : mPullLabel;
	}

	@Override
	public void setLastUpdatedLabel(CharSequence label) {
		if (mHeaderSubText != null) {
			mHeaderSubText.setText(label);
			mHeaderSubText.setVisibility(label == null || label.length() == 0 ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void setLoadingDrawable(Drawable drawable) {
		if (mHeaderImage != null) {
			mHeaderImage.setImageDrawable(drawable);
		}
	}

	@Override
	public void setPullLabel(CharSequence pullLabel) {
		mPullLabel = pullLabel;
		mHeaderText.setText(getLabel());
	}

	@Override
	public void setRefreshingLabel(CharSequence refreshingLabel) {
		mRefreshingLabel = refreshingLabel;
		mHeaderText.setText(getLabel());
	}

	@Override
	public void setReleaseLabel(CharSequence releaseLabel) {
		mReleaseLabel = releaseLabel;
		mHeaderText.setText(getLabel());
	}

	@Override
	public void setTextTypeface(Typeface tf) {
		mHeaderText.setTypeface(tf);
		if (mHeaderSubText != null) {
			mHeaderSubText.setTypeface(tf);
		}
	}
}
