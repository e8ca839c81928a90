/*
 * Estimates ride energy use for a rider profile: bmr gives resting kcal per day, metForSpeed maps
 * an equivalent speed to a MET value, and activityKcal adds a climbing term to MET × weight ×
 * hours. totalKcal sums the activity and resting shares for the same span, while keytelKcal is the
 * heart-rate alternative for accumulating per interval.
 */
package com.brirovo.ride;

import android.content.Context;

/**
 * 公开公式卡路里
 *
 *  等效速度 → MET
 *  运动消耗 kcal = MET × 体重(kg) × 行驶小时
 *  安静代谢 kcal = BMR（Mifflin-St Jeor）× 总小时 / 24
 *  爬坡附加 kcal = 体重 × 9.80665 × 爬升米 / 4184 / 0.24（机械能/机械效率 24%）
 *  总消耗 = 活动 + 代谢
 *
 *  有心率时可用 keytelKcal（Keytel 公式）。
 */
public final class Calorie {
    public static final int MALE = 0, FEMALE = 1;

    public static class Profile {
        public int    gender = MALE;     // 0 男 1 女
        public int    age    = 30;       // 岁
        public double weightKg = 65.0;   // 千克
        public double heightCm = 175.0;  // 厘米
        public Profile(int g, int a, double w, double h) {
            gender = g; age = a; weightKg = w; heightCm = h;
        }
        /**
         * Range check for a profile; the constructor stores its values without checking them.
         */
        public boolean valid() {
            return age >= 10 && age <= 100 && weightKg >= 30 && weightKg <= 200
                && heightCm >= 120 && heightCm <= 230;
        }
    }

    private Calorie() {}

    public static Profile fromPrefs(Context c) {
        return new Profile(Prefs.gender(c), Prefs.age(c), Prefs.weight(c), Prefs.height(c));
    }

    /** Mifflin-St Jeor 静息代谢（kcal/天） */
    public static double bmr(Profile p) {
        // For the default profile (male, 30, 65 kg, 175 cm): 650 + 1093.75 − 150 + 5 = 1598.75
        // kcal/day.
        double base = 10 * p.weightKg + 6.25 * p.heightCm - 5 * p.age;
        return p.gender == FEMALE ? base - 161.0 : base + 5.0;
    }

    /** 等效速度（km/h）→ MET */
    public static double metForSpeed(double effKmh) {
        // Each bound belongs to the next band, so 12.0 km/h gives 6.8; the 14–16 and 16–19 bands
        // both give 8.0, and 20 km/h gives 10.0, which is 650 kcal for one hour at 65 kg.
        if (effKmh < 10) return 4.0;
        if (effKmh < 12) return 6.0;
        if (effKmh < 14) return 6.8;
        if (effKmh < 16) return 8.0;
        if (effKmh < 19) return 8.0;
        if (effKmh < 22) return 10.0;
        if (effKmh < 25) return 12.0;
        if (effKmh < 30) return 12.8;
        return 15.8;
    }

    /** 单段活动能耗（kcal） */
    public static double activityKcal(Profile p, double effKmh, double secs, double climbM) {
        double metCost = metForSpeed(effKmh) * p.weightKg * (secs / 3600.0);
        // A negative climb counts as zero; 100 m at 65 kg adds 65 × 9.80665 × 100 / 4184 / 0.24 ≈
        // 63.5 kcal.
        double climbKcal = p.weightKg * 9.80665 * Math.max(0, climbM) / 4184.0 / 0.24;
        return metCost + climbKcal;
    }

    /** 时间在 secs 内的安静代谢（kcal） */
    public static double restKcal(Profile p, double secs) {
        return bmr(p) * (secs / 3600.0) / 24.0;
    }

    /** 总消耗 */
    public static double totalKcal(Profile p, double effKmh, double secs, double climbM) {
        return activityKcal(p, effKmh, secs, climbM) + restKcal(p, secs);
    }

    /** HR+Keytel 公式（秒级累加用）：返回 [活动 kcal, 总 kcal]，dSec 增量秒 */
    public static double[] keytelKcal(Profile p, double bpm, double dSec) {
        double minutes = dSec / 60.0;
        double perMin;
        if (p.gender == FEMALE) {
            perMin = (-20.4022 + bpm * 0.4472 - p.weightKg * 0.1263 + p.age * 0.0740) / 4.184;
        } else {
            perMin = (-55.0969 + bpm * 0.6309 + p.weightKg * 0.1988 + p.age * 0.2017) / 4.184;
        }
        // A negative per-minute estimate, as from a low bpm, is clamped to zero active kcal, while
        // the resting share for dSec is still added to the total.
        double act = Math.max(0, perMin) * minutes;
        return new double[]{ act, act + restKcal(p, dSec) };
    }
}
