/*
 * Parses a trace text file into an Impedances object, one line at a time in read(). A header line
 * sets the parameter and result column names and resizes the working arrays. Prefix lines for
 * string tags, shapes and plot pen update state that carries over to every later data line. Each
 * data line is a run of real/imaginary number pairs that fills complexes; constructVI turns these
 * into a VI, which is appended to the path.
 */
package traces;

import jalnobex.Complex;
import jalnobex.FileStuff;
import jalnobex.Impedances;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parameters.ParamValuePair;
import parameters.ValueOfPair;

import evbeBex.PenColor;
import evbeBex.PenStroke;
import evbeBex.PlotPen;

import misaNex.VI;

import utilities.S;
import utilities.SmallShapes;
import utilities.WarningFrame;

public class ReadTrace
{
	Impedances impedances;
	
	int index;
	int rIndex;
	int xIndex;
	double scale;
	
	Complex complexes[] = new Complex[0];
	
	String[] paramNames = new String[0];
	String[] resultNames = new String[0];
	
	int[] shapes = new int[0];
	
	PlotPen plotPen = null;
	
	ArrayList<String> stringTags = new ArrayList<String>();
	
	/**
	 * Expects exactly five tokens; the first is skipped and the other four give index, scale,
	 * rIndex and xIndex, in that order.
	 */
	boolean parseGenericLine(String[] parts)
		{
		if (parts.length != 5)
			return false;
		index = Integer.valueOf(parts[1]);
		scale = Double.valueOf(parts[2]);
		rIndex = Integer.valueOf(parts[3]);
		xIndex = Integer.valueOf(parts[4]);
		return true;
		}
	
	String[] getNames(String s)
		{
		s = stripWhite(s);
		String[] parts = s.split("\\s+");
		return parts;
		}
	
	/**
	 * parts[0] is the prefix, so shape i comes from parts[i+1]. A token that is not an integer is
	 * looked up by name through SmallShapes. Parameters with no token become -1, and tokens beyond
	 * shapes.length are ignored.
	 */
	void getShapes(String[] parts)
		{
		for (int i=0; i < shapes.length; ++i)
			{
			if ((i+1) < parts.length)
				{
				try 
					{ shapes[i] = Integer.valueOf(parts[i+1]); }
				catch (NumberFormatException e1)
					{
					int which = SmallShapes.getIndexOf(parts[i+1]);
					shapes[i] = which;
					}	// else was a Name	
				}
			else 
				shapes[i] = -1;
			}
		}
	
	/**
	 * Every name needs one complex slot, but only parameters carry shapes; -1 marks a parameter
	 * with no shape.
	 */
	void adjustArraySizes()
		{
		int needComplexes = paramNames.length + resultNames.length;
		complexes = new Complex[needComplexes];
		shapes = new int[paramNames.length];
		for (int i=0; i < shapes.length; ++i)
			shapes[i] = -1;
		}
	
	int indexOfIgnoreCase(String[] strs, String what)
		{
		for (int i=0; i < strs.length; ++i)
			{
			if (strs[i].equalsIgnoreCase(what))
				return i;
			}
		return -1;
		}

	String stripWhite(String s)
		{
		s = s.replaceAll("\\s+"," ");
		s = s.replaceAll("^\\s+","");
		s = s.replaceAll("\\s+$","");
		return s;
		}

	/**
	 * Splitting on a single whitespace character works because stripWhite has already collapsed
	 * each run of whitespace to one space.
	 */
	Float[] getFloats(String s)
		{
		 s = stripWhite(s);
		 String parts[] = s.split("\\s");
		 Float rval[] = new Float[parts.length];
		 for (int i=0; i < rval.length; ++i)
			 rval[i] = Float.valueOf(parts[i]);
		 return rval;
		}
	
	Pattern plotPenPattern = Pattern.compile(".*\\{(.*)\\}(.*)\\{(.*)\\}.*");
	/**
	 * The line must hold two brace groups. For "!plotPen {1.0 0.0 0.0 1.0} 2.0 {}" the colour gets
	 * four floats, the width is 2.0 (Float.valueOf trims the spaces around it) and dashes stays
	 * empty. Any line that does not match leaves plotPen null.
	 */
	void getPlotPen(String str)
		{
		plotPen = null;
		Matcher match = plotPenPattern.matcher(str);
		if (!match.matches())
			return;
		PenColor penColor = null;
		PenStroke penStroke = null;
		Float[] dashes = new Float[0];
		float penWidth = 1;
		
		if (match.group(1).length() > 0)
			{
			Float[] color = getFloats(match.group(1));
			penColor = new PenColor(color);
			}
		if (match.group(2).length() > 0)		// here group(2) must be a number
			{
			penWidth = Float.valueOf(match.group(2));
			}
		if (match.group(3).length() > 0)
			{
			dashes = getFloats(match.group(3));
			}
		penStroke = new PenStroke(penWidth, dashes);
		plotPen = new PlotPen(penColor,penStroke);
		}
	
	/**
	 * The first result column follows the parameter columns; with one parameter this is
	 * complexes[1].
	 */
	Complex findImpedance()
		{ return complexes[paramNames.length]; }
	
