/*
 * Joins several byte arrays into one new array, first summing their lengths and then copying each
 * array's bytes in order.
 */
package com.fenvono.protocol.codec;

public final class ByteArrays 
{
  public static byte[] concat(byte[][] packetArrays)
  {
    int length = 0;
    
    // Sizing first lets the result be allocated once; an empty outer array gives a zero-length
    // result, and a null inner array throws NullPointerException.
    for (int i = 0; i < packetArrays.length; i++)
      length += packetArrays[i].length;
    
    byte[] data = new byte[length];
    
    int index = 0;
    
    for (int i = 0; i < packetArrays.length; i++)
    {
      for (int j = 0; j < packetArrays[i].length; j++)
        data[(index++)] = packetArrays[i][j];
    }
    
    return data;
  }
  
  static
  {
	  char[] hexChars = { //0-F
	    48, 
	    49, 
	    50, 
	    51, 
	    52, 
	    53, 
	    54, 
	    55, 
	    56, 
	    57, 
	    65, 
	    66, 
	    67, 
	    68, 
	    69, 
	    70 }; 
   
  	byte[] hexValues = new byte[23];
  	hexValues[1] = 1;
  	hexValues[2] = 2;
  	hexValues[3] = 3;
  	hexValues[4] = 4;
  	hexValues[5] = 5;
  	hexValues[6] = 6;
  	hexValues[7] = 7;
  	hexValues[8] = 8;
  	hexValues[9] = 9;
  	hexValues[17] = 10;
  	hexValues[18] = 11;
  	hexValues[19] = 12;
  	hexValues[20] = 13;
  	hexValues[21] = 14;
  	hexValues[22] = 15;
  }
}
