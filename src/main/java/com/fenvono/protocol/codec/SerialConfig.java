/*
 * Keeps the serial port name and baud rate as static state that any caller can read or set,
 * formats byte ranges as hex for debug traces, and builds the byte frames for text, QR, barcode
 * and raster image printing. Each builder narrows the caller's numeric parameters to single bytes,
 * places them in fixed command headers, and joins the header, payload and trailer pieces with
 * ByteArrays.concat. Two-byte counts come from CrcTables.intToBytes, and the frames put index 0
 * first, which the tests show as "05 00" for 5.
 */
package com.fenvono.protocol.codec;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.charset.Charset;

/**
 * Port settings, the hex trace of each frame, and the printer command builders (ESC/POS with the
 * DC2 commands of the printer's family).
 */
public final class SerialConfig
{
    /**
     * The log tag that record writes under; the tests read traces back by this exact tag.
     */
    private static final String TAG = "SerialConfig";
    /**
     * Text and QR payloads are encoded in GBK, while barcode data uses US-ASCII.
     */
    private static final Charset GBK = Charset.forName("GBK");
    private static final Charset ASCII = Charset.forName("US-ASCII");
    /**
     * A bare device name such as "ttyS1" and a decimal string such as "9600"; null until set.
     */
    private static String portName = null;
    /**
     * Kept as a string; nothing here parses or checks it.
     */
    private static String baudRate = null;

    public static String getPortName()
    {
        return portName;
    }

    public static void setPortName(String name)
    {
        portName = name;
    }

    public static String getBaudRate()
    {
        return baudRate;
    }

    public static void setBaudRate(String rate)
    {
        baudRate = rate;
    }

