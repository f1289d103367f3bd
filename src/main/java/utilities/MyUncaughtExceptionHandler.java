/*
 * Handles a thread's uncaught exception by writing its stack trace to stderr and a crash log file.
 * It then shows a dialog naming the files to save and exits with status 1. The log file is opened,
 * and emptied, when the handler is built. If it cannot be created, the handler still reports to
 * stderr only.
 */
package utilities;

import jalnobex.GBL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import javax.swing.JOptionPane;

public class MyUncaughtExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {
	
	
	PrintStream logFileStream;
	
	/**
	 * These names are read from SimNECLocale once, when the handler is created, before the
	 * constructor body runs.
	 */
	String lastSimNECCircuitName = SimNECLocale.getLastCircuitFileName() ;

	String logFileName = SimNECLocale.getCrashFileName();
	String preferencesFileName = SimNECLocale.getPreferencesFileName();
	
	public MyUncaughtExceptionHandler() {
		super();
		
		File file = new File(logFileName);
		try {
			FileOutputStream fos = new FileOutputStream(file);
			this.logFileStream = new PrintStream(fos);
		} catch (FileNotFoundException e) {
			System.out.println("can't create log file:"+file.getAbsolutePath());
			
		}
	}

	@Override
	public void uncaughtException(Thread aThread, Throwable aThrowable) {
	
			println("caught Exception:\n" + getStackTrace(aThrowable));
			// The log is flushed and closed before the modal dialog and exit, so the trace is on
			// disk even if the user never dismisses it.
			if (this.logFileStream != null) {
				this.logFileStream.flush();
				this.logFileStream.close();
			}
			
			JOptionPane.showMessageDialog(GBL.theFrame, 
					"\n Please save '"+ this.logFileName+"' and " +
					"\n '"+ this.preferencesFileName + "' and"+
					"\n '"+ this.lastSimNECCircuitName + "'," +
					"\n any load files you were using," +
					"\n and any .ssn file you were trying to load"+
					"\n and send them to me at maintainer@mail.example"+
					"\n"+
					"\n If the problem persists you may have to delete" +
					"\n the " +this.lastSimNECCircuitName +" file"+
					"\n and/or the " + 
					SimNECLocale.getPreferencesFileName() + " file",
					
					"Internal Error",JOptionPane.ERROR_MESSAGE,null);

			System.exit(1);
			
			
	}

	/**
	 * Printing into a StringWriter captures the same text as a console trace, causes included.
	 */
	private String getStackTrace(Throwable aThrowable) {
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.toString();
	}
	public void println(String what) {
		System.err.println(what);
		if (this.logFileStream == null)
			return; // log file could not be created
		this.logFileStream.println(what);
		this.logFileStream.flush();
	}
}
