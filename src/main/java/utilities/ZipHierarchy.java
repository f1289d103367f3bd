package utilities;

import java.io.File;
import java.io.IOException;

public class ZipHierarchy 
{
	static void zipFile(File f) throws IOException
	{		
		if(f.isDirectory()) throw new IOException("file is a directory:" + f.getPath());
		String last = f.getPath();
		// Skips files already compressed and .DS_Store entries, so a rerun leaves existing .gz
		// files alone.
		if(last.matches(".*\\.gz$")) return;
		if(last.matches(".*\\.DS_Store")) return;
		
		File n = new File(f.getPath()+".gz");
		// Removes an older .gz of the same name before gzip writes a new one.
		if(n.exists()) n.delete();
		
		S.p("zipping basic file:",f.getPath());

		Process p = Runtime.getRuntime().exec(new String[] {"/usr/bin/gzip", f.getPath()});

        try {
            p.waitFor();
            int exitValue = p.exitValue();
            // A nonzero gzip status is only logged, and the walk carries on.
            if(exitValue != 0) S.p("Failed compression of",f.getPath());
        } catch(InterruptedException ex) { }   

	}
	
	static void zipFolder(File f) throws IOException
	{				
		if(!f.isDirectory()) throw new IOException("file isn't a directory:" + f.getPath());
		
		for(String filename : f.list()) {
			String ff = (f.getPath() + File.separator + filename);
			File fff = new File(ff);
			if(fff.isDirectory()) zipFolder(fff);
			else {
				zipFile(fff);
			}
		}
	}

	public static void main(String... args) throws IOException 
	{
		if(args.length != 1) {
			S.p("Expected foot folder");
			System.exit(-1);
		}
		
		File root = new File(args[0]);
		if(!root.isDirectory()) 
		{
			S.p("Expected root folder");
			System.exit(-2);
		}
		zipFolder(root);
	}

}
