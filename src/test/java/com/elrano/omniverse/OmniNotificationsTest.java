/*
 * Checks the notification listener and its page bridge together. Each test starts MainActivity,
 * takes the Notifications bridge it registered, and creates an OmniNotifications service whose
 * Robolectric shadow plays the shade. Tests call the listener callbacks by hand and post with
 * addActiveNotification. Results are read back from the bridge's JSON strings, from the WebView's
 * last evaluated JavaScript, or from activities the activity started.
 */
package com.elrano.omniverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationListenerService;

/** The notification listener's jobs through the page's OmniNotifications bridge; the test binds
 *  the listener and posts to the shade as the system would. */
@RunWith(RobolectricTestRunner.class)
public class OmniNotificationsTest {
  ActivityController<MainActivity> controller;
  MainActivity activity;
  MainActivity.Notifications bridge;
  OmniNotifications service;
  ShadowNotificationListenerService shade;

  @Before public void setUp() {
    // The controller is kept so a test can destroy the activity and see ui cleared.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = (MainActivity.Notifications) shadowOf(activity.web).getJavascriptInterface("OmniNotifications");
    // Created but not connected; tests call onListenerConnected themselves when they need it.
    service = Robolectric.buildService(OmniNotifications.class).create().get();
    shade = shadowOf(service);
  }

  /**
   * Returns the listener to the disconnected state each test starts from.
   */
  @After public void unbind() { service.onListenerDisconnected(); }

  Notification.Builder notification(String title) {
    // Content text is the title plus " text", which the list test expects when no big text is set.
    return new Notification.Builder(activity, "chat").setContentTitle(title).setContentText(title + " text");
  }

  /** A tap action that opens MainActivity. */
  PendingIntent tap() {
    return PendingIntent.getActivity(activity, 0, new Intent(activity, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
  }

  List<String> keys() {
    List<String> keys = new ArrayList<>();
    // Reads the shade from the service, not the bridge, to see what open and dismiss really
    // removed.
    for (StatusBarNotification sbn : service.getActiveNotifications()) keys.add(sbn.getKey());
    return keys;
  }

  @Test public void manifestDeclaresANotificationListener() throws Exception {
    // The system binds only listeners whose service requires BIND_NOTIFICATION_LISTENER_SERVICE,
    // so the manifest entry must carry it.
    assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, activity.getPackageManager()
        .getServiceInfo(new ComponentName(activity, OmniNotifications.class), 0).permission);
  }

  void assertEvent(String action, String key) {
    // Each event reaches the page as a window CustomEvent named omni-notifications whose detail
    // carries the action and the JSON-quoted key. Idling the main looper first lets queued work
    // run before the last evaluated script is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("window.dispatchEvent(new CustomEvent('omni-notifications',{detail:{action:'" + action + "',key:"
        + JSONObject.quote(key) + "}}))", shadowOf(activity.web).getLastEvaluatedJavascript());
  }

  @Test public void listenerEventsReachThePage() {
    service.onListenerConnected();
    assertEvent("connected", "");
    shade.addActiveNotification("com.example.chat", 1, notification("Hi").build());
    StatusBarNotification sbn = service.getActiveNotifications()[0];
    service.onNotificationPosted(sbn);
    assertEvent("posted", sbn.getKey());
    service.onNotificationRemoved(sbn);
    assertEvent("removed", sbn.getKey());
    // After destroy, ui is null, so the last post has no page to reach and must simply not throw.
    controller.destroy();
    assertNull(OmniNotifications.ui);
    service.onNotificationPosted(sbn);
  }

  @Test public void listShowsOtherAppsNotifications() throws Exception {
    // Before connect, list gives an empty JSON array.
    assertEquals("[]", bridge.list());
    service.onListenerConnected();
    PackageInfo chat = new PackageInfo();
    chat.packageName = "com.example.chat";
    chat.applicationInfo = new ApplicationInfo();
    chat.applicationInfo.packageName = chat.packageName;
    chat.applicationInfo.nonLocalizedLabel = "Chat";
    // Only chat is installed with a label; mail is not, so its app field falls back to the package
    // name.
    shadowOf(activity.getPackageManager()).installPackage(chat);
    String hi = shade.addActiveNotification("com.example.chat", 1, notification("Hi").setOngoing(true)
        .setStyle(new Notification.BigTextStyle().bigText("the whole text")).setContentIntent(tap()).build());
    String mail = shade.addActiveNotification("com.example.mail", 2, notification("Mail").build());
    // Posted under this app's own package, it is left out, so the list holds two entries.
    shade.addActiveNotification(activity.getPackageName(), 3, notification("Own").build());
    JSONArray list = new JSONArray(bridge.list());
    assertEquals(2, list.length());
    JSONObject first = list.getJSONObject(0), second = list.getJSONObject(1);
    // List order follows the shade. For hi, the big text wins over the content text, ongoing makes
    // it not clearable, and the tap action sets hasIntent.
    assertEquals(Arrays.asList(hi, "com.example.chat", "Chat", "Hi", "the whole text", service.getActiveNotifications()[0].getPostTime(), true, false, true),
        Arrays.asList(first.get("key"), first.get("package"), first.get("app"), first.get("title"), first.get("text"),
            first.getLong("time"), first.get("ongoing"), first.get("clearable"), first.get("hasIntent")));
    assertEquals(Arrays.asList(mail, "com.example.mail", "com.example.mail", "Mail", "Mail text", false, true, false),
        Arrays.asList(second.get("key"), second.get("package"), second.get("app"), second.get("title"), second.get("text"),
            second.get("ongoing"), second.get("clearable"), second.get("hasIntent")));
  }

  @Test public void openFiresTheTapAction() {
    service.onListenerConnected();
    String once = shade.addActiveNotification("com.example.chat", 1, notification("Once").setContentIntent(tap()).setAutoCancel(true).build());
    String kept = shade.addActiveNotification("com.example.chat", 2, notification("Kept").setContentIntent(tap()).build());
    String plain = shade.addActiveNotification("com.example.chat", 3, notification("Plain").build());
    // Firing a tap action starts MainActivity; the auto-cancel one then leaves the shade while
    // kept stays, as the final key list shows.
    assertTrue(bridge.open(once));
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    assertTrue(bridge.open(kept));
    assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    // Without a tap action, or for an unknown key, open returns false and starts nothing.
    assertFalse(bridge.open(plain));
    assertFalse(bridge.open("unknown"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals(Arrays.asList(kept, plain), keys());
  }

  @Test public void dismissAndDismissAllClearTheShade() {
    // Before connect, both calls return false.
    assertFalse(bridge.dismiss("any"));
    assertFalse(bridge.dismissAll());
    service.onListenerConnected();
    String a = shade.addActiveNotification("com.example.chat", 1, notification("A").build());
    String b = shade.addActiveNotification("com.example.chat", 2, notification("B").build());
    shade.addActiveNotification("com.example.mail", 3, notification("C").build());
    assertTrue(bridge.dismiss(a));
    assertEquals(2, keys().size());
    assertFalse(keys().contains(a));
    // dismissAll clears every package's notifications, mail's included.
    assertTrue(bridge.dismissAll());
    assertEquals(0, keys().size());
  }
}
