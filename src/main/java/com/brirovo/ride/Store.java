/*
 * Keeps local user data in one JSON object that is held in memory and mirrored to a file in the
 * app's files directory. It holds cart quantities keyed by product name, placed orders, user
 * posts, and the liked, collected and followed string sets. The single instance loads the file
 * when first requested and fills in missing top-level keys. Each public mutator writes the whole
 * object back through save() right after changing it. Readers convert the raw JSON into CartLine,
 * Order and Data.Post objects, and cart names are resolved through Data.productByName.
 */
package com.brirovo.ride;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 本地数据仓库（单例，单 JSON 文件）。
 *
 * 用户的购物车、下单历史、发的帖子，以及“喜欢 / 收藏 / 关注”等标记都在这里。
 */
public class Store {

    private static Store inst;

    /**
     * Lazily creates the single instance under the class lock; only the application context is
     * kept, so no activity is held by the static field.
     */
    public static synchronized Store get(Context ctx) {
        if (inst == null) inst = new Store(ctx.getApplicationContext());
        return inst;
    }

    private final Context ctx;
    private JSONObject root;

    private Store(Context c) { ctx = c; load(); }

    private File file() { return new File(ctx.getFilesDir(), "qitu_store.json"); }

    // ---- 统一兜底 put：吞掉 JSONException，避免逐处 try/catch ----
    private static void put(JSONObject o, String k, Object v) {
        try {
            // putOpt does nothing when the key or value is null, so a null argument leaves any
            // existing entry unchanged instead of storing JSON null.
            o.putOpt(k, v);
        } catch (JSONException e) { /* ignore */ }
    }

    private static void put(JSONArray a, Object v) {
        a.put(v); // JSONArray#put 不抛已检查异常
    }

    /**
     * If the key is absent or not an object, a fresh empty object replaces it in root, so callers
     * can always write into the result.
     */
    private JSONObject obj(String k) {
        try {
            return root.getJSONObject(k);
        } catch (JSONException e) {
            JSONObject o = new JSONObject();
            put(root, k, o);
            return o;
        }
    }

    private JSONArray arr(String k) {
        try {
            return root.getJSONArray(k);
        } catch (JSONException e) {
            JSONArray a = new JSONArray();
            put(root, k, a);
            return a;
        }
    }

    /**
     * save() writes toString() output on a single line, so joining read lines without separators
     * loses nothing. A missing file or any read or parse error leaves root null, which falls back
     * to an empty object before the six keys are ensured.
     */
    private void load() {
        try {
            File f = file();
            if (f.exists()) {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"));
                String s;
                while ((s = br.readLine()) != null) sb.append(s);
                br.close();
                root = new JSONObject(sb.toString());
            }
        } catch (Exception ignore) {}
        if (root == null) root = new JSONObject();
        ensure("cart", new JSONObject());
        ensure("orders", new JSONArray());
        ensure("posts", new JSONArray());
        ensure("liked", new JSONArray());
        ensure("collected", new JSONArray());
        ensure("followed", new JSONArray());
    }

    private void ensure(String k, Object def) {
        try {
            // Also replaces an explicit JSON null, so the later getJSONObject and getJSONArray
            // calls find the default.
            if (!root.has(k) || root.isNull(k)) put(root, k, def);
        } catch (Exception ignore) {}
    }

    /**
     * Overwrites the whole file with the current tree; write errors are swallowed, so memory keeps
     * the change even when the file does not.
     */
    public synchronized void save() {
        try {
            FileWriter fw = new FileWriter(file(), false);
            fw.write(root.toString());
            fw.close();
        } catch (Exception ignore) {}
    }

    // ---- 购物车数量（键为商品名） ----
    private JSONObject cart() { return obj("cart"); }

    public int cartQty(String name) { return cart().optInt(name, 0); }

    public void cartAdd(String name) { put(cart(), name, cartQty(name) + 1); save(); }

    public void cartSet(String name, int qty) {
        JSONObject c = cart();
        // A quantity of zero or less deletes the entry, so this method never stores non-positive
        // counts.
        if (qty <= 0) c.remove(name); else put(c, name, qty);
        save();
    }

    public void cartRemove(String name) { cart().remove(name); save(); }

    public void cartClear() { put(root, "cart", new JSONObject()); save(); }

    /**
     * Sums the raw quantities of every key, including names that cartLines and cartTotal skip; a
     * cart {A: 2, B: 1} counts 3.
     */
    public int cartCount() {
        int n = 0;
        JSONObject c = cart();
        Iterator<String> ks = c.keys();
        while (ks.hasNext()) n += c.optInt(ks.next(), 0);
        return n;
    }

    /**
     * Uses only catalog-matched lines; for example, two items at 12.5 and one at 30 total 55.0.
     */
    public double cartTotal() {
        double s = 0;
        for (CartLine l : cartLines()) s += l.p.price * l.qty;
        return s;
    }

    /** 购物车明细（丢弃数量为 0 或已不在商品目录里的项） */
    public static class CartLine { public Data.Product p; public int qty; }

    /**
     * Skips entries whose quantity is 0 or less and names for which Data.productByName returns
     * null.
     */
    public List<CartLine> cartLines() {
        List<CartLine> list = new ArrayList<CartLine>();
        JSONObject c = cart();
        Iterator<String> ks = c.keys();
        while (ks.hasNext()) {
            String name = ks.next();
            int q = c.optInt(name, 0);
            if (q <= 0) continue;
            Data.Product p = Data.productByName(name);
            if (p == null) continue;
            CartLine l = new CartLine();
            l.p = p;
            l.qty = q;
            list.add(l);
        }
        return list;
    }

