/*
 * Checks the me tab and the pages it opens. Rides, laps and orders written straight into RideDb
 * and Store feed its totals and the badge rules, and Prefs holds the login state that LoginPage
 * writes and logout clears. The badge checks call BadgesPage.unlocked with total kilometres from
 * RideDb, so each added record can be matched against the badges it unlocks. Each step below
 * builds on the records added before it.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import java.util.Collections;

/** Jobs 18, 19, 20 and 23: the me tab, login, badges, orders and messages. */
public class MePagesTest extends AppHarness {

    @Test
    public void mePageShowsTotalsAndFollowsLoginState() {
        // One ride of 12500 m over 5400 s: the card rounds it to 13 km, shows 1.5 for the hours
        // and 320 for the climb.
        addRide(System.currentTimeMillis() - 3600_000, 12500, 5400_000, 25, 320, "", "");
        RideDb.get(app).addLap("bj01", 3600_000, 30.2, 30200, 1, "绿码");
        MainActivity a = launchMain();
        click(a, "我的");
        assertTrue(shows(a, "未登录") && shows(a, "骑途车友（未登录）") && shows(a, "骑行 1 次 · 累计 13 km"));
        assertTrue(shows(a, "1.5") && shows(a, "320") && shows(a, "有效刷圈"));
        // Only the first four badges are listed on the me tab, and the fifth is not.
        for (int i = 0; i < 4; i++) assertTrue(shows(a, Data.BADGES[i][0]));
        assertFalse(shows(a, Data.BADGES[4][0]) || shows(a, "退出登录"));
        click(a, "¥128/年");
        assertEquals("会员支付需接入支付渠道，当前为演示模式", toast());

        click(a, "登录 / 注册");
        click(a, "微信登录");
        assertTrue(shows(a, "微信车友") && shows(a, "编辑资料") && shows(a, "退出登录") && !shows(a, "未登录"));
        click(a, "退出登录");
        assertEquals("已退出登录", toast());
        assertTrue(shows(a, "未登录") && !shows(a, "退出登录"));
        assertFalse(Prefs.loggedIn(a));
    }

    @Test
    public void loginChecksPhoneAndCodeAndCountsDown() {
        MainActivity a = launchMain();
        a.push(new LoginPage(a));
        idle();
        // Ten digits are refused, and so are eleven digits that start with 2, so both length and
        // the leading digit are checked.
        edit(root(a), "请输入手机号").setText("1380013800");
        click(a, "获取验证码");
        assertEquals("请输入正确的 11 位手机号", toast());
        edit(root(a), "请输入手机号").setText("23800138000");
        click(a, "手机号一键登录");
        assertEquals("请输入正确的 11 位手机号", toast());

        edit(root(a), "请输入手机号").setText("13800138000");
        click(a, "获取验证码");
        String code = edit(root(a), "6 位验证码").getText().toString();
        // The code is filled in for the user, and the toast ends with the same six digits.
        assertTrue(toast().endsWith(code) && code.matches("\\d{6}"));
        TextView btn = find(root(a), "59s 后重发");
        assertFalse(btn.isClickable());
        // After 57 s a one-digit count is left, and at 60 s the button is restored and clickable
        // again.
        advance(57_000);
        assertTrue(btn.getText().toString().matches("\\ds 后重发") && !btn.isClickable());
        advance(3_000);
        assertEquals("获取验证码", btn.getText().toString());
        assertTrue(btn.isClickable());

        // Three digits are refused, while four digits that differ from the sent code are accepted.
        edit(root(a), "6 位验证码").setText("123");
        click(a, "手机号一键登录");
        assertEquals("请输入验证码", toast());
        edit(root(a), "6 位验证码").setText("1234");
        click(a, "手机号一键登录");
        assertEquals("登录成功", toast());
        assertTrue(shows(a, "138****8000") && shows(a, "我的徽章"));
        assertEquals("13800138000", Prefs.phone(a));
    }

    /**
     * Looks up a badge's row by its name, and an unknown name fails the test.
     */
    private static int index(String name) {
        for (int i = 0; i < Data.BADGES.length; i++) if (Data.BADGES[i][0].equals(name)) return i;
        throw new AssertionError(name);
    }

    private boolean on(String name) {
        // allTotals()[0] is in metres, and it is divided to give the kilometres the rules take.
        return BadgesPage.unlocked(app, index(name), RideDb.get(app).allTotals()[0] / 1000.0);
    }

    @Test
    public void badgesUnlockByTheirRules() {
        MainActivity a = launchMain();
        a.push(new BadgesPage(a));
        idle();
        // With no data, exactly one badge is already unlocked.
        assertTrue(shows(a, "已解锁 1 / " + Data.BADGES.length));
        assertTrue(on("萌新菜腿") && !on("初出茅庐") && !on("破风者") && !on("装备党"));

        long t = System.currentTimeMillis() - 86_400_000L;
        addRide(t, 9000, 900_000, 36, 510, "", "");   // fast but under 10 km: no speed tier
        assertTrue(!on("初出茅庐") && on("爬坡机器") && !on("夜行者") && !on("上路新手"));
        addRide(t + 1, 600_000, 24 * 3600_000L, 25, 0, "", "");
        // The 600 km ride lifts the total to 609 km, which is over 500 km and under the next tier.
        assertTrue(on("初出茅庐") && on("百公里") && on("五百公里") && !on("千里之行") && on("夜行者"));
        assertTrue(on("上路新手") && !on("入门骑友"));   // 609 km, best ride of 10 km+ at 25 km/h
        addRide(t + 2, 1000_000, 40 * 3600_000L, 22, 0, "", "");
        // The 1000 km ride brings the total to 1609 km.
        assertTrue(on("千里之行") && on("入门骑友") && !on("休闲大腿") && !on("周更选手"));
        // The fourth ride is what unlocks the weekly-riding badge.
        addRide(t + 3, 1000, 300_000, 12, 0, "", "");
        assertTrue(on("周更选手") && !on("万公里"));

        // Nine laps at 1500 s, each 1 ms apart, unlock one lap badge, and a tenth lap at 1400 s
        // unlocks the next.
        for (int i = 0; i < 9; i++) RideDb.get(app).addLap("sh01", 1500_000 + i, 30, 12400, 1, "绿码");
        assertTrue(on("破风者") && !on("刷圈狂魔"));
        RideDb.get(app).addLap("sh01", 1400_000, 30, 12400, 1, "绿码");
        assertTrue(on("刷圈狂魔") && !on("同城前 10%"));

        // Any order, even one that is empty and costs 0, counts for the gear badge.
        Store.get(app).addOrder("", Collections.emptyList(), 0);
        assertTrue(on("装备党"));
        // The page counts unlocked badges when it is built, so it must be rebuilt to show 13.
        a.refreshCurrentTab();
        idle();
        assertTrue(shows(a, "已解锁 13 / " + Data.BADGES.length));
    }

    @Test
    public void ordersStartEmptyAndMessagesList() {
        MainActivity a = launchMain();
        click(a, "我的");
        click(a, "我的订单");
        assertTrue(shows(a, "还没有订单\n去商城逛逛，提交第一单吧"));
        a.onBackPressed();
        click(a, "消息中心");
        assertTrue(shows(a, "系统") && shows(a, "互动") && shows(a, "客服"));
        assertTrue(shows(a, "您的订单已发货，顺丰 SF1234567890") && shows(a, "2026-09-01"));
    }
}
