/*
 * Builds table-driven CRC lookup tables for 8-, 16-, 24-, 32-, 40- and 64-bit polynomials and runs
 * a short chain of CRC-16 rounds over a frame. initTables must run before computeCrc, which reads
 * only the 0x1021 table with start value 0xFFFF. process repeatedly drops two leading bytes,
 * appends the previous CRC, records each frame through SerialConfig and copies the result into a
 * caller buffer, using the shared static roundCount as its loop counter.
 */
package com.fenvono.protocol.codec;

public final class CrcTables
{   
    private static byte[] crc8Table07 = new byte[256];
    private static byte[] crc8Table8D = new byte[256];
    private static byte[] crc8ReflectedTable8C = new byte[256];
    private static byte[] crc8TableD5 = new byte[256];
    private static byte[] crc8Table1D = new byte[256];
    private static byte[] crc8ReflectedTableD9 = new byte[256];
    private static byte[] crc8ReflectedTableE0 = new byte[256];
    private static byte[] crc8ReflectedTable9C = new byte[256];
    private static long[] crc64ReflectedTableD8 = new long[256];
    private static long[] crc64ReflectedTable95AC = new long[256];
    private static long[] crc64Table42F0 = new long[256];
    private static long[] crc40Table = new long[256];
    private static int[] crc32Table04C11DB7 = new int[256];
    private static int[] crc32ReflectedTableEDB88320 = new int[256];
    private static int[] crc32TableAF = new int[256];
    private static int[] crc32ReflectedTable82F63B78 = new int[256];
    private static int[] crc32ReflectedTableD419CC15 = new int[256];
    private static int[] crc32Table741B8CD7 = new int[256];
    private static int[] crc32Table814141AB = new int[256];
    private static int[] crc24Table5D6DCB = new int[256];
    private static int[] crc24Table864CFB = new int[256];
    private static short[] crc16Table8005 = new short[256];
    private static short[] crc16ReflectedTableA001 = new short[256];
    private static short[] crc16Table1021 = new short[256];
    private static short[] crc16ReflectedTable8408 = new short[256];
    private static short[] crc16Table3D65 = new short[256];
    private static short[] crc16ReflectedTableA6BC = new short[256];
    private static short[] crc16Table8BB7 = new short[256];
    private static short[] crc16Table0589 = new short[256];
    private static short[] crc16TableA097 = new short[256];
    
    /**
     * Shared round budget for process, which counts it down to zero, so callers must reset it
     * before each call or the loop does not run.
     */
    static int roundCount = 4;
    
    static
    {
        // bit-reversed byte values (not used further)
        byte[] reversedBits = {
            0, -128, 64, -64, 32, -96, 96, -32, 16, -112, 80, -48, 48, -80, 112, -16,
            8, -120, 72, -56, 40, -88, 104, -24, 24, -104, 88, -40, 56, -72, 120, -8,
            4, -124, 68, -60, 36, -92, 100, -28, 20, -108, 84, -44, 52, -76, 116, -12,
            12, -116, 76, -52, 44, -84, 108, -20, 28, -100, 92, -36, 60, -68, 124, -4,
            2, -126, 66, -62, 34, -94, 98, -30, 18, -110, 82, -46, 50, -78, 114, -14,
            10, -118, 74, -54, 42, -86, 106, -22, 26, -102, 90, -38, 58, -70, 122, -6,
            6, -122, 70, -58, 38, -90, 102, -26, 22, -106, 86, -42, 54, -74, 118, -10,
            14, -114, 78, -50, 46, -82, 110, -18, 30, -98, 94, -34, 62, -66, 126, -2,
            1, -127, 65, -63, 33, -95, 97, -31, 17, -111, 81, -47, 49, -79, 113, -15,
            9, -119, 73, -55, 41, -87, 105, -23, 25, -103, 89, -39, 57, -71, 121, -7,
            5, -123, 69, -59, 37, -91, 101, -27, 21, -107, 85, -43, 53, -75, 117, -11,
            13, -115, 77, -51, 45, -83, 109, -19, 29, -99, 93, -35, 61, -67, 125, -3,
            3, -125, 67, -61, 35, -93, 99, -29, 19, -109, 83, -45, 51, -77, 115, -13,
            11, -117, 75, -53, 43, -85, 107, -21, 27, -101, 91, -37, 59, -69, 123, -5,
            7, -121, 71, -57, 39, -89, 103, -25, 23, -105, 87, -41, 55, -73, 119, -9,
            15, -113, 79, -49, 47, -81, 111, -17, 31, -97, 95, -33, 63, -65, 127, -1 };
    }
   
