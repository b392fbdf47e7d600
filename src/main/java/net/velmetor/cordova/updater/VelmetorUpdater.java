/*
 * Bridges JavaScript calls to Android cookie storage, WebView user-agent settings and view intents
 * as a Cordova plugin. execute reads arguments by position from the JSONArray and hands them to
 * private helpers, which report back through the CallbackContext, mostly after hopping threads.
 * Cookie and user-agent work is posted to the UI thread, while intents are launched from the
 * Cordova thread pool. initialize has to run before any action, because it stores the web view
 * that setUserAgent later reads.
 */
package net.velmetor.cordova.updater;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class VelmetorUpdater extends CordovaPlugin {
    /**
     * Assigned in initialize; setUserAgent uses it to reach the native WebView behind the Cordova
     * engine.
     */
    public CordovaWebView webView;
    private static final String TAG = "VelmetorUpdater";

    /**
     * The JavaScript action name is updateWebviewSettings, though the only setting it changes is
     * the user agent string.
     */
    private static final String SET_USER_AGENT = "updateWebviewSettings";
    private static final String GET_COOKIE = "getCookieByDomain";
    private static final String SET_COOKIE = "setCookieByDomain";
    private static final String INTENT_OPEN_APPSTORE = "openAppStore";
    private static final String INTENT_OPEN_PDF = "openPdf";
    private static final String INTENT_OPEN_WWW = "openWww";
    private static final String MIME_TYPE_PDF = "application/pdf";

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.webView = webView;
        // The cast requires the engine's view to be an android.webkit.WebView; it sits before the
        // try, so only the settings calls below are guarded.
        WebView engineWebView = (WebView) this.webView.getEngine().getView();
        try {
            // setAcceptThirdPartyCookies and setMixedContentMode exist only from API 21, so older
            // devices keep the WebView defaults.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Log.d(TAG, "API Version 21+ (Lollipop) detected");
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(engineWebView, true);
                engineWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
                Log.d(TAG, "AndroidL WebView settings changed");
            } else {
                Log.d(TAG, "API Version 20- (KitKat) detected");
            }
        } catch (Exception ex) {
            // Failures are only logged, so plugin initialisation still completes.
            Log.e(TAG, "Error changing AndroidL WebView Settings: " + ex.getMessage());
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
        // A null action gets the same error as an unknown one; returning true keeps Cordova from
        // also reporting the call as unhandled.
        if (action == null) {
            callbackContext.error("invalidaction");
            return true;
        }

        try {
            if (action.equals(GET_COOKIE)) {
                // A missing argument makes getString throw JSONException, caught below as
                // invalidarguments; for example setCookieByDomain called with one argument fails
                // at data.getString(1).
                this.getCookieByDomain(data.getString(0), callbackContext);
                return true;
            } else if (action.equals(SET_COOKIE)) {
                this.setCookieByDomain(data.getString(0), data.getString(1), callbackContext);
                return true;
            } else if (action.equals(SET_USER_AGENT)) {
                this.setUserAgent(data.getString(0), callbackContext);
                return true;
            } else if (action.equals(INTENT_OPEN_WWW)) {
                this.startActivity(
                        Intent.ACTION_VIEW,
                        Uri.parse(data.getString(0)),
                        null,
                        callbackContext);
                return true;
            } else if (action.equals(INTENT_OPEN_PDF)) {
                this.startActivity(
                        Intent.ACTION_VIEW,
                        Uri.parse(data.getString(0)),
                        MIME_TYPE_PDF,
                        callbackContext);
                return true;
            } else if (action.equals(INTENT_OPEN_APPSTORE)) {
                this.startActivity(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + cordova.getActivity().getPackageName()),
                        null,
                        callbackContext);
                return true;
            } else {
                callbackContext.error("invalidaction");
                return true;
            }
        } catch (JSONException ex) {
            callbackContext.error("invalidarguments");
            return true;

        } catch (Exception e) {
            // Any other failure during dispatch, such as a null data array, is logged and reported
            // to JavaScript as fatal.
            Log.wtf(TAG, "Unhandled expection: " + e.getMessage());
            callbackContext.error("fatal");
            return true;
        }
    }

    private void getCookieByDomain(final String domain, final CallbackContext callbackContext) {

        // The result is delivered later from the UI thread, so execute has already returned true
        // by the time success or error is called.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // CookieManager looks cookies up by URL, so domain should be a URL the cookies
                    // apply to.
                    String cookie = cookieManager.getCookie(domain);
                    callbackContext.success(cookie);
                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });

    }

    private void setCookieByDomain(final String domain, final String value, final CallbackContext callbackContext) {

        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    CookieManager cookieManager = CookieManager.getInstance();
                    // This setCookie overload reports completion asynchronously, so success or
                    // error comes from the ValueCallback rather than after this call returns.
                    cookieManager.setCookie(domain, value, new ValueCallback<Boolean>() {

                        @Override
                        public void onReceiveValue(Boolean value) {
                            // A set cookie is reported through success(1), anything else through error(0)
                            if (value != null && value) {
                                callbackContext.success(1);
                            } else {
                                callbackContext.error(0);
                            }
                        }

                    });
                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });
    }

    private void setUserAgent(final String value, final CallbackContext callbackContext) {

        // The view is fetched on the calling thread and captured as final, but its settings are
        // only touched inside the UI-thread Runnable.
        final WebView settingsView = (WebView) this.webView.getEngine().getView();

        cordova.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    settingsView.getSettings().setUserAgentString(value);
                    callbackContext.success("ok");
                } catch (Exception ex) {
                    callbackContext.error(ex.getMessage());
                }
            }
        });

    }

    /**
     * Builds an intent from an action, an optional data URI and an optional MIME type, then
     * reports ok or an error code through the callback.
     */
    void startActivity(final String action, final Uri uri, final String type, final CallbackContext callbackContext) {
        // The intent is started from the thread pool rather than the UI thread
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                try {
                    Intent i = uri != null ? new Intent(action, uri) : new Intent(action);
                    // setDataAndType is used because setting data and type separately makes each
                    // call clear the other; openPdf therefore keeps both its URI and
                    // application/pdf.
                    if (type != null && uri != null) {
                        i.setDataAndType(uri, type);
                    } else if (type != null) {
                        i.setType(type);
                    }
                    cordova.getActivity().startActivity(i);
                    callbackContext.success("ok");
                } catch (ActivityNotFoundException e) {
                    // Raised when no installed app can handle the intent, for example opening a
                    // PDF on a device without a PDF viewer.
                    callbackContext.error("activitynotfound");
                } catch (Exception ex) {
                    callbackContext.error("unknown");
                }
            }
        });
    }

}
