/*
 * Checks two low-level rules without a device: BleAdapter's receive ring buffer, which is fed
 * through the same local broadcast that BleService sends, and the OTA packet build, CRC and reply
 * parsing. The OTA tests fix the byte layout that BleAdapterJobTest's fake transmitter decodes.
 */
package com.quamevan.hhc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.quamevan.hhc.bleAdapter.BleAdapter;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** BleAdapter's receive ring buffer and the OTA packet rules the upgrade rests on. */
public class AdapterRulesTest extends AppTest {

    /**
     * Gives the values from, from+1 and so on, cast to bytes so they wrap past 255; bytes(150,
     * 200) ends with 349, stored as 93.
     */
    private static byte[] bytes(int from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (from + i);
        return b;
    }

    /** BleService's broadcast of bytes the adapter notified. */
    private static void received(byte[] data) {
        // sendBroadcastSync delivers before it returns, so each chunk is already stored when the
        // next line runs.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcastSync(new Intent("ACTION_DATA_AVAILABLE").putExtra("EXTRA_DATA", data));
    }

    private static byte[] read(BleAdapter a, int max) {
        byte[] out = new byte[max];
        return Arrays.copyOf(out, a.getRecvedData(out));
    }

    @Test
    public void ringBufferWrapsKeepsOrderAndDropsChunksThatDoNotFit() throws Exception {
        BleAdapter a = new BleAdapter(BleAdapter.BleChannelType.BLE_CHANNEL_NULL, "HART-R", "00:00:00:00:00:01", -50);
        Adapter.setActiveAdapter(a);
        assertEquals(0, read(a, 16).length);

        received(bytes(0, 200));
        assertArrayEquals(bytes(0, 150), read(a, 150));          // partial read
        // Trace: after 200 bytes in and 150 out, 50 are held and writing resumes at 200; these 100
        // go to 200..255 and 0..43, leaving 150 held and 106 free.
        received(bytes(200, 100));                               // written across the end
        received(bytes(0, 107));                                 // only 106 free: dropped whole
        received(bytes(300, 50));                                // into the gap before the reader
        // Three chunks of 200, 100 and 50 bytes were kept and the 107-byte chunk was not, so
        // exactly three zero-timeout waits succeed.
        assertTrue(a.bleWaitSemaphore(0) && a.bleWaitSemaphore(0) && a.bleWaitSemaphore(0));
        assertFalse(a.bleWaitSemaphore(0));                      // one permit per stored chunk
        assertArrayEquals(bytes(150, 200), read(a, 256));        // read across the end

        // A chunk of exactly the buffer size must fit and read back whole, so a full buffer has to
        // be told apart from an empty one.
        received(bytes(1, 256));                                 // fills all 256 bytes
        assertArrayEquals(bytes(1, 256), read(a, 300));
        assertEquals(0, read(a, 16).length);
        a.disconnect();
    }

    /** CRC-16/CCITT-FALSE, bit by bit. */
    private static int crc(byte[] b, int from, int to) {
        // Independent reference: start 0xFFFF, polynomial 0x1021, most significant bit first, no
        // final XOR.
        int c = 0xffff;
        for (int i = from; i < to; i++) {
            c ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) c = ((c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1) & 0xffff;
        }
        return c;
    }

    @Test
    public void otaTxPacketLayoutAndCrc() {
        // 0x29B1 is the catalogued check value of this CRC for the nine ASCII digits.
        assertEquals(0x29B1, OTA.otaCalcCrc16("123456789".getBytes(), 0, 9));
        OTA.otaInit((char) 7);
        byte[] out = new byte[15];
        // Traced layout: 0xA5, the value given to otaInit, two CRC bytes, the address
        // little-endian, the length 3 in four bytes, then only the first 3 data bytes, for 12 + 3
        // = 15.
        assertEquals(15, OTA.otaBuildTxPacket(out, new byte[] {9, 8, 7, 0}, 3, 0x01020304));
        assertArrayEquals(new byte[] {(byte) 0xA5, 7}, Arrays.copyOf(out, 2));
        assertArrayEquals(new byte[] {4, 3, 2, 1, 3, 0, 0, 0, 9, 8, 7}, Arrays.copyOfRange(out, 4, 15));
        int c = crc(out, 4, 15);
        assertEquals(c & 0xff, out[2] & 0xff);
        assertEquals(c >> 8, out[3] & 0xff);
    }

    @Test
    public void otaRxPacketParsing() {
        OTA.otaInit((char) 1);
        byte[] ok = {(byte) 0xA5, 1, 0, 0, 5, 0, 0, 0, 0x10, 0x32, 0x54, 0x76};
        OTA.otaParsRxPacket(ok, 12);
        assertEquals(OTA.OTA_CODE_COMPLETE, OTA.rxCode);
        assertEquals(0x76543210, OTA.completeSize);

        byte[] badTag = ok.clone();
        badTag[0] = 0x5A;
        // Zeroing byte 8 would change the size if the packet were parsed, so the unchanged
        // 0x76543210 shows that a wrong tag leaves completeSize alone.
        badTag[8] = 0;
        OTA.otaParsRxPacket(badTag, 12);
        assertEquals(OTA.OTA_CODE_TAG_ERROR, OTA.rxCode);
        assertEquals(0x76543210, OTA.completeSize);

        // A length of 11, one short of the 12-byte reply, is reported as a tag error too.
        OTA.otaParsRxPacket(new byte[] {(byte) 0xA5, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0}, 11);
        assertEquals(OTA.OTA_CODE_TAG_ERROR, OTA.rxCode);
        OTA.otaParsRxPacket(new byte[] {(byte) 0xA5, 1, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0}, 12);
        assertEquals(OTA.OTA_CODE_SUCCESS, OTA.rxCode);
        assertEquals(512, OTA.completeSize);
    }
}
