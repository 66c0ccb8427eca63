/*
 * Posts an ongoing notification whose content view is this RemoteViews, then updates its text and
 * progress bar by re-posting under the same id. The public Invoker onNotify targets onNotify(long,
 * long), so it fits a listener that passes done and total counts. close stops further updates and
 * removes the notification.
 */
package android.os;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.io.Closeable;

import syrinor.java.Invoker;

@SuppressLint("ViewConstructor")
public class ProgressNotification extends RemoteViews implements Closeable {
	private final Notification noti;
	private final NotificationManager mNotifier;
	private final int mId;
	private boolean closed = false;
	
	public final Invoker onNotify = new Invoker(this, "onNotify");
	
	public ProgressNotification(Context context, int notifyId, int layoutId, CharSequence tickerText){
		this(context, notifyId, layoutId, tickerText, new Intent());
	}
	
	public ProgressNotification(Context context, int notifyId, int layoutId, CharSequence tickerText, Intent intent){
		super(context.getPackageName(), layoutId);
		mId = notifyId;
		mNotifier = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes any earlier notification with this id so a fresh one is shown.
		mNotifier.cancel(notifyId);
		noti = new Notification(context.getApplicationInfo().icon, tickerText, System.currentTimeMillis());
		// The ongoing flag keeps the user from dismissing it; only close removes it.
		noti.flags = Notification.FLAG_ONGOING_EVENT;
		// Because the content view is this object, each setTextViewText or setProgressBar here
		// changes what the next notify shows.
		noti.contentView = this;
		
		noti.contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		mNotifier.notify(mId, noti);
	}
	
	public void reset(CharSequence tickerText){
		setTextViewText(android.R.id.text1, tickerText);
		setTextViewText(android.R.id.text2, "(0/?)");
		// Max 1 and progress 0 empty the bar while the total is still unknown, matching the
		// "(0/?)" text.
		setProgressBar(android.R.id.progress, 0, 1, false);
		
		mNotifier.notify(mId, noti);
	}
	
	/**
	 * Set text format to "(%d/%d)", current progress, total.
	 */
	public final void onNotify(long done, long total){
		// After close, late calls are ignored so a cancelled notification is not posted again.
		if(!closed){
			setTextViewText(android.R.id.text2, String.format("(%d/%d)", done, total));
			// Total is the bar's max and done its progress, both cast to int; done 3 and total 10
			// show "(3/10)" and a 30% bar.
			setProgressBar(android.R.id.progress, (int)total, (int)done, false);
			mNotifier.notify(mId, noti);
		}
	}

	@Override
	public final void close() {
		closed = true;
		mNotifier.cancel(mId);
	}
}
