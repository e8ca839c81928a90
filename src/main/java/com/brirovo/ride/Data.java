/*
 * Holds the app's shared data as static state: cycling routes, community posts, shop products and
 * badges. Routes are built once from RoutesSeed on the first routes() call. Each route gets
 * generated note and roadbook text, a track taken from RouteGeom or synthesized from a seed, and a
 * 60-point elevation profile. warmCache and refreshRoutesFromCloud can swap the whole route list
 * for one parsed from a JSON "routes" array, read from the local cache file or fetched over the
 * network. A network success also rewrites the cache and asks MainActivity to refresh its current
 * tab. Posts and products are filled on first access, and leaderboards are rebuilt on every call.
 */
package com.brirovo.ride;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 全局数据：路线（种子见 RoutesSeed.java）、骑友圈、商城商品与徽章。
 * 路线几何优先取 RouteGeom.java 的真实坐标，否则确定性合成。
 *
 * 路线数据支持云端在线更新，拉取成功后缓存到本地文件，启动时可从缓存预热。
 */
public final class Data {

    /**
     * Fetched by refreshRoutesFromCloud, which expects a JSON object whose "routes" array uses the
     * same keys that applyCloudRoutes reads.
     */
    public static final String CLOUD_ROUTES_URL = "https://routes.example/routes.json";

    /** 固定随机种子。 */
    private static final Random R = new Random(20260903);

    // ============ 路线 ============
    public static class Route {
        public String id, name, city, region;
        public String typeName;
        public String surface;
        public double distanceKm; public int elevGain;
        public int difficulty;      // 1~5
        public int supplyCount; public boolean isLoop, isOfficial; public int hot;
        public double refLat, refLng; // 参考出发点
        public double[] lat, lng;
        public int[] profile;       // 高程剖面（60 点）
        public String note;         // 补给/注意事项
        public String roadbook;     // 路书说明

        /**
         * Clamps difficulty - 1 into 0..4, so out-of-range values such as 0 or 7 map to L1 or L5
         * instead of throwing ArrayIndexOutOfBoundsException.
         */
        public String difficultyName() {
            String[] n = {"L1 休闲","L2 平缓","L3 适中","L4 困难","L5 硬核"};
            return n[Math.max(0, Math.min(4, difficulty - 1))];
        }
        /**
         * Uses the same clamping as difficultyName, and levels 1 and 2 share the green colour.
         */
        public int difficultyColor() {
            int[] c = {Ui.GREEN, Ui.GREEN, Ui.GOLD, Ui.ORANGE, Ui.RED};
            return c[Math.max(0, Math.min(4, difficulty - 1))];
        }
    }

    // ============ 种子转换（种子 → 完整 Route） ============
    private static Route buildRoute(RoutesSeed.RouteSeed seed) {
        Route r = new Route();
        r.id = seed.id; r.name = seed.name; r.city = seed.city; r.region = seed.region;
        r.typeName = seed.type; r.surface = seed.surface; r.distanceKm = seed.km;
        r.elevGain = seed.elev; r.difficulty = seed.diff; r.supplyCount = seed.supply;
        r.isLoop = seed.loop; r.isOfficial = seed.official;
        r.refLat = seed.refLat; r.refLng = seed.refLng;
        // Popularity is derived from distance plus an official bonus; for example, an official 40
        // km route gets 120 + 200 + 1000 = 1320.
        r.hot = (int)(seed.km * 3) + 200 + (seed.official ? 1000 : 0);
        // genNote and genRoadbook read surface, supplyCount, difficulty, distance and elevation,
        // so they must run after those fields are copied.
        r.note = genNote(r);
        r.roadbook = genRoadbook(r);
        buildGeometry(r); // 真实坐标路线用 RouteGeom，无坐标用确定性合成
        return r;
    }

    private static String genNote(Route r) {
        return "全程" + r.surface + "，共 " + r.supplyCount + " 处补给点；" +
                (r.difficulty >= 4 ? "连续爬坡路段较多，注意控制节奏。" : "路况良好，适合日常刷圈。") +
                "夜间部分路段照明一般，建议加装前后灯。";
    }

