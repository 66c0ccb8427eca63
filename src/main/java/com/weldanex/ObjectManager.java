package com.weldanex;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads fields and calls methods of one object by reflection, private members included.
 */
public class ObjectManager {

	private final Object mTarget;

	public ObjectManager(Object target) {
		mTarget = target;
	}

	/**
	 * The field declared by the given class, made accessible.
	 */
	public static Field getField(Class<?> declaringClass, String name) {
		try {
			Field field = declaringClass.getDeclaredField(name);
			field.setAccessible(true);
			return field;
		} catch (NoSuchFieldException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(String name) {
		return (T) getValue(mTarget.getClass(), name);
	}

	@SuppressWarnings("unchecked")
	public <T> T getValue(Class<?> declaringClass, String name) {
		try {
			return (T) getField(declaringClass, name).get(mTarget);
		} catch (IllegalAccessException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/**
	 * Calls the method of that name and argument count declared by the given class.
	 */
	@SuppressWarnings("unchecked")
	public <T> T invoke(Class<?> declaringClass, String name, Object... args) {
		for (Method method : declaringClass.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
				method.setAccessible(true);
				try {
					return (T) method.invoke(mTarget, args);
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException(name, e);
				} catch (InvocationTargetException e) {
					throw new IllegalStateException(e.getCause());
				}
			}
		}
		throw new IllegalArgumentException(name);
	}
}
