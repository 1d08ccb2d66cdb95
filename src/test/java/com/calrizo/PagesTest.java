/*
 * Covers the app-permissions page, the loading page's shimmer, the shimmer layout built from
 * attributes or from code, and X5DetailWebActivity. For that web page the tests check link
 * routing, the SSL error dialog, alerts, APK links and the back view. Pages opened by a static
 * start or launch method are built through the started helper from the intent that the method
 * started. The web tests drive the page's web view client and chrome client directly, with no
 * server.
 */
package com.calrizo;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.calrizo.ad.activity.CalrizoAppPermissionsActivity;
import com.calrizo.ad.activity.CalrizoLoadingPageActivity;
import com.calrizo.biz.widget.shimmer.CalrizoShimmerFrameLayout;
import com.calrizo.tbs.activity.X5DetailWebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import sdk.TianmuSdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private <T extends android.app.Activity> T started(Class<T> type) {
        // Builds the activity from the last intent the application started, so it must follow a
        // start or launch call.
        return Robolectric.buildActivity(type, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void permissionsPageShowsTextAndClosesWhenEmpty() {
        TianmuSdk.getInstance().init(app, null);
        CalrizoAppPermissionsActivity.start(app, "读取存储");
        CalrizoAppPermissionsActivity page = started(CalrizoAppPermissionsActivity.class);
        assertEquals("读取存储", ((TextView) page.findViewById(R.id.calrizo_app_permissions)).getText().toString());
        page.findViewById(R.id.calrizo_library_backlayout).performClick();
        assertTrue(page.isFinishing());
        // An empty permissions text finishes the page and shows a toast.
        CalrizoAppPermissionsActivity.start(app, "");
        assertTrue(started(CalrizoAppPermissionsActivity.class).isFinishing());
        assertEquals("应用权限详情不存在", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadingPageShimmers() {
        // Robolectric plays an endless animation twice only: frames wait for the clock here.
        ShadowChoreographer.setPaused(true);
        CalrizoLoadingPageActivity page = Robolectric.buildActivity(CalrizoLoadingPageActivity.class).setup().get();
        // Advances the clock 100 ms so that work and frames due in that time run and the shimmer
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(((CalrizoShimmerFrameLayout) page.findViewById(R.id.calrizo_library_shimmer)).shimmer.isShimmerStarted());
    }

    @Test
    public void shimmerFromAttributesAndCode() {
        // With auto_start false, attaching does not start the shimmer; the view built in code
        // below has no such attribute and starts on attach.
        CalrizoShimmerFrameLayout colored = new CalrizoShimmerFrameLayout(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.shimmer_colored, "true").addAttribute(R.attr.shimmer_auto_start, "false")
                .addAttribute(R.attr.shimmer_highlight_color, "#ff0000").build());
        colored.onAttachedToWindow();
        assertFalse(colored.shimmer.isShimmerStarted());
        colored.startShimmer();
        assertTrue(colored.shimmer.isShimmerStarted());
        colored.stopShimmer();
        assertFalse(colored.shimmer.isShimmerStarted());
        CalrizoShimmerFrameLayout fromCode = new CalrizoShimmerFrameLayout(app);
        fromCode.onAttachedToWindow();
        assertTrue(fromCode.shimmer.isShimmerStarted());
    }

    @Test
    public void x5PageRoutesLinksAsksOnSslErrorsAndConfirmsAlerts() throws Exception {
        X5DetailWebActivity.launch(app, "https://example.com/agreement");
        X5DetailWebActivity page = started(X5DetailWebActivity.class);
        WebView view = (WebView) page.webView.getView();
        WebViewClient client = shadowOf(view).getWebViewClient();
        assertEquals("https://example.com/agreement", shadowOf(view).getLastLoadedUrl());
        // http and https links stay in the page: the override returns true and the view loads the
        // new URL itself.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://example.com/next"));
        assertEquals("https://example.com/next", shadowOf(view).getLastLoadedUrl());

        TestServer.installSchemeApp(app, "demo");
        // A link with an installed app's scheme starts that app instead of loading in the view.
        client.shouldOverrideUrlLoading(view, "demo://open");
        assertEquals(Uri.parse("demo://open"), shadowOf(page).getNextStartedActivity().getData());

        List<String> answers = new ArrayList<>();
        // An SSL error opens a confirm dialog whose negative button cancels the handler.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, null);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("SSL证书授权错误", shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // This handler overrides only proceed. Pressing the positive button on the dialog fetched
        // for the first error answers this second handler.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("next page proceeds");
            }
        }, null);
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The first error was cancelled and the second proceeded.
        assertEquals(List.of("cancel", "next page proceeds"), answers);

        // onJsAlert returns true and confirms the result with true, which the receiver records as
        // the third answer.
        JsResult alert = new JsResult(result -> answers.add("alert " + result.getResult()));
        assertTrue(shadowOf(view).getWebChromeClient().onJsAlert(view, "https://example.com/", "hi", alert));
        assertEquals("alert true", answers.get(2));

        // An APK link opens a browser chooser and finishes the page.
        client.shouldOverrideUrlLoading(view, "https://example.com/app.apk");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals("请选择一款浏览器", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(page.isFinishing());
    }

    @Test
    public void x5PageBackViewCloses() {
        X5DetailWebActivity.launch(app, "https://example.com/");
        X5DetailWebActivity page = started(X5DetailWebActivity.class);
        // The back view finishes the page.
        page.findViewById(R.id.ivBack).performClick();
        assertTrue(page.isFinishing());
    }
}
