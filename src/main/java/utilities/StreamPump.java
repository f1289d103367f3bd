/*
 * Moves text from callers' threads to an output stream on a background thread that starts as soon
 * as the object is built. print and println append to a shared queue under the object lock and
 * wake the pump; run drains the queue, flushing after each pass, until close has cleared transfer
 * and the queue is empty.
 */
package utilities;

import java.io.Closeable;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.LinkedList;

public class StreamPump extends Thread implements Closeable {
    /**
     * volatile so the pump thread sees close() clearing it.
     */
    volatile boolean transfer = true;
    PrintStream  outStream;
    LinkedList<String>  queue = new LinkedList<String>();
    public StreamPump(OutputStream os) {
        outStream = new PrintStream(os);
        start();
    }

    public synchronized void print(String s) {
        queue.add(s);
        notify();
    }
    
    public synchronized void println(String s) {
        queue.add(s);
        queue.add("\n");
        notify();
    }
    
    /**
     * Clears transfer, waits until the pump has written what is queued, then closes the stream.
     */
    public void close() {
        transfer = false;
        try { join(); } catch (InterruptedException e) { }
        outStream.close();
    }
    
    synchronized String get() {
        try {
            // Waits at most 10 ms, so run can recheck transfer even when no notify arrives;
            // returns null when nothing is queued.
            if(queue.size() == 0) wait(10);
            if(queue.size()==0) return null;
            return queue.remove();
        } catch (InterruptedException e) { 
            S.p(" streamPump get interrupted");
        }
        return null;
    }
    public void run() { 

        while(transfer || queue.size() != 0) {
            String str = get();
            if(str!=null) outStream.print(str);
            outStream.flush();
        }
    }
    
    
    public static void main(String...args) {
        PrintStream stream = System.err;
        StreamPump pump = new StreamPump(stream);
        pump.print("this is");
        pump.print(" a ");
        pump.println(" test");
        MyExecuteLater.safeSleep(5000);
        pump.close();
    }

 
    
}
