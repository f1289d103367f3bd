/*
 * The constructor starts a background thread that runs call and stores its return value or thrown
 * exception in result. The thread then runs callBack on the Swing event thread through
 * invokeAndWait, and the callback should use getResult, which rethrows a stored exception. If
 * invokeAndWait fails, that exception replaces result and the callback runs on the worker thread
 * instead.
 */
package renvaVex;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import utilities.S;

public class ForkAndCallBack {
	/**
	 * Lets the anonymous Runnable pass the outer object to the callback.
	 */
	ForkAndCallBack self= this;
	public interface Call{ Object call();}
	public interface CallBack{void call(ForkAndCallBack fork);}
	Call call;
	Object arg;
	CallBack callBack;
	Object result;
	Object getResult() throws Exception{
		if(result instanceof Exception) throw (Exception)result;
		return result;
	}
	Runnable doCallBack = new Runnable() {
		@Override
		public void run() { callBack.call(self);}
	};
	static S myS = new S();
	Thread thread = new Thread() {
		public void run() {
			try {
				result = call.call();
			} catch (Exception e) {
				result = e;
			}
				try {
					SwingUtilities.invokeAndWait(doCallBack);
				} catch (InvocationTargetException | InterruptedException e) {
					result = e;
					callBack.call(self);
				}

		}
	};
	public ForkAndCallBack(Call c,CallBack cb) {
		call = c;
		callBack = cb;
		thread.start();
	}
}
