/*
 * One device request: the code and bytes to send, the code its answer carries, and how the
 * answer's bytes become RESULT.
 */
package com.soltavex.support.ble.core;

public interface ICommand<RESULT> {

    /**命令码*/
    int getCmd();

    void setCmd(int cmd);

    /**需要发送的字节序列*/
    byte[] getData();

    void setData(byte[] data);

    /**返回的命令码*/
    int getResponseCmd();

    void setResponseCmd(int responseCmd);

    /**是否不需要接口发送成功的状态*/
    boolean isNoResponse();

    void setNoResponse(boolean noResponse);

    /**接收到的字节序列 转化为 对象*/
    RESULT onResult(byte[] buffer);
}
