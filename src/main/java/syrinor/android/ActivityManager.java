/*
 * Wraps the current Activity for one injection context, giving screens shortcuts for tab setup,
 * dialogs, view lookup, content queries, logging and window title features. The constructor keeps
 * the context only when it is an Activity. Most methods then work through that stored reference,
 * so they throw NullPointerException on an instance built from another kind of context. Dialog
 * helpers check isFinishing and mark the Activity as the dialog's owner, and error dialogs close
 * the Activity once dismissed. inflate and setTitleBar run view injection after new views appear.
 */
package syrinor.android;

import android.app.Activity;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.Selections;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ScaleableView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;
import com.weldanex.R;

import java.lang.reflect.Field;
import java.util.List;

import roboguice.inject.ContextScoped;

@ContextScoped
public class ActivityManager extends ContextManager {

	/**
	 * Null unless the injected context is an Activity; it is set once, in the constructor.
	 */
	private Activity mActivity;

	/**
	 * A dialog builder whose dismissal finishes the Activity, so showing an error with it ends the
	 * screen. The setter overrides only narrow the return type, so chained calls still yield an
	 * Error and reach this class's show.
	 */
	public class Error extends DialogBuilder {
		public Error() {
			super(true);
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			mActivity.finish();
		}

		@Override
		public Error setMessage(int messageId) {
			return (Error) super.setMessage(messageId);
		}

		@Override
		public Error setMessage(CharSequence message) {
			return (Error) super.setMessage(message);
		}

		@Override
		public Error setTitle(int titleId) {
			return (Error) super.setTitle(titleId);
		}

		@Override
		public Error setTitle(CharSequence title) {
			return (Error) super.setTitle(title);
		}

		@Override
		public AlertDialog show() {
			// Returns null without building a dialog when the Activity is already finishing. As a
			// result, callers such as showErrorMessage can receive null.
			AlertDialog dialog = null;
			if (!mActivity.isFinishing()) {
				dialog = this.create();
				dialog.setOwnerActivity(mActivity);
				dialog.show();
			}
			return dialog;
		}

	}

	@Inject
	public ActivityManager(Context activity) {
		super(activity);

		// A non-Activity context leaves mActivity null.
		if (activity instanceof Activity)
			mActivity = (Activity) activity;

	}

	public void addTab(Class<? extends Activity> tabClass, int res) {
		// Uses the class's simple name as the tab tag, so two classes sharing a simple name
		// produce the same tag.
		addTab(tabClass.getSimpleName(), tabClass, res);
	}