    /**
     * Splits the route at 30% and 70% of its distance, truncated to whole km; a 42.5 km route
     * gives 0-12, 12-29 and 29-42. Supply spacing divides by max(1, supplyCount), so a route with
     * zero supply points shows the full distance instead of dividing by zero.
     */
    private static String genRoadbook(Route r) {
        return "【路线说明】\n起点：" + r.name + "主入口集合点，有便利店可补水。\n" +
                "0-" + (int)(r.distanceKm*0.3) + "km：热身段，路面平整，注意路口信号灯。\n" +
                (int)(r.distanceKm*0.3) + "-" + (int)(r.distanceKm*0.7) + "km：主体路段，" +
                (r.difficulty >= 4 ? "累计爬升 " + r.elevGain + "m，建议小齿比高踏频。" : "车流较少，可保持节奏。") + "\n" +
                (int)(r.distanceKm*0.7) + "-" + (int)r.distanceKm + "km：返回段，注意体力分配。\n" +
                "【补给】沿线 " + r.supplyCount + " 处补给点，间隔约 " +
                String.format("%.1f", r.distanceKm / Math.max(1, r.supplyCount)) + "km。\n" +
                "【注意】雨天路面湿滑，下坡请提前减速。";
    }

    /**
     * The seed is built from the hashes of id and name, so the same route always gets the same
     * profile and repeated calls are harmless.
     */
    private static void genProfile(Route r) {
        // 确定性高程剖面：按爬升量起伏，叠加随机相位的小波动，最低为 0
        Random rr = new Random(r.id.hashCode() * 31L + r.name.hashCode());
        int n = 60; r.profile = new int[n];
        double phase = rr.nextDouble() * 6.0;
        for (int i = 0; i < n; i++) {
            // Dividing by 59 (n - 1) places the first and last samples exactly at t = 0 and t = 1.
            double t = i / 59.0;
            // For a loop, the shifted full sine starts and ends at half of elevGain, peaks at t =
            // 0.25 and dips at t = 0.75. A one-way route uses a half sine that rises from 0 to a
            // peak of elevGain at the midpoint. Both add a floor of 8.
            double base = r.elevGain * (r.isLoop ? Math.sin(Math.PI * t * 2.0) * 0.5 + 0.5 : Math.sin(Math.PI * t)) + 8.0;
            // The ripple amplitude is 8% of elevGain plus 2; for elevGain 500 that is ±42 m around
            // the base curve.
            r.profile[i] = (int)(base + Math.sin(t * 9.0 + phase) * (r.elevGain * 0.08 + 2.0));
            if (r.profile[i] < 0) r.profile[i] = 0;
        }
    }

