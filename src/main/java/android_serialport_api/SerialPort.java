package android_serialport_api;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Thin wrapper over a native serial device: both streams share the one descriptor returned by the
 * native open.
 */
public class SerialPort {

	private FileDescriptor fileDescriptor;
	private FileInputStream inputStream;
	private FileOutputStream outputStream;

	private static native FileDescriptor open(String path, int baudrate, int flags);

	public native void close();

	static
	{
		// Loaded when the class initializes, so the native open and close are bound before any
		// port exists; if the library is missing, class initialization fails.
		System.loadLibrary("serial_port");
		
	}

    public SerialPort(String portName, int baudrate, int flags) throws IOException{
		// A null descriptor from the native open becomes an exception, so neither stream is
		// created and the caller learns that the open failed.
		if((this.fileDescriptor=open(portName, baudrate, flags))==null){
			throw new IOException();
		}
		this.inputStream=new FileInputStream(this.fileDescriptor);
		this.outputStream=new FileOutputStream(this.fileDescriptor);
    }

    public final InputStream getInputStream(){
        return this.inputStream;
    }
    
    public final OutputStream getOutputStream(){
        return this.outputStream;
    }
}
