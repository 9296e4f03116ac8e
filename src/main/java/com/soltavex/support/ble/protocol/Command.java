/*
 * Holds the command code, payload, expected response code and no-response flag that the session
 * reads, and converts answer bytes according to the declared return type. onResult maps a generic
 * return type by its raw class, so a List<X> result is judged as List, while a type variable or
 * wildcard result gives null.
 */
package com.soltavex.support.ble.protocol;

import com.soltavex.support.ble.core.BufferDeserializable;
import com.soltavex.support.ble.core.ICommand;
import com.soltavex.support.ble.protocol.base.model.BooleanResult;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * A command built by CommandManager from an interface method. The answer's bytes become the
 * method's result type: nothing for Void, the first byte 0 for Boolean, text for String, the
 * bytes themselves for byte[], and otherwise a new BufferDeserializable filled from them.
 */
public class Command<T> implements ICommand<T> {

    /**
     * The declared result type as reflection sees it, possibly generic; onResult resolves it again
     * on every call.
     */
    private final Type returnType;
    private int cmd;
    /**
     * Starts as an empty array, so a command built without setData sends no payload bytes.
     */
    private byte[] data = new byte[0];
    private int responseCmd;
    private boolean noResponse;

    public Command(Type returnType) {
        this.returnType = returnType;
    }

    public Type getReturnType() {
        return returnType;
    }

    @Override
    public int getCmd() {
        return cmd;
    }

    @Override
    public void setCmd(int cmd) {
        this.cmd = cmd;
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int getResponseCmd() {
        return responseCmd;
    }

    @Override
    public void setResponseCmd(int responseCmd) {
        this.responseCmd = responseCmd;
    }

    @Override
    public boolean isNoResponse() {
        return noResponse;
    }

    @Override
    public void setNoResponse(boolean noResponse) {
        this.noResponse = noResponse;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T onResult(byte[] buffer) {
        Type type = returnType instanceof ParameterizedType ? ((ParameterizedType) returnType).getRawType() : returnType;
        if (!(type instanceof Class) || type == Void.class) {
            return null;
        }
        Class<?> clazz = (Class<?>) type;
        // Only the boxed Boolean class matches here; a primitive boolean return type falls through
        // to null.
        if (clazz == Boolean.class) {
            BooleanResult result = new BooleanResult();
            result.setBuffer(buffer);
            return (T) Boolean.valueOf(result.isSuccess());
        }
        if (clazz == String.class) {
            return (T) new String(buffer, StandardCharsets.UTF_8);
        }
        // The received array itself is returned, not a copy.
        if (clazz == byte[].class) {
            return (T) buffer;
        }
        // Needs a no-argument constructor that the call can reach; any reflective failure is
        // rethrown as IllegalStateException.
        if (BufferDeserializable.class.isAssignableFrom(clazz)) {
            try {
                BufferDeserializable result = (BufferDeserializable) clazz.getDeclaredConstructor().newInstance();
                result.setBuffer(buffer);
                return (T) result;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + clazz.getName(), e);
            }
        }
        // Any other class, for example Integer, yields null.
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(cmd=" + cmd + ", responseCmd=" + responseCmd + ", noResponse=" + noResponse + ")";
    }
}
