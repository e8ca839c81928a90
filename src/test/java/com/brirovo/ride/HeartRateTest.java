/*
 * Drives the heart-rate paths end to end: a BLE strap found by scanning in Settings, connected
 * through BleHrBridge and fed notifications, and Health Connect records read back after a ride.
 * The GATT link is reached through BleHrBridge's static curGatt, and Robolectric's shadow callback
 * plays the strap. strapConnects must come after a connect has created that link, and beat only
 * after strapConnects. Rides are driven with rideEast and ended with a held press. Their stored
 * averages, maxima, zone counts and calories are then checked against sums worked out from the bpm
 * values fed in.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.health.connect.client.HealthConnectClient;
import androidx.health.connect.client.records.HeartRateRecord;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/** Jobs 26 and 27: a BLE heart-rate strap and Health Connect, in Settings and in rides. */
public class HeartRateTest extends AppHarness {
    /**
     * A fixed address that the scan result, the pairing and the reconnect all share.
     */
    private static final String MAC = "C0:FF:EE:00:00:01";
    /**
     * The standard Bluetooth Heart Rate service UUID (0x180D).
     */
    private static final UUID HR_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB");
    /**
     * The standard Heart Rate Measurement characteristic (0x2A37), which the strap notifies.
     */
    private static final UUID HR_MEASURE = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB");
    /**
     * The Client Characteristic Configuration descriptor (0x2902), which is written to turn
     * notifications on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    /**
     * Robolectric's adapter starts disabled, and scanning or connecting needs it switched on.
     */
    private BluetoothAdapter adapter() {
        BluetoothAdapter ad = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(ad).setEnabled(true);
        return ad;
    }

