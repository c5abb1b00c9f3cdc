/*
 * Replaces BluetoothLeAdvertiser so that a start is answered later on the main looper.
 * startAdvertising records the data through the superclass, adds the callback to running and posts
 * the answer. stopAdvertising removes the callback, and the posted answer checks that it is still
 * present, so a start stopped before the looper runs gets no callback. failWith and running are
 * static and shared by every advertiser and test.
 */
package com.taltavia.ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;
import java.util.HashSet;
import java.util.Set;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * Stand-in for the device's Bluetooth stack. Robolectric's advertiser shadow records the data it is
 * handed but never answers; this one also answers on the main looper, as the system does, except to
 * a start that was stopped first.
 */
@Implements(BluetoothLeAdvertiser.class)
public class ShadowDeviceAdvertiser extends ShadowBluetoothLeAdvertiser {
    /** AdvertiseCallback status code that starts fail with; 0 lets them succeed. */
    public static int failWith = 0;
    /** Callbacks of the starts that are on or waiting for their answer. */
    public static final Set<AdvertiseCallback> running = new HashSet<>();

    @Implementation
    @Override
    protected void startAdvertising(final AdvertiseSettings settings, AdvertiseData data,
                                    final AdvertiseCallback callback) {
        super.startAdvertising(settings, data, callback);
        running.add(callback);
        // Read now, so a change to failWith after this call does not affect an answer already
        // posted.
        final int code = failWith;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!running.contains(callback)) return;
            if (code == 0) {
                callback.onStartSuccess(settings);
            } else {
                // A failed start leaves running, so the set holds only starts that are pending or
                // live.
                running.remove(callback);
                callback.onStartFailure(code);
            }
        });
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        running.remove(callback);
    }
}
