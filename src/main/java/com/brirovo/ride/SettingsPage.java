/*
 * Builds the scrollable settings screen: preference switches and profile fields that write to
 * Prefs, cards for Health Connect and live Bluetooth heart-rate status, an update check, and a
 * button that clears local rides. onCreate creates every view and keeps the status labels and
 * buttons in fields, which updateHealthStatus and updateHrStatus then refresh. Work off the main
 * thread, such as the update request thread and BleHrBridge callbacks, hands its results to
 * uiHandler, which posts them to the main looper before any view is touched. Heart-rate pairing
 * runs in order: scanHr gathers devices, showHrDevices lets the user pick one, and connectHr saves
 * the pairing and follows its state.
 */
package com.brirovo.ride;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

/** 设置页：语音播报 / 防误触（0 速暂停）。 */
class SettingsPage extends Page {
SettingsPage(MainActivity a) { super(a); }
@Override public String title() { return "设置"; }
@Override public boolean hasBack() { return true; }

/**
 * Set by the update thread only when the server reports a newer code, and read by the update
 * button's click handler; while it stays empty the button does nothing.
 */
private String updUrl = "";
private TextView updBtn, updStatus, healthGrantBtn, healthInstallBtn, healthStatusTv, hrScanBtn, hrDisconnectBtn, hrStatusTv;
/**
 * Bound to the main looper, so anything posted from the network thread or Bluetooth callbacks runs
 * where views may be changed.
 */
private final android.os.Handler uiHandler = new android.os.Handler(android.os.Looper.getMainLooper());
/**
 * Hides the update button and shows progress, then makes the request on a new thread, because
 * Android rejects network calls on the main thread. Example: a reply with code 40 while
 * VERSION_CODE is 39 shows the new version and the button, while 39 or lower shows the up-to-date
 * text.
 */
private void checkUpdate() {
	updStatus.setText("正在检查更新…"); updBtn.setVisibility(View.GONE);
	new Thread(() -> {
		try {
			java.net.HttpURLConnection cn = (java.net.HttpURLConnection)
				new java.net.URL(AppVer.UPDATE_URL).openConnection();
			// A connect wait over 8 s or a read wait over 10 s throws, and the catch below posts
			// the failure text.
			cn.setConnectTimeout(8000); cn.setReadTimeout(10000); cn.connect();
			java.io.ByteArrayOutputStream sb = new java.io.ByteArrayOutputStream();
			java.io.InputStream is = cn.getInputStream();
			byte[] bb = new byte[512]; int n;
			// The finally closes the stream and disconnects even when a read throws.
			try { while ((n = is.read(bb)) > 0) sb.write(bb, 0, n); }
			finally { is.close(); cn.disconnect(); }
			org.json.JSONObject o = new org.json.JSONObject(sb.toString("UTF-8"));
			// Missing fields give 0 or an empty string instead of throwing, so a reply without
			// "code" lands in the up-to-date branch for any VERSION_CODE of 0 or more.
			int code = o.optInt("code", 0);
			String ver = o.optString("version", "");
			String url = o.optString("url", "");
			String note = o.optString("note", "");
			if (code > AppVer.VERSION_CODE) {
				updUrl = url;
				// The note is added after a colon only when it is non-empty.
				String msg = "发现新版本 v" + ver + (note.length() > 0 ? "：" + note : "");
				uiHandler.post(() -> { updStatus.setText(msg); updBtn.setVisibility(View.VISIBLE); });
			} else {
				uiHandler.post(() -> updStatus.setText("已是最新版本（v" + AppVer.VERSION_NAME + "）"));
			}
		} catch (Exception e) {
			// Connection errors, an HTTP error status (getInputStream throws on those) and
			// malformed JSON all end here, and the exception message is shown with a hint about
			// the version file.
			uiHandler.post(() -> updStatus.setText("检查失败：" + e.getMessage() + "\n请确认已部署 version.json"));
		}
	}).start();
}

/**
 * Cards are added in a fixed order to one column inside a scroll view. The status fields are
 * assigned here, so the refresh methods have something to update only after this runs.
 */
@Override public View onCreate() {
	LinearLayout root = Ui.col(c);
	root.setBackgroundColor(Ui.BG);
	root.setPadding(dp(16), dp(8), dp(16), dp(26));

	LinearLayout card = Ui.card(c, 14);
	// Each switch starts from the Prefs getter, and its listener saves the new value as soon as it
	// is toggled.
	card.addView(switchRow("语音播报（每公里）", Prefs.voice(c), (b, v) -> Prefs.voice(c, v)));
	card.addView(Ui.divider(c));
	card.addView(switchRow("时速为 0 自动暂停计时（检测到运动自动恢复）", Prefs.autoPause(c), (b, v) -> Prefs.autoPause(c, v)));
	card.addView(Ui.divider(c));
	card.addView(switchRow("骑行时屏幕常亮", Prefs.keepScreen(c), (b, v) -> Prefs.keepScreen(c, v)));
	card.addView(Ui.divider(c));
	card.addView(switchRow("公制单位（km / km/h）", Prefs.metric(c), (b, v) -> Prefs.metric(c, v)));
	root.addView(card);

	// 个人信息（本地保存）
	LinearLayout prof = Ui.card(c, 14);
	prof.setPadding(dp(15), dp(6), dp(15), dp(6));
	prof.addView(editRow("昵称", Prefs.nickname(c), v -> Prefs.nickname(c, v)));
	prof.addView(Ui.divider(c));
	prof.addView(genderRow());
	prof.addView(Ui.divider(c));
	// A failed parse is swallowed and the stored value stays as it was. Weight is shown with %.0f,
	// so a stored 70.6 appears as 71, and focusing the field and then leaving it saves 71.
	prof.addView(editRow("体重（kg）", String.format("%.0f", Prefs.weight(c)), v -> { try { Prefs.weight(c, Double.parseDouble(v)); } catch (Exception ignored) {} }));
	prof.addView(Ui.divider(c));
	// Input is trimmed before parsing, so "25 " saves 25, while "25.5" throws and is ignored.
	prof.addView(editRow("年龄（岁）", String.valueOf(Prefs.age(c)), v -> { try { Prefs.age(c, Integer.parseInt(v.trim())); } catch (Exception ignored) {} }));
	prof.addView(Ui.divider(c));
	prof.addView(editRow("身高（cm）", String.valueOf(Prefs.height(c)), v -> { try { Prefs.height(c, Integer.parseInt(v.trim())); } catch (Exception ignored) {} }));
	prof.addView(Ui.divider(c));
	prof.addView(editRow("紧急联系人号码", Prefs.sosNumber(c), v -> Prefs.sosNumber(c, v)));
	LinearLayout.LayoutParams pp = Ui.lp(-1, -2); pp.topMargin = dp(16);
	root.addView(prof, pp);

	// 健康数据连接卡
	LinearLayout hc = Ui.card(c, 14);
	hc.setPadding(dp(15), dp(13), dp(15), dp(13));
	LinearLayout hh = Ui.row(c); hh.addView(Ui.tv(c, "健康数据连接", 14f, Ui.TXT, true));
	// The empty view with weight 1 takes the free space, pushing the status label to the right
	// edge.
	hh.addView(new android.view.View(c), Ui.lpW(1, 1f)); healthStatusTv = Ui.tv(c, "", 12.5f, Ui.TXT3); hh.addView(healthStatusTv); hc.addView(hh);
	TextView hn = Ui.tv(c, "连接小米手环等可穿戴设备，骑行结束后用平均心率校准卡路里", 11.5f, Ui.TXT3);
	hn.setPadding(0, dp(7), 0, dp(4)); hc.addView(hn);
	LinearLayout hbtns = Ui.row(c); hbtns.setPadding(0, dp(6), 0, 0);
	healthGrantBtn = Ui.ghostButton(c, "授权心率读取", Ui.GREEN);
	healthGrantBtn.setLayoutParams(Ui.lpW(LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	healthGrantBtn.setOnClickListener(v -> act.requestHealthPermission());
	healthInstallBtn = Ui.ghostButton(c, "去安装 Health Connect", Ui.TXT2);
	healthInstallBtn.setLayoutParams(Ui.lpW(LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	// If nothing can handle the install intent, startActivity throws and a toast tells the user to
	// search the app store instead.
	healthInstallBtn.setOnClickListener(v -> {
		try { act.startActivity(HealthBridge.installIntent(c)); }
		catch (Exception e) { Toast.makeText(c, "请到应用市场搜索 Health Connect", Toast.LENGTH_SHORT).show(); }
	});
	hbtns.addView(healthGrantBtn); hbtns.addView(Ui.spacer(c, dp(10))); hbtns.addView(healthInstallBtn);
	hc.addView(hbtns);
	LinearLayout.LayoutParams hp3 = Ui.lp(-1,-2); hp3.topMargin = dp(16);
	root.addView(hc, hp3);
	// Called after both health buttons exist, so the null check in updateHealthStatus passes.
	updateHealthStatus();

	// 心率设备（BLE HRM）卡
	LinearLayout bh = Ui.card(c, 14);
	bh.setPadding(dp(15), dp(13), dp(15), dp(13));
	LinearLayout bhh = Ui.row(c); bhh.addView(Ui.tv(c, "心率设备（蓝牙实时）", 14f, Ui.TXT, true));
	// The status takes the free width, so a long status (live bpm) wraps instead of running past the card.
	hrStatusTv = Ui.tv(c, "", 12.5f, Ui.TXT3); hrStatusTv.setGravity(android.view.Gravity.END); bhh.addView(hrStatusTv, Ui.lpW(-2, 1f)); bh.addView(bhh);
	TextView bhn = Ui.tv(c, "连接任意开启「心率广播」的手环/手表/心率带，骑行途中实时计算卡路里", 11.5f, Ui.TXT3);
	bhn.setPadding(0, dp(7), 0, dp(4)); bh.addView(bhn);
	LinearLayout bbtns = Ui.row(c); bbtns.setPadding(0, dp(6), 0, 0);
	hrScanBtn = Ui.ghostButton(c, "扫描并连接", Ui.GREEN);
	hrScanBtn.setLayoutParams(Ui.lpW(LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	hrScanBtn.setOnClickListener(v -> scanHr());
	hrDisconnectBtn = Ui.ghostButton(c, "断开", Ui.TXT2);
	hrDisconnectBtn.setLayoutParams(Ui.lpW(LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
	// Clearing the pairing as well as disconnecting means the idle status no longer shows a "last
	// device" name.
	hrDisconnectBtn.setOnClickListener(v -> { BleHrBridge.disconnect(c); BleHrBridge.setPaired(c, null, null); updateHrStatus(); });
	bbtns.addView(hrScanBtn); bbtns.addView(Ui.spacer(c, dp(10))); bbtns.addView(hrDisconnectBtn); bh.addView(bbtns);
	LinearLayout.LayoutParams bhp = Ui.lp(-1,-2); bhp.topMargin = dp(16);
	root.addView(bh, bhp);
	updateHrStatus();

	// 更新
	LinearLayout up = Ui.card(c, 14);
	up.setPadding(dp(15), dp(6), dp(15), dp(6));
	up.addView(PageMe.rowItem(c, "检查更新（当前 0.3.31）", "检查 ›", new View.OnClickListener() {
		@Override public void onClick(View vv) { checkUpdate(); }
	}));
	updStatus = Ui.tv(c, "点击右上角「检查」比对服务端最新版本", 11.5f, Ui.TXT3);
	updStatus.setPadding(dp(2), dp(8), dp(2), dp(4)); up.addView(updStatus);
	updBtn = Ui.ghostButton(c, "立即更新", Ui.GREEN);
	LinearLayout.LayoutParams ubp = Ui.lp(-1, dp(42)); ubp.topMargin = dp(4); ubp.bottomMargin = dp(6);
	updBtn.setLayoutParams(ubp); updBtn.setVisibility(View.GONE);
	// Acts only when the update thread has stored a non-empty URL.
	updBtn.setOnClickListener(vv -> { if (updUrl != null && updUrl.length() > 0) act.installApk(updUrl); });
	up.addView(updBtn);
	LinearLayout.LayoutParams upp = Ui.lp(-1,-2); upp.topMargin = dp(16);
	root.addView(up, upp);

	TextView tips = Ui.tv(c, "深色模式为默认主题。隐私设置、账号注销、数据导出将在服务端接入后开放。", 12f, Ui.TXT3);
	tips.setPadding(0, dp(14), 0, 0);
	root.addView(tips);

	// 清空本地骑行数据
	TextView clr = Ui.ghostButton(c, "清空本地骑行数据", Ui.RED);
	LinearLayout.LayoutParams cp = Ui.lp(-1, dp(44)); cp.topMargin = dp(20);
	clr.setOnClickListener(v -> {
		// rides(Integer.MAX_VALUE) gets every stored ride, and each is deleted by id on the main
		// thread, with no confirmation. The current tab is then refreshed so it stops showing
		// deleted rides.
		for (RideDb.Ride rr : RideDb.get(c).rides(Integer.MAX_VALUE)) RideDb.get(c).deleteRide(rr.id);
		Toast.makeText(c, "已清空本地数据", Toast.LENGTH_SHORT).show();
		act.refreshCurrentTab();   // 立即刷新当前页
	});
	root.addView(clr, cp);

	return Ui.scroll(c, root);
}

/** 刷新 Health Connect 连接状态显示。 */
void updateHealthStatus() {
	// Returns when the views do not exist yet.
	if (healthStatusTv == null) return;
	// Codes 0 to 2 map to connected, installed but not granted, and not installed. Any other value
	// hides both buttons.
	int s = HealthBridge.connectionStatus(c);
	if (s == 0) {
		healthStatusTv.setText("已连接 · 小米手环心率"); healthStatusTv.setTextColor(Ui.GREEN);
		healthGrantBtn.setText("已授权"); healthGrantBtn.setEnabled(false); healthInstallBtn.setVisibility(View.GONE);
	} else if (s == 1) {
		healthStatusTv.setText("已安装，未授权心率读取"); healthStatusTv.setTextColor(Ui.GOLD);
		healthGrantBtn.setText("授权心率读取"); healthGrantBtn.setEnabled(true); healthInstallBtn.setVisibility(View.GONE);
	} else if (s == 2) {
		healthStatusTv.setText("未安装 Health Connect"); healthStatusTv.setTextColor(Ui.TXT3);
		healthGrantBtn.setVisibility(View.GONE); healthInstallBtn.setVisibility(View.VISIBLE);
	} else {
		healthStatusTv.setText("本设备暂不支持健康数据（需 Android 9+）"); healthStatusTv.setTextColor(Ui.TXT3);
		healthGrantBtn.setVisibility(View.GONE); healthInstallBtn.setVisibility(View.GONE);
	}
}

/** 刷新蓝牙心率连接状态。 */
void updateHrStatus() {
	if (hrStatusTv == null) return;
	// Checks run in priority order: connected or connecting wins over everything else, and missing
	// permission is reported before a missing or disabled adapter.
	int s = BleHrBridge.connectionState(c);
	if (s == BleHrBridge.ST_CONNECTED) {
		String nm = BleHrBridge.getPairedName(c);
		hrStatusTv.setText("已连接：" + (nm != null && nm.length() > 0 ? nm : "心率设备"));
		hrStatusTv.setTextColor(Ui.GREEN);
		// Only the label changes, and the button still calls scanHr.
		hrScanBtn.setText("重新连接"); hrDisconnectBtn.setVisibility(View.VISIBLE);
	} else if (s == BleHrBridge.ST_CONNECTING) {
		hrStatusTv.setText("连接中…"); hrStatusTv.setTextColor(Ui.GOLD); hrDisconnectBtn.setVisibility(View.GONE);
	} else if (!BleHrBridge.hasPerms(c)) {
		hrStatusTv.setText("需授权蓝牙权限"); hrStatusTv.setTextColor(Ui.TXT3);
		hrScanBtn.setText("授权并扫描"); hrDisconnectBtn.setVisibility(View.GONE);
	} else if (!BleHrBridge.supported(c)) {
		hrStatusTv.setText("设备不支持蓝牙或未开启"); hrStatusTv.setTextColor(Ui.TXT3); hrDisconnectBtn.setVisibility(View.GONE);
	} else {
		String nm = BleHrBridge.getPairedName(c);
		hrStatusTv.setText("未连接" + (nm != null && nm.length() > 0 ? "（上次：" + nm + "）" : ""));
		hrStatusTv.setTextColor(Ui.TXT3);
		hrScanBtn.setText("扫描并连接"); hrDisconnectBtn.setVisibility(View.GONE);
	}
}

/** 权限后开始扫描心率设备。 */
void scanHr() {
	// The scan runs inside the callback given to requestBlePerms. Results collect in devs for
	// 12000 ms, and onFinish sends the list to the main thread.
	act.requestBlePerms(() -> {
		final java.util.List<String[]> devs = new java.util.ArrayList<>();
		BleHrBridge.scan(c, new BleHrBridge.ScanCb() {
			@Override public void onDevice(String name, String addr) {
				// Devices are told apart by address, so one that advertises many times appears
				// once, under the first name seen.
				for (String[] d : devs) if (d[1].equals(addr)) return;
				devs.add(new String[]{name, addr});
			}
			@Override public void onFinish() { uiHandler.post(() -> showHrDevices(devs)); }
		}, 12000L);
		Toast.makeText(c, "正在扫描心率设备…（请在手环上开启心率广播）", Toast.LENGTH_SHORT).show();
	});
}

/** 列表选择要连接的心率设备。 */
void showHrDevices(final java.util.List<String[]> devs) {
	// With no devices found, a long toast replaces the dialog.
	if (devs.isEmpty()) { Toast.makeText(c, "未发现心率设备，请确认手环已开启「心率广播」", Toast.LENGTH_LONG).show(); return; }
	String[] items = new String[devs.size()];
	// Each entry reads "name  (address)". Its index matches devs, so the index of the tapped entry
	// leads back to the same device.
	for (int i = 0; i < devs.size(); i++) items[i] = devs.get(i)[0] + "  (" + devs.get(i)[1] + ")";
	new AlertDialog.Builder(c).setTitle("选择心率设备")
		// The hint is the custom view under the list: a dialog with a message drops its list.
		.setView(Ui.pad(Ui.tv(c, "列表里若没有你的手环：请在设备/手环上开启「心率广播」，再回来重新扫描。\n若列表里出现了它但仍提示不支持，说明该型号未开放标准心率服务。", 13f, Ui.TXT2), dp(24), dp(8), dp(24), dp(8)))
		.setItems(items, (d, which) -> connectHr(devs.get(which)[1], devs.get(which)[0]))
		.setNegativeButton("取消", null).show();
}

/** 连接并回调实时 bpm / 状态。 */
void connectHr(final String addr, final String name) {
	// The pairing is saved before connecting, so a failed connection still leaves this device as
	// the "last" one.
	BleHrBridge.setPaired(c, addr, name);
	BleHrBridge.connect(c, addr, new BleHrBridge.HrCb() {
		@Override public void onBpm(final int bpm) {
			// Each reading replaces the status text, so it shows only the latest bpm.
			uiHandler.post(() -> hrStatusTv.setText("已连接：" + name + " · 实时 " + bpm + " bpm"));
		}
		@Override public void onState(final int state) {
			// Only the connected, unsupported and disconnected states change the views. Any other
			// state leaves them as they are.
			uiHandler.post(() -> {
				if (state == BleHrBridge.ST_CONNECTED) {
					hrStatusTv.setText("已连接：" + name); hrDisconnectBtn.setVisibility(View.VISIBLE);
				} else if (state == BleHrBridge.ST_UNSUPPORTED) {
					hrStatusTv.setText("该设备不支持标准心率服务");
					Toast.makeText(c, "请用开启了「心率广播」的蓝牙心率设备", Toast.LENGTH_SHORT).show();
				} else if (state == BleHrBridge.ST_DISCONNECTED) {
					hrStatusTv.setText("已断开"); hrDisconnectBtn.setVisibility(View.GONE);
				}
			});
		}
	});
}

/** 一行：开关项（标题 + Switch）。 */
private View switchRow(String title, boolean on, CompoundButton.OnCheckedChangeListener l) {
	LinearLayout r = Ui.row(c);
	r.setPadding(dp(15), dp(13), dp(15), dp(13));
	// The title takes the free width, so a long title wraps instead of pushing the switch out.
	r.addView(Ui.tv(c, title, 14, Ui.TXT), Ui.lpW(-2, 1f));
	Switch sw = new Switch(c);
	sw.setChecked(on);
	sw.setOnCheckedChangeListener(l);
	r.addView(sw);
	return r;
}

/** 一行：标题 + 可编辑文本（onChange 在失焦时回调）。 */
private View editRow(String title, String value, java.util.function.Consumer<String> onChange) {
	LinearLayout r = Ui.row(c);
	r.setPadding(dp(15), dp(11), dp(15), dp(11));
	r.addView(Ui.tv(c, title, 14, Ui.TXT));
	r.addView(new View(c), Ui.lpW(1, 1f));
	final EditText et = new EditText(c);
	et.setText(value); et.setTextColor(Ui.TXT); et.setTextSize(13);
	et.setBackground(null); et.setGravity(android.view.Gravity.END);
	et.setMinWidth(dp(120));
	// The value is sent to onChange only when focus leaves the field, and it is sent even if
	// unchanged, not on each keystroke.
	et.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) onChange.accept(et.getText().toString()); });
	r.addView(et);
	return r;
}

/** 一行：性别切换（男/女）。 */
private View genderRow() {
	LinearLayout r = Ui.row(c);
	r.setPadding(dp(15), dp(11), dp(15), dp(11));
	r.addView(Ui.tv(c, "性别", 14, Ui.TXT));
	r.addView(new View(c), Ui.lpW(1, 1f));
	// Each chip starts selected only if the stored gender equals its constant. A stored value
	// matching neither leaves both unselected.
	final TextView m = Ui.chip(c, "男", Ui.GREEN, Prefs.gender(c) == Calorie.MALE);
	final TextView f = Ui.chip(c, "女", Ui.GREEN, Prefs.gender(c) == Calorie.FEMALE);
	android.view.View.OnClickListener sel = vv -> {
		Prefs.gender(c, vv == m ? Calorie.MALE : Calorie.FEMALE); // 点男存 0，点女存 1
		// Both chips are redrawn from the value read back from Prefs, so they show what was
		// stored, not just what was tapped.
		Ui.applyChip(m, Ui.GREEN, Prefs.gender(c) == Calorie.MALE);
		Ui.applyChip(f, Ui.GREEN, Prefs.gender(c) == Calorie.FEMALE);
	};
	m.setOnClickListener(sel); f.setOnClickListener(sel);
	r.addView(m); r.addView(Ui.spacer(c, dp(8))); r.addView(f);
	return r;
}
}
