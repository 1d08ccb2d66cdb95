/*
 * Robolectric tests for the ad detail activity, each against a local test server that is created
 * before every test and stopped after it. They cover plain URL mode with title, progress and full
 * screen; the mode that fetches a click response and loads its landing URL; deep links; and the
 * download panel, whose task status follows package broadcasts. Helpers build the activity from
 * intent extras, read the download button's text, and send package broadcasts with the main looper
 * drained so that receivers run before assertions.
 */
package com.calrizo;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import com.calrizo.ad.activity.CalrizoAdDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import setting.DownloadSettings;
import sdk.TianmuSdk;
import task.PackageTask;
import task.TaskManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer();
        // Runs before every test; ToastUtils takes its context from this instance for the failure
        // toasts checked below.
        TianmuSdk.getInstance().init(app, null);
    }

    @After
    public void tearDown() {
        server.stop();
        // Puts the flag back to true after the script-download test sets it to false, so the order
        // of the tests does not matter.
        DownloadSettings.setAppInfoRequired(true);
    }

    // A leading "isJson" sets that flag; the rest are name and value pairs.
    private ActivityController<CalrizoAdDetailActivity> open(String... extras) {
        // For example, open("isJson", "webUrl", u) sets isJson to true and then webUrl to u;
        // without the marker, isJson is false and the pairs start at index 0.
        boolean isJson = extras.length > 0 && extras[0].equals("isJson");
        Intent intent = new Intent(app, CalrizoAdDetailActivity.class).putExtra("isJson", isJson);
        for (int i = isJson ? 1 : 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // setup() runs the lifecycle through resume, so the page has loaded or finished by the
        // time it returns.
        return Robolectric.buildActivity(CalrizoAdDetailActivity.class, intent).setup();
    }

    private String buttonText(CalrizoAdDetailActivity page) {
        return ((TextView) page.downloadPanel.findViewById(R.id.calrizo_library_tv_app_download)).getText().toString();
    }

    private void broadcast(String action, String packageName) {
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        // Draining the main looper lets registered receivers handle the broadcast before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void urlModeLoadsPageWithTitleProgressAndFullScreen() {
        CalrizoAdDetailActivity page = open("webUrl", server.url("/page")).get();
        // In URL mode the given URL is loaded unchanged.
        assertEquals(server.url("/page"), shadowOf(page.webView).getLastLoadedUrl());
        WebChromeClient chrome = shadowOf(page.webView).getWebChromeClient();
        chrome.onReceivedTitle(page.webView, "落地页");
        assertEquals("落地页", page.titleView.getText().toString());
        chrome.onProgressChanged(page.webView, 40);
        assertEquals(View.VISIBLE, page.progressBar.getVisibility());
        chrome.onProgressChanged(page.webView, 100);
        assertEquals(View.GONE, page.progressBar.getVisibility());
        // Showing a custom view hides the title bar, and hiding it shows the bar again.
        chrome.onShowCustomView(new View(page), () -> { });
        assertEquals(View.GONE, page.titleBar.getVisibility());
        chrome.onHideCustomView();
        assertEquals(View.VISIBLE, page.titleBar.getVisibility());

        // With no URL extra, the activity finishes at once.
        assertTrue(open().get().isFinishing());
    }

    @Test
    public void clickResponseModeLoadsLandingUrlOrClosesOnFailure() throws Exception {
        // The click response points at /dst, so the page should load that URL and keep the click
        // id under the ad key k5.
        server.bodies.put("/click", ("{\"ret\":0,\"data\":{\"clickid\":\"c5\",\"dstlink\":\"" + server.url("/dst") + "\"}}").getBytes(StandardCharsets.UTF_8));
        CalrizoAdDetailActivity page = open("isJson", "webUrl", server.url("/click"), "adKey", "k5").get();
        // The click request runs off the main thread, so the test waits until the landing URL is
        // loaded.
        TestServer.await(() -> server.url("/dst").equals(shadowOf(page.webView).getLastLoadedUrl()));
        assertEquals("c5", TaskManager.getInstance().getClickId("k5"));
        assertFalse(page.isFinishing());

        server.bodies.put("/nodata", "{\"ret\":0}".getBytes(StandardCharsets.UTF_8));
        // /nodata has no data object, and /missing has no body registered; each must close its
        // page with the same failure toast.
        for (String path : new String[]{"/nodata", "/missing"}) {
            CalrizoAdDetailActivity failed = open("isJson", "webUrl", server.url(path)).get();
            TestServer.await(failed::isFinishing);
            assertEquals("获取落地页信息失败!", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void deepLinkOpensTheAppOrClosesWhenNoneHandlesIt() throws Exception {
        // Only the demo scheme resolves. With checkActivities on, starting an intent that nothing
        // resolves throws instead of being recorded.
        TestServer.installSchemeApp(app, "demo");
        shadowOf(app).checkActivities(true);
        CalrizoAdDetailActivity page = open("scheme", "demo://item").get();
        assertEquals(Uri.parse("demo://item"), shadowOf(app).getNextStartedActivity().getData());
        assertFalse(page.isFinishing());

        // A scheme that no app handles finishes the page.
        assertTrue(open("scheme", "none://item").get().isFinishing());
    }

    @Test
    public void downloadShowsPanelInstallsAndFollowsPackageBroadcasts() throws Exception {
        byte[] apk = "PK-apk".getBytes(StandardCharsets.UTF_8);
        server.bodies.put("/app.apk", apk);
        String apkUrl = server.url("/app.apk");
        CalrizoAdDetailActivity page = open("webUrl", server.url("/page"), "adKey", "k7", "title", "应用", "appPackageName", "com.demo.app",
                "appLogoUrl", "logo", "appVersion", "1.0", "appDeveloper", "开发者", "appPermissionsInfo", "存储",
                "appAgreementUrl", server.url("/agreement"), "appPrivacyAuthUrl", server.url("/privacy")).get();
        // A page-started APK download shows the app-info panel first; no task exists until the
        // download button is pressed.
        shadowOf(page.webView).getDownloadListener().onDownloadStart(apkUrl, "ua", "", "application/vnd.android.package-archive", apk.length);
        assertEquals(View.VISIBLE, page.downloadPanel.getVisibility());
        page.downloadPanel.findViewById(R.id.calrizo_library_tv_app_permissions).performClick();
        // The permissions link opens a page that carries the permissions text as an extra.
        assertEquals("存储", shadowOf(app).getNextStartedActivity().getStringExtra("KEY_PERMISSIONS"));
        assertNull(TaskManager.getInstance().getTasks().get(apkUrl));

        page.downloadPanel.findViewById(R.id.calrizo_library_tv_app_download).performClick();
        PackageTask task = TaskManager.getInstance().getTasks().get(apkUrl);
        // The download runs off the main thread, and reaching DOWNLOADED also opens the installer
        // checked next.
        TestServer.await(() -> task.getStatus() == PackageTask.STATUS_DOWNLOADED);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        // The content URI's last segment is the file name in the app's downloads directory, which
        // lets the bytes on disk be compared with the bytes the server sent.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), install.getData().getLastPathSegment());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

        // A broadcast for another package leaves the task alone; the matching one marks it
        // installed and updates the button, and a removal returns it to DOWNLOADED.
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.other");
        assertEquals(PackageTask.STATUS_DOWNLOADED, task.getStatus());
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.demo.app");
        assertEquals(PackageTask.STATUS_INSTALLED, task.getStatus());
        assertEquals("已安装", buttonText(page));
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.demo.app");
        assertEquals(PackageTask.STATUS_DOWNLOADED, task.getStatus());
    }

    @Test
    public void scriptDownloadWithoutAppInfoStartsAtOnceAndFailedTaskIsDropped() throws Exception {
        // With app info not required, a script download starts at once without the panel.
        DownloadSettings.setAppInfoRequired(false);
        String apkUrl = server.url("/gone.apk");
        ActivityController<CalrizoAdDetailActivity> controller = open("webUrl", server.url("/page"), "channel", "bridge", "adKey", "k8",
                "appPackageName", "com.demo.gone");
        CalrizoAdDetailActivity page = controller.get();
        // The channel extra names the JavaScript interface that the helper is added under.
        assertEquals(page.channelHelper, shadowOf(page.webView).getJavascriptInterface("bridge"));
        page.channelHelper.download(apkUrl);
        // The looper is drained so that the task started by the script call exists before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PackageTask task = TaskManager.getInstance().getTasks().get(apkUrl);
        // /gone.apk has no body registered, so this download is expected to fail.
        TestServer.await(() -> task.getStatus() == PackageTask.STATUS_FAILED);
        assertEquals("下载失败，点击重试", buttonText(page));
        // A removal broadcast does not bring a failed task back to DOWNLOADED.
        broadcast(Intent.ACTION_PACKAGE_REMOVED, "com.demo.gone");
        assertEquals(PackageTask.STATUS_FAILED, task.getStatus());

        // Pausing and stopping the page removes the failed task from the manager.
        controller.pause().stop();
        assertNull(TaskManager.getInstance().getTasks().get(apkUrl));
    }
}
