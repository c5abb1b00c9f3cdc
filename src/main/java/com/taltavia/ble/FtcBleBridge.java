/*
 * Gives callers a polling-style entry point over one shared advertiser: start() decodes a Base64
 * payload, runs its own checks, starts advertising, and turns the outcome into an integer return
 * code. The advertiser answers rejections synchronously and system results later, so start()
 * inspects the pending flag and lastReason right after the call to tell which case happened.
 * lastReason, lastCode and pending are static volatile fields written by start(), its callback,
 * fail() and stop(), and read by the getters so callers can poll after receiving RC_PENDING.
 */
package com.taltavia.ble;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

/**
 * 驱动 BLE 广播的 Java 入口，包装单例 [FtcBleAdvertiser]。
 *
 * 状态反馈：start() 返回业务码；失败原因通过 `lastReason` / `lastCode` 静态字段暴露，
 * 调用方可通过 getLastReason / getLastCode / isPending 轮询。
 */
public class FtcBleBridge {
    private static final String TAG = "FtcBle";

    /** start() 返回的业务码。 */
    public static final int RC_STARTED  = 0;
    public static final int RC_PENDING  = 1;     // 已发起，等待系统回调
    public static final int RC_REJECTED = -1;    // 被拒绝或失败
    public static final int RC_ALREADY  = 2;     // 广播已开启

    /**
     * Both are static, so every caller of this class shares one advertiser and one advertising
     * state.
     */
    private static final FtcBleBridge INSTANCE = new FtcBleBridge();
    private static final FtcBleAdvertiser ADVERTISER = new FtcBleAdvertiser();

    /** 最近一次失败原因。每次发起 start() 时清空，任何失败时被覆盖。 */
    private static volatile String lastReason = "";
    /** 最近一次失败码（Android 状态码，或 -1）。 */
    private static volatile int lastCode = 0;
    /**
     * True from the hand-off in start() until the advertiser's Result arrives, the call throws,
     * fail() runs or stop() is called.
     */
    private static volatile boolean pending = false;

    public static FtcBleBridge getInstance() {
        return INSTANCE;
    }

    public static boolean hasAdvertisePermission(Context context) {
        // A null context gives false instead of reaching checkSelfPermission.
        return context != null && FtcBleAdvertiser.hasAdvertisePermission(context);
    }

    /** 服务 UUID，供诊断使用。 */
    public static String getServiceUuid() {
        return FtcBleAdvertiser.SERVICE_UUID;
    }

    public boolean isAdvertising() {
        return ADVERTISER.isAdvertising();
    }

    public String getLastReason() {
        return lastReason;
    }

    public int getLastCode() {
        return lastCode;
    }

    public boolean isPending() {
        return pending;
    }

    /**
     * 接收 base64 payload 并开启广播。
     *
     * 返回值：成功返回 0（started），等待系统回调返回 1（pending），
     * 已经开启返回 2（already），其余失败返回 -1（rejected）；失败原因见 `lastReason`。
     */
    public int start(Context context, String base64Payload) {
        if (context == null) {
            fail("bad_context", -1);
            return RC_REJECTED;
        }
        // Null, empty or malformed text all give null here and are reported as bad_payload.
        byte[] payload = decodeBase64(base64Payload);
        if (payload == null) {
            fail("bad_payload", -1);
            return RC_REJECTED;
        }
        // This is checked before pending, so a running advertisement reports RC_ALREADY rather
        // than RC_PENDING.
        if (ADVERTISER.isAdvertising()) {
            // 已开启：记录原因，但返回 RC_ALREADY 让上层区分「真失败」与「已开启」
            fail("already_started", -1);
            return RC_ALREADY;
        }
        // A start still waiting for the system's answer keeps its state; that answer decides it.
        if (pending) return RC_PENDING;
        if (!FtcBleAdvertiser.hasAdvertisePermission(context)) {
            fail("permission_denied", -1);
            return RC_REJECTED;
        }
        // pending is set and the last result cleared before the call, because the advertiser may
        // invoke done() synchronously and its values must not be overwritten afterwards.
        pending = true;
        lastReason = "";
        lastCode = 0;
        try {
            ADVERTISER.start(context, payload, new FtcBleAdvertiser.Result() {
                @Override public void done(boolean ok, String reason, int androidCode) {
                    pending = false;
                    if (ok) {
                        lastReason = "";
                        lastCode = 0;
                    } else {
                        // A null or empty reason is replaced, which makes lastReason non-empty
                        // exactly when the last outcome was a failure; the checks after the call
                        // rely on this.
                        lastReason = reason == null || reason.length() == 0
                            ? "internal_error" : reason;
                        lastCode = androidCode;
                    }
                    Log.i(TAG, "bridge start callback ok=" + ok + " reason=" + lastReason);
                }
            });
        } catch (Throwable t) {
            pending = false;
            Log.w(TAG, "bridge start threw: " + t.getMessage());
            fail("internal_error", -1);
            return RC_REJECTED;
        }
        // 回调还没触发 → RC_PENDING；已触发且成功 → RC_STARTED；已触发且失败 → 按原因返回
        if (pending) return RC_PENDING;
        // A synchronous rejection has already set lastReason: for example, an 11-byte payload
        // gives data_too_large and RC_REJECTED, while already_started gives RC_ALREADY.
        if (lastReason.length() > 0) {
            // 立即失败（pending 已 false）
            if ("already_started".equals(lastReason)) return RC_ALREADY;
            return RC_REJECTED;
        }
        return RC_STARTED;
    }

    /** 关闭广播 —— 幂等。 */
    public boolean stop() {
        // ok only records that the advertiser's stop returned without throwing; the result also
        // requires that no advertisement is still marked as running.
        boolean ok = false;
        try {
            ADVERTISER.stop(new FtcBleAdvertiser.Result() {
                @Override public void done(boolean ok, String reason, int androidCode) {
                    // 忽略 —— 结果由下方的 isAdvertising() 判断
                }
            });
            ok = true;
        } catch (Throwable t) {
            Log.w(TAG, "bridge stop threw: " + t.getMessage());
        }
        // Clearing pending and the last failure here lets a new start() proceed without waiting
        // for an earlier start's system answer.
        pending = false;
        lastReason = "";
        lastCode = 0;
        return ok && !ADVERTISER.isAdvertising();
    }

    public static byte[] decodeBase64(String s) {
        if (s == null || s.length() == 0) return null;
        try {
            return Base64.decode(s, Base64.DEFAULT);
        } catch (Throwable t) {
            Log.w(TAG, "bridge base64 decode failed: " + t.getMessage());
            return null;
        }
    }

    /**
     * Used for rejections decided before the advertiser reports; code -1 marks that no Android
     * status code was involved.
     */
    private static void fail(String reason, int code) {
        lastReason = reason;
        lastCode = code;
        pending = false;
        Log.w(TAG, "bridge rejected: " + reason);
    }

    /** 广播器能容纳的 service-data payload 最大字节数 —— 镜像
     * [FtcBleAdvertiser.MAX_SERVICE_DATA_BYTES]。 */
    public static int getMaxServiceDataBytes() {
        // Callers can size the decoded payload against this limit before calling start(); a longer
        // payload is rejected as data_too_large.
        return FtcBleAdvertiser.MAX_SERVICE_DATA_BYTES;
    }
}
