package ai.elsator.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "IlmInsets")
public class IlmInsetsPlugin extends Plugin {
    private View strip;                     // coloured status-bar strip above the WebView
    /**
     * Last payload reported to the web layer. emit compares against it so that identical insets
     * send no second "change" event.
     */
    private JSObject last = new JSObject();
    private int topColor = Color.parseColor("#4A86E8");
    private int topRightColor = Color.parseColor("#4A86E8");
    private int bottomColor = Color.parseColor("#E8F2FF");

    @Override
    public void load() {
        // With no insets yet, measure returns all zeros. A first real pass that is also all zeros
        // is therefore not emitted.
        last = measure(null);
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        addStrip(wv);
        paintTop();
        // The vertical insets are handled natively:
        //  • status bar → the strip is sized to it and the WebView gets a matching top margin;
        //  • keyboard   → applied as a bottom margin on the WebView while the IME is visible.
        // The remaining insets are reported to the web layer through "change" events.
        ViewCompat.setOnApplyWindowInsetsListener(wv, (v, w) -> {
            int sb = statusBarTop(w);
            sizeStrip(sb);
            int kb = 0;
            if (w.isVisible(WindowInsetsCompat.Type.ime()))
                kb = w.getInsets(WindowInsetsCompat.Type.ime()).bottom;
            applyMargins(v, sb, kb);
            emit(measure(w));
            // Removes the status-bar and keyboard amounts already applied as margins, so views
            // below do not apply them again.
            return w.inset(0, sb, 0, kb);
        });
        // Forces one listener pass now rather than waiting for the next system inset change.
        ViewCompat.requestApplyInsets(wv);
    }

    // A view added to the WebView's parent, sized to the status bar, that colours the area behind the status icons.
    private void addStrip(WebView wv) {
        if (!(wv.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) wv.getParent();
        strip = new View(getContext());
        ViewGroup.LayoutParams lp;
        if (parent instanceof CoordinatorLayout) {
            // The height starts at the resource value until the first inset pass resizes it.
            CoordinatorLayout.LayoutParams clp = new CoordinatorLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, statusBarPx());
            clp.gravity = Gravity.TOP;
            lp = clp;
        } else {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, statusBarPx());
        }
        parent.addView(strip, lp);
    }

    private void sizeStrip(int height) {
        if (strip == null) return;
        ViewGroup.LayoutParams lp = strip.getLayoutParams();
        // Only reassigns on change, because setLayoutParams requests a layout and insets are
        // dispatched repeatedly.
        if (lp.height != height) { lp.height = height; strip.setLayoutParams(lp); }
    }

    // Apply the vertical insets as top/bottom margins on the WebView.
    private void applyMargins(View v, int top, int bottom) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        // Without margin params, neither margin is applied, but the insets are still consumed.
        if (!(lp instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) lp;
        if (mlp.topMargin != top || mlp.bottomMargin != bottom) {
            mlp.topMargin = top;
            mlp.bottomMargin = bottom;
            v.setLayoutParams(mlp);
        }
    }

    private void emit(JSObject m) {
        // The string comparison relies on measure always putting keys in the same order. The true
        // flag retains the event until a listener consumes it.
        if (!m.toString().equals(last.toString())) { last = m; notifyListeners("change", m, true); }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        WebView wv = getBridge().getWebView();
        // Posted so it runs on the UI thread after the view is re-attached. Colours and icon
        // appearance are re-applied on resume.
        if (wv != null) wv.post(() -> { ViewCompat.requestApplyInsets(wv); paintTop(); });
    }

    @PluginMethod public void get(PluginCall call) {
        WebView wv = getBridge().getWebView();
        // Refreshing last suppresses a later "change" event carrying the same values.
        last = measure(wv == null ? null : ViewCompat.getRootWindowInsets(wv));
        call.resolve(last);
    }

    // The web layer sets the native colours. topRight makes the strip a horizontal
    // gradient; bottom colours the window background behind the WebView.
    @PluginMethod public void setColors(PluginCall call) {
        try {
            topColor = Color.parseColor(call.getString("top", "#4A86E8"));
            // topRight falls back to top, so sending one colour gives a flat strip.
            topRightColor = Color.parseColor(call.getString("topRight", call.getString("top", "#4A86E8")));
            bottomColor = Color.parseColor(call.getString("bottom", "#E8F2FF"));
        } catch (IllegalArgumentException e) { call.reject("bad colour"); return; }
        // View and window calls must run on the UI thread.
        getActivity().runOnUiThread(this::paintTop);
        call.resolve();
    }

    private static boolean isLight(int c) {
        // Weighted luma from 0 to 1. #4A86E8 gives about 0.50, so icons are light. #E8F2FF gives
        // about 0.94, so navigation icons are dark.
        double lum = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255.0;
        return lum > 0.62;
    }

    private void paintTop() {
        WebView wv = getBridge().getWebView();
        if (wv == null) return;
        if (strip != null) {
            strip.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{topColor, topRightColor}));
        }
        if (wv.getParent() instanceof View) ((View) wv.getParent()).setBackgroundColor(bottomColor);
        getActivity().getWindow().getDecorView().setBackgroundColor(bottomColor);
        WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getActivity().getWindow(), wv);
        // Dark status icons only when both ends of the strip are light.
        c.setAppearanceLightStatusBars(isLight(topColor) && isLight(topRightColor));
        c.setAppearanceLightNavigationBars(isLight(bottomColor));
    }

    // Reports the side and bottom safe areas (navigation bars and display cutout) in dp,
    // plus the keyboard height. getInsetsIgnoringVisibility keeps the navigation-bar
    // size even while the bars are hidden.
    private JSObject measure(WindowInsetsCompat w) {
        float d = getContext().getResources().getDisplayMetrics().density;
        JSObject j = new JSObject();
        j.put("top", 0);      // the top inset is handled natively by the strip
        j.put("handled", true);
        if (w == null) { j.put("right", 0); j.put("bottom", 0); j.put("left", 0); j.put("keyboard", 0); return j; }
        // Per side, the larger of the navigation bar and the cutout.
        Insets sys = Insets.max(w.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.navigationBars()),
                w.getInsets(WindowInsetsCompat.Type.displayCutout()));
        boolean imeVisible = w.isVisible(WindowInsetsCompat.Type.ime());
        int keyboard = imeVisible ? w.getInsets(WindowInsetsCompat.Type.ime()).bottom : 0;
        // Pixels to dp. For example, 126 px at density 2.625 gives 48.
        j.put("right", Math.round(sys.right / d));

        // While the keyboard is up the WebView's bottom margin covers it, so bottom is 0.
        j.put("bottom", imeVisible ? 0 : Math.round(sys.bottom / d));
        j.put("left", Math.round(sys.left / d));
        // keyboard height in dp
        j.put("keyboard", Math.round(keyboard / d));
        return j;
    }

    // Height of the system status_bar_height dimension, or 0 if it is missing.
    private int statusBarPx() {
        int resId = getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist.
        return resId > 0 ? getContext().getResources().getDimensionPixelSize(resId) : 0;
    }

    private int statusBarTop(WindowInsetsCompat w) {
        int lo = statusBarPx();
        // Never below the resource height, so the strip and margin keep their size while the
        // status bar is hidden.
        return w != null ? Math.max(lo, Math.max(w.getInsetsIgnoringVisibility(WindowInsetsCompat.Type.statusBars()).top, w.getInsets(WindowInsetsCompat.Type.displayCutout()).top)) : lo;
    }

}
