/*
 * Runs callbacks on the Swing event thread: later queues one and returns, invokeAndWait blocks
 * until it has run, and callAndWait builds on invokeAndWait to return a value.
 */
package utilities;

import jalnobex.PreferencesMenu;
import jalnobex.SimNEC;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class MyExecuteLater {
	public static interface CallStub {
		public Object call();
		
	}
	public static interface RunStub {
		public void runStub();
		
	}
	public static void later(String who, final RunStub runStub) {
		if(PreferencesMenu.debugExecuteLater.has())
			S.p("ExecuteLater queued by:",who);
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				if(PreferencesMenu.debugExecuteLater.has())
					S.p("ExecuteLater for:",who);
				runStub.runStub();
				
			}
			
		});
	}
	public static void safeSleep(int millis) {
		// An interrupt is swallowed, so the sleep may end early with no sign.
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			
		}
		
	}
	public static void invokeAndWait(final RunStub runStub) throws InvocationTargetException, InterruptedException {
		// On SimNEC.awtThread the stub runs inline instead of being queued and waited on.
		if(Thread.currentThread().equals(SimNEC.awtThread))
			runStub.runStub();
		else {
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					runStub.runStub();
				}
	
				
			};
			SwingUtilities.invokeAndWait(runnable);
		}
		
	}
	public static Object callAndWait(final CallStub callStub) throws InvocationTargetException, InterruptedException {
		// A one-element array lets the lambda store its result, because a captured local must be
		// effectively final.
		final Object[] result = new Object[1];
		MyExecuteLater.invokeAndWait(()-> {
			result[0]= callStub.call();
		});
		return result[0];
	}
	
	
}
