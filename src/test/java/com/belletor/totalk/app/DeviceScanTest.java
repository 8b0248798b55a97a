/*
 * Drives the handmic flow from the channel screen through the BLE device scan to a failed
 * connection. Tapping the handmic icon starts DeviceScanActivity, which only scans after the
 * location permission is granted. A found mic is listed once and tapping it closes the scan and
 * starts connecting. The icon's image and animation are checked at each step, and the mic's wrong
 * challenge answer must leave the target state at connecting.
 */
package com.belletor.totalk.app;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belletor.pttlib.ble.HandmicTest;
import com.belletor.pttlib.service.InterpttService.HandmicState;
import com.belletor.totalk.AppTestBase;
import com.belletor.totalk.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceScanTest extends AppTestBase {
    /**
     * Set by the rule before each test and used later to report a found mic on the same adapter.
     */
    private BluetoothAdapter adapter;

    /** BLE is on before AppTestBase creates the service, which picks its BLE SDK when created. */
    @Rule
    public final ExternalResource ble = new ExternalResource() {
        @Override
        protected void before() {
            adapter = HandmicTest.enableBle(RuntimeEnvironment.getApplication());
        }
    };

    /**
     * Checks both halves of the icon's state: the drawable's source resource id, and whether any
     * animation is attached, which stands for scanning or connecting.
     */
    private static void assertIcon(ImageView icon, int image, boolean animating) {
        assertEquals(image, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(animating, icon.getAnimation() != null);
    }

    @Test
    public void foundMicIsListedAndTappedAndTheIconFollowsTheFailedChallenge() throws Exception {
        int me = server.addAccount("ann", "secret1", "Ann");
        ChannelActivity channel = openChannelScreen(me);
        ImageView icon = (ImageView) channel.findViewById(R.id.iv_handmic);
        assertIcon(icon, R.drawable.handmic_disconnected, false);

        // The click only starts an intent, so the test waits for it and builds the scan screen
        // from that same intent.
        icon.performClick();
        ActivityController<DeviceScanActivity> scanScreen = Robolectric.buildActivity(DeviceScanActivity.class,
                waitForStart(DeviceScanActivity.class, 2000)).setup();
        DeviceScanActivity scan = scanScreen.get();
        // The scan waits for the location permission; the user grants it.
        PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertEquals(ACCESS_COARSE_LOCATION, asked.requestedPermissions[0]);
        // Until the permission result arrives the service must not scan.
        assertFalse(service.getIsBleScanning());
        // Granting in the shadow app makes later permission checks pass, but Robolectric never
        // calls the result callback itself, so the test calls it directly.
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION);
        scan.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(waitFor(() -> service.getIsBleScanning(), 2000));
        assertEquals(app.getString(R.string.stop_scan), ((Button) scan.findViewById(R.id.btn_device_scan)).getText());
        assertIcon(icon, R.drawable.handmic_disconnected, true);

        BluetoothDevice mic = HandmicTest.micFound(adapter);
        HandmicTest.micFound(adapter); // a scan reports the same mic again and again
        ListView list = (ListView) scan.findViewById(R.id.lv_devices);
        // Two reports of one device must give one row, not two.
        assertTrue(waitFor(() -> list.getAdapter().getCount() == 1, 2000));
        TextView address = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.tv_device_address);
        assertEquals(mic.getAddress(), address.getText());

        list.performItemClick(null, 0, 0);
        assertTrue(scan.isFinishing());
        // The finishing screen is driven through to destroy; the scan is expected to have stopped
        // by then and the connection to have begun.
        scanScreen.pause().stop().destroy();
        assertTrue(waitFor(() -> !service.getIsBleScanning()
                && service.getTargetHandmicState() == HandmicState.HANDMIC_CONNECTING, 2000));
        assertIcon(icon, R.drawable.handmic_connected, true);

        // The stand-in mic never answers the challenge right: the channel screen says so; it never connects.
        HandmicTest.answer(mic);
        String authFail = app.getString(R.string.handmic_auth_fail);
        assertTrue(waitFor(() -> authFail.equals(ShadowToast.getTextOfLatestToast()), 5000));
        // A failed challenge shows a toast but neither drops the target state nor changes the
        // icon.
        assertEquals(HandmicState.HANDMIC_CONNECTING, service.getTargetHandmicState());
        assertIcon(icon, R.drawable.handmic_connected, true);
    }
}
