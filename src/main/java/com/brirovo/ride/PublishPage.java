/*
 * Provides a local compose form for a new post: a hint text, a placeholder media area with a pick
 * button that only shows a toast, title and body fields, a row of topic chips and a publish
 * button. The chosen topic lives in the sel field; tapping a chip sets it and rebuilds the whole
 * chip row, so exactly one chip is highlighted. Publishing requires a non-blank title, then stores
 * the post through Store.addPost and switches the activity to tab index 2.
 */
package com.brirovo.ride;

import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/** 发布内容页（本地演示） */
class PublishPage extends Page {
    /**
     * Fixed topic list; the chips appear in this order, and the first entry is the default
     * selection.
     */
    private final String[] TOPICS = {"#上海骑行", "#成都绿道", "#杭州爬坡", "#公路车改装", "#长途骑行", "#通勤日记", "#装备避坑"};
    /**
     * Kept on the page object, so the selection survives chip rebuilds for as long as this page
     * instance exists.
     */
    private String sel = TOPICS[0];

    PublishPage(MainActivity a) { super(a); }

    @Override public String title() { return "发布内容"; }
    @Override public boolean hasBack() { return true; }

    @Override public View onCreate() {
        LinearLayout root = Ui.col(c);
        root.setBackgroundColor(0xff0e1014);
        root.setPadding(dp(16), dp(8), dp(16), dp(26));

        TextView tip = Ui.tv(c, "支持图文与短视频。当前为纯本地演示：视频剪辑、AI 审核、图床上传将在服务端接入后开放。", 12.5f, 0xff6c7787);
        tip.setLineSpacing(dp(3), 1.15f);
        root.addView(tip);

        // 媒体选择占位
        View mediaPh = new View(c);
        GradientDrawable mg = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[]{0xff2c3a2e, 0xff1b241c});
        mg.setCornerRadius(dp(12));
        mediaPh.setBackground(mg);
        LinearLayout.LayoutParams mlp = Ui.lp(-1, dp(150));
        mlp.topMargin = dp(14);
        root.addView(mediaPh, mlp);
        TextView pick = Ui.ghostButton(c, "选择图片 / 视频（演示）", 0xff9ca7b6);
        LinearLayout.LayoutParams plp = Ui.lp(-1, dp(42));
        plp.topMargin = dp(10);
        pick.setOnClickListener(v -> Toast.makeText(c, "素材选择需接入系统相册权限与图床", Toast.LENGTH_SHORT).show());
        root.addView(pick, plp);

        // 标题
        EditText et = edit("写个吸引人的标题…");
        LinearLayout.LayoutParams elp = Ui.lp(-1, dp(46));
        elp.topMargin = dp(14);
        root.addView(et, elp);

        // 正文
        EditText body = edit("分享今天的骑行：路线、装备、见闻…");
        body.setSingleLine(false);
        body.setMinLines(5);
        body.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams blp = Ui.lp(-1, dp(120));
        blp.topMargin = dp(10);
        root.addView(body, blp);

        // 话题
        root.addView(Ui.tv(c, "添加话题", 13.5f, 0xffeaeff5, true));
        LinearLayout topics = Ui.row(c);
        topics.setPadding(0, dp(9), 0, 0);
        buildTopics(topics);
        root.addView(topics);

        // 发布
        TextView pub = Ui.primaryButton(c, "发布");
        LinearLayout.LayoutParams qlp = Ui.lp(-1, dp(48));
        qlp.topMargin = dp(22);
        pub.setOnClickListener(v -> {
            String t = et.getText().toString().trim();
            // The trimmed title must be non-empty: "   " is rejected, while "  路线 " is stored as
            // "路线". The body is passed as typed, without trimming.
            if (t.length() == 0) { Toast.makeText(c, "请先填写标题", Toast.LENGTH_SHORT).show(); return; }
            // The author comes from the saved nickname, the city is fixed, and the two colours are
            // the same pair used for the media placeholder above.
            Store.get(c).addPost(t, body.getText().toString(), Prefs.nickname(c), sel, "上海",
                    0xff2c3a2e, 0xff1b241c);
            Toast.makeText(c, "已发布到本地（联网后同步服务端）", Toast.LENGTH_SHORT).show();
            act.goTab(2);
        });
        root.addView(pub, qlp);

        return Ui.scroll(c, root);
    }

    private void buildTopics(LinearLayout container) {
        // Clearing first is what makes a rebuild replace the chips instead of appending a second
        // set.
        container.removeAllViews();
        for (String tp : TOPICS) {
            boolean s = tp.equals(sel);
            TextView ch = Ui.chip(c, tp, s ? 0xffc3ff3d : 0xff9ca7b6, s);
            // The handler captures this chip's topic and the container, so any tap re-runs this
            // method and redraws the row with the new selection.
            ch.setOnClickListener(v -> { sel = tp; buildTopics(container); });
            container.addView(ch);
            // A spacer follows every chip, including the last one.
            container.addView(Ui.spacer(c, dp(7)));
        }
    }

    /**
     * Shared factory that gives both input fields the same hint colour, text colour, size, card
     * background and padding; the caller adds multi-line behaviour for the body.
     */
    private EditText edit(String hint) {
        EditText et = new EditText(c);
        et.setHint(hint);
        et.setHintTextColor(0xff6c7787);
        et.setTextColor(0xffeaeff5);
        et.setTextSize(14);
        et.setBackground(Ui.cardBg(0xff1a1f26, dp(12), 0xff2b323d));
        et.setPadding(dp(13), dp(11), dp(13), dp(11));
        et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int st, int cnt, int a) {}
            public void onTextChanged(CharSequence s, int st, int b, int cnt) {}
            public void afterTextChanged(Editable s) {}
        });
        return et;
    }
}
