/*
 * A SlidingDrawer that also reads an orientation, top and bottom offsets and a reverse flag from
 * its attributes and exposes them through accessors.
 */
package android.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.weldanex.R;

/*
 * 引入了orientation属性，另外还引入了reverse翻转属性。
 */
public class Slider extends SlidingDrawer {

	protected Scaler vm;
	
	private int mBottomOffset;
	private int mTopOffset;
	private boolean mVertical;
	private boolean mReverse;

	public Slider(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public Slider(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
        // Each attribute's position in this array is the index passed to the TypedArray getters
        // below.
        final int[] attrsArray = {
                        android.R.attr.orientation,
                        android.R.attr.bottomOffset,
                        android.R.attr.topOffset,
                        R.attr.reverse
                };
                final TypedArray ta = context.obtainStyledAttributes(attrs, attrsArray, defStyle, 0);

                // Offsets are truncated to whole pixels.
                setBottomOffset((int) ta.getDimension(1, 0));
                setTopOffset((int) ta.getDimension(2, 0));
                // A missing orientation counts as vertical. Any other value, such as horizontal,
                // leaves mVertical false.
                final int orientation = ta.getInt(0, LinearLayout.VERTICAL);
                mVertical = orientation == LinearLayout.VERTICAL;
                // Stored only and exposed through isReverse.
                mReverse = ta.getBoolean(3, false);
                ta.recycle();

	}

	public int getBottomOffset() {
		return mBottomOffset;
	}

	public int getTopOffset() {
		return this.mTopOffset;
	}

	public boolean isReverse() {
		return mReverse;
	}

	public boolean isVertical() {
		return mVertical;
	}

	public void setBottomOffset(final int bottomOffset) {
		mBottomOffset = bottomOffset;
	}

	public void setTopOffset(final int topOffset) {
		mTopOffset = topOffset;
	}
}
