/*
 * Turns incoming GCM push messages into notifications, toasts or a popup activity. onMessage reads
 * the payload extras, stops if notifications are switched off, and dispatches on the gcm_type
 * extra. In each branch a client bound through onBind gets the intent first, and a true reply from
 * it suppresses all local display. Otherwise a generate method downloads the sender's icon, scales
 * it and posts a notification whose sound and vibration follow preferences. The pref field is
 * shared state: onMessage assigns it and the generate methods read it, so they must run after it.
 */
package com.syrinor;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMBaseIntentService;
import com.syrinor.activity.Main_;
import com.syrinor.activity.MessagePopup;
import com.syrinor.activity.PostingItem;
import com.syrinor.activity.Storyroom_;
import com.syrinor.activity.Talk_;
import com.syrinor.gcm.GCMUtils;
import com.syrinor.gcm.IMessageConnection;
import com.syrinor.gcm.IReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import syrinor.android.DrawableManager;

public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * The no-argument constructor passes SENDER_ID to the base class as the sender id.
	 */
	public GCMIntentService() {
		this(SENDER_ID);
	}

	public GCMIntentService(String senderId) {
		super(senderId);
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		// Logs the registration id only when GCMUtils.register reports success; a false result
		// passes silently.
		if (GCMUtils.register(context, regId)) {
			Util.log(getClass(), "registered: " + regId);
		}
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		Util.log(getClass(), "unregistered: %s", registrationId);
	}

	@Override
	protected void onError(Context context, String errorId) {
		Util.log(getClass(), "error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Util.log(getClass(), "recoverable error: " + errorId);
		// Returns the base class's decision unchanged; only the logging is added here.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		// total is the number of pending messages the server reports it discarded; it is only
		// logged before deferring to the base class.
		Util.log(getClass(), "deleted messages: " + total);
		super.onDeletedMessages(context, total);
	}

	/**
	 * Keys of the push payload's extras. The id, name, icon, message and sticker keys are also
	 * reused when building intents for the chat room and the popup, where the id travels as a long
	 * instead of a string.
	 */
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_USER_NAME = "user_name";
	public static final String EXTRA_USER_ICON = "user_icon";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_STICKER = "sticker";
	public static final String EXTRA_REPLIER = "replier";
	public static final String EXTRA_MENTIONER = "mentioner";
	public static final String EXTRA_GCM_TYPE = "gcm_type";

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Reassigned on every message because the generate methods read this field instead of
		// taking the preferences as an argument.
		pref = PreferenceManager.getDefaultSharedPreferences(context);
		Util.log(getClass(), "onMessage: intent=" + intent);
		String name = intent.getStringExtra(EXTRA_USER_NAME);
		String icon = intent.getStringExtra(EXTRA_USER_ICON);
		String msg = intent.getStringExtra(EXTRA_MESSAGE);
		String sticker = intent.getStringExtra(EXTRA_STICKER);
		String replier = intent.getStringExtra(EXTRA_REPLIER);
		String mentioner = intent.getStringExtra(EXTRA_MENTIONER);
		String type = intent.getStringExtra(EXTRA_GCM_TYPE);
		// The id extra arrives as a string and must be a decimal number; Long.parseLong throws on
		// null or non-numeric text, before any preference check runs.
		long id = Long.parseLong(intent.getStringExtra(EXTRA_ID));
		// The logging happens before the master switch below, so payloads are logged even when
		// notifications are disabled.
		Util.log(getClass(), "name " + name);
		Util.log(getClass(), "icon " + icon);
		Util.log(getClass(), "msg " + msg);
		Util.log(getClass(), "sticker " + sticker);
		Util.log(getClass(), "replier " + replier);
		Util.log(getClass(), "mentioner " + mentioner);
		Util.log(getClass(), "type " + type);
		Util.log(getClass(), "id " + id);

		// Master switch, true when never set; when it is off nothing is shown for any type.
		if (!pref.getBoolean(context.getString(R.string.key_notification_use),
				true)) {
			return;
		}
		// Each comparison is made on the constant and ignores case, so a missing type matches no
		// branch and the message is dropped without any display.
		if (TYPE_MESSAGE.equalsIgnoreCase(type)) {
			// A bound client sees the raw intent first. Returning true means it has handled the
			// message, so no notification, toast or popup follows. A RemoteException is printed
			// and the message falls through to local display.
			if (mReceiver != null) {
				try {
					if (mReceiver.receiveMessage(intent)) {
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			// The notification is posted before the popup decision, so a toast or popup comes in
			// addition to it, not in place of it.
			generateMessageNotification(context, id, name, icon, msg);
			if (pref.getBoolean(
					context.getString(R.string.key_notification_popup), true)) {
				// Screen on gives a toast. Screen off gives the popup activity only when the
				// sleep-mode preference, true by default, also allows it. Example: popup on,
				// screen off, sleep-mode off gives the notification alone.
				if (isScreenOn(context)) {
					generateMessageToast(context, name, icon, msg, sticker);
				} else if (pref.getBoolean(context
						.getString(R.string.key_notification_popup_in_sleep_mode),
						true)) {
					generateMessagePopup(context, id, name, icon, msg, sticker);
				}
			}

		} else if (TYPE_COMMENT.equalsIgnoreCase(type)) {
			if (mReceiver != null) {
				try {
					if (mReceiver.receiveMessage(intent)) {
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if (pref.getBoolean(
					context.getString(R.string.key_notification_comment), true)) {
				// A non-null replier extra selects the in-my-story wording; otherwise the comment
				// is treated as a mention of the user.
				generateCommentNotification(context, id, name, icon,
						(replier != null) ? REPLY_IN_MY_STORY
								: REPLY_MENTION_USER);
			}
		} else if (TYPE_WRITING_IN_MY_STORY.equalsIgnoreCase(type)) {
			if (mReceiver != null) {
				try {
					if (mReceiver.receiveMessage(intent)) {
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if (pref.getBoolean(
					context.getString(R.string.key_notification_story), true)) {
				generateWritingInMyStoryNotification(context, id, name, icon);
			}
		} else if (TYPE_ADD_FOLLOWING.equalsIgnoreCase(type)
				|| TYPE_ADD_FRIEND.equalsIgnoreCase(type)) {
			if (mReceiver != null) {
				try {
					if (mReceiver.receiveMessage(intent)) {
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if (pref.getBoolean(
					context.getString(R.string.key_notification_add_friend),
					true)) {
				// Both add_friend and add_following share one preference switch and one method,
				// which picks the wording from type.
				generateFriendNotification(context, id, name, icon, type);
			}
		} else if (TYPE_VISIT_MY_STORY_ROOM.equalsIgnoreCase(type)
				|| TYPE_COMPLIMENT_MY_STORY.equalsIgnoreCase(type)) {
			if (mReceiver != null) {
				try {
					if (mReceiver.receiveMessage(intent)) {
						return;
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			if (pref.getBoolean(
					context.getString(R.string.key_notification_visit_my_story_room_and_compliment_my_story),
					true)) {
				// Visits and compliments share one preference switch but use different messages,
				// targets and notification ids.
				if (TYPE_VISIT_MY_STORY_ROOM.equalsIgnoreCase(type)) {
					generateVisitMyStoryRoom(context, id, name, icon, type);
				} else {
					generateComplimentMyStory(context, id, name, icon, type);
				}
			}
		}
	}

	public static final int RESULT_DISPLAYED = 0x2f010101;
	/**
	 * Notification ids pair with a tag in NotificationManager.notify. Messages use a fixed tag, so
	 * each new one replaces the last, while the other kinds use the item id as tag, so each id
	 * gets its own entry and a repeat replaces it.
	 */
	public static final int NOTIFICATION_MESSAGE_ID = 1;
	public static final int NOTIFICATION_COMMENT_ID = 2;
	public static final int NOTIFICATION_ADD_TO_FRIEND_ID = 3;
	public static final int NOTIFICATION_VISIT_MY_STORY_ROOM = 4;
	public static final int NOTIFICATION_COMPLIMENT_MY_STORY = 5;

	/**
	 * Android vibration patterns alternate off and on durations in milliseconds: start at once,
	 * vibrate 500 ms, then pause 100 ms.
	 */
	private static final long[] NOTIFICATION_VIBRATE_PATTERN = {
			0, 500, 100 };

	/**
	 * If the sender icon cannot be downloaded or decoded, including a null or malformed URL, no
	 * notification is posted at all.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void generateMessageNotification(Context context, long postingId,
			String name, String icon, String msg) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent;
		// A positive id opens that chat room. Zero or a negative id opens the main screen instead.
		if (postingId > 0) {
			// CLEAR_TOP with SINGLE_TOP reuses a chat screen already in the task, clearing
			// anything above it, instead of stacking a second one.
			intent = Talk_.intent(context).get();
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(EXTRA_ID, postingId);
		} else {
			intent = Main_.intent(context).flags(
					Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
		}

		Bitmap largeIcon;
		// The download blocks the calling thread; try-with-resources closes the stream on success
		// and on failure.
		try (InputStream in = new URL(icon).openConnection().getInputStream()) {
			largeIcon = BitmapFactory.decodeStream(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// decodeStream returns null for data it cannot decode, and that case also posts nothing.
		if (largeIcon == null) {
			return;
		}
		int height, width;
		// From Honeycomb on, the platform's large-icon dimensions are used; older releases fall
		// back to Util.toIntDIP(64) for both sides.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Resources res = context.getResources();
			height = (int) res
					.getDimension(android.R.dimen.notification_large_icon_height);
			width = (int) res
					.getDimension(android.R.dimen.notification_large_icon_width);
		} else {
			Util util = new Util(context);
			height = util.toIntDIP(64);
			width = util.toIntDIP(64);
		}

		// createScaledBitmap stretches the icon to exactly width by height without keeping its
		// aspect ratio, and filter false means nearest-neighbour sampling. Auto-cancel removes the
		// notification once it is tapped.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setLargeIcon(
						Bitmap.createScaledBitmap(largeIcon, width, height,
								false))
				.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
				.setContentTitle(name).setContentText(msg)
				.setWhen(System.currentTimeMillis()).setTicker(msg);
		// Request code 0 is shared by every message notification. FLAG_UPDATE_CURRENT gives a
		// matching earlier PendingIntent this intent's extras, so tapping opens the room of the
		// newest message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// Sound defaults to off and vibration to on when these preferences were never set.
		if (pref.getBoolean(context.getString(R.string.key_notification_sound),
				false)) {
			mBuilder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		if (pref.getBoolean(
				context.getString(R.string.key_notification_vibrate), true)) {
			mBuilder.setVibrate(NOTIFICATION_VIBRATE_PATTERN);
		}
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.getNotification();
		// The fixed tag "message" with NOTIFICATION_MESSAGE_ID keeps at most one message
		// notification visible; a new message replaces the previous one.
		nm.notify("message", NOTIFICATION_MESSAGE_ID, notification);
	}

	private void generateMessagePopup(Context context, long id, String name,
			String icon, String msg, String sticker) {
		// Carries the same fields the toast shows, plus the id as a long.
		Intent i = new Intent(context, MessagePopup.class);
		// NEW_TASK is required when an activity is started from a service context instead of from
		// an activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra(EXTRA_ID, id);
		i.putExtra(EXTRA_USER_NAME, name);
		i.putExtra(EXTRA_MESSAGE, msg);
		i.putExtra(EXTRA_USER_ICON, icon);
		i.putExtra(EXTRA_STICKER, sticker);
		context.startActivity(i);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
	private boolean isScreenOn(Context context) {
		PowerManager powerManager = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// isInteractive exists from API 20 on; older releases use isScreenOn. The TargetApi
		// annotation silences the lint check for the newer call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			return powerManager.isInteractive();
		} else {
			return powerManager.isScreenOn();
		}
	}

	private void generateMessageToast(final Context context, final String name,
			final String icon, final String msg, final String sticker) {
		// Inflating views and showing a Toast need a thread with a Looper, so all the work is
		// posted to a Handler on the main Looper.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout rl = (RelativeLayout) View.inflate(context,
						R.layout.message_toast, null);
				ImageView iconView = (ImageView) rl
						.findViewById(android.R.id.icon);
				ImageView stickerView = (ImageView) rl
						.findViewById(R.id.picture);
				TextView nameView = (TextView) rl.findViewById(R.id.name);
				TextView messageView = (TextView) rl.findViewById(R.id.message);
				new DrawableManager(iconView).load(icon);
				// With a sticker, the sticker image is shown and the text view is hidden; its text
				// is still set below but stays invisible. Without a sticker the layout's own
				// visibilities apply.
				if (sticker != null) {
					new DrawableManager(stickerView).load(sticker);
					stickerView.setVisibility(View.VISIBLE);
					messageView.setVisibility(View.GONE);
				}
				nameView.setText(name);
				messageView.setText(msg);

				Toast toast = new Toast(context);
				// Places the toast centred horizontally near the top, 200 pixels down.
				toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 200);
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(rl);
				toast.show();
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void generateCommentNotification(Context context, long id,
			String name, String icon, String type) {
		String msg;
		// Here type is one of the two REPLY_ constants chosen in onMessage, not a GCM type;
		// anything other than REPLY_IN_MY_STORY gets the mention wording.
		if (type.equals(REPLY_IN_MY_STORY)) {
			msg = getString(R.string.posting_commented_in_my_story, name);
		} else {
			msg = getString(R.string.posting_commented_to_mention_user, name);
		}
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = PostingItem.createIntent(context, id);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bitmap largeIcon;
		try (InputStream in = new URL(icon).openConnection().getInputStream()) {
			largeIcon = BitmapFactory.decodeStream(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (largeIcon == null) {
			return;
		}
		int height, width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Resources res = context.getResources();
			height = (int) res
					.getDimension(android.R.dimen.notification_large_icon_height);
			width = (int) res
					.getDimension(android.R.dimen.notification_large_icon_width);
		} else {
			Util util = new Util(context);
			height = util.toIntDIP(64);
			width = util.toIntDIP(64);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setLargeIcon(
						Bitmap.createScaledBitmap(largeIcon, width, height,
								false))
				.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
				.setContentTitle(name).setContentText(msg)
				.setWhen(System.currentTimeMillis()).setTicker(msg);
		// The request code is the id truncated to int, which keeps pending intents for different
		// postings apart. Ids that differ only above bit 31 collide: 4294967297 and 1 both give 1.
		// Flags 0 means a matching existing PendingIntent is reused with its old extras.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) id, intent, 0);
		if (pref.getBoolean(context.getString(R.string.key_notification_sound),
				false)) {
			mBuilder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		if (pref.getBoolean(
				context.getString(R.string.key_notification_vibrate), true)) {
			mBuilder.setVibrate(NOTIFICATION_VIBRATE_PATTERN);
		}
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.getNotification();
		// Tagged by id, so each posting keeps its own comment notification and a later comment on
		// the same posting replaces it.
		nm.notify(Long.toString(id), NOTIFICATION_COMMENT_ID, notification);
	}

	/**
	 * Internal subtypes that onMessage passes to generateCommentNotification; the TYPE_ constants
	 * below are the values matched against the gcm_type extra.
	 */
	private static final String REPLY_IN_MY_STORY = "reply_in_my_story";
	private static final String REPLY_MENTION_USER = "reply_mention_user";
	public static final String TYPE_MESSAGE = "talkroom_message";
	public static final String TYPE_COMMENT = "posting_reply";
	public static final String TYPE_ADD_FRIEND = "add_friend";
	public static final String TYPE_VISIT_MY_STORY_ROOM = "visit_my_story_room";
	public static final String TYPE_ADD_FOLLOWING = "add_following";
	public static final String TYPE_WRITING_IN_MY_STORY = "writing_in_my_story";
	public static final String TYPE_COMPLIMENT_MY_STORY = "compliment_my_story";
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void generateWritingInMyStoryNotification(Context context,
			long postId, String name, String icon) {
		String msg = context
				.getString(R.string.message_post_my_story_room, name);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Opens the posting for postId, as comment notifications do.
		Intent intent = PostingItem.createIntent(context, postId);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		Bitmap largeIcon;
		try (InputStream in = new URL(icon).openConnection().getInputStream()) {
			largeIcon = BitmapFactory.decodeStream(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (largeIcon == null) {
			return;
		}
		int height, width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Resources res = context.getResources();
			height = (int) res
					.getDimension(android.R.dimen.notification_large_icon_height);
			width = (int) res
					.getDimension(android.R.dimen.notification_large_icon_width);
		} else {
			Util util = new Util(context);
			height = util.toIntDIP(64);
			width = util.toIntDIP(64);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setLargeIcon(
						Bitmap.createScaledBitmap(largeIcon, width, height,
								false))
				.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
				.setContentTitle(name).setContentText(msg)
				.setWhen(System.currentTimeMillis()).setTicker(msg);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) postId, intent, 0);
		if (pref.getBoolean(context.getString(R.string.key_notification_sound),
				false)) {
			mBuilder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		if (pref.getBoolean(
				context.getString(R.string.key_notification_vibrate), true)) {
			mBuilder.setVibrate(NOTIFICATION_VIBRATE_PATTERN);
		}
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.getNotification();
		// Uses NOTIFICATION_COMMENT_ID with the id tag, the same pair as comment notifications, so
		// a comment notification and this one for the same id replace each other.
		nm.notify(Long.toString(postId), NOTIFICATION_COMMENT_ID, notification);

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void generateFriendNotification(Context context, long id,
			String name, String icon, String type) {
		// add_friend, in any case, picks the mutual-friend wording; any other type, which from
		// onMessage is add_following, gets the fan wording.
		String msg = getString(
				type.equalsIgnoreCase(TYPE_ADD_FRIEND) ? R.string.be_friend_mutual
						: R.string.be_friend_fan, name);
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Here id is used as the story room owner's id and name as the owner's name, not as a
		// posting id.
		Intent intent = Storyroom_.intent(context).ownerId(id).ownerName(name)
				.flags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP).get();
		Bitmap largeIcon;
		try (InputStream in = new URL(icon).openConnection().getInputStream()) {
			largeIcon = BitmapFactory.decodeStream(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (largeIcon == null) {
			return;
		}
		int height, width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Resources res = context.getResources();
			height = (int) res
					.getDimension(android.R.dimen.notification_large_icon_height);
			width = (int) res
					.getDimension(android.R.dimen.notification_large_icon_width);
		} else {
			Util util = new Util(context);
			height = util.toIntDIP(64);
			width = util.toIntDIP(64);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setLargeIcon(
						Bitmap.createScaledBitmap(largeIcon, width, height,
								false))
				.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
				.setContentTitle(name).setContentText(msg)
				.setWhen(System.currentTimeMillis()).setTicker(msg);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) id, intent, 0);
		if (pref.getBoolean(context.getString(R.string.key_notification_sound),
				false)) {
			mBuilder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		if (pref.getBoolean(
				context.getString(R.string.key_notification_vibrate), true)) {
			mBuilder.setVibrate(NOTIFICATION_VIBRATE_PATTERN);
		}
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.getNotification();
		// A separate notification id keeps friend notifications from replacing comment or message
		// ones; tags still keep different ids apart.
		nm.notify(Long.toString(id), NOTIFICATION_ADD_TO_FRIEND_ID,
				notification);
	}

	private void generateVisitMyStoryRoom(Context context, long id,
			String name, String icon, String type) {
		String msg = getString(R.string.message_notification_visited_my_story_room, name);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Visit notifications open the story room for id, as friend notifications do.
		Intent intent = Storyroom_.intent(context).ownerId(id).ownerName(name)
				.flags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP).get();

		Bitmap largeIcon;
		try (InputStream in = new URL(icon).openConnection().getInputStream()) {
			largeIcon = BitmapFactory.decodeStream(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (largeIcon == null) {
			return;
		}
		int height, width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Resources res = context.getResources();
			height = (int) res
					.getDimension(android.R.dimen.notification_large_icon_height);
			width = (int) res
					.getDimension(android.R.dimen.notification_large_icon_width);
		} else {
			Util util = new Util(context);
			height = util.toIntDIP(64);
			width = util.toIntDIP(64);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setLargeIcon(
						Bitmap.createScaledBitmap(largeIcon, width, height,
								false))
				.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
				.setContentTitle(name).setContentText(msg)
				.setWhen(System.currentTimeMillis()).setTicker(msg);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) id, intent, 0);
		if (pref.getBoolean(context.getString(R.string.key_notification_sound),
				false)) {
			mBuilder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		if (pref.getBoolean(
				context.getString(R.string.key_notification_vibrate), true)) {
			mBuilder.setVibrate(NOTIFICATION_VIBRATE_PATTERN);
		}
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.getNotification();
		// NOTIFICATION_VISIT_MY_STORY_ROOM keeps visits apart from friend notifications that carry
		// the same id.
		nm.notify(Long.toString(id), NOTIFICATION_VISIT_MY_STORY_ROOM,
				notification);
	}

	/**
	 * Set by clients through the binder returned from onBind. It is null until one calls
	 * setReceiver, and a later call, even with null, replaces the earlier receiver.
	 */
	protected IReceiver mReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		Util.log(getClass(), "binded.");
		// Each bind gets a new stub, but every stub writes the same field, so the most recent
		// setReceiver call wins across all clients.
		return new IMessageConnection.Stub() {
			@Override
			public void setReceiver(IReceiver receiver)
					throws RemoteException {
				mReceiver = receiver;
			}
		};
	}

	/**
	 * The default shared preferences; null until the first onMessage assigns them.
	 */
	private SharedPreferences pref;

	private void generateComplimentMyStory(Context context, long id,
			String name, String icon, String type) {
		Util.log(getClass(), "generateComplimentMyStory ///////////");
		String msg = getString(R.string.message_notification_compliment_my_story, name);

		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Compliments open the posting for id instead of a story room.
		Intent intent = PostingItem.createIntent(context, id);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);

		Bitmap largeIcon;
		try (InputStream in = new URL(icon).openConnection().getInputStream()) {
			largeIcon = BitmapFactory.decodeStream(in);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		if (largeIcon == null) {
			return;
		}
		int height, width;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			Resources res = context.getResources();
			height = (int) res
					.getDimension(android.R.dimen.notification_large_icon_height);
			width = (int) res
					.getDimension(android.R.dimen.notification_large_icon_width);
		} else {
			Util util = new Util(context);
			height = util.toIntDIP(64);
			width = util.toIntDIP(64);
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setLargeIcon(
						Bitmap.createScaledBitmap(largeIcon, width, height,
								false))
				.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true)
				.setContentTitle(name).setContentText(msg)
				.setWhen(System.currentTimeMillis()).setTicker(msg);
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				(int) id, intent, 0);
		if (pref.getBoolean(context.getString(R.string.key_notification_sound),
				false)) {
			mBuilder.setSound(RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		}
		if (pref.getBoolean(
				context.getString(R.string.key_notification_vibrate), true)) {
			mBuilder.setVibrate(NOTIFICATION_VIBRATE_PATTERN);
		}
		mBuilder.setContentIntent(contentIntent);
		Notification notification = mBuilder.getNotification();
		nm.notify(Long.toString(id), NOTIFICATION_COMPLIMENT_MY_STORY,
				notification);
	}

}
