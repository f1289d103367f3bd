package renvaVex;

import jalnobex.Complex;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import ixneVik.GenericSerialPort;
import ixneVik.Utils;

/**
 * Model 2: a device with a binary protocol, all numbers big-endian. Bytes it does not know are
 * ignored.
 * <pre>
 * VERSION (1)                                        reply: model (2), version (1 byte)
 * SWEEP (2), start Hz (8), step Hz (8), points (2)   reply per point: Hz (8), S11 re, im, S21 re, im (doubles)
 * </pre>
 * The device takes at most MAXPOINTS points in one sweep, so a longer sweep is taken in pieces.
 */
public class GetData2 implements Gasket {
	static final byte VERSION = 1;
	static final byte SWEEP = 2;
	static final byte MODEL = 2;
	static final int MAXPOINTS = 1024;
	/**
	 * 8 bytes of frequency plus four 8-byte doubles makes 40 bytes. A full piece of 1024 points is
	 * 40960 bytes.
	 */
	static final int POINTSIZE = 8 + 4*8;
	GenericSerialPort port = null;
	
	/**
	 * Sends VERSION and keeps the port; null unless a model 2 answers in time.
	 */
	public String getVersion(GenericSerialPort p) {
		port = p;
		if (port == null) return null;
		try {
			// Leftover bytes are discarded first, so they cannot be read as the reply.
			Utils.flushResidualInput(port);
			Utils.writeBinaryData(port, new byte[] {VERSION});
			byte [] reply = new byte[2];
			Utils.readBinaryData(port, reply, RenvaVexDialog.versionTimeout);
			GetData1.log.p(1, "renvaVex model 2 probe:", reply[0], reply[1]);
			if (reply[0] != MODEL) return null;
			// Masked so version bytes from 128 to 255 read as positive numbers.
			return "" + (reply[1] & 0xff);
		} catch (Exception e) {
			GetData1.log.p(1, "renvaVex model 2 not found:", e.getMessage());
			return null;
		}
	}
	
	/**
	 * Sweeps fts (Hz) piece by piece; the device keeps no sweep, so retrieve plays no part. Without
	 * both the thru of each point is zero.
	 */
	public ArrayList<Measurement> getData(FromToStep fts, boolean both, boolean retrieve) throws Exception {
		if (port == null) return null;
		ArrayList<Measurement> rval = new ArrayList<Measurement>();
		// Same point count as model 1: 1 to 3 MHz in 10 kHz steps gives 201 points.
		long count = (long)Math.floor((fts.to - fts.from)/fts.step + 1e-9) + 1;
		// The step is rounded to whole Hz once. Each start is computed from the exact step.
		long step = Math.round(fts.step);
		for (long first = 0; first < count; first += MAXPOINTS) {
			// At most 1024 points, which fits the 2-byte count.
			int points = (int)Math.min(MAXPOINTS, count - first);
			long start = Math.round(fts.from + first*fts.step);
			// 1 + 8 + 8 + 2 = 19 bytes. ByteBuffer is big-endian by default, as the device
			// expects.
			ByteBuffer cmd = ByteBuffer.allocate(1 + 8 + 8 + 2);
			cmd.put(SWEEP).putLong(start).putLong(step).putShort((short)points);
			Utils.flushResidualInput(port);
			Utils.writeBinaryData(port, cmd.array());
			byte [] reply = new byte[points*POINTSIZE];
			Utils.readBinaryData(port, reply, RenvaVexDialog.timeout);
			ByteBuffer in = ByteBuffer.wrap(reply);
			for (int i = 0; i < points; ++i) {
				long freq = in.getLong();
				Complex s11 = new Complex(in.getDouble(), in.getDouble());
				Complex s21 = new Complex(in.getDouble(), in.getDouble());
				// A short reply leaves the rest of the buffer zero, and no point is at 0 Hz.
				if (freq <= 0) throw new Exception("renvaVex2: device sent " + i + " of " + points + " points");
				rval.add(new Measurement(freq, s11, both ? s21 : Complex.ZERO));
			}
			GetData1.log.p(2, "renvaVex2: sweep", start, step, points);
			RenvaVexDialog.blinkStatus();
		}
		rval.sort((a, b) -> Double.compare(a.freq, b.freq));
		return rval;
	}
}
