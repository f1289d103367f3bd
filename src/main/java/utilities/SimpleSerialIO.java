/*
 * Opens one path, such as a serial device node, for both buffered reading and writing. test()
 * sends one command line, then prints each line that comes back.
 */
package utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class SimpleSerialIO {

	BufferedReader inReader = null;
	BufferedWriter outWriter = null;

	//opens the named device for reading and writing
	public boolean open(String name) {
		try {
			FileReader fr = new FileReader(name);
			// FileWriter opens the same path for writing; on a regular file that truncates it.
			FileWriter fw = new FileWriter(name);
			File file = new File(name);
			System.out.println("f exists:"+ file.exists());
			System.out.println("f writable:"+ file.canWrite());
			System.out.println("f readable:"+ file.canRead());
			inReader = new BufferedReader(fr);
			outWriter = new BufferedWriter(fw);
			return true;
		} catch (FileNotFoundException e) {
			System.out.println("SimpleSerialIO failure, FileNotFoundException:"+ name);
		} catch (IOException e) {
			System.out.println("SimpleSerialIO failure, IOException:"+ name);
		}
		return false;
	}

	public void test() {
		if (!open("/dev/cu.usbserial"))
			return;

		// The hook flushes and closes both streams when the JVM exits, since the read loop below
		// never ends on its own.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				System.out.println("SimpleSerialIO shudown Hook Running");
				if (outWriter != null)
					try {
						outWriter.flush();
						outWriter.close();
						inReader.close();
					} catch (IOException e) {}
			}
		});

		try {
			outWriter.write("1l14000000saaabbb\n");
			outWriter.flush();
			while (true) {
				// Polls ready() so readLine runs only once input is waiting; the loop ends only by
				// an exception.
				if (inReader.ready()) {
					String foo = inReader.readLine();
					System.out.println("got:"+ foo);
				}
			}
		} catch (IOException e) {
			System.out.println("SimpleSerialIO failure, IOException in test:");
		}
	}
}
