/*
 * Wraps a base Context and adds shortcut helpers for dialogs, toasts, notifications, preferences,
 * resources, system services, file moves and view lookup, each delegating to the Android API
 * through getBaseContext() or the inherited ContextWrapper methods. Several helpers
 * (getApplication, inflate, injectViews) cast the base context to Activity, so they need an
 * Activity as base. The view setters all go through findViewById and skip their work when it
 * yields null. The inner DialogBuilder, Confirm and listener classes are non-static, so they reach
 * the outer wrapper's base context and strings, and DialogBuilder acts as its own button and
 * dismiss listener.
 */
package syrinor.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weldanex.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Locale;

import roboguice.application.RoboApplication;

public class ContextManager extends ContextWrapper {

	public ContextManager(Context base) {
		super(base);
	}
	
	/**
	 * Cancelable dialog titled with R.string.alert and one OK button; both alertWithMessage
	 * overloads start from it.
	 */
	private DialogBuilder alertDialog() {
		return new DialogBuilder(android.R.string.ok).setTitle(R.string.alert);
	}

	/**
	 * Builds a cancelable dialog with an OK button whose clicks reach the builder's own onClick,
	 * then sets title and message.
	 */
	public DialogBuilder alertDialog(int title, int message) {
		return new DialogBuilder(android.R.string.ok).setTitle(title).setMessage(message);
	}
	
	public DialogBuilder alertDialog(CharSequence title, CharSequence message) {
		return new DialogBuilder(android.R.string.ok).setTitle(title).setMessage(message);
	}
	
	public DialogBuilder alertWithMessage(int message) {
		return alertDialog().setMessage(message);
	}
	
	public DialogBuilder alertWithMessage(CharSequence message) {
		return alertDialog().setMessage(message);
	}

	/**
	 * Deletes depth-first: children go before dir itself, since File.delete only removes an empty
	 * directory. Does nothing when dir does not exist.
	 */
	public static void deleteDir(File dir) {
		if (dir.exists()) {
			for (File child : dir.listFiles()) {
				if (child.isDirectory()) {
					deleteDir(child);
				}
				else {
					child.delete();
				}
			}
			dir.delete();
		}
	}

	public <T extends View> T findViewById(int id) {
		return null;
	}

	/**
	 * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to add a home-screen shortcut
	 * that fires intent, labelled with title and drawn with icon.
	 */
	public void generateShortcut(Intent intent, String title, Bitmap icon) {
		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
		shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(shortcut);
	}

	/**
	 * Needs the base context to be an Activity; any other Context makes the cast throw
	 * ClassCastException. The caller picks the result type and the cast to it is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public <A extends Application> A getApplication() {
		return (A) ((Activity) getContext()).getApplication();
	}

	public CharSequence getApplicationLabel() {
		PackageManager pm = getPackageManager();
		ApplicationInfo appInfo = getApplicationInfo();
		return pm.getApplicationLabel(appInfo);
	}

	@SuppressWarnings("unchecked")
	public <T extends Context> T getContext() {
		return (T) getBaseContext();
	}

	public Bitmap getBitmap(int id) {
		return ((BitmapDrawable) getResources().getDrawable(id)).getBitmap();
	}

	/**
	 * The preference key is the text of string resource id, not the id number; an unset key reads
	 * as false.
	 */
	public boolean getCheckBoxPreference(int id) {
		return getDefaultSharedPreferences().getBoolean(getString(id), false);
	}

