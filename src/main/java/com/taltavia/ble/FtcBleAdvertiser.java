/*
 * Puts a payload of 1 to 10 bytes into a BLE advertisement as service data under one fixed UUID,
 * advertising non-connectable at low latency with no timeout, and reports every outcome through a
 * Result callback. start() checks, in order, the payload, its own state, the advertise permission,
 * the adapter's LE data length and whether an advertiser can be obtained. Each rejection calls
 * result synchronously with code -1; otherwise the answer comes later from the system's
 * AdvertiseCallback. The advertiser, callback and advertising flag are the shared state: a
 * non-null callback marks a start that is running or still waiting, and stop() clears all three
 * whatever happens.
 */
package com.taltavia.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

/**
 * 封装 Android BluetoothLeAdvertiser（把数据放进 Service Data）。只接收
 * [android.content.Context]。
 *
 * 生命周期：start() 开启广播，stop() 关掉。
 *
 * payload 最多 10 字节；超出会被拒绝，绝不截断。
 */
public class FtcBleAdvertiser {
    private static final String TAG = "FtcBle";

    /** 广播 service data 使用的 service UUID。 */
    public static final String SERVICE_UUID = "7f1c4b90-3a5d-4e6f-9b21-6c0d8a4f2e37";

    /** service data payload 的最大字节数。 */
    public static final int MAX_SERVICE_DATA_BYTES = 10;

    /** 除 payload 外广播数据的固定开销（用于大小检查）。 */
    private static final int AD_OVERHEAD_BYTES = 21;

    /** Android 12+ BLUETOOTH_ADVERTISE 的运行时权限字符串。 */
    public static final String PERMISSION_ADVERTISE = "android.permission.BLUETOOTH_ADVERTISE";

    /**
     * Set by start() and kept for stop(), which must pass the same callback object to the same
     * advertiser to end the advertisement.
     */
    private BluetoothLeAdvertiser advertiser;
    private AdvertiseCallback callback;
    /**
     * True only from onStartSuccess until onStartFailure or stop(); a start still waiting for the
     * system's answer leaves it false.
     */
    private boolean advertising = false;

    public boolean isAdvertising() {
        return advertising;
    }

    /** 安卓 12+ 广播权限；11 及以下返回 true（老平台没有运行时 BT 权限）。 */
    public static boolean hasAdvertisePermission(Context context) {
        // S (API 31, Android 12) is the first level where BLUETOOTH_ADVERTISE is a runtime permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        return context.checkSelfPermission(PERMISSION_ADVERTISE) == PackageManager.PERMISSION_GRANTED;
    }

    /** LE 广播数据长度上限（字节）。不可读时返回 -1。 */
    private static int leMaxDataLength(Context context) {
        // Every failure, whether a missing service, a missing adapter or an exception from the
        // call, becomes -1; start() treats any non-positive value as unknown and skips its length
        // check.
        try {
            BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter a = mgr == null ? null : mgr.getAdapter();
            if (a == null) return -1;
            return a.getLeMaximumAdvertisingDataLength();
        } catch (Throwable t) {
            return -1;
        }
    }

