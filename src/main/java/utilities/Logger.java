/*
 * Level-filtered logger that writes messages to a file named through the locale path and mirrors
 * every character to standard output. On each call a callback supplies the current threshold, and
 * messages above it are dropped. p writes a date stamp, indentation by the level, the
 * space-separated arguments and a newline. A shutdown hook closes the file stream if one was
 * opened.
 */
package utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Date;

public class Logger {
    String name = "log";
    PrintStream logStream = System.out;

    public interface GetLevel {
        public int getLevel();
    }
    
    /**
     * Threshold supplier used when none is given; 0 admits only level-0 messages.
     */
    GetLevel getLevel = ()->{return 0;}; // default handler.

    public Logger(
            String n,
            GetLevel getTheLevel) {
        getLevel = getTheLevel;
        name = n;
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                if (logStream != System.out) {
                    logStream.close();
                }
            }
        }));
    }
    
    
    public void p(int level, Object... args) {
        if(!doit(level))return;
        Date date = new Date();
        dangle(level, date.toString(), " ");
        indent(level);
        if (dangle(level, args))
            put(level, "\n");
    }

    /**
     * Example: with a threshold of 2, levels 0 to 2 are written and level 3 is dropped.
     */
    boolean doit(int level) {
        int logLevel = getLevel.getLevel();
        if (level <= logLevel)
            return true;
        return false;
    }
    
    /**
     * Opens the file on first output. If opening fails, the stream stays System.out, so the next
     * write tries again.
     */
    void ensure() {
        if (logStream == System.out) {
            File vnaLogFile = new File(SimNECLocale.getLocalePathTo(name));
            try {
                logStream = new PrintStream(vnaLogFile);
            } catch (FileNotFoundException e1) {
                e1.printStackTrace();
                logStream = System.out;
            }
        }
    }

    public boolean dangle(int level, Object... args) {
        // Returns false when filtered, which lets p skip the trailing newline.
        if(!doit(level)) return false;
        String prefix = "";
        for (Object obj : args) {
            put(level, prefix + obj);
            prefix = " ";
        }
        logStream.flush();
        System.out.flush();
        return true;
    }

    public void logException(Throwable aThrowable) {
        Writer result = new StringWriter();
        PrintWriter printWriter = new PrintWriter(result);
        aThrowable.printStackTrace(printWriter);
        // Level 0 passes every non-negative threshold.
        p(0, "StackTrace\n", result.toString());
    }

    void indent(int lvl) {
        ensure();
        for (int j = 0; j < lvl; j++) {
            logStream.print(" ");
            // Without this check, output would appear twice on the console whenever no file is
            // open.
            if (logStream != System.out)
                System.out.print(" ");
        }
    }

    void put(int lvl, String what) {
        ensure();
        for (int i = 0; i < what.length(); i++) {
            String ch = what.substring(i, i + 1);
            if (ch.equals("\n"))
                indent(lvl);
            logStream.print(ch);
            if (logStream != System.out)
                System.out.print(ch);
        }
    }
}
