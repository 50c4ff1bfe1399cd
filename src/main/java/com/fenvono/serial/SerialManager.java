package com.fenvono.serial;

import android.os.Handler;
import android.os.Message;

import android_serialport_api.SerialPort;

import com.fenvono.protocol.codec.DeviceInit;
import com.fenvono.protocol.codec.SerialConfig;
import com.fenvono.ttl_libs.TTL_Factory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**********************************************
 * 功能：串口连接管理
 **********************************************/
public class SerialManager 
{
	public static volatile SerialManager myserialPort; //返回的串口
	public static SerialPort mSerialPort = null;	    //串口设备类 	
	public static OutputStream mOutputStream;	        //发送数据  
	public static InputStream mInputStream;		      	//接收数据
	public ReadThread mReadThread;	    	  	 		//接收数据线程
	RecvCallBack recvCallBack=null;
	/**
	 * 单例模式
	 */
	public static SerialManager getMySerialPort()
	{
		// Every call takes the class lock, so two threads cannot each create an instance.
		synchronized (SerialManager.class) 
		{
			if (myserialPort==null) 
			{
				myserialPort=new SerialManager();
			}
		}
	  return myserialPort;
	}
	
	/**
	 * 打开串口
	 * @param name 串口名称
	 * @param baudrate 波特率
	 * @param handler 接收打开结果消息
	 */
	public void openport(String name,int baudrate,Handler handler)
	{
		try 
		{
			// A port that is already open is reused, so name and baudrate only take effect after
			// closeSerialPort.
			mSerialPort = getSerialPort(name, baudrate);				//打开串口设备
			mOutputStream = mSerialPort.getOutputStream();	//获取输出流对象
			mInputStream = mSerialPort.getInputStream();    	//获取输入流对象	
			//开启接收数据的线程
			// The previous reader, if any, ends after its current read, so one thread reads the port.
			if (mReadThread != null)
				mReadThread.interrupt();
			mReadThread =new ReadThread(this);  
			// The thread reads the static mInputStream, so the streams are assigned before it
			// starts.
			mReadThread.start();
			//发送串口打开成功消息
			Message message =new Message();
			// arg1 is 1 on success and 0 on failure, the same in every catch below.
			message.what =TTL_Factory.CONNECTION_STATE;
			message.arg1=1;
			handler.sendMessage(message);
			//向设备发送命令
			DeviceInit.printDeviceInfo();
		} 

		catch (SecurityException e) 
		{
			//catch被拒绝访问异常
			//发送串口打开失败消息
			 Message message =new Message();
			 message.what =TTL_Factory.CONNECTION_STATE;
			 message.arg1=0;
			 handler.sendMessage(message);			
			 return;
		} 
		
		catch (InvalidParameterException e) 
		{
			//catch 错误的参数异常
			//发送串口打开失败消息
			 Message message =new Message();
			 message.what =TTL_Factory.CONNECTION_STATE;
			 message.arg1=0;
			 handler.sendMessage(message);	
			 return;
		} 

		catch (IOException e) 
		{
			//catch 异常
			//发送串口打开失败消息
			 Message message =new Message();
			 message.what =TTL_Factory.CONNECTION_STATE;
			 message.arg1=0;
			 handler.sendMessage(message);	
			 e.printStackTrace();
			 return; 
		} 		
	}

	/**
	 * 获取串口
	 */
	public SerialPort getSerialPort() throws IOException
	{
		if(mSerialPort==null)
		{
			if(SerialConfig.getBaudRate()!=null&&SerialConfig.getPortName()!=null)
			{
				// The config holds a bare device name and a decimal string; a non-numeric baud
				// rate throws NumberFormatException.
				mSerialPort=new SerialPort("/dev/"+SerialConfig.getPortName(), Integer.parseInt(SerialConfig.getBaudRate()),0);
			}
			//没有设置串口则初始化默认串口名称/dev/ttySAC0和波特率115200
			else
			{
				// Used when either config value is null.
				mSerialPort=new SerialPort("/dev/ttySAC0", 115200 , 0);
			}
		}

		return mSerialPort; 
	}
	
	/**
	 * 获取串口
	 * @param port 串口名称
	 * @param baudrate 波特率
	 */
	public static SerialPort getSerialPort(String port, int baudrate) throws IOException
	{
		
		if(mSerialPort==null)
		{
			// A null name or a baudrate of zero or less falls back to the default port.
			if(port!=null&&baudrate>0)
			{	
				mSerialPort=new SerialPort("/dev/"+port, baudrate,0);
			}
			//没有设置串口则初始化默认串口名称/dev/ttySAC0和波特率115200
			else
			{
				mSerialPort=new SerialPort("/dev/ttySAC0", 115200 , 0);
			}
		}

		return mSerialPort; 
	}
	
	/**
	 * 关闭串口
	 */
	public static void closeSerialPort() 
	{
		if (mSerialPort != null) 
		{
			mSerialPort.close();
			// Clearing the field lets the next getSerialPort open the device again.
			mSerialPort = null;
		}
	}

	//数据接收回调函数方法
	public void MyRecvCallBack(RecvCallBack recvCallBack) 
	{
        this.recvCallBack = recvCallBack;
    }
}
