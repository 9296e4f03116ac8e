/*
 * Reads one large meter data block over a BLE session in chunks: each meterRead reply is appended
 * to a buffer shared by the whole object, and subcontractRead calls itself again from the success
 * callback until the buffer reaches the expected length. At that point the bytes go to the
 * SubcontractListener. A failure clears the buffer and reports fail instead. The buffer is never
 * reset after a successful read, so clearData must run before each new read, and only one read
 * should run at a time.
 */
package com.soltavex.support.ble.protocol.meter.zy

import android.util.Log

import com.soltavex.support.ble.core.IResp
import com.soltavex.support.ble.core.ISession
import com.soltavex.support.ble.core.ISessionCall
import com.soltavex.support.ble.core.SessionCallback
import com.soltavex.support.ble.protocol.meter.model.MeterReadResult
import com.soltavex.support.ble.rover.CommandManager

object Subcontract {
    /**
     * Holds the bytes gathered so far for the current read and is replaced by a new array on every
     * chunk.
     */
    private var dataArray = ByteArray(0)

    fun clearData() {
        dataArray = ByteArray(0)
    }

    fun subcontractRead(//电表数据分包
        session: ISession,
        deviceType: Int,//电表命令
        responseCmd:Int,//起始
        dataLength:Int,//分包长度
        totalDataLength:Int,//数据长度
        totalCmd:Int,//分包数据放到哪个key值
        listener:SubcontractListener
    ) {
        session.call(CommandManager.meterCommands.meterRead(deviceType, responseCmd, dataLength)).enqueue(object :
            SessionCallback<MeterReadResult> {
            override fun onSuccess(
                call: ISessionCall<MeterReadResult>,
                data: IResp<MeterReadResult>
            ) {
                // If a reply has no result, neither listener method is called and the read stops
                // without notice.
                data.result?.let {
                    Log.i("123456789", "-----------分包读取数据= " + it.toString()+"  size = "+it.data.size)
                    // Appends by copying both arrays into a new one of the combined size; the
                    // first chunk is stored as-is.
                    if (dataArray.isNotEmpty()){
                        val data = ByteArray(dataArray.size + it.data.size)
                        System.arraycopy(dataArray, 0, data, 0, dataArray.size);
                        System.arraycopy(it.data, 0, data, dataArray.size, it.data.size);
                        dataArray = data
                    }else{
                        dataArray = it.data
                    }

                    // Example: with start 0 and total 200, a first chunk of 100 bytes gives 100 ≠
                    // 200, so the next request starts at 101 and asks for 200 − 100 = 100 bytes.
                    if (dataArray.size == totalDataLength-responseCmd){
                        listener.result(totalCmd,dataArray)
                    }else{
                        //递归
                        subcontractRead(session,deviceType,responseCmd+dataArray.size+1,totalDataLength-(dataArray.size+responseCmd),totalDataLength,totalCmd,listener)
                    }
                }
            }

            override fun onFailure(call: ISessionCall<MeterReadResult>, e: Throwable) {
                // The chunks read so far are dropped, and the listener hears that the read ended.
                clearData()
                listener.fail(totalCmd, e)
            }
        })
    }

    interface SubcontractListener{
        fun result(cmd:Int,data:ByteArray)
        fun fail(cmd:Int,e:Throwable)
    }
}
