/*
 * Each pass reads up to 20 bytes from SerialManager's shared input stream, records them and hands
 * them to the manager's callback, stopping when interrupted, when no stream is set, or on
 * IOException.
 */
package com.fenvono.serial;

import com.fenvono.protocol.codec.SerialConfig;

import java.io.IOException;

public final class ReadThread extends Thread 
{
	private SerialManager manager;

	public ReadThread(SerialManager manager)
	{
		this.manager = manager;
	}
	
	@Override
	public final void run()
	{
		super.run();
		while(true)
		{
			if (this.isInterrupted())
				break;
			
			byte[] buffer = new byte[20];
			int size; // 读取数据的大小
			try
			{
				// Covers an input stream that was never set.
				if (SerialManager.mInputStream == null)
					return;

				if ((size = SerialManager.mInputStream.read(buffer)) > 0)
				{
					SerialConfig.record(buffer, 0, size);
					if(manager.recvCallBack != null)//添加回调函数调用判断
						manager.recvCallBack.onReceive(buffer);
				}
			} catch (IOException e)
			{
				e.printStackTrace();
				return;
			}
		}
	}
}
