/*
 * Base for the app's Robolectric tests. It resets the static state that would otherwise survive
 * between tests in one JVM, launches MainActivity through a controller, and talks to plugins the
 * way the web layer does. A call is a JSON message posted to the bridge's private MessageHandler.
 * The answer is parsed back out of the last script the shadow WebView evaluated. Every step that
 * posts work is followed by idle(), because the bridge answers on other loopers, and lastToWeb
 * only sees what has already run.
 */
package ai.elsator.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * Runs the app as it runs on a device: MainActivity launched with its bridge, plugin calls
 * posted to the bridge's MessageHandler as the web layer posts them, and answers read where the
 * web layer gets them (the last script the bridge evaluated in the WebView).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    private int callbackId;

    /** Each test is a new process: no activity is visible and IlmCallPlugin's buffers are empty. */
    @Before
    public void coldStart() throws Exception {
        // These statics outlive a test in the same JVM; nulling them means a held tap or a plugin
        // instance from an earlier test cannot leak into this one.
        for (String name : new String[] {"instance", "pending", "pendingPush"}) {
            Field f = IlmCallPlugin.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field visible = MainActivity.class.getDeclaredField("visible");
        visible.setAccessible(true);
        visible.set(null, false);
        // Gives the bridge a current WebView package to read, since Robolectric supplies none of
        // its own.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    }

    protected MainActivity launch(Intent intent) {
        // setup() drives create, start and resume, so visible is true once this returns.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    protected Bridge bridge() {
        return activity.getBridge();
    }

    protected WebView webView() {
        return bridge().getWebView();
    }

    /** Calls a plugin method as the web layer does and returns what reaches the web layer. */
    protected JSONObject call(String pluginId, String method, String options) throws Exception {
        // Pre-incremented, so the first call uses callbackId "1" and every message in a test has a
        // distinct id.
        JSONObject message = new JSONObject()
            .put("callbackId", String.valueOf(++callbackId))
            .put("pluginId", pluginId)
            .put("methodName", method)
            .put("options", new JSONObject(options));
        // The handler is a private field of Bridge, so it is reached by reflection.
        Field f = Bridge.class.getDeclaredField("msgHandler");
        f.setAccessible(true);
        ((MessageHandler) f.get(bridge())).postMessage(message.toString());
        idle();
        return lastToWeb();
    }

    /** Subscribes the web layer to a plugin event; an event held for it arrives at once. */
    protected JSONObject listen(String pluginId, String event) throws Exception {
        return call(pluginId, "addListener", "{\"eventName\":\"" + event + "\"}");
    }

    /** The payload of the last window.Capacitor.fromNative(...) call, or null. */
    protected JSONObject lastToWeb() throws Exception {
        String js = shadowOf(webView()).getLastEvaluatedJavascript();
        if (js == null) return null;
        // Takes the text between the first '(' and the last ')', so
        // window.Capacitor.fromNative({"a":1}) gives {"a":1}; a script without parentheses would
        // make substring throw.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    protected static void idle() {
        // Three passes over every looper, because work on one looper can post to another, for
        // example from the bridge thread to the main thread and back; a chain longer than that
        // would be left unrun.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
