/*
 * Converts between non-negative ints and big-endian byte arrays, computes a bitwise CRC-16 over a
 * byte array, and copies a range out of an array.
 */
package com.briririo.remote.tool;

public class ConverTools{

	public static int byte2PositiveInt(byte[] data) {
		int ret = -1;
		// The bytes are read big-endian, so {0x01, 0x02} gives 258. Four bytes starting with 0x80
		// or above give a negative int. Null, empty or longer-than-four input returns -1.
		if (data != null && data.length > 0 && data.length <= 4) {
			ret = 0;
			for (int i = 0; i < data.length; i++) {
				ret = (ret << 8) + ((data[i]) & 0xff);
			}
		}
		return ret;
	}

	public static byte[] positiveInt2Byte(int data) {
		byte[] ret = null;
		// Always gives four big-endian bytes, for example 258 gives {0,0,1,2}. A negative input
		// gives null.
		if(data >= 0){
			ret = new byte[4];
			int pos =3;
			for (int i = pos; i >= 0; i--) {
				ret[i] = (byte)(data & (0xff));
				data = data >> 8;
			}
		}
		return ret;
	}
	
	/**
	 * CRC-16 (CCITT polynomial 0x1021, initial value 0).
	 *
	 * @return the 16-bit checksum, or -1 for null or empty input
	 */
	public static int calCRC(byte[] data) {
		if(data == null || data.length <= 0){
			return -1;
		}
		int pos;
		int crc = 0;
		int ccitt = 0x1021;
		for (pos = 0; pos < data.length; pos++) {
			byte ch = data[pos];
			for (int i = 0; i < 8; i++) {
				boolean bit = ((ch >> (7 - i) & 1) == 1);
				boolean c15 = ((crc >> 15 & 1) == 1);
				// The int grows past 16 bits, but only bit 15 is tested, so the high bits never
				// affect the result and the final mask removes them.
				crc <<= 1;
				if ((c15 ^ bit))
					crc ^= ccitt;
			}
		}
		crc &= 0xffff;
		return crc;
	}
	
	public static byte[] subByteArray(byte[] array, int start, int length){
		byte[] ret = null;
		// An out-of-range request returns null, and a length of zero returns an empty array.
		if(array != null && start >= 0 && length >= 0 && (start + length) <= array.length){
			ret = new byte[length];
			for(int i = 0; i< length; i++){
				ret[i] = array[i+start];
			}
		}
		return ret;
		
	}
}
