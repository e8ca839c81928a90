/*
 * Builds the phone-and-code sign-in screen as a page hosted by MainActivity, titled 登录 and shown
 * with a back button. onCreate assembles the views and wires three clicks. The code chip runs
 * sendCode, which generates a code locally, fills it in and runs a countdown on the main-thread
 * handler. The login button runs doLogin, which checks the inputs and writes the login state to
 * Prefs, while the WeChat button writes fixed values. Both successful paths end in finishToMe,
 * which switches the activity to tab 4.
 */
package com.brirovo.ride;

import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

/**
 * 登录页（手机号 + 验证码）。
 * ★ 验证码为演示模式：本地生成并自动填入，登录时不做校验。
 */
public class LoginPage extends Page {

    /**
     * Assigned in onCreate and read by sendCode and doLogin, which are reachable only through
     * click listeners set there.
     */
    private EditText etPhone, etCode;
    private TextView btnCode;
    /**
     * Bound to the main looper, so the countdown runnable can update btnCode from its callbacks.
     */
    private final Handler h = new Handler(Looper.getMainLooper());
    /**
     * Seconds left before the code chip is enabled again; zero when idle.
     */
    private int countdown = 0;
    private Runnable tick;

    LoginPage(MainActivity act) { super(act); }

    @Override public String title() { return "登录"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(0xFF0E1014);
        root.setPadding(dp(28), dp(54), dp(28), dp(40));

        // 品牌区
        TextView brand = Ui.tv(c, "骑途", 40, 0xFFC3FF3D, true);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        root.addView(brand);
        TextView slogan = Ui.tv(c, "每一脚都算数 · 骑行工具与社区", 13, 0xFF6C7787);
        slogan.setGravity(Gravity.CENTER_HORIZONTAL); slogan.setPadding(0, dp(7), 0, 0);
        root.addView(slogan);

        // Zero height plus weight 1 lets this blank view take the leftover height, pushing the
        // form toward the bottom.
        LinearLayout.LayoutParams lpS = Ui.lp(-1, 0); lpS.weight = 1;
        root.addView(new View(c), lpS);   // 弹性留白

        // 手机号
        etPhone = edit("手机号", InputType.TYPE_CLASS_PHONE);
        etPhone.setHint("请输入手机号");
        LinearLayout.LayoutParams lpP = Ui.lp(-1, dp(50)); lpP.topMargin = dp(6);
        root.addView(etPhone, lpP);

        // 验证码行
        LinearLayout codeRow = Ui.row(c);
        codeRow.setPadding(0, dp(12), 0, 0);
        etCode = edit("验证码", InputType.TYPE_CLASS_NUMBER);
        etCode.setHint("6 位验证码");
        etCode.setLayoutParams(Ui.lpW(dp(46), 1));
        codeRow.addView(etCode);
        codeRow.addView(Ui.spacer(c, dp(10)));
        btnCode = Ui.chip(c, "获取验证码", 0xFFC3FF3D, true);
        btnCode.setPadding(dp(14), dp(13), dp(14), dp(13));
        btnCode.setOnClickListener(v -> sendCode());
        codeRow.addView(btnCode);
        root.addView(codeRow);

        // 登录按钮
        TextView loginBtn = Ui.primaryButton(c, "手机号一键登录");
        LinearLayout.LayoutParams lpB = Ui.lp(-1, dp(50)); lpB.topMargin = dp(22);
        loginBtn.setOnClickListener(v -> doLogin());
        root.addView(loginBtn, lpB);

        // 微信登录
        TextView wx = Ui.ghostButton(c, "微信登录", 0xFFC3FF3D);
        LinearLayout.LayoutParams lpW = Ui.lp(-1, dp(50)); lpW.topMargin = dp(12);
        wx.setOnClickListener(v -> {
            // Stores a fixed phone placeholder and nickname with no network step, then leaves the
            // same way a phone login does.
            Prefs.loggedIn(c, true); Prefs.phone(c, "wx_user"); Prefs.nickname(c, "微信车友");
            Toast.makeText(c, "演示登录成功（接入微信开放平台后为真实账号）", Toast.LENGTH_SHORT).show();
            finishToMe();
        });
        root.addView(wx, lpW);

        TextView hint = Ui.tv(c, "登录为本地演示：无需联网即可体验完整功能；真实短信验证码与微信授权需接入对应开放平台资质。", 11.5f, 0xFF6C7787);
        hint.setGravity(Gravity.CENTER_HORIZONTAL); hint.setLineSpacing(dp(3), 1.2f);
        LinearLayout.LayoutParams lph = Ui.lp(-1, -2); lph.topMargin = dp(18);
        root.addView(hint, lph);
        return root;
    }