    /**
     * Two uppercase hex digits a byte, separated by one space: {0x1A, 0x0C} gives "1A 0C".
     */
    public static String toHexString(byte[] data, int offset, int length)
    {
        // offset + length must stay inside data, or the loop throws
        // ArrayIndexOutOfBoundsException; a length of 0 gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++)
        {
            // A space is added only once the builder holds a digit pair, so the result has no
            // leading or trailing space.
            if (sb.length() > 0)
                sb.append(' ');
            // The mask stops sign extension, so 0xC0 prints as "C0" rather than "FFFFFFC0".
            sb.append(String.format("%02X", data[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Trace of a frame sent, received or computed: its hex at debug level.
     */
    public static void record(byte[] data, int offset, int length)
    {
        // Under Robolectric this entry is captured by ShadowLog, which is where the tests look for
        // handshake frames.
        Log.d(TAG, toHexString(data, offset, length));
    }

    /**
     * Align "1" centre, "2" right, else left; Size "1" small, "2" medium, "3" large, else small;
     * Str in GBK, then a line feed.
     */
    public static byte[] buildText(String Align, String Size, String Str, int Density)
    {
        // String.equals on the literal tolerates null, so a null or unknown Align falls through to
        // 0.
        byte align = 0;
        if ("1".equals(Align))
            align = 1;
        else if ("2".equals(Align))
            align = 2;
        byte size = 0x00;
        if ("2".equals(Size))
            size = 0x11;
        else if ("3".equals(Size))
            size = 0x22;
        // Density is cast to a byte, so only its low 8 bits are sent. In 0x11 and 0x22 the high
        // nibble carries the width setting and the low nibble the height setting, both given the
        // same value.
        byte[] head = {0x12, 0x23, (byte) Density, 0x1b, 0x61, align, 0x1d, 0x21, size};
        // A null Str throws NullPointerException here. Example: ("1", "2", "Hi", 8) gives 12 23 08
        // 1B 61 01 1D 21 11 48 69 0A.
        byte[][] bytes = {head, Str.getBytes(GBK), {0x0a}};
        return ByteArrays.concat(bytes);
    }

    /**
     * GS ( k: module size, store the data (length + 3, little-endian), print.
     */
    public static byte[] buildQr(String Str, int moddule)
    {
        byte[] data = Str.getBytes(GBK);
        byte[] size = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x43, (byte) moddule};
        // The + 3 counts the three bytes 31 50 30 that follow the length pair, so "AB" gives 5,
        // which is sent as 05 00.
        byte[] length = CrcTables.intToBytes(data.length + 3);
        byte[] store = {0x1d, 0x28, 0x6b, length[0], length[1], 0x31, 0x50, 0x30};
        byte[] print = {0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30};
        byte[][] bytes = {size, store, data, print};
        return ByteArrays.concat(bytes);
    }

    /**
     * Width, height, text below the bars and its font, then GS k: for type 65 and above a length
     * byte and the data, below 65 the data and a NUL.
     */
    public static byte[] buildBarcode(String Str, int type, int ScaleX, int Scaley, int FontHeight)
    {
        byte[] data = Str.getBytes(ASCII);
        // GS H is fixed at 2; the width, height, font and type arguments are each cast to one
        // byte.
        byte[] head = {0x1d, 0x77, (byte) ScaleX, 0x1d, 0x68, (byte) Scaley, 0x1d, 0x48, 0x02,
                0x1d, 0x66, (byte) FontHeight, 0x1d, 0x6b, (byte) type};
        // "AB" with type 73 gives 49 02 41 42, with a length byte before the data; with type 4 it
        // gives 04 41 42 00, with a NUL after the data.
        if (type >= 65)
        {
            byte[][] bytes = {head, {(byte) data.length}, data};
            return ByteArrays.concat(bytes);
        }
        byte[][] bytes = {head, data, {0x00}};
        return ByteArrays.concat(bytes);
    }

    /**
     * strBmpIp only goes into the log line together with the bitmap's size; the frame itself comes
     * from the three-argument form.
     */
    public static byte[] buildImage(Bitmap bmp, int nMode, int Density, String strBmpIp)
    {
        Log.d(TAG, strBmpIp + " " + bmp.getWidth() + "x" + bmp.getHeight());
        return buildImage(bmp, nMode, Density);
    }

    /**
     * DC2 # Density, then the raster GS v 0 nMode: rows of (width + 7) / 8 bytes, MSB first, a bit
     * set for an opaque dark pixel.
     */
    public static byte[] buildImage(Bitmap bmp, int nMode, int Density)
    {
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        // Rounds up to whole bytes, so a width of 9 gives 2 bytes per row and leaves 7 padding
        // bits. The array starts zeroed, so those bits stay clear.
        int rowBytes = (width + 7) / 8;
        // The x field counts bytes per row, not pixels.
        byte[] x = CrcTables.intToBytes(rowBytes);
        byte[] y = CrcTables.intToBytes(height);
        byte[] head = {0x12, 0x23, (byte) Density, 0x1d, 0x76, 0x30, (byte) nMode, x[0], x[1], y[0], y[1]};
        byte[] raster = new byte[rowBytes * height];
        for (int row = 0; row < height; row++)
        {
            for (int col = 0; col < width; col++)
            {
                int pixel = bmp.getPixel(col, row);
                // The integer weights add up to 1000, so luminance stays within 0..255; a grey of
                // (100, 100, 100) gives 100.
                int luminance = (299 * ((pixel >> 16) & 0xff) + 587 * ((pixel >> 8) & 0xff)
                        + 114 * (pixel & 0xff)) / 1000;
                // A pixel sets its bit only when alpha is at least 128 and luminance is below 128.
                // Transparent pixels and a grey of 200 stay clear. Column 8 of row 1 in a
                // 9-pixel-wide image sets 0x80 in byte 1 * 2 + 1 = 3.
                if ((pixel >>> 24) >= 128 && luminance < 128)
                    raster[row * rowBytes + col / 8] |= (byte) (0x80 >> (col % 8));
            }
        }
        byte[][] bytes = {head, raster};
        return ByteArrays.concat(bytes);
    }
}
