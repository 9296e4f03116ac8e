/*
 * The answer slot of one command id, which BaseSession creates on demand and fills from received
 * packs; await blocks up to the given timeout.
 */
package com.soltavex.support.ble.core;

import androidx.annotation.Nullable;

/**
 * @description 响应
 */
public interface IResponse {

    byte[] getResult();

    void setResult(byte[] result);

    boolean await(long timeoutMillions);

    void reset();

    @Nullable
    ResponseCall getResultCall();

    void setResultCall(@Nullable ResponseCall call);


    interface ResponseCall {
        void onResult(byte[] buffer);
    }

}
