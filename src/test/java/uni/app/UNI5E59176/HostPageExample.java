/*
 * Drives FtcBleBridge as a host page would and prints each outcome. It enables the adapter, grants
 * the advertise permission and prints the bridge's constants. For each payload taken from the
 * payloads system property, it starts the bridge and idles the main looper so the answer arrives.
 * It then prints the bridge state and any service data the system was handed, and stops the bridge
 * before moving to the next payload.
 */
package uni.app.UNI5E59176;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.os.Looper;
import android.os.ParcelUuid;
import com.taltavia.ble.FtcBleAdvertiser;
import com.taltavia.ble.FtcBleBridge;
import com.taltavia.ble.ShadowDeviceAdvertiser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * Stands in for the host app's page script: the uni-app runtime that loads this plug-in on a device
 * can't be had here, so this does its part, with Robolectric as Android. Not one of the tests.
 * Run: mvn -q test -Dtest=HostPageExample -Dpayloads=AQIDBA==,,AQIDBAUGBwgJCgs=
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDeviceAdvertiser.class)
public class HostPageExample {
    @Test
    public void run() {
        Application context = RuntimeEnvironment.getApplication();
        // What the user does on a device: Bluetooth on, the advertise permission granted.
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(context).grantPermissions(FtcBleAdvertiser.PERMISSION_ADVERTISE);

        FtcBleBridge bridge = FtcBleBridge.getInstance();
        System.out.println("service UUID: " + FtcBleBridge.getServiceUuid());
        System.out.println("payload cap: " + FtcBleBridge.getMaxServiceDataBytes() + " bytes");
        System.out.println("hasAdvertisePermission: " + FtcBleBridge.hasAdvertisePermission(context));

        ShadowBluetoothLeAdvertiser system = shadowOf(adapter.getBluetoothLeAdvertiser());
        // The limit of -1 keeps empty entries, so the empty middle payload in the sample run is
        // still tried; with no property set, one empty payload is tried.
        for (String payload : System.getProperty("payloads", "").split(",", -1)) {
            // Captured so that identity can show whether this start handed new data: a rejected
            // start leaves the same object in place, and the output prints none.
            AdvertiseData before = system.getLastAdvertisingData();
            int rc = bridge.start(context, payload);
            shadowOf(Looper.getMainLooper()).idle();   // the system's callback
            AdvertiseData handed = system.getLastAdvertisingData();
            // stop is the last term of the concatenation, so the state fields are read before the
            // broadcast is ended.
            System.out.println("payload \"" + payload + "\": start=" + rc
                + " pending=" + bridge.isPending()
                + " advertising=" + bridge.isAdvertising()
                + " reason=\"" + bridge.getLastReason() + "\""
                + " code=" + bridge.getLastCode()
                + " serviceData=" + (handed == before ? "none" : hex(handed.getServiceData()
                    .get(ParcelUuid.fromString(FtcBleBridge.getServiceUuid()))))
                + " stop=" + bridge.stop());
        }
    }

    /**
     * Each byte is formatted with %02x, which prints a Byte as its unsigned value, so -1 becomes
     * ff and 1 becomes 01.
     */
    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
