package com.syrinor;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stubserver.Server;

/**
 * Starts the stand-in server, then the app under Robolectric, its host here (see StartApp).
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		Server server = Server.start();
		Result result;
		try {
			result = JUnitCore.runClasses(StartApp.class);
		} finally {
			server.stop();
		}
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
