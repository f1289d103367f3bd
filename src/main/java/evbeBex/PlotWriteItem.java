/*
 * Collects rows of plot data as text and writes them to a file chosen in a save dialog, with each
 * row prefixed by the current values of the active sweep parameters. Callers build a row in
 * newAValue and commit it with addToSweepPaths, and may add banner lines. doWriteFile asks for a
 * target path, then writeData picks a column width and separator from the collected rows and
 * writes the banners (or a legend line) followed by one line per row. The path chosen is
 * remembered per item name in the static lastWrittenName map, so the next save of the same item
 * starts in that directory.
 */
package evbeBex;

import jalnobex.FileStuff;
import jalnobex.GBL;
import jalnobex.SimNEC;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import myFileChooser.MyFileChooser;

import parameters.SCDialogs;
import parameters.ValueOfPair;

import params.SCSimpleParam;

import utilities.S;

public class PlotWriteItem {
    public String name = null;
    /**
     * Shared by all instances and keyed by item name; holds the full path of the last save, and is
     * updated only after writeData succeeds.
     */
    public static HashMap<String,String> lastWrittenName = new HashMap<>();
    public String newAValue = "";
    public String axisFormat = "%-10g";
    public ArrayList<String> values = new ArrayList<>();
    /**
     * Column headings for the data part of each row, placed after the sweep parameter headings;
     * clear leaves them in place.
     */
    public ArrayList<String> exprs = new ArrayList<>();
    public ArrayList<String> banners = new ArrayList<>();
    public PlotWriteItem(String n) {
        name = n;
    }

    public void addToSweepPaths() {
        values.add(newAValue);
        newAValue = "";
    }
    
    static S myS = new S();
    
    public void clear() {
        values.clear();
        banners.clear();
        newAValue = "";
    }

	/**
	 * The suggested path joins the directory of lastName (or the working directory when it has
	 * none) with the file name of oldName. A whitespace-only oldName suggests just the directory.
	 * If the first dialog returns null it is shown once more; any result that is not a String
	 * yields null, and doWriteFile then writes nothing.
	 */
	public String getTargetName(String lastName,String oldName) {
        String dir = FileStuff.getDirectoryOf(lastName);
        if (dir==null || dir.equals("")) {
            dir = SimNEC.workingDirectory;
        }
        if (oldName.matches("\\s*")) {
            oldName = "";
        }
        oldName = dir +FileStuff.getFileName(oldName);
        Object obj = MyFileChooser.showSaveDialog(
                MyFileChooser.title("Save File"),
                oldName,"*.dat");
        if (obj==null) {
            obj = MyFileChooser.showSaveDialog(
                    MyFileChooser.title("Save File"),
                    oldName,"*.dat");
        }
        if (!(obj instanceof String)) {
            return null;
        }
        String name = (String) obj;
       return name;
    }
    
