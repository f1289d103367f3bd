/*
 * Runs NEC2 decks and keeps results keyed by the deck text. eval copies a cached result into the
 * task if there is one, runs a non-sweep task at once, or else queues each distinct sweep deck
 * once and grows a crew of worker threads. Workers poll the shared queue and run tasks on a remote
 * server, on their own daemon or through a local process. Each finished task is cached and removed
 * from the enqueued set, and a worker exits after 250 ms with no work. Callers pick up queued
 * results through the cache on a later eval.
 */
package nec2;

import jalnobex.GBL;
import jalnobex.PreferencesMenu;

import analyze.Driver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import utilities.MyExecuteLater;
import utilities.ProgressWheel;
import utilities.S;
import utilities.StreamPump;
import utilities.WarningFrame;

public class Workforce {
	/**
	 * Finished tasks keyed by deck source, read by eval and written by eval and every worker.
	 */
	static ConcurrentSoftHashMap<String,Task> cache = new ConcurrentSoftHashMap<String,Task>();

	public static void clearCaches() {
		NECSource.clearCaches();
		cache.clear();
	}

	static LinkedBlockingQueue<Task> queue = new LinkedBlockingQueue<Task>();
	/**
	 * Decks queued or in progress; keeps eval from queueing a deck twice and is the denominator in
	 * progress().
	 */
	static ConcurrentHashMap<String,String> enqueued = new ConcurrentHashMap<String,String>(300);
	static S myS = new S();
	/**
	 * Live workers: raised in manageCrew before each start, lowered as a worker leaves its loop.
	 */
	static AtomicInteger crewSize = new AtomicInteger(0);
	static AtomicInteger once = new AtomicInteger(0);
	/**
	 * Round-robin cursor into serverHosts, advanced only under the serverHosts lock.
	 */
	static int serverDemux = 0;


