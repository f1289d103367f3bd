/*
 * Reads a text file line by line, acting as both the Iterable and its own Iterator, so it can be
 * traversed only once.
 */
package utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;

/**
 *
 * returns a file iterator 
 * 
 */

public class FileLines implements Iterable<String>, Iterator<String> {

	BufferedReader br;
	String fileName;
	String prefetched = null;

	public void close() {
		if (br != null) {
			try { br.close(); } catch (IOException e) { }
		}
	}

		
	@SuppressWarnings("resource")
	public FileLines(String name) throws IOException {
		File file = new File(name);
		FileReader fr = new FileReader(file);
		br = new BufferedReader(fr);
		// Reads one line ahead so hasNext is a null check; an empty file yields no lines.
		prefetched = br.readLine();
	}
	
	@Override
	public Iterator<String> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		if (prefetched != null)
			return true;
		return false;
	}

	@Override
	public String next() {
		String rval = prefetched;
		try {
			prefetched = br.readLine();
		} catch (IOException e) {
			// A read error ends the iteration quietly; reaching the end does not close the reader,
			// so callers call close.
			prefetched =  null;
		}
		return rval;
	}	
	
}