    SCDialogs loadSaveDialogs = new SCDialogs();
    public void doWriteFile() {
        String previousName = lastWrittenName.get(name);
        // On the first save of this item the item name is the default, with "dat" added when it
        // has no extension, e.g. "gain" becomes "gain.dat".
        if (previousName == null) {
            previousName = name;
            String ext = FileStuff.getExtension(name);
            if (ext.equals("")) {
                ext = "dat";
                previousName = name +"." +ext;
            }
        }
        // previousName supplies only the directory; the offered file name always comes from the
        // item name.
        String n = getTargetName(previousName,name);
        if (n == null) return;
        BufferedWriter output = null;
        File file = new File(n);
        try {
            output = new BufferedWriter(new FileWriter(file));
            if (!writeData(output)) {
               GBL.doDialog("ERROR 2: couldn't write file:'" +n +"'");
               return;
            }
            lastWrittenName.put(name,n);
            output.close();
        } catch ( IOException e ) {
            GBL.doDialog(
                    "ERROR 3: Can't write file with name : '"
                    +n +"'" +"\n message:"+e.getMessage());
            return;
        }
    }
    static String spaces = "                                                         ";
    int cw = 15;
    String separator = " ";
    /**
     * Sets the separator and the column width from the mean characters per column. Example: rows
     * "1.5, 2.25" and "3.0, 4.0" give 17 characters, 4 columns and 2 comma rows, so the separator
     * is "," and cw = round(4.25) + 1 = 5.
     */
    void analyzeValues() {
        double commas = 0;
        double columns = 0;
        double chars = 0;
        for (String value : values) {
            int width = value.length();
            chars += width;
            if (value.indexOf(',')>=0) {
                commas++;
                value = value.replaceAll(",", "");
            }
            value = value.replaceAll("^\\s+","");
            value = value.replaceAll("\\s+$","");
            String[] parts = value.split("\\s+");
            columns += parts.length;
        }
        // Integer division: with 3 rows, 2 must contain commas before "," is chosen.
        if (commas>(values.size()/2)) {
            separator = ",";
        } else {
            separator = " ";
        }
        // With no rows this is 0/0, which is NaN, and Math.round gives 0; writeData raises that to
        // 1 before building the number format.
        cw = (int) Math.round(chars/columns);
        if (separator.equals(",")) {
            cw++;
        }
    }
    /**
     * Drops all whitespace, then splits the padding with the extra space on the right. Example:
     * "freq" in width 10 gives 3 spaces, "freq", 3 spaces; a string at least as wide as width
     * still gets one trailing space.
     */
    static String center(String str,int width) {
    	str = str.replaceAll("\\s+","");
        int pad = Math.max(1,width-str.length());
        str = spaces.substring(0,pad/2) +str +spaces.substring(0,pad-pad/2);
        return str;
    }
    public boolean writeData(BufferedWriter output) {
        ArrayList<SCSimpleParam> sweepParams = GBL.theScatterGun.getActiveSweepParams();
        String legend = "#";
        analyzeValues();
        for (SCSimpleParam param : sweepParams) {
            String lbl = param.getLabelText();
            legend = legend +center(lbl,cw);
        }
        for (String expr : exprs) {
        	expr = expr.replaceAll("\\s+","");
            legend = legend +center(expr,cw);
        }
        legend = legend.replaceAll("\\s+$","");
        // Headings containing "load" or "file" are relabelled as "MHz".
        legend = legend.replaceAll("load","MHz");
        legend = legend.replaceAll("file","MHz");
        // A width of 0 would produce "%-0g", where the '-' flag has no width and String.format
        // rejects it.
        if (cw==0) {
            cw = 1;
        }
        String numFmt = "%-" +cw +"g";

        boolean wasSpacer = false;
        try {
            for (String banner : banners) {
                output.write(banner);
                output.write("\n");
            }
            // The legend is written only when there are no banners; banners replace it.
            if (banners.size()==0) {
                output.write(legend);
                output.write("\n");
            }
            int line = 0;
            while (line<values.size()) {
                int index = line;
                String pValues = "";
                String prefix = "";
                wasSpacer = false;
                // Decodes the row number as a mixed-radix index, with the last sweep parameter
                // varying fastest. Example: parameters of 3 and 4 points and row 7 give 7%4=3 for
                // the last and (7/4)%3=1 for the first. Values are prepended, so the output
                // follows parameter order.
                for (int i=sweepParams.size(); i>0; ) {
                    i--;
                    int numDataPoints = sweepParams.get(i).sweepParam.getNumPointsSwept();
                    int thisIndex = index%numDataPoints;
                    index /= numDataPoints;
                    ArrayList<ValueOfPair> sweptValues = sweepParams.get(i).sweepParam.getSweptValues();
                    ValueOfPair val = sweptValues.get(thisIndex);
                    String num = String.format(numFmt,val.value.real());
                    // The width from the format is stripped away and padding is added back up to
                    // cw, so each number starts a fixed-width field.
                    num = num.replaceAll("\\s", "");
                    int pad = Math.max(0,cw-num.length());
                    // The last parameter has no separator after it, so the row text is appended
                    // directly after its padding.
                    pValues = num + prefix +spaces.substring(0,pad) +pValues;
                    prefix = separator;
                }
                pValues = pValues +values.get(line);
                // Repeatedly swaps " ," for ", " so commas sit right after their values and the
                // spaces trail them.
                for (;;) {
                    if (pValues.indexOf(" ,")>0) {
                        pValues = pValues.replaceAll(" ,",", ");
                    } else {
                        break;
                    }
                }
                if (!wasSpacer) {
                    output.write(pValues);
                    output.write("\n");
                }
                line++;
            }
            return true;
        } catch (IOException e) {
            return false;
        }       
    }

    public void addBanner(String banner) {
        banners.add(banner);
    }
}
