/*
 * Tests FtcBleBridge's start and stop cycle against ShadowDeviceAdvertiser, a simulated Bluetooth
 * stack that answers only when the main looper is idled. Between a start and that idle the bridge
 * reports pending; after it, advertising or a mapped failure. Every test shares the one instance
 * from getInstance. setUp makes each start possible by granting the permission and enabling the
 * adapter, and tearDown clears failWith and stops the bridge. Results are read back through
 * isPending, isAdvertising, getLastReason and getLastCode, and ShadowDeviceAdvertiser.running
 * counts the starts the system still holds.
 */
package com.taltavia.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.os.Looper;
import android.os.ParcelUuid;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceAdvertiser.class)
public class FtcBleBridgeTest {
    /**
     * getInstance returns shared state, so anything one test leaves started would still be live in
     * the next.
     */
    private final FtcBleBridge bridge = FtcBleBridge.getInstance();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // rejectsWhatCannotBeBroadcast denies this permission for one check and then grants it
        // again, so later tests are not affected.
        shadowOf(app).grantPermissions(FtcBleAdvertiser.PERMISSION_ADVERTISE);
        // With the adapter disabled a start is rejected as feature_unsupported, as checked at the
        // end of rejectsWhatCannotBeBroadcast.
        shadowOf(adapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // The bridge's advertiser is static: leave it stopped for the next test.
        ShadowDeviceAdvertiser.failWith = 0;
        bridge.stop();
    }

    private BluetoothAdapter adapter() {
        return app.getSystemService(BluetoothManager.class).getAdapter();
    }

    /**
     * Idling runs the Handler posts queued by ShadowDeviceAdvertiser.startAdvertising, which are
     * the system's success or failure answers; until this runs, the bridge stays pending.
     */
    private static void runSystemCallbacks() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startBroadcastsPayloadAsServiceData() {
        assertEquals(FtcBleBridge.RC_PENDING, bridge.start(app, "AQIDBA=="));
        // A second start before the system answers starts nothing more.
        assertEquals(FtcBleBridge.RC_PENDING, bridge.start(app, "BQY="));
        assertTrue(bridge.isPending());
        // One entry proves the second start never reached the system advertiser.
        assertEquals(1, ShadowDeviceAdvertiser.running.size());
        runSystemCallbacks();
        assertFalse(bridge.isPending());
        assertTrue(bridge.isAdvertising());
        assertEquals("", bridge.getLastReason());
        // ShadowDeviceAdvertiser calls the Robolectric superclass, which keeps the last
        // AdvertiseData it was handed.
        AdvertiseData data = shadowOf(adapter().getBluetoothLeAdvertiser()).getLastAdvertisingData();
        // The payload string becomes the four bytes 1, 2, 3, 4, stored as service data under the
        // bridge's service UUID.
        assertArrayEquals(new byte[] {1, 2, 3, 4},
            data.getServiceData().get(ParcelUuid.fromString(FtcBleBridge.getServiceUuid())));

        // Once the system has confirmed, a repeated start is refused at once with RC_ALREADY
        // instead of being queued.
        assertEquals(FtcBleBridge.RC_ALREADY, bridge.start(app, "AQIDBA=="));
        assertEquals("already_started", bridge.getLastReason());
        assertTrue(bridge.stop());
        assertEquals(0, ShadowDeviceAdvertiser.running.size());
    }

    @Test
    public void advertiserRefusesSecondStartWhileFirstWaits() {
        // A fresh advertiser, used without the bridge, so the refusal is tested at the layer below
        // it.
        FtcBleAdvertiser advertiser = new FtcBleAdvertiser();
        String[] secondReason = new String[1];
        advertiser.start(app, new byte[] {1}, (ok, reason, code) -> { });
        advertiser.start(app, new byte[] {2}, (ok, reason, code) -> secondReason[0] = reason);
        // The second callback has already run before the looper is idled, so the refusal is
        // delivered synchronously.
        assertEquals("already_started", secondReason[0]);
        runSystemCallbacks();
        assertTrue(advertiser.isAdvertising());
        advertiser.stop((ok, reason, code) -> { });
        assertEquals(0, ShadowDeviceAdvertiser.running.size());
    }

    @Test
    public void stopEndsBroadcastAndCanBeRepeated() {
        bridge.start(app, "AQIDBA==");
        runSystemCallbacks();
        assertTrue(bridge.stop());
        assertFalse(bridge.isAdvertising());
        // A stop with nothing running still reports true.
        assertTrue(bridge.stop());

        // A stop before the system answers cancels the start.
        assertEquals(FtcBleBridge.RC_PENDING, bridge.start(app, "AQIDBA=="));
        // Stopping removes the callback from running, so the answer already posted finds no entry
        // and never calls back, which keeps isAdvertising false.
        assertTrue(bridge.stop());
        assertEquals(0, ShadowDeviceAdvertiser.running.size());
        runSystemCallbacks();
        assertFalse(bridge.isAdvertising());

        // A cancelled start does not block the next one.
        assertEquals(FtcBleBridge.RC_PENDING, bridge.start(app, "AQIDBA=="));
        runSystemCallbacks();
        assertTrue(bridge.isAdvertising());
    }

    @Test
    public void rejectsWhatCannotBeBroadcast() {
        assertRejected(bridge.start(null, "AQIDBA=="), "bad_context");
        assertRejected(bridge.start(app, ""), "bad_payload");
        assertRejected(bridge.start(app, "A"), "bad_payload");
        // A payload longer than getMaxServiceDataBytes is refused before anything is handed to the
        // system.
        assertRejected(bridge.start(app, "AQIDBAUGBwgJCgs="), "data_too_large");

        shadowOf(app).denyPermissions(FtcBleAdvertiser.PERMISSION_ADVERTISE);
        assertFalse(FtcBleBridge.hasAdvertisePermission(app));
        assertRejected(bridge.start(app, "AQIDBA=="), "permission_denied");
        shadowOf(app).grantPermissions(FtcBleAdvertiser.PERMISSION_ADVERTISE);
        assertTrue(FtcBleBridge.hasAdvertisePermission(app));

        shadowOf(adapter()).setEnabled(false);
        assertRejected(bridge.start(app, "AQIDBA=="), "feature_unsupported");
    }

    /**
     * Rejections are decided synchronously: nothing is left pending, and the code is -1 because
     * the system returned no status.
     */
    private void assertRejected(int rc, String reason) {
        assertEquals(FtcBleBridge.RC_REJECTED, rc);
        assertFalse(bridge.isPending());
        assertEquals(reason, bridge.getLastReason());
        assertEquals(-1, bridge.getLastCode());
    }

    @Test
    public void androidStartFailureReachesBridgeMapped() {
        // The shadow reads failWith when startAdvertising is called and later passes it to
        // onStartFailure.
        ShadowDeviceAdvertiser.failWith = AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS;
        assertEquals(FtcBleBridge.RC_PENDING, bridge.start(app, "AQIDBA=="));
        runSystemCallbacks();
        assertFalse(bridge.isPending());
        assertFalse(bridge.isAdvertising());
        // The bridge turns the status constant into a reason string and passes the raw status on
        // unchanged through getLastCode.
        assertEquals("too_many_advertisers", bridge.getLastReason());
        assertEquals(AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS, bridge.getLastCode());

        // A failed start leaves the way open for the next one.
        ShadowDeviceAdvertiser.failWith = 0;
        assertEquals(FtcBleBridge.RC_PENDING, bridge.start(app, "AQIDBA=="));
    }
}
