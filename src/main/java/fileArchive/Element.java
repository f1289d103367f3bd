/*
 * Represents one archived file by its path, its compressed contents and a pending flag that
 * waitFor and recoverTo wait on. An entry is either read back from XML-like text, and is then
 * ready at once, or built from a path, which starts a background thread that compresses the file
 * and clears the flag. toXMLLike writes an entry back out only when it is marked used.
 */
package fileArchive;

import java.io.File;
import java.io.IOException;

import utilities.S;
import utilities.XMLLike;
import utilities.ZipStrings;

public class Element {
	Boolean pending =false;
	String name;
	String compression;
	long timeWhenCompressed=0;
	boolean used = false;
	
	/**
	 * Reads the name and compressed children up to the element end tag and discards any other
	 * child. timeWhenCompressed stays 0, so the next toXMLLike recompresses the file if it still
	 * exists.
	 */
	public Element(XMLLike xmlLike) {
		String cmprsn=null;
		while (xmlLike.continueUntilEnd("element")) {
			if (xmlLike.takeEntityIf("name")) {
				name=xmlLike.getEscapedTextString();
			} else if (xmlLike.takeEntityIf("compressed")) {
				cmprsn=xmlLike.getEscapedTextString();
			} else xmlLike.discardEntity();
		}
		synchronized (pending) {
			compression = cmprsn;
			pending = false;
		}
	}
	class CompressTask extends Thread{

		@Override
		public void run() {
			File f = new File(name);
			if (!f.exists()) return;
			try {
				synchronized (Element.this) {
					String cmprsn = ZipStrings.compress(f);
					timeWhenCompressed = f.lastModified();
					compression = cmprsn;
					pending =false;
					Element.this.notifyAll();
				}
			} catch (IOException e) {
				S.e("compression failed");
			}
		}
		
	}
	static S myS = new S();
	public Element(String n) {
		name = n;
		synchronized (pending) {
			pending = true;
			new CompressTask().start();
		}
	}

	public String toXMLLike() {
		String rval="";
		if (!used) return rval;
		File f = new File(name);
		if (!f.exists()) return rval;
		try {
			if (f.exists() && f.lastModified()>timeWhenCompressed) 
				compression = ZipStrings.compress(f);
			// An entry whose compressed text is longer than 250,000 characters is left out
			// entirely, without even the element wrapper.
			if (compression.length()>250_000) return "";
			rval+= XMLLike.encapsEscaped("name", name);
			if (waitFor()) {
				if (compression.length()!=0) {
					rval+=XMLLike.encapsEscaped("compressed", compression);
				} 
			}
		} catch (Exception e) { }
		return XMLLike.encapsulate("element",rval);
	}
	public boolean recoverTo(String path) {
		try {
			synchronized(this) {
				if (pending) wait(100);
				if (compression==null) return false;
				File file = new File(path);
				ZipStrings.decompress(file, compression);
				return true;
			}
		} catch (IOException e) {
		} catch (InterruptedException e) { }
		return false;
	}
	/**
	 * Waits only once, for up to 2000 ms, then reports whether compression has finished; an
	 * interrupt gives false.
	 */
	public boolean waitFor() {
		synchronized(this) {
			if (pending) try {
				wait(2000);
			} catch (InterruptedException e) {
				return false;
			}
			return !pending;
		}
	}

}
