/*
 * Keeps one process-wide heart-rate sensor link in static state: scan finds candidate devices,
 * setPaired stores the chosen one in shared preferences, and connect opens a GATT link whose
 * callback discovers the heart-rate service, enables measurement notifications and parses each
 * value into beats per minute. The handle curGatt and the connected flag together give the state
 * reported by connectionState and isConnected. Readings and state changes are posted to the main
 * looper for an optional per-screen callback and an optional global one, and disconnect drops only
 * the per-screen one.
 */
package com.brirovo.ride;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** BLE 心率桥（原生 BluetoothGatt） */
public final class BleHrBridge {
    private BleHrBridge() {}

    /**
     * State codes passed to HrCb.onState; connectionState returns only the first three, while
     * ST_UNSUPPORTED reaches callbacks when the device lacks the heart-rate service or its
     * measurement characteristic.
     */
    public static final int ST_DISCONNECTED = 0;
    public static final int ST_CONNECTING   = 1;
    public static final int ST_CONNECTED    = 2;
    public static final int ST_UNSUPPORTED  = -1;

    /**
     * Standard Bluetooth base-UUID forms of the heart-rate service, the heart-rate measurement
     * characteristic and the client characteristic configuration descriptor.
     */
    private static final UUID HR_SERVICE = UUID.fromString("0000180D-0000-1000-8000-00805F9B34FB");
    private static final UUID HR_MEASURE = UUID.fromString("00002A37-0000-1000-8000-00805F9B34FB");
    private static final UUID CCC        = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static final String PREF = "qitu_ble";

