package com.fenvono.serial;

//串口接收回调
public interface RecvCallBack
{
    //定义抽象方法
    void onReceive(byte[] buffer);
}