	/**
	 * The plot pen, string tags and shapes persist until replaced, as WriteTrace writes each only
	 * when it changes.
	 */
	VI constructVI()
		{
		Complex z = findImpedance();
		
		ParamValuePair[] pvps = new ParamValuePair[paramNames.length]; 
		for (int i=0; i < pvps.length; ++i)
			{
			// Each parameter value is paired with the shape read for that column.
			ValueOfPair vOfp = new ValueOfPair(complexes[i], shapes[i]);
			pvps[i] = new ParamValuePair(paramNames[i],null,vOfp);
			}	
		VI vi = new VI(z,Complex.ONE);
		vi.stampedParamValuePairs = pvps;
	
		if (plotPen != null)
			vi.tag(plotPen);
		for (String str : stringTags)
			vi.tag(str);
		return vi;
		}
	
	Pattern headerPattern = Pattern.compile(".*\\{(.*)\\}.*\\{(.*)\\}.*");
	/**
	 * For "SimNECTrace {MHz} {Z}", paramNames becomes [MHz] and resultNames becomes [Z], and the
	 * arrays are resized to match.
	 */
	boolean parseHeader(String s)
		{
		Matcher m = headerPattern.matcher(s);
		if (!m.matches())
			return false;
		paramNames = getNames(m.group(1));
		resultNames = getNames(m.group(2));
		adjustArraySizes();
		return true;
		}
	
	/**
	 * Replaces the previous tags. parts[0] is the prefix, so a bare "!stringTags" line clears all
	 * tags.
	 */
	void setStringTags(String[] parts)
		{
		stringTags.clear();
		for (int i=1; i < parts.length; ++i)
			{
			String str = parts[i];
			if (!str.equals(""))
				stringTags.add(str);
			}
		}
	
	static S myS = new S();
	public Impedances read(FileStuff.Errors report, String filePath)
		{
		Impedances rval = null;
		// Every non-empty line, headers included, is handed to addRaw before any interpretation.
		impedances = new Impedances(filePath);
		int lineNumber = 0;			// for reporting the line number of a bad line
		BufferedReader br = null; 
		try 
			{
			br = new BufferedReader(new FileReader(filePath));
			String str;
			
			while ((str = br.readLine()) != null)
				{
				++lineNumber;
				str = stripWhite(str);
				if (str.length() == 0)
					continue;
				String parts[] = str.split("\\s");		
				impedances.addRaw(parts);
				if (parts.length < 1)
					continue;
				// The header is matched on the whole line, the other commands on an exact first
				// token. These checks must come before the generic "!" skip, or command lines
				// would be discarded as comments.
				if (str.startsWith(WriteTrace.TRACEHEADERPREFIX))
					{
					if (!parseHeader(str))
						return null;
					continue;
					}
				else if (parts[0].equals(WriteTrace.STRINGTAGSPREFIX))
					{
					setStringTags(parts);
					continue;
					}
				else if (parts[0].equals(WriteTrace.SHAPESPREFIX))
					{
					getShapes(parts);
					continue;
					}
				else if (parts[0].equals(WriteTrace.PLOTPENPREFIX))
					{
					getPlotPen(str);
					continue;
					}
				else if (str.startsWith("!"))		// skip all other comment lines
					continue;
				else if (str.startsWith("#"))		// treat lines beginning with # as comments
					continue;
				
				// Each name takes two numbers. With one parameter and one result, a data line must
				// hold four. Before a header is seen no line can match, since the expected count
				// is zero.
				if (((paramNames.length + resultNames.length)*2) != parts.length) 
					{
					if (FileStuff.Errors.REPORT == report)
						{
						WarningFrame.addWarn("Corrupted Trace File has wrong number of numbers",
							"\nline["+lineNumber+"]:"+str);
						return null;
						}
					continue;
					}
				
				for (int i=0; i < (paramNames.length+resultNames.length); ++i)
					{
					// "14.0 0 50 -3" gives complexes[0] = 14+0j and complexes[1] = 50-3j.
					complexes[i] = new Complex (Double.valueOf(parts[i*2]), Double.valueOf(parts[(i*2)+1]));
					}
				
				// In SILENT mode, read stops at the first well-formed data line and builds no VIs.
				if (FileStuff.Errors.SILENT == report)
					return impedances;

				VI vi = constructVI();
				impedances.addToPath(vi);
				}
			// With no header, resultNames is empty, and the IndexOutOfBoundsException is caught
			// below, which returns null.
			impedances.setResultType(resultNames[0]);	// now that we know the real value
			impedances.ensureZArray();
			return impedances;
			}
		catch (NumberFormatException e)
			{
			// Reported whatever the error mode, giving the count of lines read so far.
			WarningFrame.addWarn("Read Trace file:"+filePath,"\n\tBad number format on line "+lineNumber);
			return null;
			}
		catch (IndexOutOfBoundsException e)
			{
			// rval is never assigned, so each of these catches returns null.
			return rval;
			}
		catch ( FileNotFoundException e) 
			{ return rval; }
		catch (IOException e)
			{ return rval; }
		finally
			{
			// Runs on every exit, including the early returns inside the loop.
			if (br != null)
				{
				try { br.close(); } catch (IOException e2)  {}
				}
			}
		}

	}
