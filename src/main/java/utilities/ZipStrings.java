package utilities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 
 * compress
 * 
 * A compressed string is a String converted to bytes, compressed with GZIP then converted to a
 * base64 string
 */


public class ZipStrings 
{
	/**
	 * Reads until read reports -1, and a zero-length read writes nothing. It flushes but closes
	 * neither stream, leaving that to the caller.
	 */
	static void copyStream(OutputStream os,InputStream is) throws IOException
	{
		byte[] 	buffer 	= new byte[1024];
		int 	len 	= 0;
		while(len >= 0) 
		{
			len = is.read(buffer, 0, buffer.length);
			if(len > 0) os.write(buffer,0,len);
		}
		os.flush();
	}

    public static byte[] zip(String string) throws IOException
    {
        // Null and empty input both give zero bytes, which unzip turns back into "" rather than
        // null.
        if ((string == null) || (string.length() == 0)) return new byte[0];
        ByteArrayOutputStream out 	= new ByteArrayOutputStream();
        GZIPOutputStream gzip 		= new GZIPOutputStream(out);
        gzip.write(string.getBytes(StandardCharsets.UTF_8));
        // Closing the gzip stream writes its trailer; calling toByteArray before this would return
        // an incomplete stream.
        gzip.close();
        return out.toByteArray();
    }

    public static String unzip(byte[] zipped) throws IOException
    {
        // zip gives zero bytes for an empty string.
        if (zipped.length == 0) return "";
        ByteArrayOutputStream 	out = new ByteArrayOutputStream();
        ByteArrayInputStream 	in = new ByteArrayInputStream(zipped);
        GZIPInputStream 		gzip = new GZIPInputStream(in);
        copyStream(out,gzip);
        // UTF-8, as zip wrote it, so any string comes back as it was.
        return out.toString("UTF-8");
    }
    
	public static String encode64(String in)
	{
		// getBytes() here uses the platform default charset, unlike zip, which uses UTF-8.
		String rval = Base64.getEncoder().withoutPadding().encodeToString(in.getBytes());
		return rval;
	}

	public static String encode64(byte[] in)
	{
		String rval = Base64.getEncoder().withoutPadding().encodeToString(in);
		return rval;
	}

	/**
	 * The proto argument only selects this String-returning overload over the byte[] one.
	 */
	public static String decode64(String in, String proto)
	{
		// Java's basic decoder accepts the unpadded text that encode64 produces.
		byte[] decodedBytes = Base64.getDecoder().decode(in);
		return new String(decodedBytes);
	}

	public static byte[] decode64(String in, byte[] proto)
	{
		byte[] decodedBytes = Base64.getDecoder().decode(in);
		return decodedBytes;
	}
	
	public static String compress(String in) throws IOException
	{
		byte[] zipped = zip(in);
		String encoded = encode64(zipped);
		return encoded;
		
	}
	
	public static String decompress(String in) throws IOException
	{
		byte[] decoded = decode64(in, new byte[0]);
		String unzipped = unzip(decoded);
		return unzipped;
	}
	
	public static String compress(File f) throws IOException
	{
		try(FileInputStream fis = new FileInputStream(f)) 
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			copyStream(baos,fis);
			// ISO-8859-1 maps each byte 0-255 to one char, so any byte content comes through into
			// the String, and decompress turns it back into the same bytes.
			return compress(baos.toString("ISO-8859-1"));
		} 
	}
	
	public static void decompress(File destination,String compressed) throws IOException
	{
		String decompressed = decompress(compressed);
		try(FileOutputStream fos = new FileOutputStream(destination))
		{
			fos.write(decompressed.getBytes(StandardCharsets.ISO_8859_1));
			fos.flush();
		}
	}
	
	/**
	 * Returns false on any IOException, including failure to open either file. The nested try
	 * blocks close the gzip stream first, which writes its trailer, then the output file, then the
	 * input.
	 */
	public static boolean compress(File destination,File source) throws IOException
	{
		try(FileInputStream fIn = new FileInputStream(source))
		{
			try(FileOutputStream fOut = new FileOutputStream(destination))
			{
				try(GZIPOutputStream gzipOS = new GZIPOutputStream(fOut))
				{
					copyStream(gzipOS,fIn);
				}
			}
		} catch(IOException iox) { return false; }
		return true;
	}
	
	public static void main(String argv[]) throws IOException {
 		String longie = "0123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789";
 		
 		String encoded = encode64(longie);
 		// Zips the base64 text rather than the raw string, so unzip gives back base64, which
 		// decode64 then restores.
 		byte[] tmp = zip(encoded);
 		System.out.println("compressed lenths:" + longie.length() + " " + tmp.length);
 		String rval = unzip(tmp);
 		System.out.println("decoded:" + decode64(rval, "") );
 		
 		// Round trip through both halves of the string format.
 		String round = decompress(compress(longie));
 		System.out.println("round:" + round);
 		
 		File from = new File("/Users/user/dropbox/sssdev/simsmithsamples/sampleloadfiles/43-Material-Fair-Rite.csv");
 		// The file comes back as base64 text and is then written out to a second file.
 		String afile = compress(from);
 		
 		File to = new File("/users/user/toCompress.was");
 		decompress(to,afile);
 		
 		System.out.println("done");
 		System.out.println("sizes " + from.length() + " " + afile.length());
 		// Ratio of the original file size to the length of the compressed text.
 		System.out.println("ratio:" + ((double)from.length()/(double)afile.length()));
 		
	}
}
