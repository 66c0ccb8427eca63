/*
 * Checks the app's widget subclasses under Robolectric: ScaleableEdit's keyboard hiding, measuring
 * and scaling of the Scaleable views, child handling in HorizontalScrollRadio and RadioView,
 * ImageView2 animation, and Slider attribute parsing. Views are built from attribute sets made
 * with Robolectric's builder, as an inflater would pass them. The scale tests call
 * getScaler().setScale and then read padding or layout params, expecting widths and left margins
 * multiplied by the horizontal factor and heights and top margins by the vertical one. One
 * activity, made per test instance, hosts the views.
 */
package android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.MeasureSpec;
import android.view.inputmethod.InputMethodManager;

import com.syrinor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScaleableTest {

	/**
	 * setup runs the activity through create, start and resume, so views given to setContentView
	 * are attached to a window and can take focus.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	@Test
	public void anInflatedEditHidesTheKeyboardWhenItLosesFocus() {
		LinearLayout layout = new LinearLayout(activity);
		// textMultiLine is a plain platform input type; with no autoHideKeyboard attribute the
		// test expects hiding to be on.
		ScaleableEdit edit = new ScaleableEdit(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.inputType, "textMultiLine").build());
		layout.addView(edit);
		layout.addView(new EditText(activity));
		activity.setContentView(layout);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Focus must be taken first, since the keyboard is shown for the focused edit.
		assertTrue(edit.requestFocus());
		edit.showSoftInput();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// Moving focus to the plain EditText makes the edit lose focus, which should hide the
		// keyboard shown above.
		layout.getChildAt(1).requestFocus();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void anEditWhoseLayoutTurnsAutoHideOffKeepsTheKeyboard() {
		LinearLayout layout = new LinearLayout(activity);
		ScaleableEdit edit = new ScaleableEdit(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.autoHideKeyboard, "false").build());
		layout.addView(edit);
		layout.addView(new EditText(activity));
		activity.setContentView(layout);
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		edit.requestFocus();
		edit.showSoftInput();
		layout.getChildAt(1).requestFocus();
		assertTrue(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void aScaleableViewMeasuresToItsImageAspectAndDraws() {
		ScaleableView view = new ScaleableView(activity);
		view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		// adjustViewBounds lets the view size itself to the bitmap's 2:1 aspect.
		view.setAdjustViewBounds(true);
		view.setImageBitmap(Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888));
		// Width is fixed at 16 and height may go up to 100; a 32x16 bitmap scaled to width 16
		// gives height 16 * 16 / 32 = 8.
		view.measure(MeasureSpec.makeMeasureSpec(16, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(100, MeasureSpec.AT_MOST));
		assertEquals(16, view.getMeasuredWidth());
		assertEquals(8, view.getMeasuredHeight());
		view.layout(0, 0, 16, 8);
		// Drawing onto a canvas of the measured size checks that draw runs without error after
		// layout.
		view.draw(new Canvas(Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void aScaleableFrameScalesThePaddingOfItsLayout() {
		ScaleableFrame frame = new ScaleableFrame(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.scaleable, "true").addAttribute(android.R.attr.paddingLeft, "10px").build());
		assertEquals(10, frame.getPaddingLeft());
		frame.getScaler().setScale(2f, 2f);
		assertEquals(20, frame.getPaddingLeft());
	}

	@Test
	public void withoutTheScaleableAttributeThePaddingStays() {
		ScaleableFrame frame = new ScaleableFrame(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.paddingLeft, "10px").build());
		// Without scaleable="true" the scaler still takes setScale but the padding stays at 10.
		frame.getScaler().setScale(2f, 2f);
		assertEquals(10, frame.getPaddingLeft());
	}

	@Test
	public void childrenAddedToTheScrollRadioGoIntoItsRadioView() {
		HorizontalScrollRadio scroll = new HorizontalScrollRadio(activity, null);
		CheckedTextView first = new CheckedTextView(activity);
		CheckedTextView second = new CheckedTextView(activity);
		// addView is redirected: the scroll keeps one child, its radio view, and both items land
		// inside it, with or without explicit params.
		scroll.addView(first);
		scroll.addView(second, new LinearLayout.LayoutParams(10, 10));
		assertEquals(1, scroll.getChildCount());
		assertEquals(2, scroll.getRadioView().getChildCount());
		// Clicking the second item checks it, so the checked index is 1, counted within the radio
		// view.
		second.performClick();
		assertEquals(1, scroll.getCheckedChildIndex());
	}

	@Test
	public void anAdapterViewThatHasAParentIsSkippedAndTheRestFollow() {
		// This view already has a FrameLayout parent, so the radio view cannot add it; the adapter
		// returns it for position 0.
		final View taken = new CheckedTextView(activity);
		new FrameLayout(activity).addView(taken);
		RadioView radio = new RadioView(activity);
		radio.setAdapter(new BaseAdapter() {
			public int getCount() { return 3; }
			public Object getItem(int position) { return null; }
			public long getItemId(int position) { return position + 1; }
			public View getView(int position, View convertView, ViewGroup parent) {
				return position == 0 ? taken : new CheckedTextView(activity);
			}
		});
		// Of three adapter positions only the two fresh views are added, so indexes shift down:
		// the child at 1 came from position 2.
		assertEquals(2, radio.getChildCount());
		radio.getChildAt(1).performClick();
		assertEquals(1, radio.getCheckedChildIndex());
	}

	@Test
	public void anAnimatedImageKeepsRunningThroughMeasure() {
		ImageView2 view = new ImageView2(activity);
		activity.setContentView(view);
		// Two frames of 100 ms each; after 150 ms of looper time the second frame should be
		// current if measure has neither stopped nor reset the animation.
		AnimationDrawable animation = new AnimationDrawable();
		animation.addFrame(new ColorDrawable(Color.RED), 100);
		animation.addFrame(new ColorDrawable(Color.BLUE), 100);
		view.setImageDrawable(animation);
		animation.start();
		view.measure(MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10, MeasureSpec.EXACTLY));
		// idleFor runs the frame switch scheduled at 100 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
		assertSame(animation.getFrame(1), animation.getCurrent());
	}

	@Test
	public void anInflatedSliderReadsItsOffsetsOrientationAndReverse() {
		// Handle and content name platform ids; orientation vertical and the reverse attribute set
		// the flags checked below, and the px offsets read back as 5 and 7 pixels.
		Slider slider = new Slider(activity, Robolectric.buildAttributeSet()
				.addAttribute(android.R.attr.handle, "@android:id/button1")
				.addAttribute(android.R.attr.content, "@android:id/content")
				.addAttribute(android.R.attr.orientation, "vertical")
				.addAttribute(android.R.attr.topOffset, "5px").addAttribute(android.R.attr.bottomOffset, "7px")
				.addAttribute(R.attr.reverse, "true").build());
		assertTrue(slider.isVertical());
		assertTrue(slider.isReverse());
		assertEquals(5, slider.getTopOffset());
		assertEquals(7, slider.getBottomOffset());
	}

	/**
	 * An attribute set with only scaleable="true", shared by the layout tests where both parent
	 * and child scale.
	 */
	private static AttributeSet scaleable() {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.scaleable, "true").build();
	}

	@Test
	public void aLinearLayoutScalesItsChildsHeightByTheVerticalFactor() {
		ScaleableLinearLayout layout = new ScaleableLinearLayout(activity, scaleable());
		ScaleableFrame child = new ScaleableFrame(activity, scaleable());
		layout.addView(child, new ScaleableLinearLayout.LayoutParams(10, 10));
		// The factors differ on purpose: x 2 and y 3 show that width takes the horizontal factor
		// (10 to 20) and height the vertical one (10 to 30).
		layout.getScaler().setScale(2f, 3f);
		assertEquals(20, child.getLayoutParams().width);
		assertEquals(30, child.getLayoutParams().height);
	}

	@Test
	public void aViewGroupKeepsAndScalesTheMarginsAndRulesOfRelativeParams() {
		ScaleableViewGroup group = new ScaleableViewGroup(activity, scaleable());
		ScaleableFrame child = new ScaleableFrame(activity, scaleable());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(10, 10);
		params.leftMargin = 4;
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// RelativeLayout params given to a ScaleableViewGroup stay of that class, so the cast
		// below holds after scaling.
		group.addView(child, params);
		group.getScaler().setScale(2f, 3f);
		RelativeLayout.LayoutParams scaled = (RelativeLayout.LayoutParams) child.getLayoutParams();
		// leftMargin 4 times the horizontal factor 2 gives 8, and the ALIGN_PARENT_RIGHT rule is
		// kept.
		assertEquals(8, scaled.leftMargin);
		assertEquals(RelativeLayout.TRUE, scaled.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
	}

	@Test
	public void aFrameKeepsTheGravityAndScalesTheMarginsOfFrameParams() {
		ScaleableFrame frame = new ScaleableFrame(activity, scaleable());
		ScaleableFrame child = new ScaleableFrame(activity, scaleable());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(10, 10, Gravity.BOTTOM);
		params.topMargin = 4;
		frame.addView(child, params);
		frame.getScaler().setScale(2f, 3f);
		FrameLayout.LayoutParams scaled = (FrameLayout.LayoutParams) child.getLayoutParams();
		assertEquals(Gravity.BOTTOM, scaled.gravity);
		// topMargin 4 times the vertical factor 3 gives 12; gravity BOTTOM is carried over
		// unchanged.
		assertEquals(12, scaled.topMargin);
	}

	@Test
	public void anInflatedSpannableViewScalesThePaddingOfItsLayout() {
		SpannableView view = new SpannableView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.scaleable, "true").addAttribute(android.R.attr.paddingLeft, "10px").build());
		// The same padding scaling as the frame: 10px times 2 gives 20.
		view.getScaler().setScale(2f, 2f);
		assertEquals(20, view.getPaddingLeft());
	}
}