    /** Plays the strap: the link comes up, the heart-rate service is found, then one notification per bpm. */
    private BluetoothGattCharacteristic strapConnects() throws Exception {
        // Present only after BleHrBridge.connect has run, whether from the dialog, a test or a
        // ride start.
        BluetoothGatt gatt = (BluetoothGatt) getStatic(BleHrBridge.class, "curGatt");
        assertNotNull(gatt);
        BluetoothGattService svc = new BluetoothGattService(HR_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(HR_MEASURE,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(ch);
        // The service is offered to discovery before the callbacks fire, so that discovery finds
        // the measurement characteristic.
        shadowOf(gatt).addDiscoverableService(svc);
        BluetoothGattCallback cb = shadowOf(gatt).getGattCallback();
        // Success on connect and then on discovery is the order a real link reports, and the
        // bridge reaches the connected state only after both.
        cb.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        cb.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        idle();
        assertEquals(BluetoothProfile.STATE_CONNECTED, BleHrBridge.connectionState(app));
        return ch;
    }

    /**
     * Sends one notification, as the strap would, and then runs the main looper so the UI shows
     * the new value.
     */
    private void beat(BluetoothGattCharacteristic ch, int bpm) throws Exception {
        BluetoothGatt gatt = (BluetoothGatt) getStatic(BleHrBridge.class, "curGatt");
        // A flags byte of 0 means the value is one unsigned 8-bit byte. 155 and 160 become
        // negative Java bytes, so they read right only as unsigned.
        ch.setValue(new byte[]{0, (byte) bpm});
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, ch);
        idle();
    }

    @Test
    public void settingsScansPicksConnectsAndShowsLiveBpm() throws Exception {
        BluetoothAdapter ad = adapter();
        MainActivity a = launchMain();
        a.push(new SettingsPage(a));
        idle();
        // Without Bluetooth permission, Settings first shows the grant prompt.
        assertTrue(shows(a, "需授权蓝牙权限"));

        click(a, "授权并扫描");
        // A denial gives a toast and no scan, and the second attempt grants.
        answerPermissions(a, false);
        assertEquals("未授予蓝牙权限，无法扫描心率设备", toast());
        click(a, "授权并扫描");
        answerPermissions(a, true);
        // The scan callback the bridge registered, used to hand it one advertisement.
        ScanCallback scan = shadowOf(ad.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice strap = ad.getRemoteDevice(MAC);
        shadowOf(strap).setName("HRM-Pro");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(strap, null, -60, 0));
        // Moves the clock past the scan so that the list of found devices opens.
        advance(6000);

        // The strap is picked from what the dialog shows, under its hint.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        View shown = list.getWindow().getDecorView();
        assertTrue(shows(shown, "请在设备/手环上开启「心率广播」"));
        // A row shows the device name, two spaces, and the address in brackets.
        TextView row = find(shown, "HRM-Pro  (" + MAC + ")");
        assertNotNull("the found strap is not shown", row);
        list.getListView().performItemClick(row, list.getListView().getPositionForView(row), 0);
        idle();
        assertTrue(BleHrBridge.isPairedOn(a));
        // Picking a row saves the pairing and starts a connect, which stays connecting until the
        // link reports.
        assertEquals(BluetoothProfile.STATE_CONNECTING, BleHrBridge.connectionState(a));
        BluetoothGattCharacteristic ch = strapConnects();
        assertTrue(shows(a, "已连接：HRM-Pro"));
        beat(ch, 72);
        TextView live = find(root(a), "已连接：HRM-Pro · 实时 72 bpm");
        // The card is the label's grandparent. The label's right edge must stay inside the card's
        // right padding, so a long live bpm line must not overflow.
        View card = (View) live.getParent().getParent();
        int[] t = new int[2], k = new int[2];
        live.getLocationInWindow(t);
        card.getLocationInWindow(k);
        assertTrue("the live bpm runs past its card", t[0] + live.getWidth() <= k[0] + card.getWidth() - card.getPaddingRight());

        click(a, "断开");
        // Disconnecting also forgets the pairing, so the button goes back to scanning.
        assertEquals(BleHrBridge.ST_DISCONNECTED, BleHrBridge.connectionState(a));
        assertTrue(!BleHrBridge.isPairedOn(a) && shows(a, "扫描并连接"));
    }

    @Test
    public void aDroppedOrReplacedStrapLinkIsClosed() throws Exception {
        adapter();
        // A second connect while the first is still pending must close the first GATT rather than
        // leave two links.
        BleHrBridge.connect(app, MAC, null);
        BluetoothGatt first = (BluetoothGatt) getStatic(BleHrBridge.class, "curGatt");
        BleHrBridge.connect(app, MAC, null);
        assertTrue("the pending link is left open", shadowOf(first).isClosed());
        strapConnects();
        BluetoothGatt second = (BluetoothGatt) getStatic(BleHrBridge.class, "curGatt");
        // A drop with a non-success status marks the link disconnected and closes that GATT.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 8, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(BleHrBridge.ST_DISCONNECTED, BleHrBridge.connectionState(app));
        assertTrue("the dropped link is left open", shadowOf(second).isClosed());
    }

    @Test
    public void rideWithStrapStoresHeartRateAndShowsTheCard() throws Exception {
        adapter();
        grantLocation();
        // With permissions granted up front and a saved pairing, the idle panel shows the last
        // strap, and starting a ride reconnects on its own.
        shadowOf(app).grantPermissions(BleHrBridge.requiredPerms(app));
        BleHrBridge.setPaired(app, MAC, "HRM-Pro");
        MainActivity a = launchMain();
        assertTrue(shows(a, "未连接（上次：HRM-Pro）"));
        click(a, "开始\n骑行");
        startedService();
        RideEngine e = RideEngine.get();
        // hrActive shows the engine took the strap as its heart-rate source for this ride.
        assertTrue(e.hrActive);
        BluetoothGattCharacteristic ch = strapConnects();   // reconnected to the paired strap
        double lng = 121.4;
        int[] bpms = {95, 115, 135, 155, 160};
        for (int bpm : bpms) {
            beat(ch, bpm);
            // Each bpm value is followed by riding on, and the returned longitude is where the
            // next leg starts.
            lng = rideEast(31.2, lng, 1, 8, 1);
        }
        // The mean of 95, 115, 135, 155 and 160 is 660 / 5 = 132, and 160 is the latest value and
        // the peak.
        assertTrue(shows(a, "❤ 实时心率 160 bpm · 平均 132"));
        hold(find(root(a), "结束"), 2000);

        RideDb.Ride r = RideDb.get(a).rides(1).get(0);
        assertEquals(132, r.avgHr);
        assertEquals(160, r.maxHr);
        // There are five zone counts, one per beat, summing to 5. Zone 2's count of 2 gives 2 / 5
        // = 40%, and each count of 1 gives 20%, as the result line shows.
        assertEquals("0,1,1,1,2", r.hrZones);
        assertTrue(shows(a, "心率（实时）") && shows(a, "160"));
        assertTrue(shows(a, "心率区间：热身 0% · 燃脂 20% · 有氧 20% · 无氧 20% · 极限 40%"));
        screenshot(a, "ride-result-hr");
        a.push(new RideDetailPage(a, r.id));
        idle();
        assertTrue(shows(a, "平均心率") && shows(a, "132 bpm"));
    }


    /**
     * Registering the provider's package is all the app's installed check can see.
     */
    private void installProvider() {
        PackageInfo p = new PackageInfo();
        p.packageName = HealthBridge.PROVIDER_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(p);
    }

    @Test
    public void healthConnectStatusAndPermissionRoundTrip() {
        MainActivity a = launchMain();
        a.push(new SettingsPage(a));
        idle();
        assertTrue(shows(a, "未安装 Health Connect"));
        click(a, "去安装 Health Connect");
        // With no provider, the button opens the store page for its package.
        assertEquals("market://details?id=" + HealthBridge.PROVIDER_PACKAGE, shadowOf(a).getNextStartedActivity().getDataString());

        installProvider();
        // The status is read when the page is built, so a refresh is needed to see the new
        // install.
        a.refreshCurrentTab();
        idle();
        assertTrue(shows(a, "已安装，未授权心率读取"));

        click(a, "授权心率读取");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(HealthBridge.PROVIDER_PACKAGE, asked.intent.getPackage());
        // A cancelled request leaves the permission ungranted, and the status stays as before.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("未授权心率读取", toast());
        assertTrue(shows(a, "已安装，未授权心率读取"));

        click(a, "授权心率读取");
        asked = shadowOf(a).getNextStartedActivityForResult();
        // The result alone grants nothing, so the permission is granted before the OK result is
        // delivered, as the provider would.
        shadowOf(app).grantPermissions(HealthBridge.HR_PERMISSION);   // the provider grants what was asked
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent(asked.intent));
        idle();
        assertEquals("已授权心率读取", toast());
        assertTrue(shows(a, "已连接 · 小米手环心率") && shows(a, "已授权"));
        assertEquals("android.permission.health.READ_HEART_RATE", HealthBridge.HR_PERMISSION);
    }

