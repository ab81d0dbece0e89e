/*
 * Checks IlmInsets at 420 dpi, where 1 dp is 2.625 px. Window insets are dispatched straight to
 * the WebView, then the test reads the status-bar strip's height, the WebView's margins, and the
 * change event sent to the web layer. A second test paints the strip and the window through
 * setColors and checks the system bar appearance each colour implies.
 */
package ai.elsator.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsCompat.Type;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 12, at 420 dpi (density 2.625), where the status_bar_height resource is 63 px. */
@Config(qualifiers = "420dpi")
public class IlmInsetsPluginTest extends AppTest {
    /**
     * Builds insets with the status bar on top, the navigation bar on the bottom and the keyboard
     * on the bottom, marked visible only when its height is above zero; sizes are in pixels.
     */
    private JSONObject dispatch(int statusBar, int navBar, int ime) throws Exception {
        // The bars get the same value with and without visibility, so a listener that reads either
        // form sees the same size.
        WindowInsetsCompat w = new WindowInsetsCompat.Builder()
            .setInsets(Type.statusBars(), Insets.of(0, statusBar, 0, 0))
            .setInsetsIgnoringVisibility(Type.statusBars(), Insets.of(0, statusBar, 0, 0))
            .setInsets(Type.navigationBars(), Insets.of(0, 0, 0, navBar))
            .setInsetsIgnoringVisibility(Type.navigationBars(), Insets.of(0, 0, 0, navBar))
            .setInsets(Type.ime(), Insets.of(0, 0, 0, ime))
            .setVisible(Type.ime(), ime > 0)
            .build();
        // Dispatched to the WebView, so the test reaches whatever listener the plugin set on it.
        ViewCompat.dispatchApplyWindowInsets(webView(), w);
        idle();
        return lastToWeb();
    }

    private ViewGroup.MarginLayoutParams margins() {
        return (ViewGroup.MarginLayoutParams) webView().getLayoutParams();
    }

    /** The status-bar strip, which load adds last to the WebView's parent. */
    private View strip() {
        ViewGroup parent = (ViewGroup) webView().getParent();
        return parent.getChildAt(parent.getChildCount() - 1);
    }

    @Test
    public void insetsSizeTheStripAndMarginsAndReachTheWebLayer() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        View strip = strip();
        // Before any insets arrive, the strip takes the status_bar_height resource, 63 px at this
        // density.
        assertEquals(63, strip.getLayoutParams().height);
        listen("IlmInsets", "change");

        // A 126 px navigation bar is 126 / 2.625 = 48 dp, the bottom reported. Top is reported as
        // 0 because the 100 px strip and top margin already cover the status bar.
        JSONObject change = dispatch(100, 126, 0).getJSONObject("data");
        assertEquals(100, strip.getLayoutParams().height);
        assertEquals(100, margins().topMargin);
        assertEquals(0, margins().bottomMargin);
        assertEquals("{\"top\":0,\"handled\":true,\"right\":0,\"bottom\":48,\"left\":0,\"keyboard\":0}", change.toString());

        // The keyboard becomes the WebView's bottom margin, and the safe bottom is then 0.
        change = dispatch(100, 126, 840).getJSONObject("data");
        // The 840 px keyboard becomes the margin in pixels, while the event reports it as 840 /
        // 2.625 = 320 dp.
        assertEquals(840, margins().bottomMargin);
        assertEquals(0, change.getInt("bottom"));
        assertEquals(320, change.getInt("keyboard"));
        // Without a status-bar inset the strip keeps the resource height.
        dispatch(0, 126, 840);
        assertEquals(63, strip.getLayoutParams().height);

        // get answers the root insets (none under Robolectric) and makes them the last reported,
        // so the same values sent after it bring no event: the last answer stays get's.
        JSONObject got = call("IlmInsets", "get", "{}");
        assertEquals("{\"top\":0,\"handled\":true,\"right\":0,\"bottom\":0,\"left\":0,\"keyboard\":0}", got.getJSONObject("data").toString());
        // Equal text means the dispatch evaluated no new script, so the all-zero values matched
        // what get had stored as last reported.
        assertEquals(got.toString(), dispatch(0, 0, 0).toString());
    }

    @Test
    public void setColorsPaintsTheStripAndWindowAndRejectsBadColours() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN));
        View strip = strip();
        assertTrue(call("IlmInsets", "setColors", "{\"top\":\"#102030\",\"topRight\":\"#405060\",\"bottom\":\"#FFFFFF\"}").getBoolean("success"));
        // top and topRight become the two ends of the strip's gradient.
        assertArrayEquals(new int[] {0xFF102030, 0xFF405060}, ((GradientDrawable) strip.getBackground()).getColors());
        assertEquals(0xFFFFFFFF, ((ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor());
        // A dark top colour asks for dark status-bar icons, and the white bottom for
        // light-appearance navigation bars.
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), webView()).isAppearanceLightStatusBars());
        assertTrue(WindowCompat.getInsetsController(activity.getWindow(), webView()).isAppearanceLightNavigationBars());

        JSONObject bad = call("IlmInsets", "setColors", "{\"top\":\"blueish\"}");
        // A value that does not parse as a colour rejects the whole call.
        assertEquals("bad colour", bad.getJSONObject("error").getString("message"));
    }
}
