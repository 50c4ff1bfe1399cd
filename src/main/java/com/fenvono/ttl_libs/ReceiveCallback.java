/*
 * Handles bytes arriving from the serial port. When a status query is pending, the first two reply
 * bytes become a CHECKPAGE_RESULT message for the handler; when DeviceInit.initialized is set, the
 * flag is cleared and the handshake runs.
 */
package com.fenvono.ttl_libs;

import android.os.Message;

import com.fenvono.protocol.codec.DeviceInit;
import com.fenvono.protocol.codec.SerialConfig;
import com.fenvono.serial.RecvCallBack;

final class ReceiveCallback implements RecvCallBack {
    @Override
    public final void onReceive(byte[] ReadBuffer) {
        if (TTL_Factory.ischeckpage) {
            String strData = SerialConfig.toHexString(ReadBuffer, 0, 2);
            Message msg = new Message();
            msg.what = TTL_Factory.CHECKPAGE_RESULT;
            // arg1 is 0 if any of these substrings occurs in the hex text, otherwise 1.
            if (strData.indexOf("1A") >= 0 || strData.indexOf("0C") >= 0 || strData.indexOf("50") >= 0) {
                msg.arg1 = 0;
            } else {
                msg.arg1 = 1;
            }
            if (TTL_Factory.mcallbackHandler != null) {
                TTL_Factory.mcallbackHandler.sendMessage(msg);
            }
            // Cleared after one reply, so later data is not reported as a result.
            TTL_Factory.ischeckpage = false;
        }
        if (DeviceInit.initialized) {
            DeviceInit.initialized = false;
            SerialConfig.toHexString(ReadBuffer, 0, 12);
            DeviceInit.runHandshake();
        }
    }
}
