/*
 * Sets the static DEBUG flag at startup from the app's debuggable manifest flag. It keeps a
 * field-injection table keyed by field type, whose one entry fills Session fields with the active
 * Facebook session, creating and activating one if none exists. Analytics trackers are built on
 * first request per TrackerName and then reused from mTrackers.
 */
package com.syrinor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.MembersInjector;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import roboguice.application.RoboApplication;

public class SyrinorApp extends RoboApplication {

	public static boolean DEBUG;

	/**
	 * If the app's own package can't be found, the result stays false.
	 */
	private boolean isDebuggable(Context ctx) {
		boolean debuggable = false;

		PackageManager pm = ctx.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(ctx.getPackageName(), 0);
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			/*debuggable variable will remain false*/
		}

		Log.i("isDebuggable","isDebuggable"+String.valueOf(debuggable));
		return debuggable;

	}
	@Override
	public void onCreate() {
		super.onCreate();
		// DEBUG reads false until this line runs.
		DEBUG = isDebuggable(this);

	}
    /**
     * Writes a value into one field of an instance; AppInjector calls it after making the field
     * accessible.
     */
    interface Setter {
        void set(Field f, Object instance) throws IllegalAccessException;
    }
	
    class AppInjector<T> implements MembersInjector<T> {

        Field f;
        Setter setter;

        AppInjector(Field f, Setter setter) {
            this.f = f;
            this.setter = setter;
        }

        public void injectMembers(T t) {
            try {
                // Made accessible first so private fields can be written; a refused write becomes
                // an unchecked RuntimeException.
                f.setAccessible(true);
                setter.set(f, t);
            } catch (IllegalAccessException e) {
                throw new RuntimeException();
            }
        }
    }

    /**
     * createMemberInjector looks setters up by field.getType(), so a field matches only when its
     * declared class is exactly the key.
     */
    private Map<Class, Setter> memberInjectors = new HashMap<Class, Setter>() {
        {
            put(com.facebook.Session.class, new Setter() {
                public void set(Field f, Object instance) throws IllegalAccessException {
                    Session session = Session.getActiveSession();
                    if (session == null) {
                        session = newSession();
                    }
                    f.set(instance, session);
                }
            });
        }
    };
    
    /**
     * Making the new session active lets the next Session lookup reuse it instead of creating
     * another.
     */
    Session newSession() {
        Session session = new Session(SyrinorApp.this);
        Log.i("Facebook Session", "newSession: ");
        Session.setActiveSession(session);
        return session;
    }

    private <T> MembersInjector<T> createMemberInjector(Field field) {
        Setter setter = memberInjectors.get(field.getType());
        return new AppInjector<T>(field, setter);
    }
	
	public static int GENERAL_TRACKER = 0;
	private static final String PROPERTY_ID = "UA-00000000-0";

	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so two threads asking for the same name can't each build a tracker. The first
	 * call per name creates it, and ECOMMERCE_TRACKER takes the else branch.
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = null;
			if (trackerId == TrackerName.APP_TRACKER){
				t = analytics.newTracker(PROPERTY_ID);
			}
			else if (trackerId == TrackerName.GLOBAL_TRACKER){
				t = analytics.newTracker(R.xml.global_tracker);
			}
			else {
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			}
			// Each new tracker has advertising-ID collection switched on before it is cached.
			t.enableAdvertisingIdCollection(true);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}

}
