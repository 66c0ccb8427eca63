/*
 * Broadcast receiver that calls the subclass's onPause when playback should stop. That happens
 * when the phone state is anything but idle, when a music service command asks to pause, or when
 * the dedicated pause action arrives. The constructor registers the three actions and their
 * handlers on an ActionFilter, and regist registers this receiver with that filter. Delivery then
 * dispatches by action.
 */
package weldanex.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

abstract public class MediaEnvironmentReceiver extends BroadcastReceiver {

	public static final String CMDNAME = "command";
	public static final String CMDNEXT = "next";
	public static final String CMDPAUSE = "pause";
	public static final String CMDPREVIOUS = "previous";
	public static final String CMDSTOP = "stop";
	public static final String CMDTOGGLEPAUSE = "togglepause";
	public static final String PAUSE_ACTION = "com.android.music.musicservicecommand.pause";
	public static final String SERVICECMD = "com.android.music.musicservicecommand";


	private Context mContext;
	private ActionFilter mFilter;

	public MediaEnvironmentReceiver(Context context) {
		this(context, new ActionFilter());
	}
	/**
	 * Actions already on the given filter are kept, so a caller can add its own handlers beside
	 * the pause ones.
	 */
	public MediaEnvironmentReceiver(Context context, ActionFilter baseFilter) {
		mContext = context;

		baseFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED, new ActionFilter.OnActionListener() {
			public void onAction(Context context, Intent intent) {
				// Ringing or an active call, that is any state other than idle, pauses; a return
				// to idle does nothing.
				if(!TelephonyManager.EXTRA_STATE_IDLE.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE)))
					onPause();
			}
		});

		baseFilter.addAction(MediaEnvironmentReceiver.SERVICECMD, new ActionFilter.OnActionListener() {
			public void onAction(Context context, Intent intent) {
				String cmd = intent.getStringExtra(MediaEnvironmentReceiver.CMDNAME);
				// Other commands, such as next or stop, are ignored.
				if (MediaEnvironmentReceiver.CMDPAUSE.equals(cmd)) {
					onPause();
				}
			}
		});
		baseFilter.addAction(MediaEnvironmentReceiver.PAUSE_ACTION, new ActionFilter.OnActionListener() {
			public void onAction(Context context, Intent intent) {
				onPause();
			}
		});
		mFilter = baseFilter;
	}

	final public void onReceive(Context context, Intent intent) {
		// Intents aimed explicitly at this app's own package are skipped; broadcasts with no
		// package set still pass.
		if (context.getPackageName().equals(intent.getPackage())) return;

		mFilter.onReceive(context, intent);
	}
	public void regist(){
		mContext.registerReceiver(this, mFilter);
	}

	protected abstract void onPause();
}
