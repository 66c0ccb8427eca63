// Stand-in for the Facebook SDK 3.x SessionLoginBehavior (sign-in is not rebuilt).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