	public void addTab(String tag, Class<? extends Activity> contentClass,
			int res) {
		// The indicator is an image-only view sized to its background resource.
		ScaleableView iv = new ScaleableView(mActivity);
		iv.setBackgroundResource(res);
		iv.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT));
		addTab(tag, contentClass, iv);

	}

	public void addTab(String tag, Class<? extends Activity> contentClass,
			View indicator) {
		addTab(tag, new Intent(mActivity, contentClass), indicator);
	}

	public void addTab(String tag, Intent intent, View indicator) {

		// Precondition: the Activity must be a TabActivityGroup, or this cast throws
		// ClassCastException.
		TabActivityGroup tabActivity = (TabActivityGroup) mActivity;

		TabHost tabHost = tabActivity.getTabHost();

		tabHost.addTab(tabHost.newTabSpec(tag).setContent(intent)
				.setIndicator(indicator));

	}

	public Error error(int titleId, int msgId) {
		return new Error().setTitle(titleId).setMessage(msgId);
	}

	public void alert(int messageId) {
		// Skips the alert entirely while the Activity is finishing; otherwise it shows the alert
		// and sets the Activity as owner.
		if (!mActivity.isFinishing())
			alertWithMessage(messageId).show()
					.setOwnerActivity(mActivity);
	}

	public void alert(String message) {
		if (!mActivity.isFinishing())
			alertWithMessage(message).show().setOwnerActivity(mActivity);
	}

	public Error error(CharSequence title, CharSequence message) {
		return new Error().setTitle(title).setMessage(message);
	}

	public Error errorWithMessage(int msgId) {
		return error(R.string.error, msgId);
	}

	public Error errorWithMessage(CharSequence message) {
		return new Error().setTitle(R.string.error).setMessage(message);
	}

	/**
	 * The caller picks T. A view of another type fails with ClassCastException where the result is
	 * assigned, and an unknown id gives null.
	 */
	public <T extends View> T findViewById(int id) {
		return mActivity.findViewById(id);
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T getActivity() {
		return (T) mActivity;
	}

	/**
	 * Reads the platform's internal title_container id by reflection, because that id is not
	 * public. Runtime exceptions pass through unchanged, while checked ones such as a missing
	 * class or field are wrapped in RuntimeException. If the id exists but no view matches it, the
	 * method returns null.
	 */
	public ViewGroup getTitleContainer() {
		try {
			Class<?> c = Class.forName("com.android.internal.R$id");
			Field f = c.getField("title_container");
			Integer titleContainerId = (Integer) f.get(null);
			return findViewById(titleContainerId);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public <V extends View> V inflate(int layout, ViewGroup root,
			boolean attachToRoot) {
		V view = super.inflate(layout, root, attachToRoot);
		// Injection runs on the freshly inflated view, so its annotated fields are bound before
		// the caller uses it.
		new ViewManager(view).injectViews();
		return view;
	}

	public boolean isBaseActivity(ComponentName componentName) {
		android.app.ActivityManager activityManager = (android.app.ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every task the system will report; an empty list makes the
		// method return false.
		List<RunningTaskInfo> info = activityManager.getRunningTasks(Integer.MAX_VALUE);

		for (RunningTaskInfo runningTaskInfo : info) {
			if (runningTaskInfo.baseActivity.equals(componentName))
				return true;

		}
		return false;
		

	}

	/**
	 * Logs under the Activity's simple class name and returns value unchanged, so it can wrap an
	 * expression inline. For example, logValue("count", 3) logs "count. type: Integer, value: 3"
	 * and returns 3. A null value logs both type and value as null.
	 */
	public <T> T logValue(String name, T value) {
		String tag = mActivity.getClass().getSimpleName();
		Log.d(tag, String.format("%s. type: %s, value: %s", name,
				(value == null) ? null : value.getClass().getSimpleName(),
				value));

		return value;
	}

	/**
	 * Selection arguments are always null, so any values must be embedded in the selection text.
	 */
	public Cursor queryContent(Uri uri, String[] projection, String sortOrder) {
		return getContentResolver().query(uri, projection, null, null,
				sortOrder);
	}

	public Cursor queryContent(Uri uri, String[] projection, String selection,
			String sortOrder) {
		return getContentResolver().query(uri, projection, selection, null,
				sortOrder);
	}

	public Cursor queryContent(Uri uri, String[] projection,
			Selections selections, String sortOrder) {
		// The Selections object becomes the selection string through its toString.
		return queryContent(uri, projection, selections.toString(), sortOrder);
	}

	public void registerForContextMenu(int id) {
		// The Activity itself handles context-menu creation for that view; an id with no view
		// throws NullPointerException.
		findViewById(id).setOnCreateContextMenuListener(mActivity);
	}

	public void runOnUiThread(Runnable action) {
		mActivity.runOnUiThread(action);
	}

	public void setCustomTitleView(int customTitleLayout) {
		// requestWindowFeature must run before the Activity sets its content view, and
		// setFeatureInt only takes effect once the feature is requested, hence this order.
		mActivity.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				customTitleLayout);

	}

	@Override
	public void setTextViewText(int id, CharSequence text) {
		TextView tv = findViewById(id);
		// A missing id is silently ignored; a view that is not a TextView fails the cast with
		// ClassCastException.
		if (tv != null)
			tv.setText(text);
	}

	/**
	 * Unlike setCustomTitleView, this does not request the feature, so it relies on
	 * FEATURE_CUSTOM_TITLE having been requested earlier. injectViews then binds views from the
	 * new title layout.
	 */
	public void setTitleBar(int layout) {

		mActivity.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, layout);

		injectViews();

	}

	public void showAlertOnMainThread(final String message) {
		// Posts the alert to the UI thread so this can be called from a background thread. alert
		// repeats the isFinishing check when the Runnable actually runs.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				alert(message);
			}
		});
	}

	public Dialog showProgress() {
		Dialog d = progressDialog();

		// The owner is set before show so the dialog is tied to this Activity. Callers keep the
		// returned dialog to dismiss it later.
		d.setOwnerActivity(mActivity);

		d.show();

		return d;
	}

	public ProgressDialog showProgress(CharSequence title,
			CharSequence message, boolean cancelable) {
		ProgressDialog d = progressDialog(title, message, cancelable);

		d.setOwnerActivity(mActivity);

		d.show();

		return d;
	}

	public ProgressDialog showProgress(int titleId, int messageId,
			boolean cancelable) {
		ProgressDialog d = progressDialog(titleId, messageId, cancelable);

		d.setOwnerActivity(mActivity);

		d.show();

		return d;
	}

	public AlertDialog showErrorMessage(int msgId) {
		// Can return null when the Activity is finishing, because Error.show returns null in that
		// case.
		return errorWithMessage(msgId).show();
	}

	public AlertDialog showErrorMessage(String message) {
		return errorWithMessage(message).show();
	}

	public void startActivityForResult(Class<?> cls, int requestCode) {
		// Builds an explicit Intent for cls; the result comes back to the Activity's
		// onActivityResult with this requestCode.
		mActivity.startActivityForResult(new Intent(mActivity, cls),
				requestCode);
	}
}
