/*
 * Background job built on AsyncTask that runs a hook once or repeatedly off the UI thread, then
 * reports success or failure on the UI thread. doInBackground waits the optional delay and calls
 * progress once or, when a period is set, in a loop until cancelled; any error thrown becomes the
 * task result. onPostExecute then runs the completion hook, sends any error to the exception
 * handler and calls onClose, which cancellation also reaches.
 */
package syrinor.android;

import android.os.AsyncTask;

import syrinor.java.Invoker;

public class Task<Param> extends AsyncTask<Param, Object, Throwable> {

	/**
	 * Defaults to this task's own onException; the name-only Invoker lookup finds it even though
	 * it takes a Throwable.
	 */
	private Invoker fOnException;
	private long 	delay = 0;
	/**
	 * A negative period means run once; zero or more means repeat with that many milliseconds of
	 * sleep between runs.
	 */
	private long	period = -1;

	public Task() {
		fOnException = new Invoker(this, "onException");
	}

	@Override
	final protected Throwable doInBackground(Param... params) {
		try {
			if(delay > 0) Thread.sleep(delay);

			if(period < 0){
				progress(params);
			}
			else{
				while(!isCancelled()){
					progress(params);
					Thread.sleep(period);
				}
			}
			return null;
		} catch (InterruptedException e) {
			return null;
		} catch (Throwable e) {
			// Errors raised after cancellation are dropped so they are not reported.
			if(isCancelled()) return null;
			return e;
		}
	}
	@Override
	final protected void onPostExecute(Throwable result) {
		// A cancelled task gets onCancelled instead and must not run the completion hook.
		if(isCancelled()) return;

		if(result == null){
			try {
				onPostExecute();
			} catch (Throwable e) {
				result = e;
			}
		}
		if(result != null) fOnException.invoke(result);
		onClose();
	}

	@Override
	protected void onCancelled() {
		onClose();
	}

	public void onClose() {
	}

	public void onException(Throwable t) {
		t.printStackTrace();
	}

	public void onPostExecute() throws Throwable {
	}

	protected void progress(Param... params) throws Throwable {
	}

	public Task setDelay(long miliSec){
		delay = miliSec;
		return this;
	}

	public Task setOnException(Invoker onException) {
		fOnException = onException;
		return this;
	}

	public Task setOnException(Object receiver, String name) {
		return setOnException(new Invoker(receiver, name));
	}

	public Task setPeriod(long miliSec){
		period = miliSec;
		return this;
	}

	/**
	 * Chained setters must come before this, since an AsyncTask may be executed only once.
	 * Example: setDelay(1000).setPeriod(500).start() waits one second, then runs progress every
	 * half second until cancelled.
	 */
	public Task start() {
		execute();
		return this;
	}

}
