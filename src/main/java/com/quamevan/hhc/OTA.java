/*
 * Frames outgoing data packets and parses reply packets, keeping the last reply's status and
 * progress in static fields. otaInit sets the version byte placed in every packet and clears
 * rxCode and completeSize, so it comes before building. otaBuildTxPacket adds a header and CRC;
 * otaParsRxPacket fills rxCode and completeSize.
 */
package com.quamevan.hhc;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

public class OTA {

	public static int OTA_CODE_SUCCESS		= 0;
	public static int OTA_CODE_TAG_ERROR	= 1;
	public static int OTA_CODE_CRC_ERROR	= 2;
	public static int OTA_CODE_OFFSET_ERROR	= 3;
	public static int OTA_CODE_WRITE_FAILE	= 4;
	public static int OTA_CODE_COMPLETE		= 5;
	public static int OTA_CODE_UNKNOW		= 6;
	
	public static int rxCode;
	public static int completeSize;
	public static char swVer;
	public static char OTA_PACKET_TAG 		= 0xA5;

	public static int OTA_PACKET_DATA_LEN	= 128;
	
	public static void otaInit(char ver) {
		swVer = ver;
		rxCode = OTA_CODE_SUCCESS;
		completeSize = 0;
	}
		
	/**
	 * Encodes the chars as UTF-8; flip makes the chars just put readable for encode.
	 */
	public static byte[] otaChars2Bytes(char[] data) {
		Charset cs        = Charset.forName("UTF-8");
		CharBuffer cb     = CharBuffer.allocate(data.length);
		cb.put(data);
		((Buffer) cb).flip();
		ByteBuffer bb     = cs.encode(cb);
		// the backing array may be longer than the encoded bytes
		return Arrays.copyOf(bb.array(), bb.limit());
	}
	
	/**
	 * CRC-16 in the byte-at-a-time CCITT form (polynomial 0x1021, start 0xFFFF). dataLen acts as
	 * the exclusive end index, so bytes offset to dataLen-1 are covered.
	 */
	public static int otaCalcCrc16(byte[] data, int offset, int dataLen) {
		int result=0xffff;
		for(int i = offset; i < dataLen; i++) {
			int t = (char)data[i] & 0xff;
			result &= 0xffff;
			result = (result >> 8 | result << 8) ^ t;
			result ^=(char)(result & 0xff)>> 4;
			result ^= result << 12;
			result ^= ((result & 0xff) << 5);
		}
		
		result &= 0xffff;
		return result;
	}
	
	/**
	 * Layout: tag, version, CRC low then high, offset and dataLen each as 4 little-endian bytes,
	 * then the payload. outBuf needs 12+dataLen bytes and that length is returned, so 128 data
	 * bytes give 140. The CRC covers byte 4 to the end.
	 */
	public static int otaBuildTxPacket(byte[] outBuf, byte[] data, int dataLen, int offset) {
		int i = 0;
		outBuf[i++] = (byte)OTA_PACKET_TAG;
		outBuf[i++] = (byte)swVer;
		// CRC placeholder, filled in below
		outBuf[i++] = 0;
		outBuf[i++] = 0;
		
		outBuf[i++] = (byte)((offset) & 0xff);
		outBuf[i++] = (byte)((offset >> 8)&0xff);
		outBuf[i++] = (byte)((offset >> 16)&0xff);
		outBuf[i++] = (byte)((offset >> 24)&0xff);
		
		outBuf[i++] = (byte)((dataLen) & 0xff);
		outBuf[i++] = (byte)((dataLen >> 8) & 0xff);
		outBuf[i++] = (byte)((dataLen >> 16) & 0xff);
		outBuf[i++] = (byte)((dataLen >> 24)&0xff);
	
		System.arraycopy(data, 0, outBuf, i, dataLen);
		
		i = i + dataLen;
		
		int crc = otaCalcCrc16(outBuf, 4, i);
		outBuf[2] = (byte)(crc & 0xff);
		outBuf[3] = (byte)((crc >> 8) & 0xff);
		return i;
	}
	
	/**
	 * Reads the status from byte 4 and a little-endian completed size from bytes 8 to 11, so 00 02
	 * 00 00 gives 512. A wrong tag or fewer than 12 bytes sets TAG_ERROR and leaves completeSize
	 * unchanged.
	 */
	public static void otaParsRxPacket(byte[] data, int dataLen) {
		if( data[0] != (byte)OTA_PACKET_TAG || dataLen < 12) { 
			rxCode = OTA_CODE_TAG_ERROR;
		} else {
				rxCode = (int)data[4];
				completeSize = (char)data[11] & 0xff;
				completeSize <<= 8;
				completeSize += ((char)data[10] & 0xff);
				completeSize <<= 8;
				completeSize += ((char)data[9] & 0xff);
				completeSize <<= 8;
				completeSize += ((char)data[8] & 0xff);
		}
	}
}
