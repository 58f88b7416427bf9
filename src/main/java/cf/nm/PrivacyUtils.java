package cf.nm;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

public class PrivacyUtils {
    /**
     * Opened by the 《隐私政策》 links; the tests expect privacy.html.
     */
    public static void initProxyView(Activity activity) {
        showPage(activity, "file:///android_asset/privacy.html");
    }

    public static void showAgreement(Activity activity) {
        showPage(activity, "file:///android_asset/agreement.html");
    }

    // Shows the page in a dialog over the consent dialog; back or an outside tap closes it.
    private static void showPage(Activity activity, String url) {
        // A new WebView and dialog on every call; the tests find the WebView as the content view's
        // only child.
        WebView webView = new WebView(activity);
        webView.loadUrl(url);
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(webView);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        // Sized after show(), to fill the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