	static class RemoteConsumer extends Thread {
		int id;
		public RemoteConsumer(int n) throws IOException, InterruptedException{
			id = n;
		}
		@Override
		public void run() {
			// Leaves the loop when no task arrives within 250 ms, when the poll is interrupted, or
			// when no servers remain.
			while ( true ) {
				Task task = null;
				try {
					task = queue.poll(250,TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
				}
				if ( task == null ) {
					break;
				}
				ServerHost serverHost;
				synchronized ( serverHosts ) {
					if ( serverHosts.size() == 0 ) {
						GBL.updateChart("Missing server");
						break;
					}
					// Pre-increment then modulo spreads tasks over hosts; with 3 hosts the picks
					// run 1, 2, 0, 1.
					int index = ++serverDemux % (serverHosts.size());
					serverHost = serverHosts.get(index);
				}
				// A fresh connection per task: the deck text is sent, then the reply is read
				// through Execute.processResponse with the task.
				try (	Socket clientSocket = new Socket(serverHost.name, serverHost.port);
						InputStream fromProcess = clientSocket.getInputStream();
						PrintWriter out = new PrintWriter(clientSocket.getOutputStream(),true);)
				{
					out.println(task.necSource);
					out.flush();
					Log.p(5,"Running Remote");
					 try ( StreamPump toPS = new StreamPump(clientSocket.getOutputStream());
					       BufferedReader br = new BufferedReader(new InputStreamReader(fromProcess));) {
						 Execute.processResponse(toPS, br, task);
					 }
					 try {
						 progress();
					 } catch (NumberFormatException ne) {
						 S.e("NEC FAILURE: number format exception");
					 } finally {
						 if ( enqueued.get(task.necSource) == null )
							 S.p("not enqueued?");
						 cache.put(task.necSource,task);
						 enqueued.remove(task.necSource);
					 }
					 continue;
				} catch (UnknownHostException ue) {
					WarningFrame.addWarn("SimNEC Server '"+serverHost.name+"'","Refused Connection");
					pruneHosts(serverHost);
					enqueued.remove(task.necSource);
					continue;
				} catch (ConnectException ce) {
					WarningFrame.addWarn("SimNEC Server '"+serverHost.name+"'","Refused Connection");
					pruneHosts(serverHost);
					enqueued.remove(task.necSource);
					continue;
				}
				catch (IOException e) {
					e.printStackTrace();
					task.taskException = e;
					cache.put(task.necSource,task);
					enqueued.remove(task.necSource);
				}
				break;
			}
			crewSize.getAndDecrement();
		}

	}
	static void pruneHosts( ServerHost sh) {
		synchronized (serverHosts) {
			serverHosts.remove(sh);
		}
	}
	/**
	 * Builds an Execute for the current NEC command before each poll; on an empty queue it
	 * destroys that Execute's process, if any, and exits. An exception while running is recorded
	 * on the task, which is still cached, and ends the worker.
	 */
	static class OldLocalConsumer extends Thread {
		int id;
		public OldLocalConsumer(int n) throws Exception {
			id = n;
		}
		@Override
		public void run() {
			while ( true ) {
				try {
					Task task = null;
					Execute execute = new Execute(NEC2PortalDialog.safeNecCommand());
					task = queue.poll(250,TimeUnit.MILLISECONDS);
					if ( task == null ) {
						if ( execute.process != null )
							execute.process.destroy();
						break;
					}
					try {
						execute.execute(task,id);
						progress();
					} catch (NumberFormatException ne) {
						task.taskException = ne;
						break;
					} catch (Exception e) {
						task.taskException = e;
						break;
					} finally {
						if ( enqueued.get(task.necSource) == null )
							S.p("not enqueued?");
						cache.put(task.necSource,task);
						enqueued.remove(task.necSource);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (IOException e) {
					 e.printStackTrace();
				}
			}
			crewSize.getAndDecrement();
		}
	}

	/**
	 * Submissions made by daemon-backed workers.
	 */
	static AtomicInteger count = new AtomicInteger(0);
	/**
	 * Owns one NEC2Daemon for its whole run. Exceptions from submit are recorded on the task and
	 * rethrown to the outer handler, so the worker keeps polling, and the daemon is destroyed once
	 * the queue stays empty.
	 */
	static class NewLocalConsumer extends Thread {
		int id;
		public NewLocalConsumer(int n) throws IOException, InterruptedException {
			id = n;
		}
		@Override
		public void run() {
			NEC2Daemon daemon = null;
			try {
			 daemon = new NEC2Daemon();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			while (true) {
				try {
					Task task = null;
					task = queue.poll(250,TimeUnit.MILLISECONDS);
					if ( task == null )
						break;
					try {
						count.incrementAndGet();
						daemon.submit(task.necSource, task);
						progress();
					} catch (NumberFormatException ne) {
						task.taskException = ne;
						throw ne;
					} catch (Exception e) {
						task.taskException = e;
						throw e;
					} finally {
						if ( enqueued.get(task.necSource) == null )
							S.p("not enqueued?");
						cache.put(task.necSource,task);
						enqueued.remove(task.necSource);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			try {
				if ( daemon != null )
					daemon.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
			crewSize.getAndDecrement();
			return;
		}
	}

	static String lastSource = "";
	/**
	 * Serves immediate evals when the daemon preference is on, and is replaced on every 20th such
	 * call.
	 */
	static NEC2Daemon dedicatedDaemon = null;
	/**
	 * Counts evals that took the queue path, including those for a deck already queued.
	 */
	public static int NECCacheMisses = 0;
	static int daemonRestart = 0;

	static boolean eval( Task t ) throws Exception{
		// returns true when the results are available now, false when queued or no NEC command

		String necCmd = NEC2PortalDialog.safeNecCommand();
		if ( necCmd == null )
			return false;

		// A hit copies results from the cached task, so no NEC run happens.
		Task already = cache.get(t.necSource);
		if ( already != null ) {
			t.recoverResults(already);
			return true;
		}
		boolean immediate = ! t.forASweepPoint;
		// either use the dedicated daemon, restarted every 20 evals, or run NEC directly
		if ( immediate ) {
			if ( PreferencesMenu.nec2UseDaemon.has() ) {
				// Post-increment makes the first call and every 20th after it (0, 20, 40…) drop
				// the daemon, so a new one is built just below.
				if ( daemonRestart++ % 20 == 0 ){
					if ( dedicatedDaemon != null )
						dedicatedDaemon.destroy();
					dedicatedDaemon = null;
				}
				if ( dedicatedDaemon == null )
					dedicatedDaemon = new NEC2Daemon();
				try {
					dedicatedDaemon.submit(t.necSource, t);
				} catch (Exception e) {
					t.taskException = e;
					// the engine behind this daemon ended with the bad deck: start a new one next time
					dedicatedDaemon.destroy();
					dedicatedDaemon = null;
					throw e;
				}
			} else {
				Execute execute = new Execute(necCmd);
				execute.execute(t,-1);
			}
			// An exception recorded on the task discards the dedicated daemon.
			if ( t.taskException != null ) {
				S.e("had to restart immediate due to exception");
				dedicatedDaemon.destroy();
				dedicatedDaemon = null;
			}
			// The cache gets a new Task built from t, not the caller's object.
			Task nt = new Task(t);
			cache.put(t.necSource,nt);
			return true;
		}
		// put on the work queue and return, the caller knows to pick up the answer later     - via cache
		++ NECCacheMisses;
		// Only the first request for a deck is queued; repeats return false and wait for the
		// cache.
		if ( enqueued.get(t.necSource) == null ) {
			if ( Driver.queueWasRunningAtStart )
				S.p("enqueue when queue was running", GBL.getOperatingMHz());
			enqueued.put(t.necSource, t.necSource );
			queue.put( new Task(t));
			manageCrew();
		}
		return false;		// no answers right now
	}
	/**
	 * Prints where two strings first differ: i grows while the prefixes of length i match, so the
	 * mismatched character is the last one before the ">>>" marker. Nothing is printed if the
	 * shorter string contains no difference.
	 */
	static void walkingStringCompare(String a, String b) {

		if ( a == null ) {
			S.p("a is null");
		}else if ( b == null ) {
			S.p("b is null");
		} else if (a.equals("")) {
			S.p("a is empty");
		} else if (b.equals("")) {
			S.p("b is empty");
		}
		else {
			int i;
			for ( i = 0; i < a.length() && i < b.length();  ) {
				if (a.substring(0, i).equals(b.substring(0, i))) {
					++i;
				}
				else {
					int eola = a.indexOf("\n", i);
					int eolb = b.indexOf("\n", i);;
					S.p("MHz",GBL.getOperatingMHz());
					S.p("diffs at:",
							"\n    ", a.substring(0, i), ">>>", a.substring(i, eola),
							"\n    ", b.substring(0, i), ">>>", b.substring(i, eolb));
					return;
				}
			}
		}
	}

	public static void clearQueues() {
		enqueued.clear();
		queue.clear();
	}
	static void progress(){
		// Decks already taken by workers count as done: 10 enqueued with 4 still queued shows 1 -
		// 0.4 = 0.6 on the wheel.
		double den = enqueued.size() ;
		double fraction = (queue.size()/den) ;
		MyExecuteLater.later("NEC Crew", ()->ProgressWheel.setFraction(1,1.-fraction));
	}
	public static boolean isEmpty() {
		if ( queue.size() == 0 )
			return true;
		return false;
	}
	static int id = 0;
	static void manageCrew() throws Exception {
		// Starts workers until the live count reaches the smaller of the configured crew size and
		// the queue length; a crew of 4 with 2 queued tasks starts at most 2. Each worker's kind
		// is chosen at start: remote if any host is listed, else daemon-backed if that preference
		// is on, else a process per task.
		int need = Math.min(NEC2PortalDialog.getNECCrewSize(), queue.size());
		while ( crewSize.get() < need ) {
			++id;
			crewSize.getAndIncrement();
			if ( serverHosts.size() != 0 ) {
				RemoteConsumer c = new RemoteConsumer(id);
				c.start();
			} else if ( PreferencesMenu.nec2UseDaemon.has() ){
				NewLocalConsumer c = new NewLocalConsumer(id);
				c.start();
			} else {
				OldLocalConsumer c = new OldLocalConsumer(id);
				c.start();
			}
		}
	}
	static ArrayList<ServerHost> serverHosts = new ArrayList<ServerHost>();
	static class ServerHost{
		String name; int port;
		public ServerHost(String n, int p){name = n; port = p;}
	}
	/**
	 * Replaces the host list with whitespace-separated name or name:port entries, skipping those
	 * that start with # or //. A missing or non-numeric port takes the configured default, so
	 * "alpha:7000 beta" gives alpha on 7000 and beta on the default. Holding the lock keeps
	 * workers from picking a host during the rebuild.
	 */
	public static void processServerList(String text) {
		String[] parts = text.split("\\s+");
		synchronized (serverHosts) {
			serverHosts.clear();
			for ( String part : parts ) {
				if ( part.length() == 0 ) continue;
				char c0 = part.charAt(0);				// skip comments
				if (  c0 == '#')
					continue;
				if ( part.startsWith("//"))
					continue;

				int colon = part.indexOf(":");
				if ( colon < 0 )
					colon = part.length();
				String name = part.substring(0,colon);
				int port = NEC2PortalDialog.getServerPort();					// default port number 

				if ( colon < part.length() ) {
					try {
						port = Integer.valueOf(part.substring(colon+1));
					} catch (NumberFormatException e) {}
				}
				serverHosts.add(new ServerHost(name,port));
			}
		}
	}
}