    @Test
    public void rideWithoutStrapIsCalibratedFromHealthConnect() throws Exception {
        installProvider();
        grantLocation();
        shadowOf(app).grantPermissions(HealthBridge.HR_PERMISSION);
        MainActivity a = launchMain();
        long before = System.currentTimeMillis();
        // This record ends 60 s before the first ride starts, so it lies outside that ride's span.
        HealthConnectClient.getOrCreate(app).insertRecords(Collections.singletonList(new HeartRateRecord(
                Instant.ofEpochMilli(before - 90000), Instant.ofEpochMilli(before - 60000),
                Collections.singletonList(new HeartRateRecord.Sample(190)))), null);

        // A ride with no records in its span keeps its own calories.
        click(a, "开始\n骑行");
        startedService();
        rideEast(31.2, 121.4, 20, 8, 1);
        double ownCal = RideEngine.get().calories;
        hold(find(root(a), "结束"), 2000);
        // The heart-rate lookup for the finished ride ends after a delay, so this waits before
        // reading its result back.
        Thread.sleep(300);
        idle();
        RideDb.Ride plain = RideDb.get(a).rides(1).get(0);
        // No samples in the span leave the average at 0 and the engine's own calories in place.
        assertEquals(0, plain.avgHr);
        assertEquals(ownCal, plain.calories, 0.01);

        // A watch's app wrote heart rate during the next ride.
        click(a, "完成");
        click(a, "开始\n骑行");
        RideEngine e = RideEngine.get();
        long t0 = e.startMs;
        // The record is written relative to startMs, so its samples fall 1 s to 30 s into the
        // ride.
        HealthConnectClient.getOrCreate(app).insertRecords(Collections.singletonList(new HeartRateRecord(
                Instant.ofEpochMilli(t0 + 1000), Instant.ofEpochMilli(t0 + 30000),
                Arrays.asList(new HeartRateRecord.Sample(118), new HeartRateRecord.Sample(142),
                        new HeartRateRecord.Sample(0), new HeartRateRecord.Sample(163)))), null);
        rideEast(31.2, 121.41, 40, 8, 1);
        // Read before ending, so it is the same duration the app uses to recompute calories.
        double seconds = e.durationMs / 1000.0;
        hold(find(root(a), "结束"), 2000);
        RideDb.Ride r = null;
        // The ride row is polled for up to 50 × 100 ms, until the heart rate from Health Connect
        // arrives.
        for (int i = 0; i < 50 && (r == null || r.avgHr == 0); i++) {
            Thread.sleep(100);
            r = RideDb.get(a).rides(1).get(0);
        }
        idle();
        // The zero sample is skipped, so the average is (118 + 142 + 163) / 3 = 423 / 3 = 141, and
        // the maximum is 163.
        assertEquals(141, r.avgHr);
        assertEquals(163, r.maxHr);
        // Only the three non-zero samples are counted in zones.
        assertEquals("0,1,0,1,1", r.hrZones);
        // Calories are recomputed with the Keytel formula from the saved profile, the 141 bpm
        // average and the ride's seconds. Index 0 is compared with the ride's calories and index 1
        // with its total.
        double[] kcal = Calorie.keytelKcal(Calorie.fromPrefs(a), 141, seconds);
        assertEquals(kcal[0], r.calories, 0.5);
        assertEquals(kcal[1], r.calTotal, 0.5);
        assertTrue(shows(a, "心率（实时）") && shows(a, "141"));
    }
}
