/*
 * Performs a one-time BLE setup for a known device. After a location permission request, it scans
 * for the device's address, connects over GATT and finds the configured service. It then enables
 * notifications on the read characteristic by writing its client configuration descriptor and
 * disconnects. Each step is started from the callback of the step before it, and the outcome is
 * passed to InitConnectCall through a Handler as success or fail. mConnectionState is shared
 * between the GATT callbacks so that the disconnect this code triggers after the descriptor write
 * is not reported as a failure.
 */
package com.soltavex.support.ble.utils;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.soltavex.support.ble.utils.permission.PermissionUtils;
import com.soltavex.support.ble.utils.scan.MacScanCallback;
import com.soltavex.support.ble.utils.scan.ScanUtils;

import java.util.UUID;

/**
 * 描述 首次连接的类
 */

public class InitConnect {
    private static final String TAG = "InitConnect";

    /**
     * Set when the scan finds the device and cleared when that connection reports a disconnect.
     * The discovery and descriptor-write steps do nothing while it is null.
     */
    private BluetoothGatt mBLEGatt = null;
    private BluetoothDevice device;

    // 连接状态
    private int mConnectionState = BluetoothProfile.STATE_DISCONNECTED;

    private static final int HANDLER_FIND_SERVICE = 1;

    //已连接
    private static final int STATE_CONNECTED = 2;

    //断开连接
    private static final int STATE_DISCONNECTED = 3;

    //完成写数据
    private static final int STATE_BIND_CONNECTED = 4;

    /**
     * SUCCESS and FAIL are handler message codes, and each leads to one InitConnectCall method.
     */
    private static final int SUCCESS = 5;

    private static final int FAIL = 6;

    private UUID UUID_SERVICE;

    private UUID UUID_READ;

    private UUID UUID_WRITE;

    private Context context;
    private BluetoothGattCharacteristic bWrite;

    private BluetoothGattCharacteristic bRead;

    private InitConnectCall call;


    /**
     * Work starts inside the constructor, so the callback must be ready before the object is
     * built, and no other method needs to be called.
     */
    public InitConnect(Context context, BluetoothDevice device, UUID UUID_SERVICE, UUID UUID_READ, UUID UUID_WRITE, InitConnectCall call) {
        this.context = context;
        this.device = device;
        this.UUID_SERVICE = UUID_SERVICE;
        this.UUID_READ = UUID_READ;
        this.UUID_WRITE = UUID_WRITE;
        this.call = call;
        connect();
    }

    private void connect() {
        PermissionUtils.permission("android.permission-group.LOCATION").callback(new PermissionUtils.SimpleCallback() {
            @Override
            public void onGranted() {
                Log.i(TAG, "");
                // Scans for the stored address with the 5000 limit given to MacScanCallback. A
                // found device is connected with autoConnect false, so Android makes one direct
                // attempt instead of waiting for the device to appear.
                ScanUtils.INSTANCE.startLeScan(new MacScanCallback(device.getAddress(), 5000) {
                    @Override
                    public void onDeviceFound(BluetoothDevice device) {
                        mBLEGatt = device.connectGatt(context, false, gattCallBack);
                        Log.i(TAG, "");
                    }

                    @Override
                    public void onDeviceNotFound() {
                        handler.sendEmptyMessage(FAIL);
                        Log.i(TAG, "");
                    }
                });
            }

            @Override
            public void onDenied() {
                handler.sendEmptyMessage(FAIL);
                Log.i(TAG, "");
            }
        }).request();
    }

    private final BluetoothGattCallback gattCallBack = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // A connected event after the bind has completed is ignored, so the flow is not
                // restarted.
                if (mConnectionState == STATE_BIND_CONNECTED)
                    return;
                mConnectionState = STATE_CONNECTED;
                // Service discovery is started 600 ms later from the handler, not directly inside
                // this GATT callback.
                handler.sendEmptyMessageDelayed(HANDLER_FIND_SERVICE, 600);
                Log.i(TAG, "");

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The bind's own disconnect after success is no failure.
                boolean bound = mConnectionState == STATE_BIND_CONNECTED;
                mConnectionState = STATE_DISCONNECTED;
                // The GATT client is closed on every disconnect, and the field is cleared only if
                // it still refers to this connection.
                gatt.close();
                if (mBLEGatt == gatt)
                    mBLEGatt = null;
                if (!bound)
                    handler.sendEmptyMessage(FAIL);
                Log.i(TAG, "");
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(UUID_SERVICE);
            if (service != null) {
                bWrite = service.getCharacteristic(UUID_WRITE);
                bRead = service.getCharacteristic(UUID_READ);
                // Enabling notifications is asynchronous: this only starts the descriptor write,
                // and the flow continues in onDescriptorWrite.
                setCharacteristicNotification(bRead);
                Log.i(TAG, "----找到并发现蓝牙服务");
            } else {
                handler.sendEmptyMessage(FAIL);
                Log.i(TAG, "----没有发现服务");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Turns on local delivery of bRead notifications. It marks the bind as done before
            // disconnecting, so the disconnect branch skips FAIL, and then reports success.
            gatt.setCharacteristicNotification(bRead, true);
            mConnectionState = STATE_BIND_CONNECTED;
            if (mBLEGatt == gatt) {
                mBLEGatt.disconnect();
            }
            handler.sendEmptyMessage(SUCCESS);
            Log.i(TAG, "----写完移动数据的通知");

        }

    };

    /**
     * Built with the no-argument Handler constructor, so messages are handled on the looper of the
     * thread that created this object, and the InitConnectCall methods run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case HANDLER_FIND_SERVICE:
                    discoverServices(mBLEGatt);
                    break;
                case SUCCESS:
                    call.success();
                    break;
                case FAIL:
                    call.fail();
                    break;
                default:
                    break;
            }
        }
    };


    private void discoverServices(BluetoothGatt mGatt) {
        if (mGatt != null)
            mGatt.discoverServices();
    }

    /**
     * Returns without writing when no connection is held. Otherwise the result of the write
     * arrives later in onDescriptorWrite.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic) {
        if (mBLEGatt == null) {
            return;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(""));// CCCD
        clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBLEGatt.writeDescriptor(clientConfig);
    }


    /**
     * Receives the setup result. success comes after the descriptor write. fail comes on a denied
     * permission, a device not found by the scan, a missing service or a disconnect before the
     * bind completes.
     */
    public interface InitConnectCall {
        void success();

        void fail();
    }
}
