/*
 * Writes a VIArray path as a text trace in the format ReadTrace parses. doWriteSmithSweep checks
 * the path, asks for a file through getPrintStream, then calls writeAsGeneric. That method writes
 * a header of parameter and result names, then, for each VI, any changed plot pen, shapes or
 * string tags lines followed by one line of real/imaginary pairs. The "previous" fields that track
 * these changes are static and are reset at the start of each file. writeAsS1P writes a plain
 * three-column table instead.
 */
package traces;

import jalnobex.Complex;
import jalnobex.FileStuff;
import jalnobex.GBL;
import jalnobex.SimNEC;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JOptionPane;

import myFileChooser.MyFileChooser;

import parameters.ParamValuePair;

import params.SCTextParam;

import evbeBex.PenColor;
import evbeBex.PenStroke;
import evbeBex.PlotPen;

import misaNex.VI;
import misaNex.VIArray;

import utilities.MyExecuteLater;
import utilities.S;
import utilities.SmallShapes;

public class WriteTrace
	{
	static S myS = new S();
	
	public static String lastTraceDirectory = null;
	/**
	 * Returns null if the dialog gives no String, for example on cancel, or if the file cannot be
	 * opened. A chosen directory is remembered for the next call.
	 */
	static public PrintStream getPrintStream(String startName, String exts)	
		{
			
		if (lastTraceDirectory == null)
			lastTraceDirectory = SimNEC.workingDirectory;
		Object o = 	MyFileChooser.showSaveDialog(MyFileChooser.title("Save Trace In"), 
				lastTraceDirectory+startName,
				exts);
		if (!(o instanceof String))
			return null;
		lastTraceDirectory = FileStuff.getDirectoryOf((String) o);
		
		String name = (String)o;
		PrintStream output = null;
		File file = new File(name);
		GBL.paintThis(GBL.theFrame);
		try {
			output = new PrintStream(file);
			}
		catch (IOException e)
			{
			GBL.doDialog("Can't write file:"+name);
			return null;			
			}
		return output;
		}
	
	/**
	 * The option line's embedded newline plus println leaves a blank line after it. Each row holds
	 * the first parameter's real part and then z's real and imaginary parts, and the stream is
	 * closed afterwards.
	 */
	static void writeAsS1P(PrintStream ps, VIArray path)
		{
		if (ps == null)
			return;
		ps.println("# MHz Z RI R 1\n");
		for (VI vi: path)
			{
			Complex index = vi.stampedParamValuePairs[0].valueOf();
			Complex z = vi.getZ();
			ps.println(index.real()+" "+z.real()+" "+z.imag());
			}
		ps.close();
		}
	
	public static String TRACEHEADERPREFIX = "SimNECTrace";
	public static String SHAPESPREFIX = "!penShapes";
	public static String PLOTPENPREFIX = "!plotPen";
	public static String STRINGTAGSPREFIX = "!stringTags";
	
	static String getParamNames(ParamValuePair[] pvps)
		{
		String rval = "";
		for (int scn=0; scn <  pvps.length; ++scn)
			{
			ParamValuePair pvp = pvps[scn];
			String nm = getParamName(pvp);
			rval += " "+nm;
			}
		rval = rval.replaceAll("^\\s+","");
		return rval;
		}
	
	/**
	 * Null elements are written as NaN, so [1.0, null] becomes " {1.0 NaN}".
	 */
	static String arrayToString(Float[] fs)
		{
		if (fs == null)
			return " null";
		String rval = "";
		for (Float f : fs)
			{
			if (f==null)
				rval += " NaN";
			else
				rval += " "+f;
			}
		rval = rval.replaceAll("^\\s*","");
		return " {"+rval+"}";
		}
	
	/**
	 * The leading space is kept here, as in " { 1.0 0.5}"; ReadTrace's getFloats strips it on
	 * reading.
	 */
	static String arrayToString(float[] fs)
		{
		if (fs == null)
			return " null";
		String rval = "";
		for (float f : fs)
			rval += " "+f;
		return " {"+rval+"}";
		}

	static String makePlotPenLine(PlotPen pp)
		{
		String rval = PLOTPENPREFIX;
		if (pp == null)
			return rval + " null null";
		PenColor pc = pp.getPenColor();
		if (pc == null)
			rval += " null";
		else
			rval += " "+arrayToString(pc.rgba);
		PenStroke ps = pp.getPenStroke();
		if (ps == null)
			rval += " null";
		else
			{
			rval += " "+ps.width+arrayToString(ps.dashes);
			}

		return rval;
		}
	
	static String previousStringTags = "";
	/**
	 * Only String tags are collected. Because an empty tag set after a non-empty one still writes
	 * a bare prefix line, the reader's tags get cleared.
	 */
	static void appendStringTags(PrintStream ps, VI vi)
		{
		String val = "";
		for (Object obj : vi.getTags())
			{
			if (obj instanceof String)
				{
				val += " "+obj;
				}
			}
		if (!val.equals(previousStringTags))
			ps.println(STRINGTAGSPREFIX+val);
		previousStringTags = val;
		}
	
	static String previousShapesCommand = "";
	/**
	 * Shapes are written by name and turned back into indexes through SmallShapes on reading; -1
	 * means no shape.
	 */
	static void appendShapesCommand(PrintStream ps, ParamValuePair[] pvps)
		{
		String shapes = "";
		for (ParamValuePair pvp : pvps)
			{
			int shape = pvp.value.getType();
			if (shape >= 0)
				shapes += " "+SmallShapes.shapeNames[shape];
			else 
				shapes += " -1";
			}
		if (!shapes.equals(previousShapesCommand))
			ps.println(SHAPESPREFIX+shapes);
		previousShapesCommand = shapes;
		}
	
	static String previousPlotPenCommand = null;
	static void appendPlotPenCommand(PrintStream ps, VI vi)
		{
		PlotPen npp = PlotPen.getPlotPen(vi, null);
		String cmd = "";
		if (npp != null)
			cmd = makePlotPenLine(npp);
		// previousPlotPenCommand starts as null, so the first VI that has a pen always prints its
		// line.
		if (!cmd.equals(previousPlotPenCommand))	// real command to output or return to null pen?
			if (!cmd.equals(""))					// and not trying to write special 'null' from null pen
				{									// where we have no pen & already had non-null
				ps.println(cmd);
				}
		previousPlotPenCommand = cmd;
		}
	
	static String getResultNames(Gofer[] gofers)
		{
		String rval = "";
		for (Gofer gofer : gofers)
			{
			rval += " "+gofer.getAxis();
			}
		rval = rval.replaceAll("^\\s+","");
		return rval;
		}
	
	static void writeAsGeneric(PrintStream ps, VIArray path, Gofer... gofers)
		{
		// Header names come from the first VI only, and ReadTrace requires every data line to have
		// the same count of pairs.
		ParamValuePair[] pvps = path.get(0).stampedParamValuePairs;
		// write header
		
		ps.println(TRACEHEADERPREFIX+" {"+getParamNames(pvps)+"} {"+getResultNames(gofers)+"}");
		previousPlotPenCommand = null;
		previousShapesCommand = "";
		previousStringTags = "";

		for (VI vi : path)
			{
			pvps = vi.stampedParamValuePairs;
			appendPlotPenCommand(ps,vi);
			appendShapesCommand(ps,pvps);		
			appendStringTags(ps, vi);
			
			String data = "";
			for (ParamValuePair pvp : pvps)
				{
				Complex val = pvp.valueOf();
				data += " "+val.real()+ " "+val.imag();
				}
			
			for (Gofer gofer : gofers)
				{
				Complex val = gofer.fetch.fetch(vi);
				data += " "+val.real()+ " "+val.imag();
				}
				
			// With a parameter of 14+0j and one Gofer returning 50-3j, this prints "14.0 0.0 50.0
			// -3.0".
			ps.println(data.replaceAll("^\\s+",""));
			}
		ps.close();
		}
	
	/**
	 * An SCTextParam is always named "MHz"; other params use their path, and pairs without a param
	 * use their own name. The reader splits names on whitespace.
	 */
	static String getParamName(ParamValuePair pvp)
		{
		String nm = pvp.nameOf();
		if (pvp.paramOf() != null)
			{
			nm = pvp.paramOf().getPath();
			if (pvp.paramOf() instanceof SCTextParam)
				nm = "MHz";
			}
		return nm;
		}
	
	public static void writeSmithSweep(String name, VIArray path, Gofer... gofers)
		{
		// Hands the work to MyExecuteLater under a label rather than running it at once.
		MyExecuteLater.later("WriteTrace_writeSmithSweep",()->
			doWriteSmithSweep(name, path, gofers));
		}
	
	public static void doWriteSmithSweep(String name, VIArray path, Gofer... gofers)
		{
		// Dots become underscores, so "dipole.nec" suggests "dipole_nec".
		name = name.replaceAll("\\.","_");
		if ((path == null) || (path.size() == 0))
			{
			JOptionPane.showMessageDialog(GBL.theFrame,"NO DATA AVAILABLE TO WRITE");
			return;
			}
		ParamValuePair pvp[] = path.get(0).stampedParamValuePairs;
		// The instanceof test is false only when the array is null.
		if (!(pvp instanceof ParamValuePair[])	|| (pvp.length == 0))
			{
			JOptionPane.showMessageDialog(GBL.theFrame,"writeSmithSweep malformed path");
			return;
			}
		PrintStream ps = getPrintStream(name,"*.ssTrc");
		if (ps != null)
			writeAsGeneric(ps,path,gofers);
		}

	}
