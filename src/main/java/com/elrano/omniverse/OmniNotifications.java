package com.elrano.omniverse;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the phone's notification shade so the assistant can see it and step in.
 *
 *  Gated by Android itself: notifications are only available once the user grants
 *  Notification access to this app in settings. The service is bound by the system
 *  while enabled; the WebView reaches it through the static helpers below, and it tells the
 *  WebView about new/removed notifications by dispatching an 'omni-notifications' event
 *  in MainActivity's WebView.
 *
 *  Reads, opens and dismisses notifications; it does not reply to them. */
public class OmniNotifications extends NotificationListenerService {
  /**
   * inst is set only while the system has the listener bound, and the helpers below return empty
   * or false while it is null. ui is set by MainActivity while it is alive.
   */
  static OmniNotifications inst;
  static MainActivity ui;

  /**
   * The "connected" event carries an empty key.
   */
  @Override public void onListenerConnected() { inst = this; fire("connected", ""); }
  @Override public void onListenerDisconnected() { inst = null; }
  @Override public void onNotificationPosted(StatusBarNotification sbn) { fire("posted", sbn.getKey()); }
  @Override public void onNotificationRemoved(StatusBarNotification sbn) { fire("removed", sbn.getKey()); }

  static void fire(final String kind, final String key) {
    // ui is copied into a local once, so a concurrent reset cannot slip between the null check and
    // its use.
    final MainActivity u = ui;
    if (u == null || u.web == null) return;
    // The key is escaped with JSONObject.quote into a valid JS string literal. kind is spliced in
    // unescaped, so it must stay a plain word like the ones passed here.
    final String js = "window.dispatchEvent(new CustomEvent('omni-notifications'," +
      "{detail:{action:'" + kind + "',key:" + JSONObject.quote(key) + "}}))";
    u.web.post(new Runnable() { public void run() { u.web.evaluateJavascript(js, null); } });
  }

  /** Active notifications, shaped for the model: app + title + text + key. */
  static String list(PackageManager pm, String ownPkg) {
    JSONArray out = new JSONArray();
    try {
      OmniNotifications s = inst;
      if (s == null) return out.toString();
      StatusBarNotification[] arr = s.getActiveNotifications();
      if (arr == null) return out.toString();
      for (StatusBarNotification sbn : arr) {
        // This app's own notifications are skipped.
        if (sbn.getPackageName().equals(ownPkg)) continue;
        Notification n = sbn.getNotification();
        Bundle ex = n.extras;
        JSONObject o = new JSONObject();
        o.put("key", sbn.getKey());
        o.put("package", sbn.getPackageName());
        String app = sbn.getPackageName();
        // If the label lookup fails, the app name falls back to the package name.
        try { app = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(sbn.getPackageName(), 0))); } catch (Exception e) {}
        o.put("app", app);
        CharSequence title = ex.getCharSequence(Notification.EXTRA_TITLE);
        // The expanded big text is preferred, and the short text is used only when that is absent.
        CharSequence text = ex.getCharSequence(Notification.EXTRA_BIG_TEXT);
        if (text == null) text = ex.getCharSequence(Notification.EXTRA_TEXT);
        o.put("title", title == null ? "" : title.toString());
        o.put("text", text == null ? "" : text.toString());
        o.put("time", sbn.getPostTime());
        o.put("ongoing", sbn.isOngoing());
        o.put("clearable", sbn.isClearable());
        o.put("hasIntent", n.contentIntent != null);
        out.put(o);
      }
    } catch (Exception e) {}
    return out.toString();
  }

  /** Fire the notification's own tap action — that is how it gets opened, exactly as the
   *  operator tapping it would. */
  static boolean open(String key) {
    try {
      OmniNotifications s = inst;
      if (s == null) return false;
      for (StatusBarNotification sbn : s.getActiveNotifications()) {
        if (sbn.getKey().equals(key) && sbn.getNotification().contentIntent != null) {
          sbn.getNotification().contentIntent.send();
          // Auto-cancel notifications are removed after send(), matching what a tap in the shade
          // does.
          if ((sbn.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            s.cancelNotification(key);
          }
          return true;
        }
      }
    } catch (Exception e) {}
    return false;
  }

  static boolean dismiss(String key) {
    // Returns false only when not connected or when the cancel call throws.
    try { OmniNotifications s = inst; if (s == null) return false; s.cancelNotification(key); return true; }
    catch (Exception e) { return false; }
  }

  static boolean dismissAll() {
    try { OmniNotifications s = inst; if (s == null) return false; s.cancelAllNotifications(); return true; }
    catch (Exception e) { return false; }
  }
}
