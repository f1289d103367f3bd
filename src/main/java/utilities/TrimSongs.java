/*
 * Recursively collects every file under a fixed root, then compares each pair of file names with
 * their numbering stripped. For each matching pair it deletes the file with the longer name. The
 * digest stored with each tune is not used in the comparison.
 */
package utilities;

import java.io.File;
import java.util.ArrayList;

public class TrimSongs {
	static class Tune{
		File file;
		String digest;
		public Tune(File f,String h) {
			this.file=f;
			this.digest=h;
		}
	}
/**
 * Strips ".m4a", then trailing digits and spaces, then leading hyphens, digits and spaces, and
 * returns 1 only when the results are equal; for example, "01 Song 2.m4a" and "Song.m4a" both
 * reduce to "Song".
 */
static double nameCompare(String n1,String n2){
	n1=n1.replaceAll("\\.m4a$","");
	n1=n1.replaceAll("[\\d\\s]+$","");
	n1=n1.replaceAll("^[-\\d\\s]+","");
	n2=n2.replaceAll("\\.m4a$","");
	n2=n2.replaceAll("[\\d\\s]+$","");

	n2=n2.replaceAll("^[-\\d\\s]+","");
	if(n1.equals(n2))return 1;
	return 0;
}

static void prune() {
	for(int i=0;i<tunes.size()-1;i++) {
		for(int j=i+1;j<tunes.size();j++) {
			String n1=tunes.get(i).file.getName();
			String n2=tunes.get(j).file.getName();

			double value=nameCompare(n1,n2);
			// The score is only 0 or 1, so the .7 threshold means the names are exactly equal
			// after stripping; on a tie in length the j file is deleted.
			if(value>.7) {
				if(n1.length()>n2.length()) {
					tunes.get(i).file.delete();
					S.p("delete",n1,"\n   keep",tunes.get(j).file.getPath());
					
				}else {
					tunes.get(j).file.delete();
					S.p("should remove",n2," and keep",tunes.get(i).file.getPath());
				}
			}
		}
	}
	
}

static ArrayList<Tune> tunes=new ArrayList<Tune>();



	static String root="/Users/someuser/USBMusic";
static void readContents(File file) {
	if(!file.exists())return;
	if(file.isDirectory()) {
		File[] files=file.listFiles();
		// listFiles returns null when a directory cannot be read, and that directory is skipped.
		if(files==null)return;
		for(File f:files) {
			readContents(f);
		}
		return;
	}
	
	String hex="";
	System.out.println(hex);
	Tune tune=new Tune(file,hex);
	tunes.add(tune);

}
	public static void main(String[] args){
		readContents(new File(root));
		prune();
	}

}
