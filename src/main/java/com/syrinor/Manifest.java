/*
 * Names the app's own permission for receiving cloud-to-device messages.
 */
package com.syrinor;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.syrinor.permission.C2D_MESSAGE";
	}
}