    // ---- 下单记录（本地保存） ----
    private JSONArray ordersArr() { return arr("orders"); }

    /**
     * Snapshots each line's name, spec, price and quantity, so later catalog changes leave
     * recorded orders unchanged; a null address is saved as an empty string.
     */
    public void addOrder(String addrSummary, List<CartLine> lines, double total) {
        JSONArray a = ordersArr();
        JSONObject o = new JSONObject();
        put(o, "time", System.currentTimeMillis());
        put(o, "addr", addrSummary == null ? "" : addrSummary);
        put(o, "total", total);
        JSONArray items = new JSONArray();
        for (CartLine l : lines) {
            JSONObject it = new JSONObject();
            put(it, "name", l.p.name);
            put(it, "spec", l.p.spec);
            put(it, "price", l.p.price);
            put(it, "qty", l.qty);
            put(items, it);
        }
        put(o, "items", items);
        put(a, o);
        save();
    }

    /** 订单记录 */
    public static class Order {
        public long time;
        public String addr;
        public double total;
        public List<String> lines = new ArrayList<String>();
    }

    public List<Order> orders() {
        List<Order> list = new ArrayList<Order>();
        JSONArray a = ordersArr();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Order ord = new Order();
            ord.time = o.optLong("time", 0);
            ord.addr = o.optString("addr", "");
            ord.total = o.optDouble("total", 0);
            JSONArray items = o.optJSONArray("items");
            if (items != null) {
                for (int j = 0; j < items.length(); j++) {
                    JSONObject it = items.optJSONObject(j);
                    if (it == null) continue;
                    int q = it.optInt("qty", 1);
                    // A stored qty of 3 reads "name ×3"; a qty of 1 or a missing qty shows only
                    // the name.
                    ord.lines.add(it.optString("name", "") + (q > 1 ? " ×" + q : ""));
                }
            }
            list.add(ord);
        }
        return list;
    }

    public int orderCount() { return ordersArr().length(); }

    // ---- 用户发帖 ----
    private JSONArray postsArr() { return arr("posts"); }

    public void addPost(String title, String body, String author, String topic, String city, int gradientStart, int gradientEnd) {
        JSONArray a = postsArr();
        JSONObject o = new JSONObject();
        put(o, "key", "u_" + System.currentTimeMillis());
        put(o, "title", title);
        put(o, "body", body);
        put(o, "author", author);
        put(o, "topic", topic);
        put(o, "city", city);
        put(o, "c1", gradientStart);
        put(o, "c2", gradientEnd);
        // No likes or comments fields are written, so userPosts reads both as 0 for these posts.
        put(o, "heightDp", 118);
        put(a, o);
        save();
    }

    public List<Data.Post> userPosts() {
        List<Data.Post> list = new ArrayList<Data.Post>();
        JSONArray a = postsArr();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) continue;
            Data.Post p = new Data.Post();
            p.key = o.optString("key", "");
            p.title = o.optString("title", "");
            p.body = o.optString("body", "");
            p.author = o.optString("author", "");
            p.topic = o.optString("topic", "");
            p.city = o.optString("city", "");
            // These defaults apply only to entries that lack the fields, since addPost always
            // writes c1, c2 and heightDp.
            p.gradientStart = o.optInt("c1", 0xff2c3a2e);
            p.gradientEnd = o.optInt("c2", 0xff1b241c);
            p.heightDp = o.optInt("heightDp", 118);
            p.likes = o.optInt("likes", 0);
            p.comments = o.optInt("comments", 0);
            p.isUser = true;
            list.add(p);
        }
        return list;
    }

    public int userPostCount() { return postsArr().length(); }

    // ---- 喜欢 / 收藏标记 ----
    private JSONArray set(String k) { return arr(k); }

    public boolean isLiked(String k) { return inSet("liked", k); }

    public void setLiked(String k, boolean v) { putSet("liked", k, v); }

    public boolean isCollected(String k) { return inSet("collected", k); }

    public void setCollected(String k, boolean v) { putSet("collected", k, v); }

    // ---- 关注 ----
    public boolean isFollowed(String author) { return inSet("followed", author); }

    public void setFollowed(String author, boolean v) { putSet("followed", author, v); }

    /**
     * Calls equals on k, so k must be non-null.
     */
    private boolean inSet(String setName, String k) {
        JSONArray a = set(setName);
        for (int i = 0; i < a.length(); i++) if (k.equals(a.optString(i, ""))) return true;
        return false;
    }

    /**
     * Adding appends only when k is absent, so this path adds no duplicates. Removing rebuilds the
     * array without any entry equal to k and stores it under the same name.
     */
    private void putSet(String setName, String k, boolean v) {
        JSONArray a = set(setName);
        if (v) {
            boolean exists = false;
            for (int i = 0; i < a.length(); i++) {
                if (k.equals(a.optString(i, ""))) { exists = true; break; }
            }
            if (!exists) put(a, k);
        } else {
            JSONArray na = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                String e = a.optString(i, "");
                if (!e.equals(k)) put(na, e);
            }
            put(root, setName, na);
        }
        save();
    }
}
