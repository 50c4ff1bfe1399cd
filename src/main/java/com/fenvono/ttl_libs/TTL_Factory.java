/*
 * Drives a serial printer through one shared instance whose methods build command bytes and write
 * them to the output stream inherited from SerialManager. geTtl_Factory must run first: it stores
 * the handler, creates the instance once, takes the port object and registers ReceiveCallback for
 * incoming data. OpenPort then opens the port, and the print methods need mOutputStream to be set
 * by then. Check_Paper raises ischeckpage so that the next reply reaches mcallbackHandler as
 * CHECKPAGE_RESULT. Write IOExceptions are only printed and never returned.
 */
package com.fenvono.ttl_libs;

import android.graphics.Bitmap;
import android.os.Handler;

import com.fenvono.protocol.codec.DeviceInit;
import com.fenvono.protocol.codec.SerialConfig;
import com.fenvono.serial.ReadThread;
import com.fenvono.serial.SerialManager;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.Random;

public class TTL_Factory extends SerialManager {
    public final static int CONNECTION_STATE = 9;				//正在连接打印机状态
    public final static int CHECKPAGE_RESULT = 25;				//自检打印结果返回
    public ReadThread mReadThread;
    public static SerialManager mMySerialPort;
    /**
     * Volatile, so a thread reading the field sees a fully built instance.
     */
    public volatile static TTL_Factory ttl_factory;
    /**
     * Set once, when the instance is created, to a value from 1 to 20.
     */
    public static int randomprintcount = 0;
    public static Handler mcallbackHandler = null;
    /**
     * Package-private so that ReceiveCallback can read and clear it.
     */
    static boolean ischeckpage = false;

    public static TTL_Factory geTtl_Factory(Handler mhandler) {
        // Replaced on every call, even when the instance already exists, so the most recent
        // caller's handler receives the messages.
        mcallbackHandler = mhandler;
        synchronized (TTL_Factory.class) {
            // Checked inside the lock, so concurrent first calls still create one instance and
            // register one callback.
            if (ttl_factory == null) {
                ttl_factory = new TTL_Factory();
                mMySerialPort = TTL_Factory.getMySerialPort();
                // nextInt(20) yields 0 to 19; adding 1 gives 1 to 20.
                randomprintcount = new Random().nextInt(20) + 1;
                DataBack();
            }
        }
        return ttl_factory;
    }

    /**
     * 连接打印机
     */
    public boolean isConnection() {
        // Only tests whether a port object exists; no data is exchanged with the printer.
        if (mSerialPort != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Open serial port
     *
     * @param port     device node
     * @param baudrate baud rate
     */
    public void OpenPort(String port, int baudrate) {
        // Needs geTtl_Factory to have run first, since mMySerialPort is set only there. The open
        // result, failures included, reaches the handler as CONNECTION_STATE.
        try {
            mMySerialPort.openport(port, baudrate, mcallbackHandler);
        } catch (InvalidParameterException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭串口
     */
    public void ClosePort() {
        closeSerialPort();
    }

    /**
     * 测试打印
     */
    public void PrintTestPage() {
        // Sends a fixed four-byte command; mOutputStream has no null check here, so the port must
        // already be open.
        byte[] buf = new byte[4];
        buf[0] = 0x1b;
        buf[1] = 0x40;
        buf[2] = 0x12;
        buf[3] = 0x54;
        try {
            mOutputStream.write(buf);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送打印命令
     *
     * @param Content byte[]称
     */
    public static void PrintByte(byte[] Content) {
        try {
            // When the port is not open, nothing is written and no error is raised.
            if (mOutputStream != null) {
                mOutputStream.write(Content, 0, Content.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param Align 对齐方式 1:居中  2:靠右
     * @param Size  字体大小 1:小  2:中  3:大
     * @param Str   打印内容
     */
    public static void PrintText(String Align, String Size, String Str, int Density) {
        // Builds the whole formatted text command first, then sends it in a single write.
        byte[] tmp = SerialConfig.buildText(Align, Size, Str,Density);
        try {
            mOutputStream.write(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送状态查询命令，结果通过 CHECKPAGE_RESULT 消息返回
     */
    public void Check_Paper() {
        // Set before the write, so a reply that arrives quickly is still treated as the check
        // result.
        ischeckpage = true;
        // Cleared so that the reply does not also start the handshake in ReceiveCallback.
        DeviceInit.initialized = false;
        byte[] tmp = {0x10, 0x04, 0x01};
        try {
            mOutputStream.write(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印二维码
     *
     * @param Str     二维码内容
     * @param moddule 二维码大小
     */
    public void PrintQR(final String Str, final int moddule) {
        // Encodes the content and module size into one command buffer, then writes it.
        byte[] tmp = SerialConfig.buildQr(Str, moddule);
        try {
            mOutputStream.write(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印条形码
     *
     * @param Str        要打印的条形码数据
     * @param type       选择条形码的类型
     * @param ScaleX     条形码宽度方向放大倍数
     * @param Scaley     条形码高度方向放大倍数
     * @param FontHeight 条形码下方文字字体高度
     */
    public static void PrintBarcode(String Str, int type, int ScaleX, int Scaley, int FontHeight) {
        // The command bytes come entirely from SerialConfig, and this method sends them unchanged.
        byte[] tmp = SerialConfig.buildBarcode(Str, type, ScaleX, Scaley, FontHeight);
        try {
            mOutputStream.write(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 打印图片
     *
     * @param bmp      要打印的图片
     * @param Density  要打印的图片的密度
     * @param nMode    要打印的图片的缩放比
     * @param strBmpIp 要打印的图片的名称
     */
    public static void PrintImage(Bitmap bmp, int nMode, int Density, String strBmpIp) {
        byte[] tmp = SerialConfig.buildImage(bmp, nMode, Density,strBmpIp);
        try {
            mOutputStream.write(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param nMode  要打印的图片的缩放比
     * @param strBmp 要打印的图片
     */
    public static void PrintImage(Bitmap strBmp, int nMode) {
        // Same as the other overload, but it uses density 0 and passes no name.
        byte[] tmp = SerialConfig.buildImage(strBmp, nMode, 0);
        try {
            mOutputStream.write(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 数据返回回调
     */
    private static void DataBack() {
        // Called only from geTtl_Factory on first creation, so exactly one callback is attached to
        // the port.
        mMySerialPort.MyRecvCallBack(new ReceiveCallback());
    }

    /**
     * 设置打印的排版方式
     *
     * @param Type 2:居中 3:靠右 其他:靠左
     */
    public static void Align_Type(String Type) {
        byte[] tmp = {0x1b, 0x61, 0x00};
        byte[] center = {0x1b, 0x61, 0x01};
        byte[] right = {0x1b, 0x61, 0x02};
        // A null or unrecognised value leaves the third byte as 0x00. For example, "2" selects
        // 0x01 and "3" selects 0x02.
        if (Type != null) {
            if (Type.equals("3")) {
                tmp = right;
            } else if (Type.equals("2")) {
                tmp = center;
            }
        }
        PrintByte(tmp);
    }

    /**
     * 打印走纸命令（带切刀）
     */
    public void PaperCut() {
        byte[] tmp = {0x1d, 0x56, 0x41, 0x00};
        try {
            mOutputStream.write(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 断开串口
     */
    public void Disconnect() {
        // Does the same as ClosePort.
        closeSerialPort();
    }
}
