/*
 * Integration tests that drive TTL_Factory as an app would, against a python3 process from
 * stubs/printer.py. That process prints its port name and then the bytes it receives, as lines of
 * hex. A reader thread gathers those bytes, and the handler collects the Messages that TTL_Factory
 * posts. Every wait polls for up to 5 s, idling the main looper so that posted messages get
 * dispatched. tearDown closes the port, ends every process and clears the static port settings so
 * each test starts fresh.
 */
package com.fenvono.ttl_libs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fenvono.protocol.codec.SerialConfig;
import com.fenvono.serial.SerialManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Each job through TTL_Factory as an app calls it, against the stand-in printer of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class TTL_FactoryTest {
    /**
     * The 13 bytes that open() expects the factory to send first after connecting.
     */
    private static final String DEVICE_INFO = "1F 28 45 08 00 38 37 36 35 34 33 32 31";
    private final List<Message> messages = new ArrayList<>();
    /**
     * Every process started during a test, so tearDown can end them all, including the second one
     * in checkPaper.
     */
    private final List<Printer> printers = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied with Message.obtain because the looper recycles the original once
            // handleMessage returns.
            messages.add(Message.obtain(msg));
        }
    };

    /** stubs/printer.py, its port name, and the bytes that it has received and not yet taken. */
    private class Printer {
        final Process process;
        final String name;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();
        /**
         * Count of bytes already handed out by next, so each call returns only newer bytes.
         */
        int taken = 0;

        Printer(String status) throws IOException {
            process = new ProcessBuilder("python3", new File("stubs/printer.py").getAbsolutePath(),
                    "--status", status).start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Blocks until the process prints its first line, which is the port name.
            name = out.readLine();
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; ) {
                        for (String b : line.split(" ")) {
                            // Locked because next reads the same buffer from the test thread.
                            synchronized (received) {
                                received.write(Integer.parseInt(b, 16));
                            }
                        }
                    }
                } catch (IOException e) {
                    // the stand-in has ended
                }
            });
            // A daemon thread, so it never keeps the JVM alive after the tests.
            reader.setDaemon(true);
            reader.start();
            printers.add(this);
        }

        /** The next n bytes that reached the printer, as hex. */
        String next(int n) {
            long deadline = System.currentTimeMillis() + 5000;
            while (true) {
                synchronized (received) {
                    // Returns once n unseen bytes have arrived, or at the 5 s deadline with
                    // whatever has arrived, so a short reply shows up as a failed comparison
                    // instead of a hang.
                    if (received.size() >= taken + n || System.currentTimeMillis() > deadline) {
                        byte[] all = received.toByteArray();
                        // Example: with taken 13, 23 bytes received and n 12 at timeout, n becomes
                        // 10.
                        n = Math.min(n, all.length - taken);
                        taken += n;
                        return SerialConfig.toHexString(all, taken - n, n);
                    }
                }
                // Pauses outside the lock so the reader thread can keep writing.
                pause();
            }
        }
    }

    /**
     * Idles the main looper so queued messages reach the handler, then sleeps 10 ms; an
     * interruption is rethrown unchecked.
     */
    private static void pause() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private Message awaitMessage(int what) {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            for (Message msg : messages) {
                if (msg.what == what) {
                    // The matched message is removed, so a later wait for the same code needs a
                    // fresh message. Returning at once avoids a ConcurrentModificationException
                    // from the loop.
                    messages.remove(msg);
                    return msg;
                }
            }
            pause();
        }
        fail("no message " + what);
        return null;
    }

    private void awaitLog(String msg) {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SerialConfig")) {
                // Needs an exact match on the hex trace of some entry under the SerialConfig tag.
                if (item.msg.equals(msg)) {
                    return;
                }
            }
            pause();
        }
        fail("no log " + msg);
    }

    /** Opens the factory on a new stand-in, and waits for the device-info frame and the handshake. */
    private TTL_Factory open(String status) throws IOException {
        Printer printer = new Printer(status);
        TTL_Factory factory = TTL_Factory.geTtl_Factory(handler);
        factory.OpenPort(printer.name, 115200);
        // The connection message must come before the device-info bytes and the handshake trace.
        // Consuming those 13 bytes here means a test's own next calls start after them.
        assertEquals(1, awaitMessage(TTL_Factory.CONNECTION_STATE).arg1);
        assertEquals(DEVICE_INFO, printer.next(13));
        awaitLog("42 98 67 34 18 C0 BC 97");
        return factory;
    }

    private Printer printer() {
        return printers.get(printers.size() - 1);
    }

    @After
    public void tearDown() throws Exception {
        // The read thread is captured before closeSerialPort, so it can be joined afterwards.
        Thread reading = TTL_Factory.mMySerialPort == null ? null : TTL_Factory.mMySerialPort.mReadThread;
        TTL_Factory.closeSerialPort();
        for (Printer printer : printers) {
            // Each process's stdin is closed and its exit awaited.
            printer.process.getOutputStream().close();
            printer.process.waitFor();
        }
        if (reading != null) {
            reading.join(5000);
        }
        // These settings are static, so they are reset for the next test.
        SerialConfig.setPortName(null);
        SerialConfig.setBaudRate(null);
    }

    @Test
    public void openPortReportsAndRunsHandshake() throws Exception {
        TTL_Factory factory = open("12");
        assertTrue(factory.isConnection());
        Thread first = TTL_Factory.mMySerialPort.mReadThread;
        factory.OpenPort(printer().name, 115200);
        assertEquals(1, awaitMessage(TTL_Factory.CONNECTION_STATE).arg1);
        // Reopening while a port is open must leave the first read thread interrupted or finished.
        assertTrue(first.isInterrupted() || !first.isAlive());
    }

    @Test
    public void printText() throws Exception {
        open("12");
        TTL_Factory.PrintText("1", "2", "Hi", 8);
        assertEquals("12 23 08 1B 61 01 1D 21 11 48 69 0A", printer().next(12));
    }

    @Test
    public void printQR() throws Exception {
        open("12").PrintQR("AB", 6);
        assertEquals("1D 28 6B 03 00 31 43 06 1D 28 6B 05 00 31 50 30 41 42 1D 28 6B 03 00 31 51 30",
                printer().next(26));
    }

    @Test
    public void printBarcode() throws Exception {
        open("12");
        TTL_Factory.PrintBarcode("12", 73, 2, 100, 0);
        assertEquals("1D 77 02 1D 68 64 1D 48 02 1D 66 00 1D 6B 49 02 31 32", printer().next(18));
    }

    @Test
    public void printImageBothForms() throws Exception {
        open("12");
        Bitmap bmp = Bitmap.createBitmap(8, 1, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        // The four-argument form sends the given Density 05 with mode 00. The two-argument form
        // below sends Density 00 with mode 01.
        TTL_Factory.PrintImage(bmp, 0, 5, "logo");
        assertEquals("12 23 05 1D 76 30 00 01 00 01 00 80", printer().next(12));
        TTL_Factory.PrintImage(bmp, 1);
        assertEquals("12 23 00 1D 76 30 01 01 00 01 00 80", printer().next(12));
    }

    @Test
    public void alignType() throws Exception {
        open("12");
        TTL_Factory.Align_Type("2");
        TTL_Factory.Align_Type("3");
        TTL_Factory.Align_Type(null);
        // Align_Type maps "2" to 01, "3" to 02 and null to 00.
        assertEquals("1B 61 01 1B 61 02 1B 61 00", printer().next(9));
    }

    @Test
    public void printByte() throws Exception {
        open("12");
        TTL_Factory.PrintByte(new byte[] {0x1b, 0x40});
        assertEquals("1B 40", printer().next(2));
    }

    @Test
    public void printTestPage() throws Exception {
        open("12").PrintTestPage();
        assertEquals("1B 40 12 54", printer().next(4));
    }

    @Test
    public void paperCut() throws Exception {
        open("12").PaperCut();
        assertEquals("1D 56 41 00", printer().next(4));
    }

    @Test
    public void checkPaper() throws Exception {
        open("12").Check_Paper();
        assertEquals("10 04 01", printer().next(3));
        // With status "12" the result is 1; after a full tearDown, a new process with status "0C"
        // gives 0.
        assertEquals(1, awaitMessage(TTL_Factory.CHECKPAGE_RESULT).arg1);
        // Calling tearDown directly ends the first port and process before the second opens. The
        // framework's own call afterwards runs it again on both processes.
        tearDown();
        open("0C").Check_Paper();
        assertEquals(0, awaitMessage(TTL_Factory.CHECKPAGE_RESULT).arg1);
    }

    @Test
    public void checkPaperMatchesWholeBytes() {
        TTL_Factory.geTtl_Factory(handler);
        // No port is opened; the flag is set by hand and the reply bytes are passed straight to
        // the callback.
        TTL_Factory.ischeckpage = true;
        new ReceiveCallback().onReceive(new byte[] {0x01, (byte) 0xA0});
        assertEquals(1, awaitMessage(TTL_Factory.CHECKPAGE_RESULT).arg1);
        // A match clears the flag along with posting result 1.
        assertFalse(TTL_Factory.ischeckpage);
    }

    @Test
    public void closePortAndDisconnect() throws Exception {
        TTL_Factory factory = open("12");
        factory.ClosePort();
        assertFalse(factory.isConnection());
        factory.OpenPort(printer().name, 115200);
        assertEquals(1, awaitMessage(TTL_Factory.CONNECTION_STATE).arg1);
        // After ClosePort the same process accepts a new connection, and the device-info frame is
        // sent again.
        assertEquals(DEVICE_INFO, printer().next(13));
        factory.Disconnect();
        assertFalse(factory.isConnection());
    }

    @Test
    public void getSerialPortTakesConfig() throws Exception {
        Printer printer = new Printer("12");
        SerialConfig.setPortName(printer.name);
        SerialConfig.setBaudRate("9600");
        // getSerialPort opens the port named in SerialConfig at the configured rate.
        SerialManager.getMySerialPort().getSerialPort().getOutputStream().write(new byte[] {0x1b, 0x40});
        assertEquals("1B 40", printer.next(2));
        TTL_Factory.closeSerialPort();

        SerialConfig.setPortName(null);
        // With no port name set, getSerialPort throws IOException.
        assertThrows(IOException.class, () -> SerialManager.getMySerialPort().getSerialPort());
    }

    @Test
    public void errorPaths() throws Exception {
        SerialManager.mOutputStream = null;
        // With no output stream, PrintByte must return without throwing.
        TTL_Factory.PrintByte(new byte[] {0x1b, 0x40});
        TTL_Factory factory = TTL_Factory.geTtl_Factory(handler);
        factory.OpenPort(null, 115200);
        // Opening a null port name posts state 0 and leaves the factory disconnected.
        assertEquals(0, awaitMessage(TTL_Factory.CONNECTION_STATE).arg1);
        assertFalse(factory.isConnection());
    }
}
