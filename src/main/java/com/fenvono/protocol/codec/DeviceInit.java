/*
 * Builds two command frames from a fixed 8-byte key: printDeviceInfo prefixes a five-byte header,
 * records the frame and sends it through TTL_Factory.PrintByte, returning an empty string;
 * runHandshake prefixes two bytes, fills the CRC tables, takes the CRC-16 and runs four rounds of
 * CrcTables.process into an 8-byte buffer.
 */
package com.fenvono.protocol.codec;

import com.fenvono.ttl_libs.TTL_Factory;

public final class DeviceInit
{  
	public static boolean initialized = false;
    private static byte[] key = "87654321".getBytes();
  
    public static String printDeviceInfo()
    {
    	initialized = true;
    	String sn = "";
    	//---发送命令---
        byte[] pid = {0x1F,0x28,0x45,0x08,0x00};
        byte[][] bytes = {pid,key};
	    byte[] newbyte=ByteArrays.concat(bytes);	
	    SerialConfig.record(newbyte, 0, newbyte.length); 
	    TTL_Factory.PrintByte(newbyte);
    	return sn;
    }
    
    public static void runHandshake()
    {
    	//---CRC---
    	CrcTables.initTables();
    	byte[] magic = "DP".getBytes();
	    byte[][] bytes = {magic,key};	   
	    byte[] newbyte=ByteArrays.concat(bytes);
        short[] newshorts = CrcTables.toShortArray(newbyte);
        short rc = CrcTables.computeCrc(newshorts,newshorts.length); 
        SerialConfig.record(newbyte, 0, newbyte.length); 
        
        byte[] hand = new byte[8];
        // The reset is needed because process counts roundCount down to zero.
        CrcTables.roundCount = 4;
	    CrcTables.process(hand,newbyte,CrcTables.intToBytes(rc));
	    //---end--- 
	    SerialConfig.record(hand, 0, hand.length); 
    }
 
}
