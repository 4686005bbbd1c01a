/*
 * Hosts the bundled page in a WebView with JavaScript on and registers an ElranoUpdate and the
 * inner Notifications object as its two bridges. While the activity lives, OmniNotifications.ui
 * points at it, and onDestroy clears that pointer.
 */
package com.elrano.omniverse;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

/** Shows the bundled page in a WebView and hands it the two JS bridges, ElranoUpdate and
 *  OmniNotifications. OmniNotifications reaches the page back through ui and web. */
public class MainActivity extends Activity {
  WebView web;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new ElranoUpdate(this), "ElranoUpdate");
    web.addJavascriptInterface(new Notifications(), "OmniNotifications");
    setContentView(web);
    // Paired with the reset in onDestroy; OmniNotificationsTest checks that ui is null after
    // destroy.
    OmniNotifications.ui = this;
    web.loadUrl("file:///android_asset/index.html");
  }

  @Override protected void onDestroy() { OmniNotifications.ui = null; super.onDestroy(); }

  /** The page's side of the notification listener: each call goes to OmniNotifications' helpers. */
  class Notifications {
    /**
     * Passes this app's own package name; the tests show that its notifications are left out of
     * the list.
     */
    @JavascriptInterface public String list() { return OmniNotifications.list(getPackageManager(), getPackageName()); }
    @JavascriptInterface public boolean open(String key) { return OmniNotifications.open(key); }
    @JavascriptInterface public boolean dismiss(String key) { return OmniNotifications.dismiss(key); }
    @JavascriptInterface public boolean dismissAll() { return OmniNotifications.dismissAll(); }
  }
}
