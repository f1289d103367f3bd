/*
 * Runs one external command as a child process and exposes it to the interpreter through a
 * Dictionary of named entries: a derived "status" entry, the "ins", "outs" and "errs" arrays, and
 * the process object itself. The constructor writes the initial lines to stdin and then starts
 * three threads. Two threads read stdout and stderr line by line and append the tokens to outs and
 * errs. The third thread writes queued entries of ins to stdin. The ins monitor coordinates that
 * thread, a pending "close" request and the end of both outputs.
 */
package interp;

import interfaces.FOfV;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import storage.Memory;
import storage.Storage;

import utilities.S;
import utilities.WarningFrame;

public class AnvilProcess {
	/**
	 * Named entries the interpreter sees; writing "status" goes through setStatus.
	 */
	Dictionary dict ;
	Process process;
	String command;
	BufferedWriter writer;
	BufferedReader stdOutput;
	BufferedReader stdError;
	AnArray ins  = new AnArray();
	AnArray outs = new AnArray();
	AnArray errs = new AnArray();
	/**
	 * Starts as "running" and becomes null if the process could not be launched.
	 */
	String status = "running";
	/**
	 * Guarded by the ins monitor: inputEnded is set when the stdin thread exits, and outputsEnded
	 * once both output readers have finished.
	 */
	boolean inputEnded, outputsEnded;
	
	synchronized Object getStatus()
	{
		return status;
	}
	
	/**
	 * Once "done", requests are ignored. "kill" closes stdin and destroys the process. "close"
	 * waits until the queue is drained or the stdin thread has stopped, then flushes and closes
	 * stdin. Any other value leaves the status unchanged.
	 */
	synchronized Object setStatus(Object v)
	{
		if("done".equals(status))return status;
		if("kill".equals(v))
		{
			try { writer.close(); } catch(IOException e) { }
			status = "aborting";
			process.destroy(); 
		}
		else if("close".equals(v))
		{
			// wait until all pending input has been written before closing stdin
			try {
				// The stdin thread notifies ins after each removal and when it ends, so this wait
				// ends once every queued entry has been taken or the stdin thread has stopped.
				synchronized(ins)
				{
					while(ins.size() != 0 && !inputEnded) ins.wait();
				}
				writer.flush();
				writer.close(); 
			} 
			catch(IOException e) { }
			catch (InterruptedException e) { }
			// An interrupted wait or an I/O error while closing still ends in "closing".
			status = "closing";
		}
		return status;
	}
	
	Thread stdOutputProcessor, stdErrorProcessor, stdInputProcessor;
	
    /**
     * Starts a new thread that runs func.f() once and returns it.
     */
    Thread spawn(FOfV func)
    {
    	Thread rval = new Thread()
    		{
    			public void run()
    			{
    				func.f();
    			}
    		};
    	rval.start();
    	return rval;
    }
    
	/**
	 * cmd is handed to ProcessBuilder as a single element, so it names one program with no
	 * separate arguments. If launching or writing the initial input throws IOException, status
	 * becomes null and no threads start.
	 */
	public AnvilProcess(String cmd, ArrayList<String> inp)
	{
		command = cmd;
		dict = new Dictionary();
		dict.add(Storage.makeDerived(null,"status",(e)->getStatus(), 
				                                 (e,v)->setStatus(v)));
		dict.add(new Memory("ins",ins));
		// Wakes the stdin thread whenever input is queued.
		ins.addChangeListener(ce -> { synchronized(ins) { ins.notifyAll(); } });
		dict.add(new Memory("outs",outs));
		dict.add(new Memory("errs",errs));
		dict.add(new Memory("process",this));
		
		try {
			ProcessBuilder pb = new ProcessBuilder(cmd);
			String wd = System.getProperty("user.dir");
			File wdir = new File(wd); 
			// A missing directory is only reported; the start is still attempted.
			if (!wdir.exists()) S.p("file doesn't exist:" + wdir.getAbsolutePath());
			pb.directory(wdir);
	
			process = pb.start();
			stdOutput =  new BufferedReader(new InputStreamReader(process.getInputStream()));
			stdError = new BufferedReader(new InputStreamReader(process.getErrorStream()));
			OutputStream  stdin   = process.getOutputStream ();
			writer =  new BufferedWriter(new OutputStreamWriter(stdin));
			for(String s : inp) { writer.write(s); writer.write("\n"); }
			
			writer.flush();
	
			// Threads start only after the initial lines are flushed, so queued ins entries are
			// written after them.
			stdOutputProcessor = spawn(()->processStdOutput());
			stdErrorProcessor  = spawn(()->processStdError());
			stdInputProcessor = spawn(()->processStdInput());
		} catch (IOException e) {
			status = null;
		}
		
	}
	static final S myS = new S();	
	
	/**
	 * Reads until end of stream and then closes the reader. Each line is tokenized on its own,
	 * with a character class matching a comma, any whitespace or a plus sign. Each token becomes
	 * one element of acc, appended under acc's lock. An I/O error prints a stack trace and ends
	 * the reader.
	 */
	void processOutputs(String name,BufferedReader reader, AnArray acc)
	{
		ArrayList<String> lines = new ArrayList<String>();
		while(true)
		{
			try {
				String s = reader.readLine();
				if(null == s) { try { reader.close(); return; } catch (IOException e) { return; } }
				if(null != s)
				{
					lines.clear();
					lines.add(s);
					AnArray outArray = BuiltIns.tokenizeLines(lines,"[,\\s+]");
					for(Storage st : outArray) { synchronized(acc) { acc.add(new Storage[] { st }); } }
				}
			} catch (IOException e) { e.printStackTrace(); return; }
		}
		
	}
	
	void processStdOutput()
	{
		processOutputs("stdout", stdOutput, outs);
		// Whichever reader finishes second finds the other null, so it marks the process done and
		// wakes the stdin thread so it can exit.
		synchronized(this) { stdOutput = null; if(null == stdError) { status = "done"; synchronized(ins) { outputsEnded = true; ins.notifyAll(); } } }
	}
	
	void processStdError()
	{	
		processOutputs("stderr",stdError, errs);
		synchronized(this) { stdError = null; if(null == stdOutput) { status = "done"; synchronized(ins) { outputsEnded = true; ins.notifyAll(); } } }
	}
	
	/**
	 * The finally block sets inputEnded on every exit, so a pending "close" never waits on a
	 * stopped thread.
	 */
	void processStdInput()
	{	
		try {
			while(true)
			{
				// Blocks until input is queued (ending once both output streams have ended), takes
				// the oldest entry, and wakes a pending "close". Only arrays of tokens are written;
				// anything else raises a warning and is dropped.
				synchronized(ins) { while(ins.size() == 0) { if(outputsEnded) return; ins.wait(); } Storage st = ins.remove(0); ins.notify(); Object val = st.get(null);
					if(val instanceof AnArray) 
					{
						ArrayList<String> stuff = BuiltIns.untokenizeLines((AnArray)val, null);
						for(String s : stuff) { writer.write(s); writer.write("\n"); }
					}
					else
					WarningFrame.addWarn("Process:" + command, "Expected array of tokens"); 
					writer.flush();
				}
			}
		} catch (InterruptedException e) {
			S.e("Anvil process interrupted:" + command ); return;
		} catch (IOException e) { WarningFrame.addWarn("Anvil Process:" + command, "IO failure:" + e.getMessage()); return; }
		finally { synchronized(ins) { inputEnded = true; ins.notifyAll(); } }
	}
	
	/**
	 * For example "running:ls".
	 */
	@Override
	public String toString()
	{
		return status + ":" + command;
	}
}