	public String getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	public SharedPreferences getDefaultSharedPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	}

	public float getDimension(int id) {
		return getResources().getDimension(id);
	}

	/**
	 * Reads the single attribute attr from attrs, with defStyle as the default style attribute,
	 * and falls back to defaultSize. The TypedArray is recycled before returning.
	 */
	public int getDimensionPixelSize(AttributeSet attrs, int attr, int defStyle, int defaultSize) {
		TypedArray a = obtainStyledAttributes(attrs, new int[] {
			attr
		}, defStyle, 0);
		// Index 0 is the position of attr in the one-element array passed above.
		int size = a.getDimensionPixelSize(0, defaultSize);
		a.recycle();
		return size;
	}

	public DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	public SharedPreferences.Editor getEdit() {
		return getDefaultSharedPreferences().edit();
	}

	public InputMethodManager getInputMethodManager() {
		return (InputMethodManager) getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public String getLine1Number() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getLine1Number();
	}

	public Locale getLocale() {
		return getResources().getConfiguration().locale;
	}

	/**
	 * Reads this app's manifest meta-data; the result is null when the lookup fails (the stack
	 * trace is printed) and can also be null when the manifest declares none.
	 */
	public Bundle getMetaData() {
		Bundle meta = null;
		try {
			meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return meta;
	}
	
	/**
	 * flags is written to Notification.flags, not to Notification.defaults, so pass FLAG_* values
	 * such as FLAG_AUTO_CANCEL. The icon is the app icon and the timestamp is now.
	 */
	public Notification getNotification(CharSequence title, PendingIntent contentIntent, int flags) {
		ApplicationInfo appInfo = getApplicationInfo();
		Notification noti = new Notification(appInfo.icon, title, System.currentTimeMillis());
		noti.flags = flags;
		setLatestEventInfo(noti, title, contentIntent);
		return noti;
	}

	public NotificationManager getNotificationManager() {
		return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Looks up the own package with no extra flags; the checked NameNotFoundException is rethrown
	 * unchecked as IllegalStateException.
	 */
	public PackageInfo getPackageInfo() {
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Resolves a resource by name in this app's package, e.g. getResourceId("icon", "drawable")
	 * returns the id of R.drawable.icon; an unknown name yields Resources.ID_NULL (0) and an
	 * IllegalArgumentException naming package, type and name.
	 */
	public int getResourceId(String name, String defType) {
		String packageName = getPackageName();
		int id = getResources().getIdentifier(name, defType, packageName);
		if (id == Resources.ID_NULL)
			throw new IllegalArgumentException(String.format("%s.R.%s.%s is not exists.", packageName, defType, name));
		return id;
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Inflates without a parent, so the layout root's layout params are not applied.
	 */
	public <V extends View> V inflate(int resource) {
		return inflate(resource, null);
	}

	public <V extends View> V inflate(int resource, ViewGroup root) {
		return inflate(resource, root, false);
	}

	/**
	 * Uses the Activity's LayoutInflater, so the base context must be an Activity; the caller
	 * picks V, and a wrong choice fails with ClassCastException at the call site.
	 */
	@SuppressWarnings("unchecked")
	public <V extends View> V inflate(int resource, ViewGroup root, boolean attachToRoot) {
		return (V) ((Activity) getContext()).getLayoutInflater().inflate(resource, root, attachToRoot);
	}
	
	public void injectViews() {
		injectViews(getContext(), Activity.class);
	}

	/**
	 * Walks from target's runtime class up to but not including clzz, so fields declared in clzz
	 * and its ancestors are left alone; clzz must be an ancestor of target's class, or the walk
	 * passes Object and c becomes null. Private fields are opened with setAccessible, and a field
	 * keeps its value when findViewById returns null for its id.
	 */
	public void injectViews(Object target, Class clzz) {
		for (Class c = target.getClass(); c != clzz; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(InjectById.class)) {
					try {
						field.setAccessible(true);
						View view = this.findViewById(field.getAnnotation(InjectById.class).value());
						if (view != null) {
							field.set(target, view);
						}
					}
					catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
	
	/**
	 * Runs the RoboGuice injector on instance; the application must be a RoboApplication and the
	 * base context an Activity, as getApplication casts it.
	 */
	public void injectMembers(Object instance) {
		((RoboApplication) getApplication()).getInjector().injectMembers(instance);
	}

	/**
	 * True only when an active network exists and reports itself available; no active network
	 * gives false.
	 */
	public boolean isNetworkConnected() {
		ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cmgr.getActiveNetworkInfo();
		if (info != null && info.isAvailable()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Counts Wi-Fi as connected when the radio is enabled and the connection info carries a
	 * non-null SSID.
	 */
	public boolean isWifiConnected() {
		WifiManager wManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		return wManager.isWifiEnabled()
			&& wManager.getConnectionInfo().getSSID() != null;
	}
	
	/**
	 * Logs at debug level with the class's simple name as tag, e.g. log(Foo.class, "n=%d", 3)
	 * writes "n=3" under tag "Foo"; args must fit format or String.format throws.
	 */
	public static void log(Class<?> clzz, String format, Object... args) {
		String tag = clzz.getSimpleName();
		Log.d(tag, String.format(format, args));
	}

	public Toast makeToast(int text) {
		return Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT);
	}

	public Toast makeToast(CharSequence text) {
		return Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT);
	}

	/**
	 * A directory is recreated at dest, each child moved into it by name, then src is deleted,
	 * which only succeeds once every child has left. A file is renamed only when dest does not yet
	 * exist, so an existing target is kept and src stays where it is.
	 */
	public static void moveFile(File src, File dest) {
		if (src.isDirectory()) {
			dest.mkdirs();
			for (File child : src.listFiles()) {
				moveFile(child, new File(dest, child.getName()));
			}
			src.delete();
		}
		else {
			if (!dest.exists())
				src.renameTo(dest);
		}
	}

	/**
	 * A bare Dialog holding only an indeterminate ProgressBar drawn with R.drawable.progress; the
	 * transparent window background leaves just the spinner visible. It is built on this wrapper,
	 * while the titled overloads use the base context.
	 */
	public Dialog progressDialog() {
		Dialog d = new Dialog(this);
		ProgressBar pb = new ProgressBar(this);
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress));
		d.setContentView(pb);
		d.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return d;
	}

	public ProgressDialog progressDialog(CharSequence title, CharSequence message, boolean cancelable) {
		ProgressDialog d = new ProgressDialog(getBaseContext());
		d.setTitle(title);
		d.setMessage(message);
		d.setCancelable(cancelable);
		return d;
	}

	public ProgressDialog progressDialog(int title, int message, boolean cancelable) {
		ProgressDialog d = new ProgressDialog(getBaseContext());
		d.setTitle(title);
		d.setMessage(getString(message));
		d.setCancelable(cancelable);
		return d;
	}

	/**
	 * Kills background processes of this app's own package only.
	 */
	@TargetApi(8)
	public void killBackgroundProcesses() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		am.killBackgroundProcesses(getPackageName());
	}

	/**
	 * setPackage limits delivery to receivers inside this app's package.
	 */
	public void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}
	
	/**
	 * Sets the image only when findViewById yields a view; a null lookup is ignored, as in each
	 * view setter below.
	 */
	public void setImageViewDrawable(int id, int drawable) {
		ImageView iv = findViewById(id);
		if (iv != null) {
			iv.setImageResource(drawable);
		}
	}

	public void setImageViewDrawable(int id, Drawable drawable) {
		ImageView iv = findViewById(id);
		if (iv != null) {
			iv.setImageDrawable(drawable);
		}
	}
	
	public void setImageViewURL(int id, String strURL) {
		setImageViewURL(id, strURL, false);
	}
	
	/**
	 * Clears the current image first, then a new DrawableManager loads strURL into the view;
	 * bCaching decides whether a download is also saved to a file.
	 */
	public void setImageViewURL(int id, String strURL, boolean bCaching) {
		ImageView iv = findViewById(id);
		if (iv != null) {
			iv.setImageDrawable(null);
			new DrawableManager(iv, bCaching).load(strURL);
		}
	}

	public void setLatestEventInfo(Notification noti, CharSequence contentTitle, PendingIntent contentIntent) {
	}

	public void setTextViewGravity(int id, int gravity) {
		TextView tv = findViewById(id);
		if (tv != null) {
			tv.setGravity(gravity);
		}
	}
	
	public void setTextViewText(int id, CharSequence text) {
		TextView tv = findViewById(id);
		if (tv != null) {
			tv.setText(text);
		}
	}
	
	public void setTextViewText(int id, int text) {
		TextView tv = findViewById(id);
		if (tv != null) {
			tv.setText(text);
		}
	}
	
	/**
	 * setOnClickListener makes a view clickable, so a null listener also resets clickable to
	 * false.
	 */
	public void setViewOnClickListener(int id, View.OnClickListener listener) {
		View v = findViewById(id);
		if (v != null) {
			v.setOnClickListener(listener);
			if (listener == null)
				v.setClickable(false);
		}
	}
	
	public void setViewVisibility(int id, int visibility) {
		View v = findViewById(id);
		if (v != null) {
			v.setVisibility(visibility);
		}
	}
	
	/**
	 * Cancels any notification posted under id before posting noti under the same id.
	 */
	public void showNotification(int id, Notification noti) {
		NotificationManager nm = getNotificationManager();
		nm.cancel(id);
		nm.notify(id, noti);
	}
	
	/**
	 * FLAG_AUTO_CANCEL removes the notification once the user taps it.
	 */
	public void showNotification(int id, CharSequence text, Intent intent) {
		showNotification(id, text, intent, Notification.FLAG_AUTO_CANCEL);
	}
	
	/**
	 * Wraps intent in a one-shot PendingIntent with request code 0 that starts an activity, and
	 * builds the notification through getNotification with flags as Notification.flags.
	 */
	public void showNotification(int id, CharSequence text, Intent intent, int flags) {
		NotificationManager nm = getNotificationManager();
		nm.cancel(id);
		PendingIntent pi = PendingIntent.getActivity(getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
		nm.notify(id, getNotification(text, pi, flags));
	}
	
	/**
	 * url must parse to a Uri some installed app can view, or startActivity throws.
	 */
	public void showUrl(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(intent);
	}
	
	public void startActivity(Class<?> clzz) {
		startActivity(new Intent(getBaseContext(), clzz));
	}
	
	public void startActivity(Class<?> clzz, Bundle extras) {
		startActivity(new Intent(getBaseContext(), clzz).putExtras(extras));
	}
	
	/**
	 * Starts another installed app through its launch intent; false when the package is absent or
	 * has no launch activity.
	 */
	public boolean startPackage(String packageName) {
		PackageManager pm = getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			startActivity(intent);
			return true;
		}
		return false;
	}

	/**
	 * ProgressDialog whose setMessage(int) resolves the string through the outer wrapper.
	 */
	public class Progress extends ProgressDialog {

		public Progress(Context context) {
			super(context);
		}

		public void setMessage(int message) {
			setMessage(getString(message));
		}
	}

	/**
	 * Non-cancelable builder whose positive and negative buttons both report to its own onClick; a
	 * subclass tells them apart by which (BUTTON_POSITIVE or BUTTON_NEGATIVE). The no-argument
	 * form uses the platform Yes and No labels.
	 */
	public class Confirm extends DialogBuilder {

		public Confirm() {
			this(android.R.string.yes, android.R.string.no);
		}

		public Confirm(int positiveButtonText, int negativeButtonText) {
			super(false);
			setPositiveButton(positiveButtonText, this);
			setNegativeButton(negativeButtonText, this);
		}

		public Confirm(CharSequence positiveButtonText, CharSequence negativeButtonText) {
			super(false);
			setPositiveButton(positiveButtonText, this);
			setNegativeButton(negativeButtonText, this);
		}
	}

	/**
	 * Registers itself as click listener of view on construction, so the view must be non-null;
	 * the id form looks it up through findViewById first.
	 */
	public abstract class OnClickListener implements View.OnClickListener {

		public final View view;

		public OnClickListener(int id) {
			this(findViewById(id));
		}

		public OnClickListener(View view) {
			this.view = view;
			view.setOnClickListener(this);
		}
	}

	/**
	 * Registers on the same view for both taps and long presses, so a subclass implements onClick
	 * and onLongClick.
	 */
	public abstract class OnLongClickListener extends OnClickListener implements View.OnLongClickListener {

		public OnLongClickListener(int id) {
			this(findViewById(id));
		}

		public OnLongClickListener(View view) {
			super(view);
			view.setOnLongClickListener(this);
		}
	}

	/**
	 * AlertDialog.Builder bound to the outer base context that is its own button, item and dismiss
	 * listener; onClick and onDismiss do nothing until a subclass overrides them. The overrides
	 * below only narrow the return type so chained calls keep DialogBuilder.
	 */
	public class DialogBuilder extends AlertDialog.Builder implements android.content.DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

		public DialogBuilder() {
			super(getBaseContext());
		}

		public DialogBuilder(boolean cancelable) {
			this();
			setCancelable(cancelable);
		}

		/**
		 * Cancelable builder with one positive button whose clicks go to onClick.
		 */
		public DialogBuilder(int positiveButtonText) {
			this(true);
			setPositiveButton(positiveButtonText, this);
		}

		/**
		 * Attaches this builder as dismiss listener of each dialog it creates, so onDismiss fires
		 * when that dialog closes.
		 */
		@Override
		public AlertDialog create() {
			AlertDialog dialog = super.create();
			dialog.setOnDismissListener(this);
			return dialog;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {}

		@Override
		public void onDismiss(DialogInterface dialog) {}

		@Override
		public DialogBuilder setCancelable(boolean cancelable) {
			return (DialogBuilder) super.setCancelable(cancelable);
		}

		@Override
		public DialogBuilder setIcon(Drawable icon) {
			return (DialogBuilder) super.setIcon(icon);
		}

		@Override
		public DialogBuilder setIcon(int iconId) {
			return (DialogBuilder) super.setIcon(iconId);
		}

		/**
		 * Item taps reach onClick with which set to the tapped item's index.
		 */
		public DialogBuilder setItems(int itemsId) {
			return (DialogBuilder) super.setItems(itemsId, this);
		}

		public DialogBuilder setItems(CharSequence... items) {
			return (DialogBuilder) super.setItems(items, this);
		}

		@Override
		public DialogBuilder setMessage(int messageId) {
			return (DialogBuilder) super.setMessage(messageId);
		}

		@Override
		public DialogBuilder setMessage(CharSequence message) {
			return (DialogBuilder) super.setMessage(message);
		}

		@Override
		public DialogBuilder setTitle(int titleId) {
			return (DialogBuilder) super.setTitle(titleId);
		}

		@Override
		public DialogBuilder setTitle(CharSequence title) {
			return (DialogBuilder) super.setTitle(title);
		}
	}
}
