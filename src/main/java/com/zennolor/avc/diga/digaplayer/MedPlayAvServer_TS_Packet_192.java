/*
 * Parses one 192-byte packet. init drops the 4-byte prefix, copies the 188-byte transport packet
 * into a reused array, and sets flags for the sync byte, a PID of 0x001e, and a PES start whose
 * header carries only a PTS; in that case it also stores the PID as four hex digits and the PTS.
 * Callers run init once per packet and then read the getters, which describe only the last init.
 */
package com.zennolor.avc.diga.digaplayer;

public class MedPlayAvServer_TS_Packet_192 {
	// DEBUG
	private static final String TAG = "MedPlayAvServer_TS_Packet_192"; // for DEBUG
	
	// constants
	private static final int TS_PACKAGE_SIZE = 188;
	/**
	 * Reused for every packet; getTsPacket_188 hands out this very array, so its content changes
	 * at the next init.
	 */
	private byte[] ts_packet = new byte[TS_PACKAGE_SIZE];
	
	// variables
	private boolean isSync = false;
	private long startPTS = 0;
	private String startPID = null;
	private boolean isPTS = false;
	private boolean isDIT = false;
	private byte stream_id = (byte) 0x00;
	private int PTS_DTS_flag = 0;
	
	MedPlayAvServer_TS_Packet_192 () {
	}
	
	public void init (final byte[] packet_192) {
		// stream_id, PTS_DTS_flag and startPID are not reset here, so they keep the values from
		// the last packet that set them.
		isSync = false;
		startPTS = 0;
		isPTS = false;
		isDIT = false;
		byte tempBuff[] = new byte[2];
		
		// skip the 4 byte header of the 192 byte packet
		System.arraycopy(packet_192, 4, ts_packet, 0, TS_PACKAGE_SIZE);
		
		if (ts_packet[0] == 0x47) {		// sync byte
			isSync = true;
			
			if ((ts_packet[2] == 0x1e) && ((ts_packet[1] & 0x1f) == 0)) {
				// DIT packet, drop
				isDIT = true;
			}
			
			// The PES start code is looked for right after the 4-byte TS header, so only a payload
			// that starts there is parsed.
			if ((ts_packet[4] == 0x00) && (ts_packet[5] == 0x00) && (ts_packet[6] == 0x01)) {
				// this package starts a new pes packet
				stream_id = ts_packet[7];
				PTS_DTS_flag = (ts_packet[11] & 0xC0) >> 6;
				
				// Value 2 means PTS only; a header with both PTS and DTS (value 3) leaves isPTS
				// false.
				if (PTS_DTS_flag == 0x02) {
					isPTS = true;
					// The low 5 bits of byte 1 plus byte 2 form the 13-bit PID.
					tempBuff[0] = (byte) (ts_packet[1] & 0x1f);
					tempBuff[1] = ts_packet[2];
					
					startPID = convertToHex(tempBuff);
					startPTS = getPtsByTsPacket();
				}
			} // end if
		} // end if
	}
	
	public boolean isSync () {
		return isSync;
	}
	
	public boolean isDIT () {
		return isDIT;
	}
	
	public byte getStreamID () {
		return stream_id;
	}
	
	public boolean isPTS () {
		return isPTS;
	}
	
	public long getPTS () {
		return startPTS;
	}
	
	public String getPID () {
		return startPID;
	}
	
	public byte[] getTsPacket_188 () {
		return ts_packet;
	}
	
	private long getPtsByTsPacket () {
		// Joins the 33 PTS bits from bytes 13 to 17, dropping their marker bits.
		return ((((long) (ts_packet [13]&0x0e)>>1)<<30) + ((ts_packet [14]&0xFF)<<22) + (((ts_packet [15]&0xfe)>>1)<<15)
				+ ((ts_packet [16]&0xFF)<<7) + ((ts_packet [17]&0xfe)>>1));
	}
	
	/**
	 * Emits two lowercase hex digits per byte, high nibble first; {0x01, 0x00} gives "0100".
	 */
	private static String convertToHex (byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        int t = 0;
        for (int i=0; i<bytes.length;) {
            t = (bytes[i]>>>4)&0x0F;
            for (int j=0;;) {
                if (t>=0 && t<=9) sb.append((char)('0' + t));
                else sb.append((char)('a'+(t-10)));
                t = bytes[i]&0x0F;
                if (j>=1) break;
                j++;
            }
            i++;
        }
        return sb.toString();
	}
}