    /**
     * Android 12 (API 31) and later need the runtime Bluetooth scan and connect permissions, while
     * older releases gate BLE scanning on fine location instead.
     */
    public static String[] requiredPerms(Context c) {
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{ Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT };
        }
        return new String[]{ Manifest.permission.ACCESS_FINE_LOCATION };
    }

    /**
     * Checks each permission from requiredPerms, and a single denied one is enough to return
     * false.
     */
    public static boolean hasPerms(Context c) {
        for (String p : requiredPerms(c)) {
            if (c.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * True only when the Bluetooth service, its adapter and the adapter's enabled flag all check
     * out, so a switched-off adapter counts as unsupported here.
     */
    public static boolean supported(Context c) {
        BluetoothManager m = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        return m != null && m.getAdapter() != null && m.getAdapter().isEnabled();
    }

    // ---- 持久化配对 ----
    public static void setPaired(Context c, String mac, String name) {
        // A null address or name is stored as an empty string, which isPairedOn reads as not
        // paired; apply writes the change asynchronously.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
         .putString("mac", mac == null ? "" : mac)
         .putString("name", name == null ? "" : name).apply();
    }
    public static String getPairedMac(Context c) { return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("mac", ""); }
    public static String getPairedName(Context c){ return c.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString("name", ""); }
    public static boolean isPairedOn(Context c) { String m = getPairedMac(c); return m != null && !m.isEmpty(); }

    /** 真连接状态：发现 HR_SERVICE 与心率特征后置 true；断开/失败置 false */
    private static boolean connected = false;
    public static boolean isConnected() { return connected && curGatt != null; }

    /** 当前连接状态：0=未连 1=连接中 2=已连 */
    public static int connectionState(Context c) {
        // A live gatt handle whose services are not yet verified counts as connecting. Only a
        // verified heart-rate service counts as connected.
        if (connected && curGatt != null) return ST_CONNECTED;
        if (curGatt != null) return ST_CONNECTING;
        return ST_DISCONNECTED;
    }

    /** 心率与连接状态回调 */
    public interface HrCb { void onState(int st); void onBpm(int bpm); }
    /** 心率 UI 回调（disconnect 时清除，不影响 globalHrCb） */
    private static HrCb uiHrCb;
    /** 全局心率回调 */
    private static HrCb globalHrCb;
    /** Application 上下文快照（扫描/连接时记录，供 connectedName 回显） */
    private static final class CtxHolder { static Context lastCtx; }

    /**
     * Returns the stored paired name, not a name read from the live link, through the application
     * context recorded by scan or connect, so one of those must have run in this process first.
     */
    public static String connectedName() {
        return getPairedName(CtxHolder.lastCtx);
    }
    public static void setGlobalHrCb(HrCb cb) { globalHrCb = cb; }

    /** 扫描回调：每发现一个设备 onDevice(name, mac)，结束 onFinish */
    public interface ScanCb { void onDevice(String name, String mac); void onFinish(); }

    /**
     * Timers for the scan phases and all work from the GATT callback go through this main-looper
     * handler, so the timed onFinish calls and HrCb methods run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 扫描周边心率设备（两阶段）：
     * 先按 HR_SERVICE 过滤扫描约 0.5×timeout（至少 3 秒）；
     * 若无结果，回退扫描全部 BLE 设备，只收有名称的设备（过滤阶段的无名设备以"心率设备"占位）
     */
    public static void scan(Context c, ScanCb cb, long timeoutMs) {
        CtxHolder.lastCtx = c.getApplicationContext();
        BluetoothManager m = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        // With no usable adapter or scanner, onFinish is called at once on the caller's thread and
        // no device is reported.
        if (m == null || m.getAdapter() == null || !m.getAdapter().isEnabled()) { cb.onFinish(); return; }
        BluetoothLeScanner scr = m.getAdapter().getBluetoothLeScanner();
        if (scr == null) { cb.onFinish(); return; }
        final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
        final ScanFilter flt = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(HR_SERVICE)).build();
        // Addresses already reported, shared with collect so each address is reported once.
        final List<String> seen = new ArrayList<>();
        // Single-element array so the anonymous runnables can flip it; once true, later timer runs
        // do nothing, so the timers call onFinish at most once.
        final boolean[] finished = new boolean[1];
        // With timeoutMs 10000 the filtered phase lasts max(3000, 5000) = 5000 ms and the fallback
        // max(3000, 10000 − 5000) = 5000 ms; with 4000 both phases get the 3000 ms floor, so the
        // whole scan can run longer than timeoutMs.
        final long secTimeout = Math.max(3000, timeoutMs / 2);
        final ScanCallback cbFilt = new ScanCallback() {
            @Override public void onScanResult(int t, ScanResult r) { collect(r, seen, true, cb); }
            @Override public void onScanFailed(int e) {}
        };
        final ScanCallback cbOpen = new ScanCallback() {
            @Override public void onScanResult(int t, ScanResult r) { collect(r, seen, false, cb); }
            @Override public void onScanFailed(int e) {}
        };
        // A failed start of the filtered scan is ignored; the timer below still runs and, having
        // seen nothing, moves on to the open scan.
        try { scr.startScan(Collections.singletonList(flt), settings, cbFilt); } catch (Exception ignore) {}
        mainHandler.postDelayed(new Runnable() { @Override public void run() {
            if (finished[0]) return;
            try { scr.stopScan(cbFilt); } catch (Exception ignore) {}
            // Any device found by the filtered phase ends the scan here, so the open scan runs
            // only when the filtered one found none.
            if (!seen.isEmpty()) { finished[0] = true; cb.onFinish(); return; }
            // An empty filter list scans every advertising device; if starting it throws, the scan
            // finishes immediately.
            try { scr.startScan(Collections.<ScanFilter>emptyList(), settings, cbOpen); }
            catch (Exception e) { finished[0] = true; cb.onFinish(); return; }
            mainHandler.postDelayed(new Runnable() { @Override public void run() {
                if (finished[0]) return; finished[0] = true;
                try { scr.stopScan(cbOpen); } catch (Exception ignore) {}
                cb.onFinish();
            } }, Math.max(3000, timeoutMs - secTimeout));
        } }, secTimeout);
    }

    /**
     * collect 收集扫描结果
     * @param strict true=仅心率 service 过滤的设备全收；false=全部 BLE 设备，至少要有名称才回调
     */
    private static void collect(ScanResult r, List<String> seen, boolean strict, ScanCb cb) {
        // Results with no device, a null address, an address already reported or a getAddress that
        // throws are skipped; a throwing getName just leaves the device unnamed.
        BluetoothDevice d = r == null ? null : r.getDevice();
        if (d == null) return;
        String mac;
        try { mac = d.getAddress(); } catch (Exception e) { return; }
        if (mac == null || seen.contains(mac)) return;
        String nm = null;
        try { nm = d.getName(); } catch (Exception ignore) {}
        boolean named = (nm != null && !nm.isEmpty());
        // The nameless device is dropped before being marked seen, so it could still be reported
        // later under a name.
        if (!strict && !named) return;          // 无名设备跳过
        seen.add(mac);
        cb.onDevice(named ? nm : "心率设备", mac);
    }

    private static BluetoothGatt curGatt;

    /**
     * One callback serves every link opened by doConnect and hands anything user-visible to
     * mainHandler.
     */
    private static final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A fresh link is not yet usable: connected stays false until discovery confirms the
            // measurement characteristic, so connectionState reports connecting in between.
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                connected = false;
                g.discoverServices();
            } else {
                // Every state other than connected is treated as a drop. It closes the link, clears
                // the handle and notifies both callbacks.
                connected = false;
                try { g.close(); } catch (Exception ignore) {}
                curGatt = null;
                if (uiHrCb != null) mainHandler.post(new Runnable() { @Override public void run(){ uiHrCb.onState(ST_DISCONNECTED); } });
                if (globalHrCb != null) mainHandler.post(new Runnable() { @Override public void run(){ globalHrCb.onState(ST_DISCONNECTED); } });
            }
        }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService s = g.getService(HR_SERVICE);
            // A missing service or characteristic closes the link, clears the handle and reports
            // ST_UNSUPPORTED to both callbacks, without a separate ST_DISCONNECTED.
            if (s == null) {
                connected = false;
                mainHandler.post(new Runnable() { @Override public void run(){ notifyUnsupported(); } });
                try { g.close(); } catch (Exception ignore) {}
                curGatt = null;
                return;
            }
            BluetoothGattCharacteristic ch = s.getCharacteristic(HR_MEASURE);
            if (ch == null) {
                connected = false;
                mainHandler.post(new Runnable() { @Override public void run(){ notifyUnsupported(); } });
                try { g.close(); } catch (Exception ignore) {}
                curGatt = null;
                return;
            }
            // Notifications are enabled locally and, when the descriptor exists, on the sensor too
            // by writing the enable value to its configuration descriptor; onDescriptorWrite
            // ignores the result.
            g.setCharacteristicNotification(ch, true);
            BluetoothGattDescriptor d = ch.getDescriptor(CCC);
            if (d != null) {
                d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(d);
            }
            // Connected is set right after the write is issued, without waiting for it to
            // complete, and only the per-screen callback hears ST_CONNECTED; the global one gets
            // readings and drops but no connected state.
            connected = true;
            mainHandler.post(new Runnable() { @Override public void run(){ if (uiHrCb != null) uiHrCb.onState(ST_CONNECTED); } });
        }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {}
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            // Other characteristics are ignored, and the -1 that parseBpm returns for short
            // values, like any zero reading, is dropped before delivery to the per-screen callback
            // and then the global one.
            if (!HR_MEASURE.equals(ch.getUuid())) return;
            final int bpm = parseBpm(ch.getValue());
            if (bpm <= 0) return;
            mainHandler.post(new Runnable() { @Override public void run() {
                if (uiHrCb != null) uiHrCb.onBpm(bpm);
                if (globalHrCb != null) globalHrCb.onBpm(bpm);
            } });
        }
    };

    public static void connect(Context c, String mac, HrCb cb) {
        CtxHolder.lastCtx = c.getApplicationContext();
        // A null callback keeps the previously registered per-screen callback rather than clearing
        // it, and the two-argument connect below leaves it unchanged as well.
        if (cb != null) uiHrCb = cb;
        doConnect(c, mac, cb);
    }
    /** 不设置 UI 回调的连接 */
    public static void connect(Context c, String mac) { CtxHolder.lastCtx = c.getApplicationContext(); doConnect(c, mac, null); }

    private static void doConnect(Context c, String mac, HrCb cb) {
        BluetoothManager m = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        if (m == null || m.getAdapter() == null) {
            if (cb != null) cb.onState(ST_DISCONNECTED);
            return;
        }
        BluetoothDevice d = m.getAdapter().getRemoteDevice(mac);
        // Cleared before the old link is closed, so connectionState cannot report connected for
        // the old device during the switch.
        connected = false;
        // A link still open or pending is closed first, so its drop cannot clear the new handle.
        if (curGatt != null) try { curGatt.disconnect(); curGatt.close(); } catch (Exception ignore) {}
        // autoConnect false asks for a direct connection attempt; the new handle makes
        // connectionState report connecting until discovery finishes.
        curGatt = d.connectGatt(c.getApplicationContext(), false, gattCb);
        if (cb != null) cb.onState(ST_CONNECTING);
    }

    /** 透传探测：仅判断 gatt 句柄是否存活（不代表已连接，精确连接态用 connectionState） */
    public static boolean isGattAlive() { return curGatt != null; }
    private static void notifyUnsupported() {
        if (uiHrCb != null) uiHrCb.onState(ST_UNSUPPORTED);
        if (globalHrCb != null) globalHrCb.onState(ST_UNSUPPORTED);
    }

    /**
     * Clears the per-screen callback and leaves globalHrCb registered; the handle and flag end up
     * null and false even if disconnect or close throws.
     */
    public static void disconnect(Context c) {
        uiHrCb = null;
        if (curGatt != null) {
            try { curGatt.disconnect(); curGatt.close(); } catch (Exception ignore) {}
        }
        curGatt = null;
        connected = false;
    }

    /** 解析心率特征值：byte0 bit0=0 uint8，=1 uint16 */
    static int parseBpm(byte[] v) {
        // Null or one-byte values return -1, which readers drop. Flag bit 0 picks the format:
        // [0x00, 72] gives 72.
        if (v == null || v.length < 2) return -1;
        int flag = v[0] & 0xFF;
        if ((flag & 0x01) != 0) {
            if (v.length < 3) return -1;
            // 16-bit values are little-endian: [0x01, 0x2C, 0x01] gives 0x012C = 300, while a
            // 16-bit flag with only two bytes returns -1.
            return ((v[2] & 0xFF) << 8) | (v[1] & 0xFF);
        }
        return (v[1] & 0xFF);
    }
}
