/*
 * Empty shadows replace Robolectric's tab shadows so the framework's own tab code runs, and the
 * LocalActivityManager shadow builds each tab's activity once through an ActivityController, kept
 * in a map by tab id. When TabHost asks for a tab, the shadow pauses the child shown before,
 * creates the new child if its id is new, and resumes it only while the parent is resumed. The
 * parent's dispatchResume and dispatchPause set that flag and pass the change on to the current
 * child, so a child's resume and pause follow both tab switches and the parent's lifecycle.
 */
package com.syrinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * Tabs whose contents are activities, as Android runs them. Robolectric's own shadows of the tab
 * classes only record the tabs, so these let TabHost, TabSpec, ActivityGroup and TabActivity run
 * their own code, and start each tab's activity, as a child of the tab activity, with
 * Robolectric's activity controller. Listed in robolectric.properties.
 */
public class RealTabs {

	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Activities {
		@RealObject private LocalActivityManager real;
		/**
		 * Controllers by tab id. No entry is ever removed, so going back to a tab reuses its
		 * activity instead of building a new one.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
		private String currentId;
		/**
		 * Set by the last dispatchResume or dispatchPause. A newly shown child is resumed only
		 * when this is true.
		 */
		private boolean parentResumed;
		/**
		 * True while the current child has been resumed and not paused since. This keeps resume
		 * and pause from being sent twice to the same child.
		 */
		private boolean currentResumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) throws Exception {
			ActivityController<? extends Activity> controller = started.get(id);
			// The old child is paused before the new one is created, so at most one child is
			// resumed. For example, with tab "a" resumed, startActivity("b") pauses a, creates b,
			// then resumes b if the parent is resumed.
			if (currentId != null && !id.equals(currentId))
				pauseCurrent();
			if (controller == null) {
				Activity child = Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class).newInstance();
				// The manager's parent activity is read from its private mParent field and set as
				// the child's parent.
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				shadowOf(child).setParent(parent);
				controller = ActivityController.of(child, intent);
				// As LocalActivityManager does: a child window has no title of its own.
				child.getWindow().setContainer(parent.getWindow());
				// No saved state is passed. Resume is left to resumeCurrent, which runs only when
				// the parent is resumed.
				controller.create().start().postCreate(null);
				started.put(id, controller);
			}
			// For an id already in the map the intent is not read, and the cached activity is
			// shown as it is.
			currentId = id;
			if (parentResumed)
				resumeCurrent();
			return controller.get().getWindow();
		}

		private void resumeCurrent() {
			if (currentId != null && !currentResumed) {
				started.get(currentId).resume();
				currentResumed = true;
			}
		}

		private void pauseCurrent() {
			if (currentId != null && currentResumed) {
				started.get(currentId).pause();
				currentResumed = false;
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null until the first startActivity.
			return currentId == null ? null : started.get(currentId).get();
		}

		@Implementation
		protected String getCurrentId() {
			return currentId;
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}

		/**
		 * Saved state is not used, in line with saveInstanceState returning null.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			parentResumed = true;
			resumeCurrent();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			parentResumed = false;
			pauseCurrent();
		}

		@Implementation
		protected void dispatchStop() {
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
		}
	}
}
