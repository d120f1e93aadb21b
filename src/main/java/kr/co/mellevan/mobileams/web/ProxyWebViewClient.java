package kr.co.mellevan.mobileams.web;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * The main web view's client: pages and links load in the web view itself.
 */
public class ProxyWebViewClient extends WebViewClient {
    public ProxyWebViewClient(Activity activity) {
    }
}
