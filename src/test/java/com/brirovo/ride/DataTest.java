/*
 * Checks two static map helpers, distance on a sphere and the shift of coordinates into the GCJ-02
 * grid, and then Data as the app builds and reads it. Routes come from RoutesSeed, and their track
 * and elevation arrays are resampled to fixed lengths. A user post goes in through PublishPage, is
 * kept by Store and is read back through PostDetailPage.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map's two static helpers, and Data's routes and posts as the app builds and reads them. */
public class DataTest extends AppHarness {

    @Test
    public void haversineGivesGreatCircleKm() {
        // One degree of longitude on the equator is 6371 km × π / 180, about 111.195 km, so the
        // result tracks the usual mean Earth radius.
        assertEquals(111.195, OsmMapView.haversineKm(0, 0, 0, 1), 0.001);
        // Identical points must give exactly zero, with no rounding noise.
        assertEquals(0, OsmMapView.haversineKm(31.2, 121.4, 31.2, 121.4), 1e-9);
        // Beijing to Shanghai, about 1067 km.
        assertEquals(1067.3, OsmMapView.haversineKm(39.9042, 116.4074, 31.2304, 121.4737), 1.0);
    }

    @Test
    public void gcj02OffsetsChinaAndLeavesOtherPointsAlone() {
        // A point inside China comes back moved by a few hundred metres.
        assertArrayEquals(new double[]{31.278648624, 120.601099983},
                OsmMapView.wgs84ToGcj02(31.280844, 120.596931), 1e-6);
        // A point outside China comes back unchanged, with a tolerance of zero.
        assertArrayEquals(new double[]{48.8566, 2.3522}, OsmMapView.wgs84ToGcj02(48.8566, 2.3522), 0);
    }

    @Test
    public void routesAreBuiltFromTheSeeds() {
        assertEquals(RoutesSeed.SEEDS.length, Data.routes().size());
        RoutesSeed.RouteSeed s = RoutesSeed.SEEDS[0];
        Data.Route r = Data.routeById(s.id);
        assertEquals(s.name, r.name);
        assertEquals(s.km, r.distanceKm, 0);
        // Every built route has 160 track points and 60 elevation samples, whatever its seed
        // holds.
        assertEquals(160, r.lat.length);
        assertEquals(60, r.profile.length);
    }

    @Test
    public void publishRefusesAnEmptyTitleAndStoresThePostWithItsColours() {
        MainActivity a = launchMain();
        a.push(new PublishPage(a));
        idle();
        // A title of blanks only counts as empty, so publishing is refused and no post is stored.
        edit(root(a), "写个吸引人的标题…").setText("   ");
        click(a, "发布");
        assertEquals("请先填写标题", toast());
        assertEquals(0, Store.get(a).userPostCount());
        edit(root(a), "写个吸引人的标题…").setText("周末环湖");
        edit(root(a), "分享今天的骑行：路线、装备、见闻…").setText("环湖一圈，风很大。");
        click(a, "#长途骑行");
        click(a, "发布");
        // After a successful publish the page returns to the feed, whose notice is then on screen.
        assertTrue(shows(a, "本平台暂不支持社区功能"));
        // Index 0 is the post that was just published.
        Data.Post p = Store.get(a).userPosts().get(0);
        assertEquals("周末环湖", p.title);
        assertEquals("#长途骑行", p.topic);
        // The post stores the gradient colour pair the app gives the chosen topic.
        assertEquals(0xff2c3a2e, p.gradientStart);
        assertEquals(0xff1b241c, p.gradientEnd);
        a.push(new PostDetailPage(a, p));
        idle();
        assertTrue(shows(a, "环湖一圈，风很大。"));
    }
}