    /**
     * The Random is created before the branch but is only drawn from when synthesizing. The order
     * of its draws is what makes the synthetic track repeat exactly for a given id and name.
     */
    private static void buildGeometry(Route r) {
        Random rr = new Random(r.id.hashCode() * 31L + r.name.hashCode());
        // 优先取 RouteGeom 中的真实 GPS 坐标
        String latS = RouteGeom.LAT_S.get(r.id), lngS = RouteGeom.LNG_S.get(r.id);
        if (latS != null && lngS != null) {
            String[] la = latS.split(","), ln = lngS.split(",");
            // Taking the shorter of the two lists keeps lat and lng paired when the strings hold
            // different counts, so no index runs past either array.
            int n = Math.min(la.length, ln.length);
            r.lat = new double[n]; r.lng = new double[n];
            for (int i = 0; i < n; i++) {
                r.lat[i] = Double.parseDouble(la[i]);
                r.lng[i] = Double.parseDouble(ln[i]);
            }
        } else {
            // 无真实坐标：按 id/名称种子确定性合成轨迹
            int n = 160; r.lat = new double[n]; r.lng = new double[n];
            // The synthetic start point lies within ±0.3 degrees of 31.2, 121.4.
            double sLat = 31.2 + (rr.nextDouble()-0.5)*0.6, sLng = 121.4 + (rr.nextDouble()-0.5)*0.6;
            // The size in degrees grows with distance; a 60 km route gives 0.05 + 0.006 = 0.056.
            double scale = (r.distanceKm / 1200.0) + 0.006;
            double wob = 0.25 + rr.nextDouble() * 0.35;
            for (int i = 0; i < n; i++) {
                double t = (double)i / (n - 1);
                double lat, lng;
                if (r.isLoop) {
                    double ang = t * Math.PI * 2;
                    // The loop radius swells and shrinks three times per lap, scaled by wob. Each
                    // point also draws one value from rr, which keeps the sequence tied to the
                    // seed.
                    double rad = scale * (1 + wob * 0.35 * Math.sin(ang * 3 + rr.nextDouble() * 0.02));
                    // Latitude is stretched by 1.25 relative to longitude, so the loop is an oval
                    // rather than a circle.
                    lat = sLat + Math.sin(ang) * rad * 1.25;
                    lng = sLng + rad * Math.cos(ang);
                } else {
                    // A one-way route sweeps an arc from -0.4 to 1.35π - 0.4 radians. Its radius
                    // grows linearly from 0, so the track begins exactly at the start point.
                    double ang = t * Math.PI * 1.35 - 0.4;
                    double rad = scale * 1.5 * t;
                    // Adds up to 0.0008 degrees of jitter per axis so the arc is not perfectly
                    // smooth.
                    lat = sLat + rad * Math.sin(ang) * 1.1 + (rr.nextDouble()*0.0008);
                    lng = sLng + rad * Math.cos(ang) + (rr.nextDouble()*0.0008);
                }
                r.lat[i] = lat; r.lng[i] = lng;
            }
        }
        // Runs after both branches; genProfile reseeds its own Random, so the profile does not
        // depend on how many draws the geometry used.
        genProfile(r);
    }

    /**
     * Volatile so the unlocked isEmpty check in routes() sees a list assigned by the cloud thread.
     * The list is always replaced as a whole, never edited in place.
     */
    private static volatile List<Route> ROUTES = new ArrayList<>();

    /** 由种子构建路线列表（懒加载一次） */
    public static List<Route> routes() {
        // Double-checked locking builds from seeds only while no list is assigned. If warmCache
        // has already loaded cached routes, the seeds are skipped, and if SEEDS is empty the build
        // repeats on every call.
        if (ROUTES.isEmpty()) {
            synchronized (Data.class) {
                if (ROUTES.isEmpty()) {
                    List<Route> list = new ArrayList<>();
                    for (RoutesSeed.RouteSeed seed : RoutesSeed.SEEDS) {
                        list.add(buildRoute(seed));
                    }
                    ROUTES = list;
                }
            }
        }
        return ROUTES;
    }

    /** App 启动时读取本地缓存路线（若有），使离线也能加载到上次拉到的路线。 */
    public static void warmCache(Context ctx) {
        File f = cacheFile(ctx);
        if (f == null || !f.exists()) return;
        try {
            String json = readFile(f);
            if (json == null || json.length() == 0) return;
            JSONObject root = new JSONObject(json);
            JSONArray arr = root.optJSONArray("routes");
            if (arr != null && arr.length() > 0) applyCloudRoutes(arr);
        } catch (Exception e) { /* 缓存损坏 -> 保留默认路线 */ }
    }

