/*
 * Gathers printed text into lines, folding runs of identical lines into a repeat count. After 250
 * ms without new lines it rewrites the whole document. Without a document, print passes text
 * straight to the fallback PrintStream. clear empties the partial line, the stored lines and the
 * document.
 */
package evsaZa;

import java.io.PrintStream;
import java.util.ArrayList;

import javax.swing.event.ChangeListener;

import utilities.S;

public class MyPrintStream {
    boolean asError=false;
    String name = "";
    ScrolledDocument doc;
    PrintStream ifNoDoc;
    StringBuilder bfr = new StringBuilder();
    LowPass lowPassFlush=new LowPass(250,e->flushWorker());
    public void flush() {
        lowPassFlush.restart();            
    }
    public MyPrintStream(String n,PrintStream dflt,ScrolledDocument d) {
        name = n;
        doc=d;
        ifNoDoc = dflt;
    }
    public synchronized void print(String s) {
        if (doc==null) {
            ifNoDoc.print(s);
            return;
        }
        // An empty line is dropped, because a newline with nothing buffered adds nothing.
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            if (c=='\n') {
                if (bfr.length()!=0) {
                	addLine(bfr.toString());
                    bfr = new StringBuilder();
                }
            } else {
                bfr.append(c);
            }
        }
    }
    class Line {
        String line;
        int count = 0;
        public Line(String s) {
            line=s;
        }
    }
    ArrayList<Line> lines=new ArrayList<>();
    synchronized void addLine(String line) {
    	if (lines.size()==0) {
    		lines.add(new Line(line));
    	} else {
    		Line last = lines.get(lines.size()-1);
    		// Example: printing "x" three times in a row leaves one Line with count 2, shown as "x
    		// <3 times>".
    		if (line.equals(last.line)) {
    			last.count++;
    		} else {
    			lines.add(new Line(line));
    		}
    	}
    	flush();
    }
    static S myS = new S();
    public synchronized void flushWorker() {
        StringBuilder val=new StringBuilder();
        for (Line aline : lines) {
                String txt = aline.line;
                // The marker becomes a real newline only when rendered, so duplicate checks
                // compare the marked form.
                txt = txt.replaceAll("<linebreak>", "\n");
                val.append(txt);
                if (aline.count>0) {
                	val.append(" <" +(aline.count+1) +" times>");
                }
                val.append("\n");
        }
        // An unfinished line is shown after the complete ones, without a newline.
        val.append(bfr.toString());
        if (doc==null) {
            ifNoDoc.print(val.toString());
        } else {
            doc.safeSetText(val.toString(),asError);
        }
    }
    public synchronized void println(String s) {
        print(s);
        print("\n");            
    }
    @Override
    public String toString() {
        return "S."+name;
    }

    /**
     * addChangeListener and isEmpty both need a document.
     */
    public void addChangeListener(ChangeListener cl) {
        doc.addChangeListener(cl);
    }

    public boolean isEmpty() {
        return doc.isEmpty();		
    }

    public synchronized void clear() {
        bfr = new StringBuilder();
    	lines.clear();
        if (doc!=null) {
            doc.safeClearText();
        }
    }
    
    public void anvilClear() {
        clear();
    }
}
