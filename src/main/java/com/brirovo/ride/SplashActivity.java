/*
 * Shows a full-screen splash built in code, with a logo image, a title and a subtitle centred in a
 * vertical layout. SPLASH_MS after creation it starts MainActivity and finishes itself. The switch
 * is posted on a main-looper Handler, and onDestroy clears that Handler, so leaving the splash
 * early cancels the pending start.
 */
package com.brirovo.ride;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 启动页
 *
 * 展示标志，停留 SPLASH_MS 后切换去主界面。
 */
public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before the switch; 1300 keeps the splash up for about 1.3 seconds.
     */
    private static final long SPLASH_MS = 1300;

    /**
     * Bound to the main looper so the delayed runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setStatusBarColor(0xff0e1014);
        getWindow().setNavigationBarColor(0xff0e1014);

        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xff0e1014);
        root.setGravity(Gravity.CENTER);

        ImageView logo = new ImageView(this);
        logo.setImageResource(R.mipmap.ic_launcher);
        int size = Ui.dp(this, 134);
        root.addView(logo, new LinearLayout.LayoutParams(size, size));

        TextView word = Ui.tv(this, "骑途", 42, 0xffc3ff3d, true);
        word.setGravity(Gravity.CENTER_HORIZONTAL);
        word.setPadding(0, Ui.dp(this, 18), 0, 0);
        root.addView(word);

        TextView sub = Ui.tv(this, "吾入骑途", 17, 0xff6c7787, true);
        sub.setGravity(Gravity.CENTER_HORIZONTAL);
        sub.setPadding(0, Ui.dp(this, 10), 0, 0);
        // 反射调用 setLetterSpacing，不支持时忽略
        try {
            TextView.class.getMethod("setLetterSpacing", float.class).invoke(sub, 0.32f);
        } catch (Exception ignore) {
        }
        root.addView(sub);

        setContentView(root);

        // Finishing right after starting the next screen removes the splash from the back stack,
        // so Back from the main screen does not return here.
        handler.postDelayed(() -> {
            Intent go = new Intent(this, MainActivity.class);
            go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(go);
            finish();
        }, SPLASH_MS);
    }

    @Override
    protected void onDestroy() {
        // Drops the pending switch; without this, destroying the splash early would still launch
        // the main screen later.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
