package kr.co.mellevan.mobileams.web;

import android.app.Activity;
import android.webkit.WebChromeClient;

/**
 * The main web view's chrome client: the platform's own handling of page dialogs and progress.
 */
public class ProxyWebChromeClient extends WebChromeClient {
    public ProxyWebChromeClient(Activity activity) {
    }
}
