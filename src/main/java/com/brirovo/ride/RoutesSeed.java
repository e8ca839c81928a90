/*
 * Holds a fixed, in-memory catalogue of preset cycling routes as one static array of immutable
 * records, built once when the class is initialised. Each row is a RouteSeed whose constructor
 * copies fourteen positional arguments straight into public final fields, with no checks, defaults
 * or derived values, so the literal rows in the table are the only source of every value. There is
 * no shared mutable state and no required call order: other code reads RoutesSeed.SEEDS directly
 * and indexes or iterates it. The outer class is final and declares just two members, the nested
 * record type and the array.
 */
package com.brirovo.ride;

/**
 * 预置路线：坐标为参考点。
 */
public final class RoutesSeed {

    /**
     * Immutable value holder for one route row; it declares no equals or hashCode, so two seeds
     * with identical data are still distinct objects and compare by identity in collections keyed
     * on them.
     */
    public static final class RouteSeed {
        /**
         * Short string key such as "bj01" or "heb01"; neither format nor uniqueness is checked
         * here, and the prefix alone does not identify a city, since "dl01" to "dl03" are filed
         * under 大连 while "dl2" and "dl3" are filed under 大理.
         */
        public final String id;
        /**
         * Display title shown as given; titles may contain separators or road codes, e.g. "长安街 -
         * 首钢园", "龙井爬坡 + 九溪" or "川藏南线 G318", so nothing should parse structure out of it.
         */
        public final String name;
        /**
         * Place the row is filed under; it is not limited to large cities, e.g. cl05 uses 叶城 and
         * cl07 uses 独山子, so grouping by this field can yield single-row groups.
         */
        public final String city;
        /**
         * Province-level area above the city, e.g. 成都 rows carry 四川; for rows such as 北京, 上海, 重庆,
         * 天津, 香港, 澳门 and 台湾 the table repeats the same string in both city and region, so a
         * city-versus-region filter can match the same rows.
         */
        public final String region;
        /**
         * Category label; the table uses three strings, 闭环刷圈, 长途点到点 and 通勤, and since it is a free
         * String rather than an enum, a misspelt label compiles and simply matches no filter on
         * the expected value.
         */
        public final String type;
        /**
         * Free-text road-surface label with many distinct values (柏油路, 绿道, 盘山路, 湖滨路, 海滨单车径 and
         * others); there is no fixed list, so grouping on it depends on exact string equality.
         */
        public final String surface;
        /**
         * Route length as a double so fractional values like 30.2 or 2916.6 fit; across the table
         * it spans 5 for sh06 up to 2916.6 for cl10.
         */
        public final double km;
        /**
         * Whole-number elevation figure; rows range from 12 (sh06, gz03) to 30000 (cl05), so an
         * int holds every listed value with plenty of room.
         */
        public final int elev;
        /**
         * Difficulty grade; the rows use 1 to 5, e.g. bj05 has 1 and bj04 has 5, and the
         * constructor does not clamp values outside that span.
         */
        public final int diff;
        /**
         * Supply count for the route; the rows use 2 (e.g. sh02, sz05) up to 30 (cl01), and longer
         * rows tend to carry larger values, such as xh01 at 360 with 10, though no formula links
         * it to the distance field.
         */
        public final int supply;
        /**
         * True for rows typed 闭环刷圈 and false for the other two types in the listed rows; the
         * constructor does not cross-check this flag against type, so the pairing is kept
         * consistent only by hand, e.g. bj01 (闭环刷圈, true) versus bj02 (长途点到点, false).
         */
        public final boolean loop;
        /**
         * Independent boolean flag set per row; it is not derived from any other field, e.g. two
         * loop rows in the same city, bj05 and bj06, carry true and false respectively.
         */
        public final boolean official;
        /**
         * Latitude of the reference point in decimal degrees; every row's value is positive, from
         * 20.04 (cl06) up to 45.78 (heb02), and precision varies from two to six decimals.
         */
        public final double refLat;
        /**
         * Longitude of the reference point in decimal degrees, paired with refLat; coordinates are
         * not unique per row, e.g. sh12 and sh13 both use 31.230399, 121.473698 and cl01 and cl02
         * share one point, so they cannot serve as a key.
         */
        public final double refLng;

        /**
         * Arguments are positional and several neighbours share a type (km, refLat, refLng are
         * double; elev, diff, supply are int; loop, official are boolean), so swapping two of
         * them, e.g. passing 5 and 2 for diff and supply, compiles silently and stores wrong
         * values.
         */
        public RouteSeed(String id, String name, String city, String region, String type, String surface,
                double km, int elev, int diff, int supply, boolean loop, boolean official, double refLat, double refLng) {
            // Plain field-by-field assignment in declaration order: strings are stored as given,
            // so a null argument leaves a null field, and out-of-range numbers are kept without
            // rejection.
            this.id = id;
            this.name = name;
            this.city = city;
            this.region = region;
            this.type = type;
            this.surface = surface;
            this.km = km;
            this.elev = elev;
            this.diff = diff;
            this.supply = supply;
            this.loop = loop;
            this.official = official;
            this.refLat = refLat;
            this.refLng = refLng;
        }
    }

