/*
 * Talks a line-based text protocol to an instrument over TCP. The constructor connects on a
 * background thread and reports the outcome through OnDone. openSocket starts a reader thread that
 * loops on getALine, which fills the shared lines list, and getLine takes entries off that list
 * under its lock with a timeout. ping and startSweep each clear the list, send one command and
 * scan the replies, so lines left over from earlier commands never count as answers.
 */
package zalsanex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

import utilities.MyExecuteLater;
import utilities.S;

public class CommandStream {

interface OnDone {
    void onDone(String status);
}

interface FOfnull {
    void f();
}

String host;
int port;
Socket commandSocket;
InputStream inputStream;
OutputStream outputStream;
PrintWriter outputWriter;

String fileName;
ArrayList<String> lines = new ArrayList<String>();

// Reads one line from the device and queues it; CR is skipped, LF or NUL ends the line.
void getALine() throws IOException, InterruptedException {
    String line = null;
    while (true) {
        int b = inputStream.read();
        // End of stream surfaces as this exception, which ends the reader thread's loop in
        // openSocket.
        if (b == -1) {
            throw new InterruptedException("getALine");
        }

        if (b == '\r') {
            continue;
        }

        // A NUL ends a line like LF does, and a line ending with no characters queues "" rather
        // than null, so getLine callers do not take it for a timeout.
        if (b == '\n' || b == 0) {
            synchronized(lines) {
                lines.add(line == null ? "" : line);
                // Wakes a thread blocked in getLine's lines.wait, so it sees the new line before
                // its 100 ms slice runs out.
                lines.notify();
            }
            return;
        }

        if (line == null) {
            line = "";
        }

        // Each byte becomes one char in the range 0 to 255, so multi-byte text is not decoded.
        line += (char) ((b & 0xff));
    }
}

/**
 * Does nothing until the constructor replaces it with the caller's listener.
 */
OnDone onDone = (s) -> {
};

/**
 * Returns "OK" only when a whole reply line matches Error Code: 0, and skips every other line.
 * Each line gets its own 5000 ms wait, so a sweep can run as long as lines keep arriving. Any
 * exception returns its message instead.
 */
public String startSweep() {
    try {
        synchronized (lines) { lines.clear(); }
        PrintWriter pw = new PrintWriter(outputStream);
        pw.write("sweep s11 s21\r\n");
        pw.flush();
        do {
            String rslt = getLine(5000);
            if (rslt == null) {
                return("Read Timeout");
            }
            // The pattern accepts one or more whitespace characters between "Error Code:" and the
            // 0.
            if (rslt.matches("Error\\s+Code:\\s+0")) {
                return("OK");
            }
        } while(true);

    } catch (Exception e) {
        return(e.getMessage());
    }
}

static S myS = new S();
Thread incomingThread;

/**
 * A first reply starting with "online" becomes "Connected", and any other reply is returned
 * unchanged. No reply within 10000 ms gives "Read Timeout".
 */
public String ping() {
    synchronized(lines) { lines.clear(); }
    outputWriter.write("hardware?\n");
    outputWriter.flush();

    String rslt = getLine(10000);
    if (rslt == null) {
        rslt = "Read Timeout";
    }
    if (rslt.matches("online.*")) {
        rslt = "Connected";
    }
    return rslt;
}

/**
 * The connect call waits at most 2000 ms, and a read timeout of 0 makes reads block until data
 * arrives, the socket closes or the stream ends. inputStream is set before the reader thread
 * starts because the thread reads it at once. outputWriter must exist before ping uses it, and the
 * 1000 ms pause comes before that first ping.
 */
synchronized void openSocket() throws IOException {
    commandSocket = new Socket();
    InetAddress addr = InetAddress.getByName(host);
    InetSocketAddress sockaddr = new InetSocketAddress(addr, port);
    commandSocket.connect(sockaddr, 2000);
    commandSocket.setSoTimeout(0);
    inputStream = commandSocket.getInputStream();
    incomingThread = new Thread() {
        public void run() {
            try {
                while (true) {
                    getALine();
                }
            } catch (Exception e) {
            }
        }
    };
    incomingThread.start();
    outputStream = commandSocket.getOutputStream();
    outputWriter = new PrintWriter(outputStream);
    MyExecuteLater.safeSleep(1000);
    String rslt = ping();

    if (!rslt.equalsIgnoreCase("Connected")) {
        throw new IOException(new IOException(rslt));
    }
}

/**
 * Runs the action and swallows any exception it throws.
 */
void safely(FOfnull action) {
    try {
        action.f();
    } catch (Exception e) {
    }
}

// Waits up to timeout milliseconds for a queued line; null on timeout or interrupt.
String getLine(long timeout) {
    long start = System.currentTimeMillis();
    try {
        synchronized(lines) {
            for (; ;) {
                if (lines.size() != 0) {
                    break;
                }
                lines.wait(100);
                long now = System.currentTimeMillis();
                if (now - start > timeout) {
                    return null;
                }
            }

            if (lines.size() == 0) {
                return null;
            }

            String rval = lines.get(0);
            lines.remove(0);
            return rval;
        }
    } catch (InterruptedException e) {
        return null;
    }
}

/**
 * Returns before any connection exists. Later, on the connecting thread, the listener receives
 * "Connected" or the exception's message.
 */
public CommandStream(String hostAddress, int portNumber, OnDone listener) {
    host = hostAddress;
    port = portNumber;
    onDone = listener;
    Thread s = new Thread() {
        public void run() {
            try {
                openSocket();
                onDone.onDone("Connected");
            } catch (UnknownHostException e) {
                onDone.onDone(e.getMessage());
            } catch (IOException e) {
                onDone.onDone(e.getMessage());
            }
        }
    };
    s.start();
}

/**
 * Closing the socket makes the reader's blocked read fail, which ends its loop. If no socket was
 * made yet, the resulting exception is swallowed.
 */
public void close() { 
    try {
        if (incomingThread != null) {
            incomingThread.interrupt();
        }
        commandSocket.close();
    } catch (Exception e) {
    }
}

}
