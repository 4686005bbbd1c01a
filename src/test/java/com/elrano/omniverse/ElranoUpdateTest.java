/*
 * Drives the updater through the very ElranoUpdate object the page is given. UpdateServer runs in
 * its own JVM on the host and port from the elrano.update.base property and serves
 * target/releases/cortex. Each test empties that folder and publishes 4096-byte APKs under chosen
 * versions, which are compared with the installed 5.16.2. Download tests play the Robolectric
 * DownloadManager by hand: startDownload fetches the real file into the request's destination,
 * then the test moves bytes so far and status, and waitFor polls progress and status until the
 * updater has reacted.
 */
package com.elrano.omniverse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Downloads;
import android.provider.Settings;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;

/** The updater's jobs through the page's ElranoUpdate bridge, against the server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ElranoUpdateTest {
  /**
   * URI.create throws on a missing property, so the build must set elrano.update.base; the server
   * is started and polled on its host and port.
   */
  static final URI BASE = URI.create(System.getProperty("elrano.update.base"));
  static final File RELEASES = new File("target/releases"), CORTEX = new File(RELEASES, "cortex");
  /**
   * Every published APK holds these bytes, so the server's checksum matches the download unless a
   * test changes a byte.
   */
  static final byte[] APK = new byte[4096];
  /** Where the download service serves the first download once it has succeeded. */
  static final Uri FILE = ContentUris.withAppendedId(Downloads.Impl.ALL_DOWNLOADS_CONTENT_URI, 0);
  static Process server;
  MainActivity activity;
  ElranoUpdate update;

  @BeforeClass public static void startServer() throws Exception {
    // Runs the stub as a single-file source program with the current JDK, logging its output to
    // target/update-server.log.
    server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "stubs/UpdateServer.java", RELEASES.getPath(), String.valueOf(BASE.getPort())).redirectErrorStream(true).redirectOutput(new File("target/update-server.log")).start();
    // Blocks until a TCP connect succeeds, so no test races the server's start.
    waitFor(() -> { try (Socket s = new Socket(BASE.getHost(), BASE.getPort())) { return true; } catch (Exception e) { return false; } });
  }

  @AfterClass public static void stopServer() { server.destroy(); }

  @Before public void setUp() throws Exception {
    RELEASES.mkdirs();
    // Leaves the folder empty so a later CORTEX.delete can succeed; mkdir restores the folder if a
    // test removed it.
    if (CORTEX.isDirectory()) for (File f : CORTEX.listFiles()) f.delete();
    CORTEX.mkdir();
    activity = Robolectric.setupActivity(MainActivity.class);
    update = (ElranoUpdate) shadowOf(activity.web).getJavascriptInterface("ElranoUpdate");
  }

  static void publish(String version) throws Exception { Files.write(new File(CORTEX, "CORTEX-Android-" + version + ".apk").toPath(), APK); }

  static void waitFor(BooleanSupplier done) throws InterruptedException {
    // At most 400 polls 50 ms apart, about 20 seconds; the assert re-reads the condition so a
    // success on the last poll still passes.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) Thread.sleep(50);
    assertTrue("timed out", done.getAsBoolean());
  }

  @Test public void installedIsTheManifestVersion() { assertEquals("5.16.2", update.installed()); }

  @Test public void checkOffersANewerRelease() throws Exception {
    publish("5.17.0");
    JSONObject r = new JSONObject(update.check());
    assertTrue(r.getBoolean("available"));
    assertEquals("5.17.0", r.getString("version"));
    // The server builds both links from the request's Host header, which is BASE's host and port.
    assertEquals(BASE + "/files/cortex/CORTEX-Android-5.17.0.apk", r.getString("url"));
    assertEquals(BASE + "/sha256/cortex/CORTEX-Android-5.17.0.apk", r.getString("sha256"));
  }

  @Test public void checkWithTheSameVersionIsUpToDate() throws Exception {
    publish("5.16.2");
    JSONObject r = new JSONObject(update.check());
    assertFalse(r.getBoolean("available"));
    assertFalse(r.has("noRelease") || r.has("offline"));
  }

  @Test public void checkWithNothingPublishedOrA404IsNoRelease() throws Exception {
    assertTrue(new JSONObject(update.check()).getBoolean("noRelease"));
    // Without the folder the server answers 404, which must also count as noRelease, not offline.
    CORTEX.delete();
    JSONObject r = new JSONObject(update.check());
    assertTrue(r.getBoolean("noRelease"));
    assertFalse(r.has("offline"));
  }

  @Test public void checkWithNoServerIsOffline() throws Exception {
    server.destroy();
    // Waits for the process to exit so the port is closed before check runs; finally restarts the
    // server for later tests.
    server.waitFor();
    try {
      JSONObject r = new JSONObject(update.check());
      assertTrue(r.getBoolean("offline"));
      assertFalse(r.getString("error").isEmpty());
    } finally {
      startServer();
    }
  }

  @Test public void applyWithNothingNewerStartsNothing() throws Exception {
    publish("5.16.2");
    assertEquals("none", new JSONObject(update.apply()).getString("reason"));
    // -1 is the progress when no download runs, the same value the failure tests wait for.
    assertEquals(-1, update.progress());
  }

  @Test public void applyWithoutTheGrantOpensItsSettings() throws Exception {
    publish("5.17.0");
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    assertEquals("permission", new JSONObject(update.apply()).getString("reason"));
    Intent settings = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:com.elrano.omniverse", settings.getDataString());
  }

  /** Grants installs, applies, and plays the download service up to the file's transfer. */
  ShadowRequest startDownload() throws Exception {
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    publish("5.17.0");
    JSONObject r = new JSONObject(update.apply());
    assertTrue(r.getBoolean("ok") && r.getBoolean("installing"));
    // Progress reads 0 as soon as apply has enqueued the download.
    assertEquals(0, update.progress());
    ShadowRequest req = shadowOf(shadowOf(dm()).getRequest(0));
    // The shadow download manager transfers nothing, so the test copies the server's file to the
    // request's destination; setting the total size next gives progress its denominator.
    try (InputStream in = new URL(req.getUri().toString()).openStream()) { Files.copy(in, destination(req).toPath()); }
    req.setTotalSize(destination(req).length());
    return req;
  }

  static File destination(ShadowRequest req) { return new File(req.getDestination().getPath()); }

  DownloadManager dm() { return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE); }

  /** Ends the transfer as the download service does, serving bytes as the downloaded file. */
  void finish(ShadowRequest req, byte[] bytes) {
    req.setBytesSoFar(bytes.length);
    // Registered at FILE, the content URI of download id 0, so whoever opens the finished download
    // reads these bytes.
    shadowOf(activity.getContentResolver()).registerInputStream(FILE, new ByteArrayInputStream(bytes));
    req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
  }

  @Test public void applyDownloadsVerifiesAndOpensTheInstaller() throws Exception {
    ShadowRequest req = startDownload();
    req.setBytesSoFar(APK.length / 4);
    // 1024 of 4096 bytes is 25 percent.
    waitFor(() -> update.progress() == 25);
    finish(req, Files.readAllBytes(destination(req).toPath()));
    waitFor(() -> update.progress() == 100);
    // Idles the main looper on every poll so posted work that starts the installer gets to run.
    waitFor(() -> { shadowOf(Looper.getMainLooper()).idle(); return shadowOf(activity).peekNextStartedActivity() != null; });
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertEquals(dm().getUriForDownloadedFile(0), installer.getData());
  }

  @Test public void applyRefusesBytesThatDifferFromTheChecksum() throws Exception {
    ShadowRequest req = startDownload();
    byte[] bytes = Files.readAllBytes(destination(req).toPath());
    // One changed byte changes the SHA-256, so the updater must reject the download with status
    // checksum.
    bytes[0]++;
    finish(req, bytes);
    waitFor(() -> update.progress() == -1);
    assertEquals("checksum", update.status());
  }

  @Test public void applyReportsAFailedDownload() throws Exception {
    ShadowRequest req = startDownload();
    req.setStatus(DownloadManager.STATUS_FAILED);
    waitFor(() -> update.progress() == -1);
    assertEquals("download failed", update.status());
  }
}