    /**
     * Built once during class initialisation; rows are grouped by city and end with the
     * long-distance cl rows and the hk, mo and tw rows, so SEEDS[0] is bj01. Final fixes only the
     * array reference: element slots stay assignable through SEEDS[i], while each RouteSeed's
     * fields cannot change. There is no lookup by id, so finding a route such as "sh05" means
     * walking the array and comparing id. A new row is appended as another RouteSeed with fourteen
     * arguments in constructor order; the trailing comma before the closing brace is legal in a
     * Java array initialiser.
     */
    public static final RouteSeed[] SEEDS = new RouteSeed[] {
        new RouteSeed("bj01", "长安街 - 首钢园", "北京", "北京", "闭环刷圈", "柏油路", 30.2, 140, 2, 5, true, true, 39.915, 116.400),
        new RouteSeed("bj02", "十三陵拉练", "北京", "北京", "长途点到点", "国道", 78, 610, 4, 6, false, false, 40.25056, 116.220193),
        new RouteSeed("bj03", "戒台寺盘山", "北京", "北京", "长途点到点", "盘山路", 46, 680, 4, 3, false, false, 39.899912, 116.100029),
        new RouteSeed("bj04", "妙峰山经典爬坡", "北京", "北京", "长途点到点", "盘山路", 62, 800, 5, 3, false, true, 39.949575, 116.098917),
        new RouteSeed("bj05", "温榆河绿道", "北京", "北京", "闭环刷圈", "绿道", 50, 30, 1, 6, true, true, 40.10, 116.45),
        new RouteSeed("bj06", "北京二环刷圈", "北京", "北京", "闭环刷圈", "城市路", 33, 40, 2, 5, true, false, 39.92, 116.40),
        new RouteSeed("bj07", "奥森公园环线", "北京", "北京", "闭环刷圈", "公园路", 10, 25, 1, 4, true, true, 40.02, 116.39),
        new RouteSeed("bj08", "百里画廊", "北京", "北京", "长途点到点", "国道", 96.9, 900, 4, 4, false, false, 40.319975, 116.629999),
        new RouteSeed("sh01", "滨江风华刷圈", "上海", "上海", "闭环刷圈", "柏油路", 12.4, 46, 2, 3, true, true, 31.17, 121.48),
        new RouteSeed("sh02", "佘山爬坡挑战", "上海", "上海", "闭环刷圈", "混合路面", 28.6, 412, 4, 2, true, true, 31.1, 121.18),
        new RouteSeed("sh03", "苏州河通勤线", "上海", "上海", "通勤", "柏油路", 8, 22, 1, 5, false, true, 31.223495, 121.403100),
        new RouteSeed("sh04", "滴水湖大环线", "上海", "上海", "闭环刷圈", "柏油路", 62, 88, 3, 6, true, true, 30.9, 121.94),
        new RouteSeed("sh05", "崇明岛环线", "上海", "上海", "闭环刷圈", "公路", 210, 150, 3, 8, true, false, 31.62, 121.4),
        new RouteSeed("sh06", "世纪公园刷圈", "上海", "上海", "闭环刷圈", "公园路", 5, 12, 1, 4, true, true, 31.22, 121.55),
        new RouteSeed("sh07", "共青森林公园环", "上海", "上海", "闭环刷圈", "绿道", 8, 20, 1, 3, true, false, 31.32, 121.53),
        new RouteSeed("sh08", "浦江郊野环", "上海", "上海", "闭环刷圈", "绿道", 15, 30, 2, 4, true, false, 31.05, 121.50),
        new RouteSeed("sh09", "浦东滨江通勤线", "上海", "上海", "通勤", "柏油路", 15, 40, 1, 5, false, true, 31.239692, 121.499841),
        new RouteSeed("sh10", "北外滩-杨浦通勤线", "上海", "上海", "通勤", "柏油路", 10, 30, 1, 4, false, false, 31.245934, 121.489231),
        new RouteSeed("sh11", "徐汇滨江-闵行通勤线", "上海", "上海", "通勤", "柏油路", 24.3, 50, 2, 4, false, true, 31.185162, 121.449847),
        new RouteSeed("sh12", "人民广场-朱家角", "上海", "上海", "长途点到点", "公路", 52.9, 150, 3, 5, false, false, 31.230399, 121.473698),
        new RouteSeed("sh13", "人民广场-滴水湖长途", "上海", "上海", "长途点到点", "公路", 72.7, 120, 3, 6, false, false, 31.230399, 121.473698),
        new RouteSeed("cd01", "锦城湖绕圈", "成都", "四川", "闭环刷圈", "柏油路", 8.2, 18, 1, 4, true, true, 30.57, 104.06),
        new RouteSeed("cd02", "龙泉山爬坡", "成都", "四川", "长途点到点", "盘山路", 46, 780, 5, 3, false, true, 30.560044, 104.279566),
        new RouteSeed("cd03", "天府绿道西段", "成都", "四川", "闭环刷圈", "沥青绿道", 34.5, 60, 2, 5, true, true, 30.6, 104.08),
        new RouteSeed("cd04", "青城山后山", "成都", "四川", "长途点到点", "盘山路", 60, 1100, 5, 3, false, false, 31.000174, 103.620063),
        new RouteSeed("cd05", "蒲江茶乡环", "成都", "四川", "闭环刷圈", "乡道", 70, 200, 2, 5, true, false, 30.18, 103.50),
        new RouteSeed("cd06", "三岔湖环线", "成都", "四川", "闭环刷圈", "湖滨路", 55, 120, 2, 5, true, false, 30.32, 104.50),
        new RouteSeed("cd07", "邛海环湖", "成都", "四川", "闭环刷圈", "湖滨路", 36, 80, 2, 4, true, false, 27.88, 102.23),
        new RouteSeed("cd08", "天府绿道锦城段", "成都", "四川", "闭环刷圈", "绿道", 100, 120, 2, 8, true, true, 30.58, 104.07),
        new RouteSeed("hz01", "西湖苏堤环线", "杭州", "浙江", "闭环刷圈", "柏油路", 15.3, 120, 3, 4, true, true, 30.25, 120.15),
        new RouteSeed("hz02", "龙井爬坡 + 九溪", "杭州", "浙江", "闭环刷圈", "混合路面", 22.7, 520, 4, 3, true, false, 30.23, 120.13),
        new RouteSeed("hz03", "钱塘江畔通勤", "杭州", "浙江", "通勤", "柏油路", 11.2, 30, 1, 4, false, false, 30.199989, 120.190006),
        new RouteSeed("hz04", "千岛湖环湖", "杭州", "浙江", "闭环刷圈", "湖滨路", 150, 600, 3, 6, true, true, 29.6, 119.05),
        new RouteSeed("hz05", "湘湖环线", "杭州", "浙江", "闭环刷圈", "绿道", 20, 50, 2, 4, true, false, 30.15, 120.25),
        new RouteSeed("hz06", "青山湖环线", "杭州", "浙江", "闭环刷圈", "绿道", 40, 120, 2, 4, true, false, 30.23, 119.72),
        new RouteSeed("hz07", "天目山爬坡", "杭州", "浙江", "长途点到点", "盘山路", 80, 1300, 5, 3, false, false, 30.229773, 119.720100),
        new RouteSeed("hz08", "富春江绿道", "杭州", "浙江", "长途点到点", "绿道", 70, 200, 2, 5, false, false, 30.05, 119.959545),
        new RouteSeed("gz01", "大学城外环", "广州", "广东", "闭环刷圈", "柏油路", 10.6, 26, 1, 5, true, true, 23.05, 113.39),
        new RouteSeed("gz02", "生物岛环线", "广州", "广东", "闭环刷圈", "绿道", 7, 15, 1, 4, true, true, 23.05, 113.35),
        new RouteSeed("gz03", "二沙岛环线", "广州", "广东", "闭环刷圈", "公园路", 6, 12, 1, 4, true, false, 23.11, 113.32),
        new RouteSeed("gz04", "大夫山森林公园", "广州", "广东", "闭环刷圈", "绿道", 18, 60, 2, 4, true, false, 22.94, 113.30),
        new RouteSeed("gz05", "增城绿道", "广州", "广东", "长途点到点", "绿道", 45, 80, 2, 5, false, false, 23.250167, 113.809048),
        new RouteSeed("gz06", "珠江前航道", "广州", "广东", "通勤", "滨江路", 10.4, 20, 1, 5, false, true, 23.100087, 113.259942),
        new RouteSeed("gz07", "从化流溪河环", "广州", "广东", "闭环刷圈", "乡道", 60, 150, 2, 5, true, false, 23.55, 113.55),
        new RouteSeed("gz08", "南沙湿地环", "广州", "广东", "闭环刷圈", "绿道", 30, 25, 1, 4, true, false, 22.7, 113.62),
        new RouteSeed("sz01", "深圳湾公园线", "深圳", "广东", "闭环刷圈", "沥青绿道", 13.8, 34, 2, 4, true, true, 22.48, 113.94),
        new RouteSeed("sz02", "银湖山郊野", "深圳", "广东", "闭环刷圈", "土路", 25, 200, 3, 3, true, false, 22.57, 114.07),
        new RouteSeed("sz03", "大鹏半岛环", "深圳", "广东", "闭环刷圈", "海滨路", 90, 800, 4, 5, true, true, 22.6, 114.5),
        new RouteSeed("sz04", "盐田海滨栈道", "深圳", "广东", "长途点到点", "海滨路", 30, 120, 2, 5, false, false, 22.553565, 114.268232),
        new RouteSeed("sz05", "梅沙尖爬坡", "深圳", "广东", "长途点到点", "盘山路", 22, 700, 4, 2, false, false, 22.600165, 114.299679),
        new RouteSeed("sz06", "梧桐山盘山", "深圳", "广东", "闭环刷圈", "盘山路", 14, 700, 5, 2, true, true, 22.56, 114.17),
        new RouteSeed("sz07", "龙华绿道", "深圳", "广东", "闭环刷圈", "绿道", 20, 60, 2, 4, true, false, 22.66, 114.04),
        new RouteSeed("sz08", "光明虹桥公园", "深圳", "广东", "闭环刷圈", "绿道", 12, 40, 2, 4, true, false, 22.74, 113.91),
        new RouteSeed("wh01", "东湖绿道环", "武汉", "湖北", "闭环刷圈", "绿道", 102, 200, 2, 8, true, true, 30.55, 114.38),
        new RouteSeed("wh02", "江滩夜骑", "武汉", "湖北", "通勤", "滨江路", 14, 15, 1, 5, false, true, 30.581415, 114.296935),
        new RouteSeed("wh03", "后官湖环线", "武汉", "湖北", "闭环刷圈", "绿道", 40, 50, 1, 5, true, false, 30.42, 114.18),
        new RouteSeed("wh04", "梁子湖环线", "武汉", "湖北", "闭环刷圈", "湖滨路", 80, 120, 2, 5, true, false, 30.25, 114.35),
        new RouteSeed("wh05", "青龙山爬坡", "武汉", "湖北", "长途点到点", "盘山路", 36, 400, 3, 3, false, false, 30.349775, 114.320034),
        new RouteSeed("wh06", "金银湖环线", "武汉", "湖北", "闭环刷圈", "绿道", 28, 30, 1, 5, true, false, 30.62, 114.20),
        new RouteSeed("nj01", "紫金山环线", "南京", "江苏", "闭环刷圈", "盘山路", 30, 450, 3, 4, true, true, 32.06, 118.85),
        new RouteSeed("nj02", "玄武湖环线", "南京", "江苏", "闭环刷圈", "公园路", 9.5, 20, 1, 4, true, true, 32.07, 118.79),
        new RouteSeed("nj03", "滨江风光带", "南京", "江苏", "通勤", "滨江路", 16, 25, 1, 5, false, false, 32.070002, 118.730021),
        new RouteSeed("nj04", "石塘竹海环", "南京", "江苏", "闭环刷圈", "乡道", 35, 150, 2, 4, true, false, 31.70, 118.85),
        new RouteSeed("nj05", "老山森林公园", "南京", "江苏", "闭环刷圈", "盘山路", 50, 400, 3, 4, true, false, 32.06, 118.62),
        new RouteSeed("nj06", "固城湖环线", "南京", "江苏", "闭环刷圈", "湖滨路", 45, 30, 1, 5, true, false, 31.32, 118.92),
        new RouteSeed("su01", "金鸡湖环线", "苏州", "江苏", "闭环刷圈", "公园路", 14, 20, 1, 5, true, true, 31.32, 120.70),
        new RouteSeed("su02", "阳澄湖环线", "苏州", "江苏", "闭环刷圈", "湖滨路", 50, 30, 1, 5, true, false, 31.42, 120.78),
        new RouteSeed("su03", "太湖岸线", "苏州", "江苏", "长途点到点", "湖滨路", 70, 80, 2, 5, false, false, 30.949709, 120.399134),
        new RouteSeed("su04", "独墅湖环线", "苏州", "江苏", "闭环刷圈", "绿道", 16, 20, 1, 4, true, false, 31.28, 120.75),
        new RouteSeed("su05", "天平山爬坡", "苏州", "江苏", "长途点到点", "盘山路", 24, 350, 3, 3, false, false, 31.270516, 120.450214),
        new RouteSeed("su06", "同里水乡环", "苏州", "江苏", "闭环刷圈", "绿道", 20, 15, 1, 4, true, false, 31.15, 120.72),
        new RouteSeed("xa01", "城墙环骑", "西安", "陕西", "闭环刷圈", "城墙路", 13.7, 25, 1, 4, true, true, 34.27, 108.95),
        new RouteSeed("xa02", "秦岭沣峪口", "西安", "陕西", "长途点到点", "国道", 60, 1100, 5, 3, false, false, 33.979984, 108.850187),
        new RouteSeed("xa03", "浐灞绿道", "西安", "陕西", "闭环刷圈", "绿道", 38, 40, 1, 5, true, false, 34.27, 109.00),
        new RouteSeed("xa04", "渭河湿地环", "西安", "陕西", "闭环刷圈", "绿道", 45, 30, 1, 5, true, false, 34.37, 108.90),
        new RouteSeed("xa05", "翠华山爬坡", "西安", "陕西", "长途点到点", "盘山路", 42, 900, 4, 3, false, false, 34.099838, 109.099430),
        new RouteSeed("xa06", "曲江池环线", "西安", "陕西", "闭环刷圈", "公园路", 12, 20, 1, 4, true, false, 34.20, 108.97),
        new RouteSeed("cq01", "南山环线", "重庆", "重庆", "闭环刷圈", "盘山路", 28, 400, 3, 3, true, true, 29.55, 106.63),
        new RouteSeed("cq02", "两江交汇夜骑", "重庆", "重庆", "通勤", "滨江路", 11.8, 30, 1, 5, false, true, 29.570420, 106.579605),
        new RouteSeed("cq03", "缙云山爬坡", "重庆", "重庆", "长途点到点", "盘山路", 36, 800, 4, 3, false, false, 29.820021, 106.430011),
        new RouteSeed("cq04", "中央公园环", "重庆", "重庆", "闭环刷圈", "公园路", 10, 15, 1, 4, true, false, 29.73, 106.51),
        new RouteSeed("cq05", "广阳岛环线", "重庆", "重庆", "闭环刷圈", "绿道", 18, 30, 1, 4, true, false, 29.62, 106.80),
        new RouteSeed("cs01", "橘子洲环线", "长沙", "湖南", "闭环刷圈", "江岛路", 18, 25, 1, 4, true, true, 28.20, 112.95),
        new RouteSeed("cs02", "梅溪湖环线", "长沙", "湖南", "闭环刷圈", "绿道", 14, 30, 2, 4, true, false, 28.20, 112.88),
        new RouteSeed("cs03", "湘江风光带", "长沙", "湖南", "通勤", "滨江路", 20, 20, 1, 5, false, false, 28.200037, 112.939503),
        new RouteSeed("cs04", "岳麓山爬坡", "长沙", "湖南", "长途点到点", "盘山路", 22, 300, 3, 3, false, false, 28.169913, 112.939999),
        new RouteSeed("cs05", "松雅湖环线", "长沙", "湖南", "闭环刷圈", "绿道", 16, 20, 1, 4, true, false, 28.26, 113.10),
        new RouteSeed("km01", "滇池环湖", "昆明", "云南", "闭环刷圈", "湖滨路", 140, 200, 2, 8, true, true, 24.95, 102.65),
        new RouteSeed("km02", "抚仙湖环湖", "昆明", "云南", "闭环刷圈", "湖滨路", 100, 300, 2, 6, true, true, 24.5, 102.88),
        new RouteSeed("km03", "轿子雪山", "昆明", "云南", "长途点到点", "盘山路", 139.3, 1500, 5, 3, false, false, 25.050043, 102.700257),
        new RouteSeed("km04", "世博园环线", "昆明", "云南", "闭环刷圈", "绿道", 20, 50, 1, 4, true, false, 25.08, 102.74),
        new RouteSeed("km05", "西山龙门爬坡", "昆明", "云南", "长途点到点", "盘山路", 26, 500, 4, 3, false, false, 25.029974, 102.649921),
        new RouteSeed("km06", "阳宗海环湖", "昆明", "云南", "闭环刷圈", "湖滨路", 60, 150, 2, 5, true, false, 24.85, 103.00),
        new RouteSeed("xm01", "环岛路", "厦门", "福建", "闭环刷圈", "海滨路", 43, 80, 2, 6, true, true, 24.45, 118.10),
        new RouteSeed("xm02", "天竺山环线", "厦门", "福建", "闭环刷圈", "盘山路", 30, 300, 3, 4, true, false, 24.58, 118.02),
        new RouteSeed("xm03", "杏林湾环线", "厦门", "福建", "闭环刷圈", "绿道", 26, 20, 1, 5, true, false, 24.57, 118.07),
        new RouteSeed("xm04", "同安汀溪", "厦门", "福建", "长途点到点", "乡道", 50, 400, 3, 4, false, false, 24.720037, 118.150127),
        new RouteSeed("xm05", "厦门-漳州海滨", "厦门", "福建", "长途点到点", "海滨路", 70.3, 100, 2, 5, false, false, 24.450062, 118.100523),
        new RouteSeed("qd01", "滨海木栈道", "青岛", "山东", "闭环刷圈", "海滨路", 40, 60, 2, 6, true, true, 36.06, 120.33),
        new RouteSeed("qd02", "八大关环线", "青岛", "山东", "闭环刷圈", "公园路", 12, 30, 1, 4, true, false, 36.05, 120.33),
        new RouteSeed("qd03", "崂山盘山", "青岛", "山东", "长途点到点", "盘山路", 65, 900, 5, 4, false, false, 36.098301, 120.500078),
        new RouteSeed("qd04", "胶州湾环线", "青岛", "山东", "闭环刷圈", "海滨路", 55, 40, 1, 5, true, false, 36.10, 120.20),
        new RouteSeed("qd05", "唐岛湾环线", "青岛", "山东", "闭环刷圈", "绿道", 16, 20, 1, 4, true, false, 35.95, 120.22),
        new RouteSeed("tj01", "海河右岸", "天津", "天津", "通勤", "滨江路", 18, 20, 1, 5, false, true, 39.100597, 117.200164),
        new RouteSeed("tj02", "武清绿道", "天津", "天津", "闭环刷圈", "绿道", 30, 20, 1, 4, true, false, 39.38, 117.05),
        new RouteSeed("tj03", "团泊湖环线", "天津", "天津", "闭环刷圈", "湖滨路", 38, 30, 1, 4, true, false, 38.95, 117.05),
        new RouteSeed("tj04", "中新生态城环", "天津", "天津", "闭环刷圈", "绿道", 22, 20, 1, 4, true, false, 39.20, 117.70),
        new RouteSeed("zz01", "郑东新区环", "郑州", "河南", "闭环刷圈", "绿道", 24, 20, 1, 5, true, true, 34.77, 113.72),
        new RouteSeed("zz02", "黄河滩区", "郑州", "河南", "长途点到点", "河滩路", 40, 30, 1, 4, false, false, 34.869761, 113.649071),
        new RouteSeed("zz03", "绿博园环线", "郑州", "河南", "闭环刷圈", "公园路", 18, 20, 1, 4, true, false, 34.62, 113.90),
        new RouteSeed("zz04", "常西湖环线", "郑州", "河南", "闭环刷圈", "绿道", 20, 20, 1, 4, true, false, 34.75, 113.55),
        new RouteSeed("fz01", "鼓山盘山", "福州", "福建", "长途点到点", "盘山路", 30, 700, 4, 3, false, false, 26.079841, 119.350013),
        new RouteSeed("fz02", "西湖公园环", "福州", "福建", "闭环刷圈", "公园路", 8, 15, 1, 4, true, false, 26.10, 119.28),
        new RouteSeed("fz03", "闽江夜骑", "福州", "福建", "通勤", "滨江路", 20, 20, 1, 5, false, false, 26.070094, 119.299992),
        new RouteSeed("fz04", "平潭环岛", "福州", "福建", "闭环刷圈", "海滨路", 90, 80, 2, 6, true, false, 25.50, 119.78),
        new RouteSeed("hf01", "巢湖环湖", "合肥", "安徽", "闭环刷圈", "湖滨路", 80, 60, 2, 6, true, true, 31.55, 117.35),
        new RouteSeed("hf02", "大蜀山环线", "合肥", "安徽", "闭环刷圈", "盘山路", 14, 150, 2, 3, true, false, 31.85, 117.18),
        new RouteSeed("hf03", "天鹅湖环线", "合肥", "安徽", "闭环刷圈", "公园路", 10, 15, 1, 4, true, false, 31.82, 117.25),
        new RouteSeed("nc01", "赣江风光带", "南昌", "江西", "通勤", "滨江路", 15.6, 20, 1, 5, false, false, 28.680099, 115.880457),
        new RouteSeed("nc02", "瑶湖环线", "南昌", "江西", "闭环刷圈", "绿道", 26, 20, 1, 4, true, false, 28.70, 116.00),
        new RouteSeed("nc03", "梅岭爬坡", "南昌", "江西", "长途点到点", "盘山路", 40, 600, 4, 3, false, false, 28.680186, 115.800328),
        new RouteSeed("gy01", "黔灵山环线", "贵阳", "贵州", "闭环刷圈", "盘山路", 16, 200, 2, 3, true, false, 26.60, 106.71),
        new RouteSeed("gy02", "花溪十里河滩", "贵阳", "贵州", "闭环刷圈", "绿道", 22, 30, 1, 4, true, false, 26.42, 106.67),
        new RouteSeed("gy03", "红枫湖环湖", "贵阳", "贵州", "闭环刷圈", "湖滨路", 50, 60, 1, 5, true, false, 26.45, 106.45),
        new RouteSeed("nn01", "邕江滨水", "南宁", "广西", "闭环刷圈", "滨江路", 30, 20, 1, 5, true, false, 22.82, 108.32),
        new RouteSeed("nn02", "青秀山环线", "南宁", "广西", "闭环刷圈", "盘山路", 18, 150, 2, 4, true, false, 22.80, 108.37),
        new RouteSeed("nn03", "大明山", "南宁", "广西", "长途点到点", "盘山路", 72.2, 900, 5, 4, false, false, 23.100187, 108.419842),
        new RouteSeed("heb01", "松花江畔", "哈尔滨", "黑龙江", "闭环刷圈", "滨江路", 30, 20, 1, 5, true, false, 45.77, 126.65),
        new RouteSeed("heb02", "太阳岛环线", "哈尔滨", "黑龙江", "闭环刷圈", "公园路", 16, 20, 1, 4, true, false, 45.78, 126.53),
        new RouteSeed("heb03", "群力新区环", "哈尔滨", "黑龙江", "闭环刷圈", "绿道", 22, 20, 1, 4, true, false, 45.72, 126.55),
        new RouteSeed("sy01", "浑河滨水", "沈阳", "辽宁", "闭环刷圈", "绿道", 36, 25, 1, 5, true, false, 41.78, 123.45),
        new RouteSeed("sy02", "棋盘山环线", "沈阳", "辽宁", "闭环刷圈", "盘山路", 28, 120, 2, 4, true, false, 41.85, 123.62),
        new RouteSeed("sy03", "蒲河湿地环", "沈阳", "辽宁", "闭环刷圈", "绿道", 40, 20, 1, 4, true, false, 41.95, 123.30),
        new RouteSeed("dl01", "滨海路", "大连", "辽宁", "闭环刷圈", "海滨路", 40, 200, 2, 6, true, true, 38.88, 121.58),
        new RouteSeed("dl02", "星海广场环", "大连", "辽宁", "闭环刷圈", "公园路", 10, 20, 1, 4, true, false, 38.87, 121.59),
        new RouteSeed("dl03", "旅顺口环线", "大连", "辽宁", "闭环刷圈", "海滨路", 50, 120, 2, 5, true, false, 38.85, 121.25),
        new RouteSeed("jn01", "大明湖环线", "济南", "山东", "闭环刷圈", "公园路", 12, 20, 1, 4, true, false, 36.67, 117.02),
        new RouteSeed("jn02", "黄河百里", "济南", "山东", "长途点到点", "河滩路", 25.2, 30, 1, 4, false, false, 36.701492, 116.999564),
        new RouteSeed("jn03", "千佛山爬坡", "济南", "山东", "长途点到点", "盘山路", 18, 200, 3, 3, false, false, 36.649998, 117.020147),
        new RouteSeed("lz01", "黄河风情线", "兰州", "甘肃", "闭环刷圈", "滨江路", 35, 30, 1, 5, true, false, 36.06, 103.83),
        new RouteSeed("lz02", "兴隆山爬坡", "兰州", "甘肃", "长途点到点", "盘山路", 33.5, 800, 4, 3, false, false, 36.050411, 103.949834),
        new RouteSeed("xh01", "青海湖环湖", "西宁", "青海", "闭环刷圈", "湖滨路", 360, 800, 3, 10, true, true, 36.80, 100.50),
        new RouteSeed("xh02", "南北山绿道", "西宁", "青海", "闭环刷圈", "盘山路", 30, 200, 2, 4, true, false, 36.62, 101.78),
        new RouteSeed("ls01", "拉鲁湿地环", "拉萨", "西藏", "闭环刷圈", "绿道", 20, 30, 1, 4, true, false, 29.68, 91.13),
        new RouteSeed("ls02", "羊卓雍措", "拉萨", "西藏", "长途点到点", "盘山路", 110, 800, 4, 5, false, false, 29.650227, 91.100675),
        new RouteSeed("ls03", "纳木措", "拉萨", "西藏", "长途点到点", "盘山路", 188.2, 1200, 5, 5, false, false, 29.650227, 91.100675),
        new RouteSeed("wlm01", "天山大道", "乌鲁木齐", "新疆", "长途点到点", "盘山路", 58.8, 900, 4, 4, false, false, 43.820069, 87.619823),
        new RouteSeed("wlm02", "红山公园环", "乌鲁木齐", "新疆", "闭环刷圈", "公园路", 12, 80, 2, 3, true, false, 43.80, 87.62),
        new RouteSeed("ty01", "汾河绿道", "太原", "山西", "闭环刷圈", "绿道", 30, 20, 1, 5, true, false, 37.87, 112.55),
        new RouteSeed("ty02", "晋阳湖环线", "太原", "山西", "闭环刷圈", "湖滨路", 16, 20, 1, 4, true, false, 37.78, 112.52),
        new RouteSeed("sjz01", "滹沱河绿道", "石家庄", "河北", "闭环刷圈", "绿道", 32, 20, 1, 5, true, false, 38.07, 114.52),
        new RouteSeed("sjz02", "西山爬坡", "石家庄", "河北", "长途点到点", "盘山路", 28, 200, 3, 3, false, false, 38.050206, 114.379119),
        new RouteSeed("hht01", "大青山环线", "呼和浩特", "内蒙古", "闭环刷圈", "盘山路", 40, 200, 2, 4, true, false, 40.85, 111.68),
        new RouteSeed("hht02", "草原天路", "呼和浩特", "内蒙古", "长途点到点", "草原路", 100, 600, 3, 5, false, false, 40.950935, 113.003167),
        new RouteSeed("yc01", "阅海湖环线", "银川", "宁夏", "闭环刷圈", "湖滨路", 24, 20, 1, 4, true, false, 38.55, 106.20),
        new RouteSeed("yc02", "贺兰山爬坡", "银川", "宁夏", "长途点到点", "盘山路", 50, 600, 4, 3, false, false, 38.500249, 106.199998),
        new RouteSeed("lj01", "拉市海环线", "丽江", "云南", "闭环刷圈", "湖滨路", 30, 80, 1, 4, true, false, 26.92, 100.22),
        new RouteSeed("lj02", "玉龙雪山", "丽江", "云南", "长途点到点", "盘山路", 51.3, 1200, 5, 4, false, false, 26.850016, 100.22999),
        new RouteSeed("dl2", "洱海环湖", "大理", "云南", "闭环刷圈", "湖滨路", 130, 300, 2, 8, true, true, 25.62, 100.25),
        new RouteSeed("dl3", "苍山爬坡", "大理", "云南", "长途点到点", "盘山路", 40, 1000, 5, 3, false, false, 25.599297, 100.229993),
        new RouteSeed("xbn01", "澜沧江畔", "西双版纳", "云南", "闭环刷圈", "滨江路", 24, 30, 1, 4, true, false, 21.98, 100.80),
        new RouteSeed("cl01", "川藏南线 G318", "成都", "四川", "长途点到点", "国道", 2002.1, 22000, 5, 30, false, true, 30.669714, 103.950001),

        new RouteSeed("cl02", "川藏北线 G317", "成都", "四川", "长途点到点", "国道", 2049.9, 28000, 5, 25, false, true, 30.669714, 103.950001),

        new RouteSeed("cl03", "滇藏线", "昆明", "云南", "长途点到点", "国道", 2130.0, 20000, 5, 25, false, true, 25.040038, 102.709982),

        new RouteSeed("cl04", "青藏线 G109", "西宁", "青海", "长途点到点", "国道", 1950.0, 1500, 4, 20, false, true, 36.618390, 101.781326),

        new RouteSeed("cl05", "新藏线 G219", "叶城", "新疆", "长途点到点", "国道", 2344.9, 30000, 5, 20, false, true, 37.880132, 77.430476),

        new RouteSeed("cl06", "海南环岛", "海口", "海南", "闭环刷圈", "海滨路", 850.0, 1500, 3, 20, true, true, 20.04, 110.32),

        new RouteSeed("cl07", "独库公路", "独山子", "新疆", "长途点到点", "国道", 693.0, 2000, 5, 10, false, true, 44.320528, 84.879802),

        new RouteSeed("cl08", "川西小环线", "成都", "四川", "闭环刷圈", "国道", 600.0, 3000, 4, 15, true, true, 30.67, 103.95),

        new RouteSeed("cl09", "丙察察", "丙中洛", "云南", "长途点到点", "越野路", 870.0, 4000, 5, 12, false, true, 27.977750, 98.851723),

        new RouteSeed("cl10", "丝绸之路", "西安", "陕西", "长途点到点", "国道", 2916.6, 2000, 4, 25, false, true, 34.270171, 108.950235),

        new RouteSeed("hk01", "新界环回单车径", "香港", "香港", "闭环刷圈", "单车径", 60, 200, 2, 5, true, true, 22.45, 114.17),

        new RouteSeed("hk02", "长洲岛环岛", "香港", "香港", "闭环刷圈", "海滨单车径", 14, 80, 2, 3, true, false, 22.21, 114.03),

        new RouteSeed("mo01", "路环氹仔单车径", "澳门", "澳门", "闭环刷圈", "海滨单车径", 18, 60, 1, 3, true, false, 22.13, 113.56),

        new RouteSeed("tw01", "日月潭环潭自行车道", "台湾", "台湾", "闭环刷圈", "自行车道", 33, 120, 2, 4, true, true, 23.85, 120.90),

        new RouteSeed("tw02", "苏花公路", "台湾", "台湾", "长途点到点", "海滨公路", 118, 900, 4, 4, false, true, 24.549702, 121.778726),

    };
}
