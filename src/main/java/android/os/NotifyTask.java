package android.os;

import android.text.format.DateUtils;

import syrinor.android.Task;
import syrinor.java.Invoker;

public abstract class NotifyTask extends Task<Object> {
	private long progress = 0;
	private final long lMax;
	private Invoker mListener;
	
	/**
	 * Notify task periodically reads the progress of its job with 'getProgress'
	 * and calls the listener with the current progress and the total count.
	 * The task cancels itself once the progress reaches the total count.
	 * 
	 * @param max Total count
	 * @param listener Listener method listen notify event. In this method, you MUST receive 'long' params on first and second.
	 */
	public NotifyTask(long max, Invoker listener){
		lMax = max;
		mListener = listener;
		
		setPeriod(DateUtils.SECOND_IN_MILLIS);
	}
	
	protected abstract long getProgress();
	
	@Override
	public final void progress(Object... param){
		progress = getProgress();
		if(mListener != null)
			mListener.invoke(progress, lMax);
		
		// Stops only when progress equals lMax exactly.
		if(progress == lMax){
			cancel(true);
		}
	}
}
