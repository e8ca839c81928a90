package com.brirovo.ride;

import android.content.Context;
import android.view.View;

/** 页面基类：MainActivity 负责构建、显示与切换。 */
public abstract class Page {
    protected final MainActivity act;
    /** The same activity, as a Context for building views. */
    protected final Context c;

    protected Page(MainActivity act) { this.act = act; this.c = act; }

    /** Builds the page's view; called again whenever the page is rebuilt. */
    public abstract View onCreate();
    /** Called each time the page comes on screen. */
    public void onShow() {}
    /** Called each time the page leaves the screen. */
    public void onHide() {}
    /** Text of the top bar for a pushed page. */
    public String title() { return ""; }
    /** A pushed page that returns true gets the top bar with the back arrow. */
    public boolean hasBack() { return false; }

    protected int dp(float v) { return Ui.dp(c, v); }
}
