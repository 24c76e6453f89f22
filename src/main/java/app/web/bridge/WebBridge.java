/*
 * Holds a JSON string and an ISO language code set from Java code and exposes them, with two
 * callbacks that have no body, to script in a WebView through the @JavascriptInterface methods.
 */
package app.web.bridge;

import android.webkit.JavascriptInterface;

public class WebBridge {

    public String json;
    public String isoLangCode;

    
    @JavascriptInterface
    public void closeWebView() {
    }
    
    @JavascriptInterface
    public String getJson() {
        return json;
    }
    
    @JavascriptInterface
    public void loaded() {
    }
    
    @JavascriptInterface
    public String getIsoLangCode() {
        return isoLangCode;
    }
    
    public void setIsoLangCode(String theIsoLangCode) {
        isoLangCode = theIsoLangCode;
    }
    
    public void setJson(String theJson) {
        json = theJson;
    }

}
