/*
 * Assigns icons to file-chooser entries on a background worker thread. Callers queue NavObj
 * entries through add, which caps the queue at 250 and wakes the worker. The worker, started by
 * the constructor, takes entries first-in first-out through consume. It picks an icon by extension
 * or size, and otherwise tries to parse the file as impedance data under a 500 ms timer that
 * interrupts the worker if parsing stalls. The chosen label is handed to the entry through
 * MyExecuteLater, and all queue access synchronizes on the classifier.
 */
package myFileChooser;

import jalnobex.FileStuff;
import jalnobex.PreferencesMenu;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import utilities.L;
import utilities.MyExecuteLater;
import utilities.S;

public class FileClassifier
{
	ArrayList<NavObj> targets = new ArrayList<NavObj>();

	JLabel returnLabel(String name, ImageIcon img)
	{
		if (PreferencesMenu.logFileChooser.has())
			L.p(new StringBuilder("FileClassifier file:").append(name).append(" ").append(img).toString());
		return new JLabel(img);
	}

	/**
	 * Extensions are matched case-sensitively, so "SS" falls through; files over 50,000 bytes skip
	 * the parse attempt and get the plain file icon.
	 */
	JLabel classify(NavObj navObj) throws Exception // pick an icon from the extension, or by trying to read impedances
	{
		String name = navObj.file.getPath();
		final String ext = FileStuff.getExtension(name);
		if ("ss".equals(ext))
			return returnLabel(name, Icons.smithIcon);
		else if ("ssx".equals(ext))
			return returnLabel(name, Icons.smithIcon);
		else if ("ssn".equals(ext))
			return returnLabel(name, Icons.smithIcon);
		else if ("ssce".equals(ext))
			return returnLabel(name, Icons.ssceIcon);
		else if ("pdf".equals(ext))
			return returnLabel(name, Icons.fileIcon);
		else if ("jpg".equals(ext))
			return returnLabel(name, Icons.fileIcon);
		else if ("mov".equals(ext))
			return returnLabel(name, Icons.fileIcon);
		else if (navObj.file.length() > 50_000)
			return returnLabel(name, Icons.fileIcon);

		try
		{
			MyTimerTask timerTask = new MyTimerTask(Thread.currentThread(), name);
			Timer timer = new Timer("FileClassifier");
			// If the read takes longer than 500 ms, the task interrupts this thread; should the
			// read then throw, the catch below leads to the plain file icon.
			timer.schedule(timerTask, 500);
			Object rslt = FileStuff.readImpedancesFile(FileStuff.Errors.SILENT, navObj.file.getPath());
			timer.cancel();
			
			if (rslt != null)
			{
				return new JLabel(Icons.impedanceIcon);
			}
		} catch (Exception e)
		{
			System.out.println("caught exception in file stuff");
		}

		return returnLabel(name, Icons.fileIcon);
	}

	static L myL = new L();
	class MyTimerTask extends TimerTask
	{
		Thread thread;
		String name;
		
		public MyTimerTask(Thread t, String n)
		{
			thread = t;
			name = n;
		}

		@Override
		public void run()
		{
			if (thread != null)
			{
				L.p("File Classifier timed out on:",name);
				thread.interrupt();
			}
		}
	}

	S myS = new S();

	class MyRunnable extends Thread
	{
		public void run()
		{
			setName("FileClassifier");
			while (true)
			{
				NavObj navObj = consume();
				if (navObj != null)
					try
					{
						JLabel lbl = classify(navObj);
						MyExecuteLater.later("FileClassifier", () -> navObj.setIcon(lbl));
					} catch (Exception e)
					{
						navObj.setIcon(Icons.fileIcon);
					}
			}
		}
	}

	synchronized void restart()
	{
		targets.clear();
	}

	public synchronized void add(NavObj navObj)
	{
		// Entries beyond 250 pending are dropped without notice, but the worker is still notified.
		if (targets.size() < 250)
			targets.add(navObj);

		notify();
	}

	synchronized NavObj consume()
	{
		// Loops because wait can return without a new entry; an interrupt makes consume return
		// null, and the worker loop simply calls it again.
		while (targets.size() == 0)
		{
			try
			{
				wait();
			} catch (InterruptedException e)
			{
				return null;
			}
		}
		NavObj rval = targets.get(0);
		targets.remove(0);
		return rval;
	}

	public FileClassifier()
	{
		MyRunnable thread = new MyRunnable();
		thread.start();
	}
}
