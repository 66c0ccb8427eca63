/*
 * A `Dialog` base that gets Guice injection from the hosting activity's injector, including the
 * `ActivityManager` `am`. After every `setContentView` it fills `@InjectById` fields of subclasses
 * with the matching views.
 */
package com.syrinor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.syrinor.R;

import java.lang.reflect.Field;

import syrinor.android.ActivityManager;
import syrinor.android.InjectById;

import roboguice.inject.ContextScope;
import roboguice.inject.InjectorProvider;

public class RoboDialog extends Dialog {
	@Inject
	ActivityManager am;

	public RoboDialog(Activity context) {
		super(context, R.style.Theme_Dialog_NoTitleBar);
		// The activity passed in must implement `InjectorProvider`; otherwise this cast throws.
		Injector injector = ((InjectorProvider) context).getInjector();
		ContextScope scope = injector.getInstance(ContextScope.class);
		// Injection runs inside the activity's context scope, and the `finally` block exits the
		// scope even if injection fails.
		scope.enter(context);
		try {
			injector.injectMembers(this);
		} finally {
			scope.exit(context);
		}
	}

	@SuppressWarnings("unchecked")
	public <V> V getView(int id) {
		return (V) findViewById(id);
	}

	/**
	 * Walks from the runtime class up to, but not including, `RoboDialog`, so fields declared in
	 * every subclass level are filled. Fields are set without `setAccessible`, so they must be
	 * reachable from this class, like `ProfileDialog`'s package-private ones; otherwise the
	 * `IllegalAccessException` is rethrown unchecked.
	 */
	private void injectViews() {
		Class<?> c = getClass();
		while (c != RoboDialog.class) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(InjectById.class)) {
					try {
						field.set(this, findViewById(field.getAnnotation(InjectById.class).value()));
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					}
				}
			}
			c = c.getSuperclass();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// Views must exist before `injectViews` looks them up, so the `super` call comes first in
		// each overload.
		super.setContentView(layoutResID);
		injectViews();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		injectViews();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		injectViews();
	}
}
