/*
 * Unit tests, run under Robolectric so that Bitmap works on the JVM and Log output is kept in
 * ShadowLog. They check the CRC and the handshake trace, and the frames each builder emits,
 * compared as hex strings made by SerialConfig.toHexString.
 */
package com.fenvono.protocol.codec;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The CRC and handshake rules, and the branches of the command builders. */
@RunWith(RobolectricTestRunner.class)
public class CodecTest {
    private static String hex(byte[] data) {
        return SerialConfig.toHexString(data, 0, data.length);
    }

    @Test
    public void crcAndHandshake() {
        // The tables are set up first, then the CRC of the nine ASCII digits must equal the fixed
        // value.
        CrcTables.initTables();
        short[] check = CrcTables.toShortArray("123456789".getBytes());
        assertEquals((short) 0x29B1, CrcTables.computeCrc(check, check.length));

        DeviceInit.runHandshake();
        List<ShadowLog.LogItem> trace = ShadowLog.getLogsForTag("SerialConfig");
        // Only the last SerialConfig entry is compared, so earlier traces logged during the
        // handshake do not affect the result.
        assertEquals("42 98 67 34 18 C0 BC 97", trace.get(trace.size() - 1).msg);
    }

    @Test
    public void textAlignAndSize() {
        // Each row is align, size and the expected ESC a and GS ! bytes. The null row shows that
        // both fall back to 00, and "0" falls back to left.
        String[][] cases = {{"1", "1", "01 1D 21 00"}, {"2", "2", "02 1D 21 11"},
                {"0", "3", "00 1D 21 22"}, {null, null, "00 1D 21 00"}};
        for (String[] c : cases) {
            // Density 5 and the text "A" (41) are the same in every case, so only the align and
            // size bytes vary.
            assertEquals("12 23 05 1B 61 " + c[2] + " 41 0A", hex(SerialConfig.buildText(c[0], c[1], "A", 5)));
        }
    }

    @Test
    public void barcodeForms() {
        // Width 2, height 80 (0x50) and font 1, the same for both forms.
        String head = "1D 77 02 1D 68 50 1D 48 02 1D 66 01 1D 6B ";
        assertEquals(head + "49 02 41 42", hex(SerialConfig.buildBarcode("AB", 73, 2, 80, 1)));
        assertEquals(head + "04 41 42 00", hex(SerialConfig.buildBarcode("AB", 4, 2, 80, 1)));
    }

    @Test
    public void imagePixelsAndRowPadding() {
        // A width of 9 forces 2 bytes per row, so column 8 lands alone in the second byte of each
        // row.
        Bitmap bmp = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(1, 0, Color.TRANSPARENT);
        bmp.setPixel(2, 0, Color.rgb(100, 100, 100));
        bmp.setPixel(3, 0, Color.rgb(200, 200, 200));
        bmp.setPixel(8, 1, Color.argb(200, 0, 0, 0));
        // Row 0 gives A0 00 (black and grey 100 set; transparent and grey 200 clear). Row 1 gives
        // 00 80 from the alpha-200 black pixel at column 8.
        assertEquals("12 23 00 1D 76 30 03 02 00 02 00 A0 00 00 80",
                hex(SerialConfig.buildImage(bmp, 3, 0)));
    }
}