    /**
     * For count 1, value -128 (0x80) shifts arithmetically to -64, the mask ~0x80 clears bit 7,
     * and the byte result is 64 (0x40); every caller here passes 1.
     */
    private static byte shiftRightByte( byte value, int count )
    {
        // WARNING: masking is necessary because java does ARITHMETIC right shifts, not LOGICAL ones.
        return  (byte) ( ( value >> count ) & ( ~ ( 0x80 >> ( count-1 ) ) ) );
    }    
    
    /**
     * (short)0x8000 is negative, so shifting it by count-1 spreads the sign and its complement
     * keeps only the low 16-count bits; for count 8 the mask is 0xFF, so 0x8000 becomes 0x80,
     * which is how computeCrc takes the high byte.
     */
    private static short shiftRightShort( short value, int count )
    {
        // WARNING: masking is necessary because java does ARITHMETIC right shifts, not LOGICAL ones.
        return  (short) ( ( value >> count ) & ( ~ ( (short) 0x8000 >> ( count-1 ) ) ) );
    }

    
    /**
     * MSB-first build: each index is shifted left eight times, XORing in the polynomial when bit 7
     * was set before the shift; higher bits left in the int are dropped by the byte cast. With
     * 0x07, index 1 reaches 0x80 after seven shifts, then becomes 0x100 ^ 0x07, so entry 1 is
     * 0x07.
     */
    private static void buildByteTable( byte[] result, byte polynomial )
    {
        int sum;
        for ( int i = 0; i < 256; i++)
        {
            sum = i;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 0x80 ) != 0 ) { sum <<= 1; sum ^= polynomial; }
                else sum <<= 1;
            }
            result[i] = (byte) sum;
        }
    }


    /**
     * Reflected build: each step shifts right one bit and XORs the polynomial when the bit shifted
     * out was 1, so index 0x80 reaches 1 after seven steps and entry 0x80 equals the polynomial.
     */
    private static void buildReflectedByteTable( byte[] result, byte polynomial )
    {
        int sum;
        for ( int i = 0; i < 256; i++)
        {
            sum = i;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 1 ) != 0 ) { sum = shiftRightByte( (byte) sum , 1 ) ^ polynomial;}
                else sum = shiftRightByte( (byte) sum , 1 );
            }
            result[i] = (byte) sum;
        }
    }

    /**
     * The index sits in the high byte and bit 15 is tested; for index 128 and up the short cast
     * makes sum negative, which still leaves bit 15 set, and entry 1 ends up equal to the
     * polynomial.
     */
    private static void buildShortTable( short[] result, short polynomial )
    {
        int sum;
        for ( int i = 0; i < 256; i++)
        {
            sum = (short) ( i << 8 );
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 0x8000 ) != 0 ) { sum <<= 1; sum ^= polynomial; }
                else sum <<= 1;
            }
            result[i] = (short) sum;
        }
    }

    /**
     * The shift goes through shiftRightShort with count 1, whose mask 0x7FFF stops the sign bit of
     * a negative short from being copied down.
     */
    private static void buildReflectedShortTable( short[] result, short polynomial )
    {
        int sum;
        for ( int i = 0; i < 256; i++)
        {
            sum = i;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 1 ) != 0 ) { sum = shiftRightShort( (short) sum , 1 ) ^ polynomial ; }
                else sum = shiftRightShort( (short) sum, 1 );
            }
            result[i] = (short) sum;
        }
    }

    /**
     * The index sits in bits 16 to 23, and bit 23 decides each XOR.
     */
    private static void buildLowIntTable( int[] result, int polynomial )
    {
        int sum;
        for ( int i = 0; i < 256; i++)
        {
            sum = i << 16;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 0x00800000 ) != 0 ) { sum <<= 1; sum ^= polynomial; }
                else sum <<= 1;
            }
            result[i] = sum;
        }
    }

    /**
     * Bits shifted past bit 31 fall off the int, so entry 1 equals the polynomial.
     */
    private static void buildIntTable( int[] result, int polynomial )
    {
        int sum;
        for ( int i = 0; i < 256; i++)
        {
            sum = i << 24;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 0x80000000 ) != 0 ) { sum <<= 1; sum ^= polynomial; }
                else sum <<= 1;
            }
            result[i] = sum;
        }
    }

    /**
     * Masking with Integer.MAX_VALUE clears the sign bit the arithmetic shift copies, matching an
     * unsigned shift; entry 0x80 equals the polynomial.
     */
    private static void buildReflectedIntTable( int[] result, int polynomial )
    {
        int sum;
        for ( int i = 0; i < 256; i++)
        {
            sum = i;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 1 ) != 0 ) { sum = ( ( sum >> 1 ) & (Integer.MAX_VALUE) ) ^ polynomial; }
                else sum = ( sum >> 1 ) & (Integer.MAX_VALUE);
            }
            result[i] = sum;
        }
    }
    
    private static void buildReflectedLongTable( long[] result, long polynomial )
    {
        long sum;
        for ( int i = 0; i < 256; i++)
        {
            sum =  i;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 1 ) != 0 ) { sum = ( ( sum >> 1 ) &  (Long.MAX_VALUE) ) ^ polynomial; }
                else sum = ( sum >> 1 ) & (Long.MAX_VALUE );
            }
            result[i] = sum;
        }
    }
 

    /**
     * Each build overwrites all 256 entries of its table, so repeated calls give the same tables.
     */
    public static void initTables()
    {
        buildByteTable( crc8Table07, (byte) 0x07 );
        buildByteTable( crc8Table8D, (byte) 0x8d );
        buildReflectedByteTable( crc8ReflectedTable8C, (byte) 0x8C );
        buildByteTable( crc8TableD5, (byte) 0xD5 );
        buildByteTable( crc8Table1D, (byte) 0x1d );
        buildReflectedByteTable( crc8ReflectedTableD9, (byte) 0xD9 );
        buildReflectedByteTable( crc8ReflectedTableE0, (byte) 0xE0 );
        buildReflectedByteTable( crc8ReflectedTable9C, (byte) 0x9C );


        buildShortTable( crc16Table1021, (short) 0x1021 );
        buildReflectedShortTable( crc16ReflectedTable8408, (short) 0x8408 );

        buildShortTable( crc16Table8005, (short) 0x8005 );
        buildReflectedShortTable( crc16ReflectedTableA001, (short) 0xA001 );

        buildShortTable( crc16Table3D65, (short) 0x3D65 );
        buildReflectedShortTable( crc16ReflectedTableA6BC, (short) 0xA6BC );
        
        buildShortTable( crc16Table8BB7, (short) 0x8bb7 );
        buildShortTable( crc16Table0589, (short) 0x0589 );
        buildShortTable( crc16TableA097, (short) 0xA097 );

        buildLowIntTable( crc24Table5D6DCB, 0x5D6DCB );
        buildLowIntTable( crc24Table864CFB, 0x864CFB );


        buildReflectedIntTable( crc32ReflectedTableEDB88320, 0xEDB88320 );
        buildIntTable( crc32Table04C11DB7, 0x04C11DB7 );
        buildIntTable( crc32TableAF, 0xAF );
        buildReflectedIntTable( crc32ReflectedTable82F63B78, 0x82F63B78 );
        buildReflectedIntTable( crc32ReflectedTableD419CC15, 0xd419cc15 );
        buildIntTable( crc32Table741B8CD7, 0x741B8CD7 );
        buildIntTable( crc32Table814141AB, 0x814141ab );
        
        // 40-bit table, top bit at position 39
        long sum;
        for ( int i = 0; i < 256; i++)
        {
            // The long cast must come before the shift: an int shifted by 32 is shifted by 0,
            // since int shift counts are taken mod 32.
            sum = ( (long) i ) << 32;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 0x8000000000L ) != 0 ) { sum <<= 1; sum ^= 0x4820009L; }
                else sum <<= 1;
            }
            crc40Table[i] = sum;
        }

        // 64-bit table, top bit at position 63
        for ( int i = 0; i < 256; i++)
        {
            sum = ( (long) i ) << 56;
            for ( int j = 0; j < 8; j++)
            {
                if ( ( sum & 0x8000000000000000L ) != 0 ) { sum <<= 1; sum ^= 0x42F0E1EBA9EA3693L; }
                else sum <<= 1;
            }
            crc64Table42F0[i] = sum;
        }

        buildReflectedLongTable( crc64ReflectedTableD8 , 0xD800000000000000L);

        buildReflectedLongTable( crc64ReflectedTable95AC, 0x95AC9329AC4BC9B5L);
    }
    
    /**
     * MSB-first CRC-16 with no final XOR: the index is the high byte of result XOR the element's
     * low byte, always in 0..255, and the new result is result shifted left one byte XOR that
     * entry. length must not exceed payload.length; length 0 returns 0xFFFF (-1 as a short). A
     * single 0xFF gives index 0, entry 0 is 0, so the result is 0xFF00.
     */
    public static short computeCrc( short[] payload, int length)
    {
        short result = (short) 0xffff;
        short crc;


        for ( int jj = 0; jj < length; jj++ )
        {
            crc = (short) ( result << 8 ) ;
            result = (short) ( crc ^ crc16Table1021[ shiftRightShort( result  , 8) ^ ( 0xFF & payload[jj] ) ] );
        }
        return result;
    }
    
    public static short[] toShortArray(byte[] payload)
    {	
    	// Masking keeps each value in 0..255, so (byte)0xF0, which is -16, becomes 240 and the CRC
    	// index never goes negative.
    	short[] newshorts = new short[payload.length];
	    for (int i = 0; i < payload.length; i++) 
	    {
	    	newshorts[i]=(short) (payload[i] & 0xff);
	    }	
	    return newshorts;
    }
    
    
    public static byte[] intToBytes(int i)
    {
    
        // Little-endian low 16 bits: 0x1234 gives {0x34, 0x12}; a negative short is sign-extended
        // on the way in, but only its low two bytes are kept.
        byte[] data = new byte[2];
        data[0] = (byte) i;
        data[1] = (byte) (i >> 8);
        return data;
    }
   
    /**
     * Each round concatenates frame minus its first two bytes with crc, records it, takes its
     * CRC-16 and copies it minus two bytes into hand; that CRC and frame feed the next round. With
     * a 10-byte frame and 2-byte crc, each round copies 8 bytes, so hand needs frame.length +
     * crc.length - 4 bytes and keeps the last round's.
     */
    public static void process(byte[] hand,byte[] frame,byte[] crc)
    {
        byte[] newBytes;
    	while (roundCount > 0 )
        {
            roundCount--;
           
            //---组合发送命令---
	        byte[][] bytes = {removeFirstTwoBytes(frame),crc};	   
		    byte[] newbyte=ByteArrays.concat(bytes);
	        SerialConfig.record(newbyte, 0, newbyte.length);
		    //---计算发送命令的CRC---
	        short[] newshorts = CrcTables.toShortArray(newbyte);
	        short rawNewFrameCRC = CrcTables.computeCrc(newshorts,newshorts.length);
	        
	        //---生成下一命令结构---
            newBytes = removeFirstTwoBytes(newbyte);
            SerialConfig.record(newBytes, 0, newBytes.length);
	        for (int ii = 0; ii < newBytes.length; ii++)
	        {
	            hand[ii] = newBytes[ii];
	        }
	        
	        // Two little-endian CRC bytes replace the two dropped ones, so frame keeps a constant
	        // length from round to round.
	        crc = CrcTables.intToBytes(rawNewFrameCRC);
	        frame=newbyte;
	 
        }
    }

    /**
     * An input shorter than two bytes gives a negative size and NegativeArraySizeException.
     */
    private static byte[] removeFirstTwoBytes(byte[] frame)
    {
        byte[] payloadBytes = new byte[frame.length - 2];
        for (int i = 2; i < frame.length; i++) {
            payloadBytes[i - 2] = frame[i];
        }
        return payloadBytes;
    }
}
