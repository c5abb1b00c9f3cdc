package com.taltavia.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * Stand-in for the device's Bluetooth stack. Robolectric's advertiser shadow records the data it is
 * handed but never answers; this one also answers on the main looper, as the system does.
 */
@Implements(BluetoothLeAdvertiser.class)
public class ShadowDeviceAdvertiser extends ShadowBluetoothLeAdvertiser {
    /** AdvertiseCallback status code that starts fail with; 0 lets them succeed. */
    public static int failWith = 0;

    @Implementation
    @Override
    protected void startAdvertising(final AdvertiseSettings settings, AdvertiseData data,
                                    final AdvertiseCallback callback) {
        super.startAdvertising(settings, data, callback);
        final int code = failWith;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (code == 0) callback.onStartSuccess(settings);
            else callback.onStartFailure(code);
        });
    }
}
