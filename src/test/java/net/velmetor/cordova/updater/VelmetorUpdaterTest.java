/*
 * Robolectric tests that start the real MainActivity and drive the VelmetorUpdater plugin through
 * its execute entry point. Before each test, startApp builds the activity, runs pending
 * main-thread work, reads the activity's private web view by reflection and looks up the plugin by
 * its registered name. The exec helper turns each answer sent through the callback into a future,
 * so the tests wait for answers that arrive asynchronously. The tests then check the answer's
 * status and message, the web view's settings and the Intent the activity was asked to start.
 */
package net.velmetor.cordova.updater;

import static org.apache.cordova.PluginResult.Status.ERROR;
import static org.apache.cordova.PluginResult.Status.OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import net.velmetor.phone.housekeeping2.prod.MainActivity;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VelmetorUpdaterTest {
    private MainActivity activity;
    private CordovaWebView appView;
    private VelmetorUpdater plugin;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks queued on the main looper so the launch page load and plugin setup have
        // finished before any test inspects them.
        shadowOf(Looper.getMainLooper()).idle();
        // The field is declared on CordovaActivity rather than MainActivity, so it must be looked
        // up there and made accessible from this package.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        plugin = (VelmetorUpdater) appView.getPluginManager().getPlugin("VelmetorUpdater");
    }

    /** Runs an action as the bridge does and waits for its answer. */
    private PluginResult exec(String action, Object... args) throws Exception {
        final CompletableFuture<PluginResult> answer = new CompletableFuture<>();
        // The varargs become positional JSON arguments; exec(null) passes a null action with an
        // empty argument array.
        plugin.execute(action, new JSONArray(args), new CallbackContext("test", appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer.complete(result);
            }
        });
        // The timeout makes a plugin that never answers fail the test with a TimeoutException
        // instead of hanging it.
        return answer.get(5, TimeUnit.SECONDS);
    }

    private static void assertAnswer(PluginResult.Status status, String message, PluginResult result) {
        // PluginResult reports its status as an int, so it is compared with the enum's ordinal.
        assertEquals(status.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    private WebView engineWebView() {
        return (WebView) appView.getEngine().getView();
    }

    private Intent assertStartedView(String uri) {
        // Takes the next recorded Intent; if none was started it is null and the getAction call
        // fails the test.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(uri, intent.getDataString());
        return intent;
    }

    @Test
    public void startLoadsPluginAndLaunchPage() {
        assertSame(appView, plugin.webView);
        assertTrue(ShadowLog.getLogsForTag("VelmetorUpdater").stream()
                .anyMatch(log -> log.type == Log.DEBUG && log.msg.equals("AndroidL WebView settings changed")));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, engineWebView().getSettings().getMixedContentMode());
        assertEquals("https://localhost/index.html", shadowOf(engineWebView()).getLastLoadedUrl());
    }

    @Test
    public void getCookieByDomainAnswersTheUrlsCookies() throws Exception {
        // The cookie is set for the host root, so a query for a deeper path on that host should
        // return it.
        CookieManager.getInstance().setCookie("https://shop.example.net/", "basket=3");
        assertAnswer(OK, "basket=3", exec("getCookieByDomain", "https://shop.example.net/cart"));
    }

    @Test
    public void setCookieByDomainStoresTheCookie() throws Exception {
        PluginResult answer = exec("setCookieByDomain", "https://shop.example.net/cart", "basket=3");
        assertEquals(OK.ordinal(), answer.getStatus());
        // The raw JSON-encoded message is checked here; reading the cookie back shows it was
        // actually stored.
        assertEquals("1", answer.getMessage());
        assertAnswer(OK, "basket=3", exec("getCookieByDomain", "https://shop.example.net/cart"));
    }

    @Test
    public void updateWebviewSettingsSetsUserAgent() throws Exception {
        assertAnswer(OK, "ok", exec("updateWebviewSettings", "Housekeeping/7.7.1"));
        assertEquals("Housekeeping/7.7.1", engineWebView().getSettings().getUserAgentString());
    }

    @Test
    public void openWwwStartsView() throws Exception {
        assertAnswer(OK, "ok", exec("openWww", "https://www.example.net/help"));
        assertStartedView("https://www.example.net/help");
    }

    @Test
    public void openPdfStartsViewOfPdf() throws Exception {
        assertAnswer(OK, "ok", exec("openPdf", "https://www.example.net/manual.pdf"));
        assertEquals("application/pdf", assertStartedView("https://www.example.net/manual.pdf").getType());
    }

    @Test
    public void openAppStoreStartsViewOfThisApp() throws Exception {
        assertAnswer(OK, "ok", exec("openAppStore"));
        // The store link is built from this app's package name.
        assertStartedView("market://details?id=net.velmetor.phone.housekeeping2.prod");
    }

    @Test
    public void wrongCallsAnswerErrors() throws Exception {
        assertAnswer(ERROR, "invalidaction", exec("deleteEverything"));
        assertAnswer(ERROR, "invalidaction", exec(null));
        assertAnswer(ERROR, "invalidarguments", exec("getCookieByDomain"));
        // Makes startActivity throw when no activity resolves the Intent, so the plugin must
        // report activitynotfound.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertAnswer(ERROR, "activitynotfound", exec("openWww", "https://www.example.net/"));
    }
}
