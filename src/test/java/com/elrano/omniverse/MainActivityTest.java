/*
 * Starts MainActivity under Robolectric and checks what onCreate leaves behind: the asset URL
 * loaded, JavaScript enabled, both bridge objects of the expected types, and OmniNotifications.ui
 * set to this activity.
 */
package com.elrano.omniverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** The start: MainActivity shows the bundled page with both bridges. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startShowsPageWithBothBridges() throws Exception {
    MainActivity a = Robolectric.setupActivity(MainActivity.class);
    ShadowWebView web = shadowOf(a.web);
    assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    // read() gives -1 at the end of a stream, so a positive first byte shows the asset exists and
    // is not empty.
    try (InputStream page = a.getAssets().open("index.html")) { assertTrue(page.read() > 0); }
    assertTrue(a.web.getSettings().getJavaScriptEnabled());
    assertTrue(web.getJavascriptInterface("ElranoUpdate") instanceof ElranoUpdate);
    assertNotNull((MainActivity.Notifications) web.getJavascriptInterface("OmniNotifications"));
    assertSame(a, OmniNotifications.ui);
  }
}
