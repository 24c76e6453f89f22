/*
 * Shows a bundled HTML help page from the app's assets in a WebView, with up to two optional
 * buttons below it. Arguments read in onCreate choose the page and the button labels, and
 * onViewCreated wires up the buttons and the WebView client. Each onResume rebuilds the asset URL
 * and reloads the page, exposing a WebBridge to its script as androidData. Button presses go to
 * the host context when it implements ButtonClickListener, and taps on non-file links may leave
 * the app. If the layout fails to inflate, loadFailed makes the later steps do nothing.
 */
package app.about;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.device.DeviceInfo;
import app.util.StringUtils;
import app.web.bridge.WebBridge;

import com.goebl.myworkouts.MyWorkoutsApp;

import i.v.v;

import java.util.regex.Pattern;

import org.myworkouts.R;

public class InfoFragment extends Fragment
{
    /**
     * Matches a path that already ends in a dot plus two word characters. For example,
     * "help/home-screen.en" gives group 1 "help/home-screen" and group 2 ".en".
     */
    public static final Pattern htmlPathPattern = Pattern.compile("^(.+?)(\\.\\w{2})$");

    /**
     * Once set, onViewCreated and onResume return before touching the WebView or the buttons.
     */
    public boolean loadFailed;
    public boolean noHistory;
    public WebView webView;
    public String htmlResource;
    public String button1Text;
    public String button2Text;
    public WebBridge jsInterface;
    public ButtonClickListener listener;

    public final View.OnClickListener buttonClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (listener != null)
            {
                // Any view other than button1 counts as button 2, so the listener receives only 1
                // or 2.
                int which = (view.getId() == R.id.button1)?1:2;
                listener.onButtonClick(which);
            }
        }
    };


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The listener is taken from the context only when the context implements the interface;
        // otherwise clicks are ignored. onDetach clears it again.
        if (context instanceof ButtonClickListener)
            listener = (ButtonClickListener)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without arguments every field stays null, which means the default help page and no
        // buttons.
        Bundle args = getArguments();
        if (args != null)
        {
            htmlResource = args.getString("htmlResource");
            button1Text = args.getString("button1Text");
            button2Text = args.getString("button2Text");
        }

        jsInterface = new WebBridge();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        try
        {
            return inflater.inflate(R.layout.fragment_info, container, false);
        }
        catch (Exception ice)
        {
            // The flag is set before the fallback layout is returned, so the later lifecycle steps
            // skip their setup.
            loadFailed = true;
            MyWorkoutsApp.instance.reportError(ice);

            // Missing/broken Android WebKit/web view?
            // Report it and return a fallback layout.
            return inflater.inflate(R.layout.fragment_info_fallback, container, false);
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public void onResume()
    {
        super.onResume();
        if (loadFailed)
            return;

        // The bridge is reset on every resume: its JSON is cleared and the language code refreshed
        // before the page reloads.
        jsInterface.setJson(null);
        jsInterface.setIsoLangCode(getString(R.string.isoLangCode));

        String loadUrl;
        // An empty resource falls back to the home-screen help page and stays in the field for
        // later resumes.
        if (v.isEmpty(htmlResource))
            htmlResource = "help/home-screen";

        if (htmlPathPattern.matcher(htmlResource).matches())
        {
            // Path includes iso lang code already, like: help/home-screen.en
            loadUrl = StringUtils.appendTwo(new StringBuilder(), htmlResource, ".html").toString();
        }
        else
        {
            // Check expected root location lang file
            String langCode = getString(R.string.isoLangCode);
            // Example: "help/settings" with language code "de" loads help/settings.de.html.
            loadUrl = htmlResource + "." + langCode + ".html";
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(jsInterface, "androidData");
        // Pages load from the www/info folder in the APK assets. webView must already have been
        // set by onViewCreated.
        webView.loadUrl("file:///android_asset/www/info/" + loadUrl);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        if (loadFailed)
            return;

        // The panel is touched only when at least one label is given, and a missing label hides
        // just that button.
        if (button1Text != null || button2Text != null)
        {
            View panel = view.findViewById(R.id.buttonPanel);
            panel.setVisibility(View.VISIBLE);
            Button button1 = (Button)panel.findViewById(R.id.button1);
            if (button1Text != null)
            {
                button1.setText(button1Text);
                button1.setOnClickListener(buttonClickListener);
            }
            else
                button1.setVisibility(View.GONE);

            Button button2 = (Button)panel.findViewById(R.id.button2);
            if (button2Text != null)
            {
                button2.setText(button2Text);
                button2.setOnClickListener(buttonClickListener);
            }
            else
                button2.setVisibility(View.GONE);
        }

        webView = (WebView)view.findViewById(R.id.webView);
        // An alpha of 1 out of 255 makes the background nearly transparent.
        webView.setBackgroundColor(Color.argb(1, 0, 0, 0));
        v.logConsoleMessages(webView, "app-IF");

        WebViewClient webClient = new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Non-file links are opened externally when an app can handle them.
                boolean openExternal = false;

                Activity activity = getActivity();
                // Without a live activity nothing is opened, and the decision falls to the default
                // WebViewClient.
                if (activity != null && !DeviceInfo.isActivityDead(activity))
                {
                    if (url.startsWith("file"))
                    {
                        // Stay here, just continue loading page when starting with file URL.
                    }
                    else
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // Only URLs that some installed app can handle are sent out. Returning
                        // true then stops the WebView from loading them itself.
                        if (intent.resolveActivity(activity.getPackageManager()) != null)
                        {
                            openExternal = true;
                            startActivity(intent);
                        }
                    }
                }

                return (openExternal || super.shouldOverrideUrlLoading(view, url));
            }
        };

        webView.setWebViewClient(webClient);
    }


    public interface ButtonClickListener
    {
        public void onButtonClick(int whichButton);
    }

}
