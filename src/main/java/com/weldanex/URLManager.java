/*
 * Performs HTTP requests on one fixed URL: text bodies, form posts, DELETE, size and date headers,
 * and file downloads with optional resume. Each request opens a fresh connection through
 * openConnection, and the text-returning paths end in getContent, which copies the body into a
 * StringWriteStream and disconnects. The static methods change JVM-wide HttpsURLConnection
 * defaults, so they affect every HTTPS connection opened afterwards. EasySSLSocketFactory serves
 * the Apache HTTP client with a TLS context that trusts a given key store.
 */
package com.weldanex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class URLManager {
	/**
	 * Built once at class load, where null managers select the platform defaults; a failure here
	 * is only printed.
	 */
	private static SSLContext sslContext;
	/**
	 * Read before useDefaultTrust replaces the default, so its wrapper delegates to the platform
	 * verifier instead of to itself.
	 */
	private static final HostnameVerifier platformHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	static {
		try {
			sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, new SecureRandom());
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	/**
	 * As an inner class it downloads the enclosing manager's URL, and cancel interrupts the thread
	 * that download records.
	 */
	public class FileDownloader implements Closeable{
		private Thread thread;

		public void cancel(){
			if(thread != null)
				thread.interrupt();
		}

		@Override
		public void close() {

		}

		protected void onStartDownload(){}

		protected void onDownloaded(File savedFile){}

		public void download(File saveToFile, boolean resume) throws FileNotFoundException, IOException{
			thread = Thread.currentThread();
			HttpURLConnection conn = openConnection();
			try{
				if(resume){
					long startByte = saveToFile.length();
					// Connecting returns the server's size, or -1 if unknown, and a local file of
					// exactly that size counts as complete.
					if(conn.getContentLength() == startByte)
						return;
					// A connection that has already been sent cannot take new headers, so a second
					// one carries the Range header. Example: 1000 bytes on disk give bytes=1000-.
					if(startByte != 0){
						conn.disconnect();
						conn = openConnection();
						// request only the bytes not yet on disk
						conn.setRequestProperty("Range", "bytes=" + startByte + "-");
					}
				}
				// appends only where the server sent just the missing part
				WriteStream.FileWriteStream ws = new WriteStream.FileWriteStream(saveToFile, resume && conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL);
				// On a 200 reply to a Range request the file is rewritten with the whole body
				// rather than appended to.
				try{
					onStartDownload();
					ws.fromInputStream(conn.getInputStream());
					// fromInputStream has already flushed, so the file holds the full body here
					// although ws is closed later.
					onDownloaded(saveToFile);
				}finally{
					//noinspection ThrowFromFinallyBlock
					ws.close();
				}
			}finally{
				conn.disconnect();
				close();
			}
		}
	}

	/**
	 * Keeps the hostname verifier from useDefaultTrust but replaces its socket factory with one
	 * that uses the key store as client keys, unlocked with pass, and as the only trust source. On
	 * a security error the useDefaultTrust defaults stay in place.
	 */
	public static void loadKeystore(KeyStore keystore, char[] pass) {
		useDefaultTrust();
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keystore, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");

			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keystore);

			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
		}catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	protected void closeHttpConnection(HttpURLConnection conn){
		conn.disconnect();
	}

	public String getContent() throws IOException{
		return getContent(this.<HttpURLConnection>openConnection());
	}
	/**
	 * Responses of 400 and above are read from the error stream, so server error pages come back
	 * as text rather than as an exception. The text is decoded in the platform default charset.
	 */
	private String getContent(HttpURLConnection conn) throws IOException{
		InputStream is;
		if(conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST)
			is = conn.getInputStream();
		else
			is = conn.getErrorStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		WriteStream.StringWriteStream ws = new WriteStream.StringWriteStream();
		try{
			ws.fromInputStream(bis);
			return ws.toString();
		}finally{
			is.close();
			bis.close();
			ws.close();

			closeHttpConnection(conn);
		}
	}

	private final URL mUrl;

	public URLManager(URL url){
		mUrl = url;
	}

	public URLManager(String url) throws MalformedURLException{
		this(new URL(url));
	}

	@SuppressWarnings("unchecked")
	public <T extends URLConnection> T openConnection() throws IOException{
		return (T) mUrl.openConnection();
	}

	/**
	 * Sends its own request, and -1 means either that there was no length header or that opening
	 * failed.
	 */
	public final int getContentLength(){
		try{
			HttpURLConnection conn = this.<HttpURLConnection>openConnection();
			try{
				return conn.getContentLength();
			}finally{
				closeHttpConnection(conn);
			}
		}catch(IOException e){
			return -1;
		}
	}

	public final long getLastModified(){
		try{
			HttpURLConnection conn = this.<HttpURLConnection>openConnection();
			try{
				return conn.getLastModified();
			}finally{
				closeHttpConnection(conn);
			}
		}catch(IOException e){
			return -1;
		}
	}

	public final <T extends URLConnection> T openPostConnection(Map<String, ?> params) throws IOException{
		return openPostConnection(params.entrySet());
	}

	/**
	 * setDoOutput makes HttpURLConnection send a POST. Entries with null values are dropped, keys
	 * go in as given and values are URL-encoded as UTF-8, so a=1, b=null, c="x y" gives a=1&c=x+y.
	 * Null params send an empty body, and the caller reads the response.
	 */
	public final <T extends URLConnection> T openPostConnection(Iterable<? extends Map.Entry<String,?>> params) throws IOException{
        URLConnection conn = openConnection();
		conn.setDoInput(true);
		conn.setDoOutput(true);
		StringBuilder sb = null;
		if(params != null)
		for (Map.Entry<String, ?> entry : params) {
			Object value = entry.getValue();
			if(value != null){
				if(sb == null)
					sb = new StringBuilder();
				else
					sb.append('&');
				sb.append(entry.getKey())
				    .append('=')
				    .append(URLEncoder.encode(value.toString(), "UTF-8"));
			}
		}

		if(sb == null)
			sb = new StringBuilder();

		BufferedOutputStream bos = new BufferedOutputStream(conn.getOutputStream());
		bos.write(sb.toString().getBytes());
		bos.flush();

		//noinspection unchecked
		return (T) conn;
	}

	public final String post(Iterable<? extends Map.Entry<String, ?>> params) throws IOException{
		return getContent(this.<HttpURLConnection>openPostConnection(params));
	}

	public String post(Map<String, ?> params) throws IOException {
		return post(params == null ? null : params.entrySet());
	}

	public String delete() throws IOException{
		HttpURLConnection conn = this.<HttpURLConnection>openConnection();
		conn.setRequestMethod("DELETE");
		return getContent(conn);
	}

	/**
	 * Connections created before this call keep the defaults they captured.
	 */
	public static void useDefaultTrust() {
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			@Override
			public boolean verify(String hostname, SSLSession session) {
				return platformHostnameVerifier.verify(hostname, session);
			}
		});
		HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
	}

	public void downloadFile(File saveToFile) throws IOException{
		(new FileDownloader()).download(saveToFile, false);
	}

	/**
	 * Trust comes only from the given key store, and with null key managers no client certificate
	 * is offered.
	 */
	public static class EasySSLSocketFactory extends SSLSocketFactory {
		private final SSLContext context;

		public EasySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);
			context = SSLContext.getInstance("TLS");
			context.init(null, tmf.getTrustManagers(), new SecureRandom());
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
								   boolean autoClose) throws IOException, UnknownHostException {
			SSLSocket sslSocket = (SSLSocket) context.getSocketFactory().createSocket(socket, host,
					port, autoClose);
			// Throws an IOException on a name mismatch, so only a verified socket is returned.
			getHostnameVerifier().verify(host, sslSocket);
			return sslSocket;
		}

		@Override
		public Socket createSocket() throws IOException {
			return context.getSocketFactory().createSocket();
		}

	}

	public URL getURL() {
		return mUrl;
	}
}
