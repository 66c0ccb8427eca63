/*
 * Registers the device for push messages and sends the resulting token to the app's own server.
 * register(Context) checks the device and manifest, then reads the stored token. If there is no
 * token, it asks GCMRegistrar to register. If there is one, it runs register(Context, String)
 * inside a Task to send the token again. That method posts the token to the "User" API, retrying
 * with a doubling wait, and marks the device as registered on the server once a post gets through.
 */
package com.syrinor.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.syrinor.PGObject;
import com.syrinor.Util;

import java.io.IOException;

import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

import syrinor.android.Task;

public class GCMUtils {
    private static void log(String format, Object...args){
    	Util.log(GCMUtils.class, format, args);
    }
	
	/**
	 * Three attempts in total, with waits of 1000 ms and then 2000 ms between them; there is no
	 * wait after the last attempt.
	 */
	private static final int MAX_ATTEMPTS = 3;
    private static final int BACKOFF_MILLI_SECONDS = 1000;
	
	/**
	 * Any exception from the checks or from registering is printed and swallowed, so the caller
	 * never sees a failure.
	 */
	public static void register(final Context context) {
		try {
			GCMRegistrar.checkDevice(context);
			GCMRegistrar.checkManifest(context);
			
			final String regId = GCMRegistrar.getRegistrationId(context);
			log("getRegistrationId: %s", regId);
			
			// A null or empty token is treated as not yet registered.
			if (regId == null || "".equals(regId)) {
				//未注册 -> 注册
				GCMRegistrar.register(context, "YOUR_GCM_SENDER_ID");
			}else{
				//已注册 -> 再次发送到PeopleGate服务器完成注册
				new Task<Object>() {
					@Override protected void progress(Object... params) throws Throwable {
						register(context, regId);
					}
				}.execute();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Register this account/device pair within the server.
	 * 设置标记，表明设备已注册，并记录发送到了服务器
	 */
	public static boolean register(final Context context, String regId) {
		log("registering device: regId=" + regId);
		
		long backoff = BACKOFF_MILLI_SECONDS;
		
		// Trace: attempt 1 fails and sleeps 1000 ms, then backoff becomes 2000; attempt 2 fails
		// and sleeps 2000 ms; attempt 3 fails, breaks out, and the method returns false. Only an
		// IOException leads to a retry.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			log("Attempt #" + i + " to register");
			
			try {
				PGObject data = new PGObject("token", regId);
				HttpPost post = Util.httpPost(Util.getApiUrl("User"), data);
				Util util = new Util(context);
				JSONObject response = util.executeForJSON(post);
				log("postRegisterId. response: %s, regId: %s", response, regId);
				
				// The response body is only logged and not inspected, so any call that completes
				// without an IOException counts as success.
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true;
			}catch (IOException e) {
				log("Failed to register on attempt " + i, e);
				if (i == MAX_ATTEMPTS) break;
				try {
					log("Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				}catch (InterruptedException e1) {
					log("Thread interrupted: abort remaining retries!");
					// Re-setting the interrupt flag lets code further up the stack still see the
					// interruption after retries are abandoned.
					Thread.currentThread().interrupt();
					return false;
				}
				// increase backoff exponentially
				backoff *= 2;
			}// end try-catch
		}// end for
		
		return false;//例外情况退出循环，未正常返回
	}
}
