/*
 * Renders a fixed set of four sample messages as cards inside a scroll view; nothing is loaded
 * from storage and the cards do not respond to clicks.
 */
package com.brirovo.ride;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

class MessagesPage extends Page {

    MessagesPage(MainActivity act) { super(act); }

    @Override public String title() { return "消息中心"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        LinearLayout col = Ui.col(c);
        col.setBackgroundColor(0xFF0E1014);
        col.setPadding(dp(16), dp(6), dp(16), dp(24));

        // （数据驱动的 4 条示例消息）
        String[][] msgs = {
                {"系统", "欢迎使用骑途！首次骑行前请在设置中确认紧急联系人", "刚刚"},
                {"互动", "老张骑车 等 8 人赞了你的内容", "2 小时前"},
                {"系统", "本周战报：你骑行 3 次共 86.4km，超过 72% 的同城车友", "昨天"},
                {"客服", "您的订单已发货，顺丰 SF1234567890", "2026-09-01"},
        };
        // Each row holds type, body and time, in that order. The type becomes a chip on the top
        // row with the time on the same row, and the body goes below them.
        for (String[] m : msgs) {
            LinearLayout card = Ui.card(c, 12);
            card.setPadding(dp(14), dp(12), dp(14), dp(12));
            LinearLayout top = Ui.row(c);
            // The type picks the chip color: 0xFF4DA3FF for 系统, 0xFFC3FF3D for 互动, and 0xFFFF6B2C
            // for any other type, such as 客服.
            int typeColor = m[0].equals("系统") ? 0xFF4DA3FF
                    : m[0].equals("互动") ? 0xFFC3FF3D : 0xFFFF6B2C;
            top.addView(Ui.chip(c, m[0], typeColor, true));
            top.addView(new View(c), Ui.lpW(1, 1));
            top.addView(Ui.tv(c, m[2], 11.5f, 0xFF6C7787));
            card.addView(top);
            TextView body = Ui.tv(c, m[1], 13.5f, 0xFF9CA7B6);
            body.setPadding(0, dp(9), 0, 0);
            body.setLineSpacing(dp(3), 1.15f);
            card.addView(body);
            LinearLayout.LayoutParams lp = Ui.lp(-1, -2); lp.topMargin = dp(10);
            card.setLayoutParams(lp);
            col.addView(card);
        }
        return Ui.scroll(c, col);
    }
}
