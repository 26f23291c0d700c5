package com.quamevan.hhc;

/**
 * Valid codes run from 0x00 to 0x02; BUTT follows the last one.
 */
class MitVarHandlingType {
	public static final int READ = 0x00; /* read only */
	public static final int READ_WRITE = 0x01; /* read and write */
	public static final int WRITE = 0x02; /* write only */
	public static final int BUTT = 0x03;
}
