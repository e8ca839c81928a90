/*
 * Runs the settings update check and the cloud route list against StubServer, which serves files
 * written into a temporary folder. Each test therefore writes the JSON body before, or between,
 * requests. An update check is read from the settings page's status field once it leaves the
 * checking text. Route loads are awaited with awaitServed before Data.routes() is read. The server
 * is stopped after each test unless the test stopped it and cleared the field.
 */
package com.brirovo.ride;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import stubserver.StubServer;

/** Jobs 15 and 28: the update check and cloud routes, against the HTTPS stand-in. */
public class ServerTest extends AppHarness {
    /**
     * One loop route has no coordinates, and one point-to-point route has comma-separated lat and
     * lng strings, so its first latitude parses to 24.40.
     */
    private static final String TWO_ROUTES = "{\"routes\": ["
            + "{\"id\": \"x01\", \"name\": \"云端环线甲\", \"city\": \"厦门\", \"region\": \"福建\", \"type\": \"闭环刷圈\","
            + " \"surface\": \"柏油路\", \"km\": 18.5, \"elev\": 60, \"diff\": 2, \"supply\": 3, \"loop\": true},"
            + "{\"id\": \"x02\", \"name\": \"云端长途乙\", \"city\": \"厦门\", \"region\": \"福建\", \"type\": \"长途点到点\","
            + " \"surface\": \"国道\", \"km\": 75, \"elev\": 400, \"diff\": 3, \"supply\": 5,"
            + " \"lat\": \"24.40,24.41,24.42\", \"lng\": \"118.10,118.11,118.12\"}]}";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @After
    public void stopServer() {
        // The null check covers tests that already stopped the server themselves.
        if (server != null) server.stop();
    }

    private void serve(String name, String body) throws Exception {
        // The file name is the served path, and rewriting a file changes what the next request
        // receives.
        Files.write(new File(tmp.getRoot(), name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    private void startServer() throws Exception {
        server = StubServer.start(tmp.getRoot().toPath());
    }

    /** Taps 检查 on a new settings page; returns the status line once the check has answered. */
    private String checkUpdate(MainActivity a) throws Exception {
        SettingsPage page = new SettingsPage(a);
        a.push(page);
        idle();
        click(a, "检查 ›");
        android.widget.TextView status = (android.widget.TextView) field(page, "updStatus");
        // Polls until the status leaves the checking text, however the check ends.
        waitFor(() -> !status.getText().toString().equals("正在检查更新…"));
        return status.getText().toString();
    }

    @Test
    public void newerVersionOffersTheDownload() throws Exception {
        // Code 34 is one above the 33 that the next test treats as current, so the download is
        // offered with this URL and the APK MIME type.
        serve("version.json", "{\"code\": 34, \"version\": \"0.3.32\", \"url\": \"https://updates.example/qitu.apk\", \"note\": \"修复已知问题\"}");
        startServer();
        MainActivity a = launchMain();
        assertEquals("发现新版本 v0.3.32：修复已知问题", checkUpdate(a));
        click(a, "立即更新");
        DownloadManager dm = (DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals("https://updates.example/qitu.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals("application/vnd.android.package-archive", shadowOf(shadowOf(dm).getRequest(0)).getMimeType());
    }

    @Test
    public void sameVersionIsUpToDateAndFailuresSaySo() throws Exception {
        serve("version.json", "{\"code\": 33, \"version\": \"0.3.31\", \"url\": \"\", \"note\": \"\"}");
        startServer();
        MainActivity a = launchMain();
        assertEquals("已是最新版本（v0.3.31）", checkUpdate(a));
        assertFalse(shows(a, "立即更新"));

        // A truncated JSON body, and later a stopped server, must both give a status starting with
        // the failure text. Going back first pops the old settings page so a fresh one is pushed.
        serve("version.json", "{\"code\": ");
        a.onBackPressed();
        assertTrue(checkUpdate(a).startsWith("检查失败"));

        server.stop();
        server = null;
        a.onBackPressed();
        assertTrue(checkUpdate(a).startsWith("检查失败"));
    }

    @Test
    public void servedRoutesReplaceSeedsAreCachedAndRestoredAtNextStart() throws Exception {
        serve("routes.json", TWO_ROUTES);
        startServer();
        MainActivity a = launchMain();
        click(a, "路线");
        // The served list replaces the seed routes, and the cache file holds the body with its
        // newlines stripped.
        awaitServed(server);
        assertEquals(2, Data.routes().size());
        assertTrue(shows(a, "共 2 条") && shows(a, "云端环线甲") && shows(a, "云端长途乙"));
        assertEquals(24.40, Data.routeById("x02").lat[0], 0);
        File cache = new File(a.getFilesDir(), "routes_cache.json");
        assertEquals(TWO_ROUTES.replace("\n", ""), new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));

        server.stop();
        server = null;
        // Emptying Data.ROUTES by reflection resets the list as a fresh process would. With the
        // server gone, the routes return from the cache.
        setStatic(Data.class, "ROUTES", new ArrayList<>());   // a new process
        MainActivity again = launchMain();
        click(again, "路线");
        assertTrue(shows(again, "共 2 条") && shows(again, "云端环线甲"));
    }

    @Test
    public void emptyMissingOrBadListsKeepTheRoutes() throws Exception {
        // An empty list, a missing file and a list holding an incomplete entry and a bare number
        // each leave the seed routes, still led by the first seed.
        int seeds = RoutesSeed.SEEDS.length;
        serve("routes.json", "{\"routes\": []}");
        startServer();
        launchMain();
        awaitServed(server);
        assertEquals(seeds, Data.routes().size());

        new File(tmp.getRoot(), "routes.json").delete();   // 404
        launchMain();
        awaitServed(server);
        assertEquals(seeds, Data.routes().size());

        serve("routes.json", "{\"routes\": [{\"id\": \"x01\", \"name\": \"甲\"}, 5]}");
        launchMain();
        awaitServed(server);
        assertEquals(seeds, Data.routes().size());
        assertEquals("长安街 - 首钢园", Data.routes().get(0).name);
    }
}
