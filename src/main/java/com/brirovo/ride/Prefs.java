/*
 * Persists settings, profile fields, the emergency number, home address, weekly goal and login
 * state in one private SharedPreferences file, with a getter and a same-named setter per key. The
 * file handle is fetched once through the application context and cached in a static field, so
 * later calls reuse it whatever Context they pass. Setters use apply(), which updates the
 * in-memory values at once and writes to disk in the background. The formatting helpers at the end
 * read the metric flag on every call, so a changed unit shows up the next time they run.
 */
package com.brirovo.ride;

import android.content.Context;
import android.content.SharedPreferences;

/** 轻量偏好封装（SharedPreferences） */
public class Prefs {
    private static final String P = "qitu_prefs";
    /**
     * Shared by every accessor; null until the first call through sp(Context).
     */
    private static SharedPreferences sp;
    private static SharedPreferences sp(Context c) {
        if (sp == null) sp = c.getApplicationContext().getSharedPreferences(P, Context.MODE_PRIVATE);
        return sp;
    }

    // 提醒/设置
    public static boolean voice(Context c) { return sp(c).getBoolean("voice", true); }
    public static void voice(Context c, boolean v) { sp(c).edit().putBoolean("voice", v).apply(); }
    public static boolean keepScreen(Context c) { return sp(c).getBoolean("keep", true); }
    public static void keepScreen(Context c, boolean v) { sp(c).edit().putBoolean("keep", v).apply(); }
    public static boolean autoPause(Context c) { return sp(c).getBoolean("autopause", true); }
    public static void autoPause(Context c, boolean v) { sp(c).edit().putBoolean("autopause", v).apply(); }
    /** 单位 true=km / false=mi（影响里程、速度显示） */
    public static boolean metric(Context c) { return sp(c).getBoolean("metric", true); }
    public static void metric(Context c, boolean v) { sp(c).edit().putBoolean("metric", v).apply(); }

    // 个人资料
    public static double weight(Context c) { return sp(c).getFloat("weight", 65f); }
    /**
     * Stored as a float, so the double is narrowed on write and widened back on read; digits
     * beyond float precision are lost.
     */
    public static void weight(Context c, double v) { sp(c).edit().putFloat("weight", (float) v).apply(); }
    public static int gender(Context c) { return sp(c).getInt("gender", 0); }
    public static void gender(Context c, int v) { sp(c).edit().putInt("gender", v).apply(); }
    public static int age(Context c) { return sp(c).getInt("age", 30); }
    public static void age(Context c, int v) { sp(c).edit().putInt("age", v).apply(); }
    public static int height(Context c) { return sp(c).getInt("height", 175); }
    public static void height(Context c, int v) { sp(c).edit().putInt("height", v).apply(); }
    public static String nickname(Context c) { return sp(c).getString("nick", "骑途车友"); }
    public static void nickname(Context c, String v) { sp(c).edit().putString("nick", v).apply(); }

    // 紧急联系人号码
    public static String sosNumber(Context c) { return sp(c).getString("sos", ""); }
    public static void sosNumber(Context c, String v) { sp(c).edit().putString("sos", v).apply(); }

    // 常用住址
    public static String addr(Context c) { return sp(c).getString("addr", ""); }
    public static void addr(Context c, String v) { sp(c).edit().putString("addr", v).apply(); }

    // 本周骑行目标（km）
    public static double weeklyGoal(Context c) { return sp(c).getFloat("weekly_goal_km", 120f); }
    public static void weeklyGoal(Context c, double v) { sp(c).edit().putFloat("weekly_goal_km", (float) v).apply(); }

    // 登录状态
    public static boolean loggedIn(Context c) { return sp(c).getBoolean("login", false); }
    public static void loggedIn(Context c, boolean v) { sp(c).edit().putBoolean("login", v).apply(); }
    public static String phone(Context c) { return sp(c).getString("phone", ""); }
    public static void phone(Context c, String v) { sp(c).edit().putString("phone", v).apply(); }

    /** 按当前单位格式化里程（传入的是米） */
    public static String distKm(Context c, double metres) {
        double v = metres / 1000.0;
        // Metric output carries no unit suffix while imperial appends " mi": 5000 m gives "5.00"
        // in km mode, and 5 × 0.621371 = 3.106855, shown as "3.11 mi".
        return metric(c) ? String.format("%.2f", v) : String.format("%.2f mi", v * 0.621371);
    }
    public static String distUnit(Context c) { return metric(c) ? "km" : "mi"; }
    public static String speed(Context c, double kmh) {
        // Same pattern with one decimal: 20 km/h gives "20.0", or 20 × 0.621371 = 12.43, shown as
        // "12.4 mph". String.format here uses the default locale, so the decimal mark follows the
        // device language.
        return metric(c) ? String.format("%.1f", kmh) : String.format("%.1f mph", kmh * 0.621371);
    }
    public static String speedUnit(Context c) { return metric(c) ? "km/h" : "mph"; }
}