    private EditText edit(String hint, int type) {
        EditText e = new EditText(c);
        e.setHint(hint); e.setHintTextColor(0xFF6C7787); e.setTextColor(0xFFEAEFF5);
        e.setTextSize(15); e.setInputType(type);
        e.setBackground(Ui.cardBg(0xFF1A1F26, dp(12), 0xFF2B323D));
        e.setPadding(dp(14), dp(13), dp(14), dp(13));
        e.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int cc){} public void onTextChanged(CharSequence s,int a,int b,int cc){} public void afterTextChanged(Editable s){}});
        return e;
    }

    private void sendCode() {
        String phone = etPhone.getText().toString().trim();
        // Accepts only 11 characters starting with 1: 13812345678 passes, while 1381234567 or
        // 23812345678 show the toast and send nothing.
        if (!(phone.length()==11 && phone.startsWith("1"))) {
            Toast.makeText(c, "请输入正确的 11 位手机号", Toast.LENGTH_SHORT).show(); return;
        }
        // ★演示：本地生成 6 位验证码并提示
        int code = 100000 + new Random().nextInt(900000);
        Toast.makeText(c, "验证码已发送（演示）：" + code, Toast.LENGTH_LONG).show();
        etCode.setText(String.valueOf(code));
        // Disabling the chip first stops a second tap from starting a parallel countdown.
        countdown = 60; btnCode.setClickable(false); btnCode.setTextColor(0xFF6C7787);
        // Each run decrements before showing, so the first label reads 59s; it reposts itself
        // every second until countdown reaches 0, then restores the chip's label, colour and
        // clickability.
        tick = new Runnable(){ public void run(){
            countdown--;
            if (countdown > 0) { btnCode.setText(countdown + "s 后重发"); h.postDelayed(this, 1000); }
            else { btnCode.setText("获取验证码"); btnCode.setTextColor(0xFFC3FF3D); btnCode.setClickable(true);} }};
        h.post(tick);
    }

    private void doLogin() {
        String phone = etPhone.getText().toString().trim();
        String code = etCode.getText().toString().trim();
        if (!(phone.length()==11 && phone.startsWith("1"))) {
            Toast.makeText(c, "请输入正确的 11 位手机号", Toast.LENGTH_SHORT).show(); return;
        }
        // Only length is checked here: 1234 passes, while 123 or an empty field stops with the
        // toast.
        if (code.length() < 4) { Toast.makeText(c, "请输入验证码", Toast.LENGTH_SHORT).show(); return; }
        // ★演示：任意验证码均通过
        Prefs.loggedIn(c, true); Prefs.phone(c, phone);
        // Masks the middle four digits, so 13812345678 becomes 138****5678; if the text holds
        // non-digits the pattern does not match and the nickname is the raw phone.
        Prefs.nickname(c, phone.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2"));
        Toast.makeText(c, "登录成功", Toast.LENGTH_SHORT).show();
        finishToMe();
    }

    /**
     * Shared exit of both login paths, reached only after Prefs has been written.
     */
    private void finishToMe() {
        // 登录成功 → 切换到「我的」标签页
        act.goTab(4);
    }
}