    /** 从云端拉取路线，缓存后回调刷新列表（在后台线程执行网络）。失败静默保留默认路线。 */
    public static void refreshRoutesFromCloud(final Context ctx, final MainActivity act) {
        // The network work runs on its own thread and never blocks the caller.
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                URL url = new URL(CLOUD_ROUTES_URL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8000); conn.setReadTimeout(15000);
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("Cache-Control", "no-cache"); // 强制拉最新
                // Any status other than 200 returns here; the finally block still disconnects.
                if (conn.getResponseCode() != 200) return;
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
                // readLine drops line breaks and the lines are joined with no separator, which
                // JSON parsing tolerates between tokens.
                String line; while ((line = br.readLine()) != null) sb.append(line);
                JSONObject root = new JSONObject(sb.toString());
                JSONArray arr = root.optJSONArray("routes");
                if (arr == null || arr.length() == 0) return; // 云端无数据保留默认
                // applyCloudRoutes swallows its own errors, so the cache below is written whenever
                // the array is non-empty, even if the list was not replaced.
                applyCloudRoutes(arr);
                writeCache(ctx, sb.toString());               // 缓存
                // The tab refresh is posted to the UI thread because this code runs on the
                // background thread.
                if (act != null) act.runOnUiThread(new Runnable() { @Override public void run() { act.refreshCurrentTab(); } });
            } catch (Exception e) { /* 网络/解析失败 -> 保留默认路线 */ }
            finally { if (conn != null) try { conn.disconnect(); } catch (Exception ex) {} }
        }).start();
    }

    /** 解析云端 routes 数组为 Route 列表；结果非空时替换当前路线。 */
    private static void applyCloudRoutes(JSONArray arr) {
        // A single try covers the whole array, so an exception on any element abandons the entire
        // batch and the current list stays.
        try {
            List<Route> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                Route r = new Route();
                r.id = o.optString("id", ""); r.name = o.optString("name", "");
                r.city = o.optString("city", ""); r.region = o.optString("region", "");
                r.typeName = o.optString("type", ""); r.surface = o.optString("surface", "");
                // Reads "km" first, then "dist", then defaults to 0; "loop" and "isLoop" below use
                // the same fallback pattern.
                r.distanceKm = o.optDouble("km", o.optDouble("dist", 0));
                r.elevGain = o.optInt("elev", 0); r.difficulty = o.optInt("diff", 1);
                r.supplyCount = o.optInt("supply", 0);
                r.isLoop = o.optBoolean("loop", o.optBoolean("isLoop", false));
                r.isOfficial = o.optBoolean("official", false);
                // 参考出发点（缺省取首个轨迹点）
                r.refLat = o.optDouble("refLat", 0); r.refLng = o.optDouble("refLng", 0);
                // When both reference coordinates are 0 or absent, the first comma-separated
                // values of the lat and lng strings are used as the start point.
                if (r.refLat == 0 && r.refLng == 0 && o.has("lat") && o.has("lng")) {
                    String[] la = o.optString("lat", "").split(","); if (la.length > 0) {
                        r.refLat = Double.parseDouble(la[0]);
                        r.refLng = Double.parseDouble(o.optString("lng", "").split(",")[0]);
                    }
                }
                // The default follows the same formula as seed routes, so cloud and seed routes
                // rank on one scale.
                r.hot = o.optInt("hot", (int)(r.distanceKm*3)+200+(r.isOfficial?1000:0));
                // The generated fallbacks are computed even when the keys exist, because Java
                // evaluates the default argument before the call.
                r.roadbook = o.optString("roadbook", genRoadbook(r));
                r.note = o.optString("note", genNote(r));
                // parseGeometry may fall back to buildGeometry, which also builds the profile.
                // Calling genProfile again just recomputes the identical deterministic array.
                parseGeometry(r, o); // 用云端真实坐标（缺则回退）
                genProfile(r);
                // Entries with an empty id are still built but are left out of the list.
                if (!r.id.isEmpty()) list.add(r);
            }
            // Locks on Data.class so this swap cannot interleave with the seed build in routes().
            if (!list.isEmpty()) synchronized (Data.class) { ROUTES = list; }
        } catch (Exception e) { /* ignore */ }
    }

    /** 轨迹坐标解析：优先云端 JSON 的 lat/lng 字符串，否则回退 buildGeometry。 */
    private static void parseGeometry(Route r, JSONObject o) {
        // A non-numeric value throws partway through filling the arrays. The catch then lets
        // buildGeometry overwrite them completely.
        try {
            String latS = o.optString("lat", ""), lngS = o.optString("lng", "");
            if (latS.length() > 0 && lngS.length() > 0) {
                String[] la = latS.split(","), ln = lngS.split(",");
                int n = Math.min(la.length, ln.length);
                r.lat = new double[n]; r.lng = new double[n];
                for (int i = 0; i < n; i++) { r.lat[i] = Double.parseDouble(la[i]); r.lng[i] = Double.parseDouble(ln[i]); }
                return;
            }
        } catch (Exception e) { /* fall back */ }
        // The fallback looks up RouteGeom by id first and synthesizes a track only if the id is
        // absent there.
        buildGeometry(r); // 云端轨迹缺失或非法 -> 用 RouteGeom 坐标或合成兜底
    }

    private static File cacheFile(Context ctx) {
        // A null context yields null; warmCache checks for it, and in writeCache the resulting
        // exception is caught by its own catch.
        if (ctx == null) return null;
        return new File(ctx.getFilesDir(), "routes_cache.json");
    }
    private static String readFile(File f) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lines are concatenated without separators, matching how the network response is read.
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            String line; while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }
    private static void writeCache(Context ctx, String json) {
        try (FileWriter w = new FileWriter(cacheFile(ctx))) { w.write(json); } catch (Exception e) { /* ignore */ }
    }

    /**
     * LinkedHashSet drops duplicate cities and keeps the order of first appearance. Index 0 is the
     * "all" entry, so routes in 上海, 成都, 上海 give [全部, 上海, 成都].
     */
    public static String[] cities() {
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (Route r : routes()) if (r.city != null && !r.city.isEmpty()) s.add(r.city);
        String[] arr = new String[s.size() + 1];
        arr[0] = "全部";
        int i = 1; for (String c : s) arr[i++] = c;
        return arr;
    }

    /**
     * Scans linearly and returns the first route with that id, or null when none matches.
     */
    public static Route routeById(String id) {
        for (Route r : routes()) if (r.id.equals(id)) return r;
        return null;
    }

    // ============ 轨迹 ============
    public static List<double[]> points(Route r) {
        List<double[]> pl = new ArrayList<>();
        for (int i = 0; i < r.lat.length; i++) {
            // Maps a track index proportionally onto the profile with integer division; with 160
            // points, i = 80 gives 59 * 80 / 159 = 29. max(1, …) avoids dividing by zero for a
            // single-point track.
            int pi = Math.min(r.profile.length - 1, (r.profile.length-1) * i / Math.max(1, r.lat.length-1));
            pl.add(new double[]{ r.lat[i], r.lng[i], r.profile[pi], 0 });
        }
        return pl;
    }

    // ============ 排行榜 ============
    public static class LeaderRow {
        public String user, time; public double avgSpeed; public boolean isMe;
        public LeaderRow(String u, String t, double s, boolean me) { user=u; time=t; avgSpeed=s; isMe=me; }
    }

    public static List<LeaderRow> leaderboard(Route r) {
        List<LeaderRow> list = new ArrayList<>();
        // The seed depends only on the route id, so a route's leaderboard is identical on every
        // call.
        Random rr = new Random(r.id.hashCode() * 7L + 11);
        String[] names = {"风一样的男子","老张骑车","单车阿凯","爬坡机器","夜骑车神","铁腿老王","城市猎豹","不吃辣的骑友","轮组狂魔","通勤达人","拉萨的猫","追风少年","踏频 90","破风手阿飞","周末长途","菜腿也要骑","碳刀爱好者","每天 30 公里"};
        // baseS is the route time in seconds at 30 km/h; a 30 km route gives 3600 s.
        double baseS = r.distanceKm / 30.0 * 3600;
        for (int i = 0; i < 18; i++) {
            // Each rank adds 2.1% while the random part adds under 1.2%, so times strictly
            // increase and row 0 is always the fastest.
            double s = baseS * (1.0 + i * 0.021 + rr.nextDouble() * 0.012);
            // The average speed is km divided by hours, so row 0 comes out just under 30 km/h.
            list.add(new LeaderRow(names[i], fmtTime((long)(s*1000)), r.distanceKm / (s/3600), false));
        }
        // The user's own row is appended last as a placeholder, with no time and zero speed.
        list.add(new LeaderRow("我（本机成绩）", "--", 0, true));
        return list;
    }

    /**
     * Truncates to whole seconds and shows hours only when non-zero; 3,725,000 ms gives 1:02:05
     * and 125,000 ms gives 2:05.
     */
    public static String fmtTime(long ms) {
        long s = ms / 1000;
        long h = s / 3600, m = (s % 3600) / 60, ss = s % 60;
        if (h > 0) return String.format("%d:%02d:%02d", h, m, ss);
        return String.format("%d:%02d", m, ss);
    }
    public static String fmtDate(long ts) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }

    // ============ 骑友圈（种子 + 本地发布混合） ============
    public static class Post {
        public String key, title, body, author, topic, city; public int likes, comments;
        public int heightDp, gradientStart, gradientEnd; public boolean isUser, liked, collected;
    }

    /**
     * A plain ArrayList with no locking, filled lazily by posts() and appended to by
     * addPostPublic.
     */
    private static final List<Post> POSTS = new ArrayList<>();

    public static List<Post> posts() {
        // Seed posts are added only while the list is empty; if addPostPublic runs first, the
        // seeds are never added.
        if (POSTS.isEmpty()) {
            addPost("凌晨 5 点的滨江，只有风和我", "老张骑车", "#上海骑行", "上海", 128, 12, 120, 0xFF2C3A2E, 0xFF1B241C);
            addPost("3 万预算装车清单（附价格表）", "单车阿凯", "#公路车改装", "上海", 892, 156, 148, 0xFF3A2E22, 0xFF241C14);
            addPost("川藏第 7 天：翻越东达山", "拉萨的猫", "#长途骑行", "成都", 2140, 233, 138, 0xFF22303A, 0xFF141C24);
            addPost("通勤 3 个月瘦了 12 斤", "小鹿", "#通勤日记", "杭州", 456, 88, 110, 0xFF332434, 0xFF1E1520);
            addPost("夜骑必备：车灯选购避坑指南", "爬坡机器", "#装备避坑", "北京", 623, 74, 126, 0xFF1E2E2A, 0xFF12201C);
            addPost("锦城湖刷圈 PB 达成！24:18", "风一样的男子", "#成都绿道", "成都", 341, 52, 104, 0xFF2E2E18, 0xFF1C1C0E);
            addPost("第一次 100 公里，腿废了但很爽", "菜腿也要骑", "#长途骑行", "广州", 289, 41, 134, 0xFF182A34, 0xFF0E1A20);
            addPost("这台钢架公路车我骑了 8 年", "碳刀爱好者", "#公路车改装", "深圳", 512, 63, 118, 0xFF2A2233, 0xFF181320);
        }
        return POSTS;
    }
    private static void addPost(String title, String author, String topic, String city, int likes, int c, int h, int gs, int ge) {
        Post p = new Post(); p.title=title; p.author=author; p.topic=topic; p.city=city;
        p.likes=likes; p.comments=c; p.heightDp=h; p.gradientStart=gs; p.gradientEnd=ge;
        // The key joins title and author with "|", so two posts with the same title and author
        // share a key.
        p.key=title+"|"+author; p.isUser=false; POSTS.add(p);
    }
    /**
     * Goes through addPost, so posts published here also have isUser set to false.
     */
    public static void addPostPublic(String title, String author, String topic, String city,
                                     int likes, int comments, int heightDp, int gs, int ge) {
        addPost(title, author, topic, city, likes, comments, heightDp, gs, ge);
    }

    // ============ 商城商品 ============
    public static class Product {
        public String name, spec, cat; public double price; public int sales; public int gradientStart, gradientEnd;
    }
    /**
     * These strings must match the cat values passed to add() exactly, since productsByCat
     * compares with equals.
     */
    public static final String[] CATS = {"零配件","骑行装备","补给周边","整车"};
    private static final List<Product> PRODUCTS = new ArrayList<>();
    public static List<Product> products() {
        // Filled once on first access while empty, just like posts().
        if (PRODUCTS.isEmpty()) {
            add("公路车外胎 700x25C", "防刺 · 折叠胎", "零配件", 168, 0xFF22303A, 0xFF141C24, 2310);
            add("公路车内胎 700x23-28", "法嘴 60mm", "零配件", 39, 0xFF1E2E2A, 0xFF12201C, 5820);
            add("链条 11 速", "含魔术扣", "零配件", 219, 0xFF2A2A2E, 0xFF18181C, 1240);
            add("刹车皮 公路专用", "一对装", "零配件", 45, 0xFF332424, 0xFF201614, 3100);
            add("骑行头盔 亚洲头型", "M/L 可调 · 透气", "骑行装备", 299, 0xFF2C3A2E, 0xFF1B241C, 1860);
            add("前灯 1200 流明", "USB 充电 · 防水", "骑行装备", 189, 0xFF3A2E22, 0xFF241C14, 2740);
            add("尾灯 智能刹车感应", "自动高亮", "骑行装备", 79, 0xFF3A2222, 0xFF241414, 4120);
            add("无线码表 GPS", "2.4 寸彩屏", "骑行装备", 399, 0xFF22283A, 0xFF141824, 980);
            add("骑行驮包 8L", "防水 · 快拆", "骑行装备", 159, 0xFF2A2E22, 0xFF181C14, 760);
            add("能量胶 6 支装", "快速补能", "补给周边", 69, 0xFF3A3418, 0xFF241E0E, 6300);
            add("电解质泡腾片 20 片", "防抽筋", "补给周边", 45, 0xFF18343A, 0xFF0E2024, 5200);
            add("骑行袜 3 双装", "速干抗菌", "补给周边", 79, 0xFF332434, 0xFF1E1520, 3410);
            add("碳板骑行锁靴", "40-45 码", "骑行装备", 899, 0xFF2E2E3A, 0xFF1C1C24, 420);
            add("公路车整车 105 套件", "禧玛诺 12 速", "整车", 12800, 0xFF1E2E34, 0xFF121C20, 86);
            add("折叠车 20 寸", "通勤首选", "整车", 3280, 0xFF34302A, 0xFF201C18, 132);
        }
        return PRODUCTS;
    }
    private static void add(String n, String s, String c, double p, int gs, int ge, int sales) {
        Product pr = new Product(); pr.name=n; pr.spec=s; pr.cat=c; pr.price=p; pr.gradientStart=gs; pr.gradientEnd=ge; pr.sales=sales;
        PRODUCTS.add(pr);
    }
    /**
     * Returns a new list of exact category matches; an unknown category gives an empty list.
     */
    public static List<Product> productsByCat(String cat) {
        List<Product> l = new ArrayList<>();
        for (Product p : products()) if (p.cat.equals(cat)) l.add(p);
        return l;
    }

    /**
     * Returns the first product whose name matches exactly, or null.
     */
    public static Product productByName(String name) {
        for (Product p : products()) if (p.name.equals(name)) return p;
        return null;
    }

    // ============ 徽章 ============
    public static final String[][] BADGES = {
            {"初出茅庐","完成首次骑行","10"},
            {"百公里","累计骑行 100km","100"},
            {"五百公里","累计骑行 500km","500"},
            {"千里之行","累计骑行 1000km","1000"},
            {"万公里","累计骑行 10000km","10000"},
            {"破风者","达成首个 PB","-1"},
            {"刷圈狂魔","累计 10 次有效刷圈","-2"},
            {"周更选手","连续 4 周每周骑行","-3"},
            {"夜行者","完成一次夜间骑行","-4"},
            {"爬坡机器","单程爬升 500m","-5"},
            {"同城前 10%","进入路线榜单前 10%","-6"},
            {"装备党","完成首笔商城订单","-7"},
            // ===== 分级徽章 =====
            // 格式：R:<累计阈值km>:<单飞均速km/h>
            {"萌新菜腿","累计<500km｜单飞均速≤20km/h","R:0:0"},
            {"上路新手","累计500~1500km｜单飞均速21~24km/h","R:500:21"},
            {"入门骑友","累计1500~3000km｜单飞均速25~26km/h","R:1500:25"},
            {"休闲大腿","累计3000~5000km｜单飞均速27~29km/h","R:3000:27"},
            {"稳健老骑","累计5000~8000km｜单飞均速30~31km/h","R:5000:30"},
            {"进阶车手","累计8000~12000km｜单飞均速32~33km/h","R:8000:32"},
            {"团练小Pro","累计12000~18000km｜单飞均速34~35km/h","R:12000:34"},
            {"赛场熟手","累计18000~25000km｜单飞均速36~37km/h","R:18000:36"},
            {"业余强手","累计25000~35000km｜单飞均速38~39km/h","R:25000:38"},
            {"大Pro","累计>35000km｜单飞均速≥40km/h","R:35000:40"},
    };
}
