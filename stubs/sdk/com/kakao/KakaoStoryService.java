// Stand-in for the Kakao SDK 1.x KakaoStoryService: no Kakao server is called. The profile is the
// stand-in account's; uploaded files and posts are kept in UPLOADED and POSTED, which a test can read.
package com.kakao;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KakaoStoryService {
	/** The content of every uploaded file, in order. */
	public static final List<byte[]> UPLOADED = new CopyOnWriteArrayList<byte[]>();
	/** The parameters of every story posted, in order. */
	public static final List<Bundle> POSTED = new CopyOnWriteArrayList<Bundle>();

	public enum StoryType {
		PHOTO
	}

	public static void requestProfile(final KakaoStoryHttpResponseHandler<KakaoStoryProfile> handler) {
		answer(handler, new Answer<KakaoStoryProfile>() {
			@Override
			public KakaoStoryProfile get() {
				return new KakaoStoryProfile(Session.account("kakao.nickname"));
			}
		});
	}

	/** Answers one URL under the "kakao.story.upload" setting for each uploaded file. */
	public static void requestMultiUpload(final KakaoStoryHttpResponseHandler<String[]> handler, final List<File> files) {
		answer(handler, new Answer<String[]>() {
			@Override
			public String[] get() throws IOException {
				String[] urls = new String[files.size()];
				for (int i = 0; i < urls.length; i++) {
					UPLOADED.add(read(files.get(i)));
					urls[i] = Session.account("kakao.story.upload") + UPLOADED.size() + "_" + files.get(i).getName();
				}
				return urls;
			}
		});
	}

	public static void requestPost(StoryType type, final KakaoStoryHttpResponseHandler<MyStoryInfo> handler, final Bundle parameters) {
		answer(handler, new Answer<MyStoryInfo>() {
			@Override
			public MyStoryInfo get() {
				POSTED.add(new Bundle(parameters));
				return new MyStoryInfo(Session.account("kakao.id") + "." + POSTED.size());
			}
		});
	}

	private interface Answer<T> {
		T get() throws IOException;
	}

	// Calls the handler later on the main looper, as the SDK does once the server has answered.
	private static <T> void answer(final KakaoStoryHttpResponseHandler<T> handler, final Answer<T> answer) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!Session.isCurrentOpened()) {
					handler.onHttpSessionClosedFailure(new APIErrorResult("session is not opened"));
					return;
				}
				T result;
				try {
					result = answer.get();
				} catch (IOException e) {
					handler.onFailure(new APIErrorResult(e.toString()));
					return;
				}
				handler.onHttpSuccess(result);
			}
		});
	}

	private static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			byte[] content = new byte[(int) file.length()];
			int length = 0;
			while (length < content.length) {
				int n = in.read(content, length, content.length - length);
				if (n < 0) {
					break;
				}
				length += n;
			}
			return content;
		} finally {
			in.close();
		}
	}
}
