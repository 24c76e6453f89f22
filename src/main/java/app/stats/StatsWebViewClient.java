/*
 * Closes the stats screen through back navigation when a page finishes loading with a URL that
 * ends in "#closeWebView".
 */
package app.stats;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;

public class StatsWebViewClient extends WebViewClient {

    public final StatsFragment fragment;

    public StatsWebViewClient(StatsFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        final ComponentActivity act = fragment.getActivity();
        // Only the URL suffix is checked, so any page ending with that fragment closes the screen.
        if (null != act && url.endsWith("#closeWebView")) {
            act.onBackPressed();
        }
    }
}