    /** 获取 advertiser；没有蓝牙服务、适配器或蓝牙未开启时返回 null。 */
    private BluetoothLeAdvertiser obtainAdvertiser(Context context) {
        BluetoothManager mgr = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mgr == null) return null;
        BluetoothAdapter adapter = mgr.getAdapter();
        // A disabled adapter is treated like a missing one, so start() reports feature_unsupported
        // instead of attempting to advertise.
        if (adapter == null || !adapter.isEnabled()) return null;
        return adapter.getBluetoothLeAdvertiser();
    }

    /** start() / stop() 的结果回调 —— 失败时携带一个稳定的 reason 字符串。
     *
     * 成功时：done(true, null, 0)。
     * 失败时：done(false, reason, androidCode)；androidCode 为 AdvertiseCallback
     *   状态码，-1 表示未经系统的拒绝路径。 */
    public interface Result {
        void done(boolean ok, String reason, int androidCode);
    }

    /**
     * Each rejection before startAdvertising calls result before this method returns; only
     * onStartSuccess and onStartFailure answer later.
     */
    public void start(final Context context, byte[] payload, final Result result) {
        if (payload == null || payload.length == 0) {
            result.done(false, "bad_payload", -1);
            return;
        }
        if (payload.length > MAX_SERVICE_DATA_BYTES) {
            result.done(false, "data_too_large", -1);
            return;
        }
        // A kept callback means a start is on or still waiting for the system's answer.
        if (advertising || callback != null) {
            result.done(false, "already_started", -1);
            return;
        }
        if (!hasAdvertisePermission(context)) {
            result.done(false, "permission_denied", -1);
            return;
        }
        int leMax = leMaxDataLength(context);
        // The fixed overhead is added to the payload before comparing: a 10-byte payload counts as
        // 31 bytes, so an adapter reporting 31 accepts it and one reporting 30 rejects it with
        // data_too_large.
        if (leMax > 0 && payload.length + AD_OVERHEAD_BYTES > leMax) {
            Log.w(TAG, "advertise data exceeds LE max " + leMax + "B");
            result.done(false, "data_too_large", -1);
            return;
        }
        // The field is assigned before the null check, so a failed lookup leaves it null and
        // stop() will not call into it.
        advertiser = obtainAdvertiser(context);
        if (advertiser == null) {
            result.done(false, "feature_unsupported", -1);
            return;
        }

        AdvertiseData data;
        try {
            // Service data is the only content; leaving out the device name and TX power keeps
            // those fields from using space in the advertisement.
            data = new AdvertiseData.Builder()
                .addServiceData(ParcelUuid.fromString(SERVICE_UUID), payload)
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();
        } catch (Throwable t) {
            Log.w(TAG, "build advertise data failed: " + t.getMessage());
            result.done(false, "internal_error", -1);
            return;
        }

        AdvertiseSettings settings = new AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
            .setConnectable(false)
            .setTimeout(0)                   // 不超时 —— 直到 stop() 才关闭
            .build();

        // The callback is stored before startAdvertising so that a stop() issued before the system
        // answers can still cancel this start.
        callback = new AdvertiseCallback() {
            @Override public void onStartSuccess(AdvertiseSettings s) {
                // The advertising flag turns true only here.
                advertising = true;
                Log.i(TAG, "advertise started");
                result.done(true, null, 0);
            }
            @Override public void onStartFailure(int errorCode) {
                // Clearing the callback on failure lets the next start() get past the
                // already_started check.
                advertising = false;
                callback = null;
                String reason = mapError(errorCode);
                Log.w(TAG, "advertise failed: " + reason + "(" + errorCode + ")");
                result.done(false, reason, errorCode);
            }
        };

        try {
            advertiser.startAdvertising(settings, data, callback);
        } catch (Throwable t) {
            // The state is reset the same way as in onStartFailure, so a later start() is allowed;
            // the advertiser field stays set until the next stop().
            advertising = false;
            callback = null;
            Log.w(TAG, "startAdvertising threw: " + t.getMessage());
            result.done(false, "internal_error", -1);
        }
    }

    /**
     * Always reports success, even when nothing was started or stopAdvertising threw; the finally
     * block resets the state, so start() can be called again afterwards.
     */
    public void stop(Result result) {
        try {
            // A start still waiting for the system's answer is stopped too.
            if (advertiser != null && callback != null) {
                try {
                    advertiser.stopAdvertising(callback);
                } catch (Throwable t) {
                    Log.w(TAG, "stopAdvertising threw: " + t.getMessage());
                }
            }
        } finally {
            advertising = false;
            advertiser = null;
            callback = null;
        }
        result.done(true, null, 0);
    }

    // ---- 把 AdvertiseCallback 状态码映射为稳定的 reason 字符串 ----

    private static String mapError(int c) {
        // ADVERTISE_FAILED_INTERNAL_ERROR and any code not listed, for example 99, both give
        // internal_error, so the reason is never null.
        switch (c) {
            case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                return "data_too_large";
            case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                return "too_many_advertisers";
            case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                return "feature_unsupported";
            case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                return "already_started";
            case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
            default:
                return "internal_error";
        }
    }
}
