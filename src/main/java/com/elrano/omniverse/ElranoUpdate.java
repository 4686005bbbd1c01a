/*
 * Queries an update endpoint for the newest Android release, compares it with the installed
 * version, and downloads, hashes and hands a newer APK to the system installer. check() and
 * apply() each fetch the same version JSON through readAll and compare versions with cmp. apply()
 * enqueues a DownloadManager job and returns at once. A background thread then polls that job,
 * verifies the file against a separately fetched SHA-256, and posts the installer intent to the
 * main thread. That thread reports only through the volatile pct and note fields, which the page
 * reads by polling progress() and status().
 */
package com.elrano.omniverse;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.JavascriptInterface;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/** In-app updater exposed to the WebView as a JS bridge.
 *  check() reads the latest version from the update endpoint;
 *  apply() downloads the APK through DownloadManager while progress() reports how far along it is,
 *  then hands it to the system installer. Nothing auto-installs without that last user confirm. */
public class ElranoUpdate {
  /**
   * The base URL can be overridden with a JVM system property and otherwise falls back to the
   * default host.
   */
  private static final String BASE = System.getProperty("elrano.update.base", "https://update-host.example");
  private static final String PRODUCT = "cortex";
  private final Activity act;
  /**
   * pct is -1 when idle or failed, 0 to 99 while downloading and 100 once the hash matches. Both
   * fields are volatile because the download thread writes them and bridge calls read them from
   * another thread.
   */
  private volatile int pct = -1; private volatile String note = "";
  ElranoUpdate(Activity a) { this.act = a; }

  private static String readAll(String u) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
    c.setConnectTimeout(15000); c.setReadTimeout(20000); c.setRequestProperty("user-agent", "elrano-updater"); c.setInstanceFollowRedirects(true);
    // Any status of 400 or above becomes an exception whose message is "http " plus the code;
    // check() relies on the exact text "http 404" to report noRelease.
    int code = c.getResponseCode(); if (code >= 400) { c.disconnect(); throw new Exception("http " + code); }
    InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    in.close(); c.disconnect(); return out.toString("UTF-8");
  }
  /**
   * Splits on dots, dashes and plus signs, keeps only the first four parts and strips non-digits
   * from each. For example, "5.16.2-beta3" becomes [5,16,2,3], a missing part becomes 0, and null
   * is read as "0".
   */
  private static int[] ver(String v) { String[] p = String.valueOf(v == null ? "0" : v).split("[.\\-+]"); int[] o = new int[4]; for (int i = 0; i < 4 && i < p.length; i++) { String d = p[i].replaceAll("\\D", ""); o[i] = d.isEmpty() ? 0 : Integer.parseInt(d); } return o; }
  /**
   * Compares part by part, so "5.16.10" beats "5.16.2" because 10 > 2, and "5.16" equals "5.16.0".
   */
  private static int cmp(String a, String b) { int[] x = ver(a), y = ver(b); for (int i = 0; i < 4; i++) { if (x[i] != y[i]) return x[i] < y[i] ? -1 : 1; } return 0; }

  @JavascriptInterface public String installed() {
    // On lookup failure this returns "0", which ver reads as all zeros, so any published version
    // then counts as newer.
    try { return act.getPackageManager().getPackageInfo(act.getPackageName(), 0).versionName; } catch (Exception e) { return "0"; }
  }
  @JavascriptInterface public String check() {
    JSONObject o = new JSONObject();
    try {
      JSONObject j = new JSONObject(readAll(BASE + "/version/" + PRODUCT + "/android"));
      String latest = j.optString("version", "");
      o.put("current", installed()); o.put("latest", latest);
      if (latest.isEmpty()) { o.put("available", false); o.put("noRelease", true); }
      else if (cmp(latest, installed()) > 0) { o.put("available", true); o.put("version", latest); o.put("url", j.optString("url", "")); o.put("sha256", j.optString("sha256", "")); }
      else o.put("available", false);
    } catch (Exception e) {
      // String.valueOf turns a null message into "null", so contains() cannot throw here.
      try { o.put("available", false); o.put("current", installed()); String m = String.valueOf(e.getMessage()); if (m.contains("http 404")) o.put("noRelease", true); else { o.put("offline", true); o.put("error", m); } } catch (Exception ig) {}
    }
    return o.toString();
  }
  /** Download + verify + open the system installer. Returns JSON with ok:true once the download has started. */
  @JavascriptInterface public String apply() {
    JSONObject o = new JSONObject();
    try {
      JSONObject j = new JSONObject(readAll(BASE + "/version/" + PRODUCT + "/android"));
      // The endpoint is read again, so apply() never depends on an earlier check() result. Here
      // the sha256 field is used as the URL of a checksum file.
      String latest = j.optString("version", ""), url = j.optString("url", ""), shaUrl = j.optString("sha256", "");
      if (latest.isEmpty() || url.isEmpty() || cmp(latest, installed()) <= 0) { o.put("ok", false); o.put("reason", "none"); return o.toString(); }
      // From Android O onward, installing an APK needs the per-app unknown-sources grant. Without
      // it, the settings screen opens on the UI thread, since bridge calls arrive off the main
      // thread.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !act.getPackageManager().canRequestPackageInstalls()) {
        final Intent perm = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + act.getPackageName()));
        perm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.runOnUiThread(new Runnable() { public void run() { try { act.startActivity(perm); } catch (Exception ig) {} } });
        o.put("ok", false); o.put("reason", "permission"); return o.toString();
      }
      // This is set before enqueue so progress() reads 0, not -1, right after ok:true comes back,
      // and status() drops the previous attempt's failure.
      pct = 0; note = "";
      final DownloadManager dm = (DownloadManager) act.getSystemService(Context.DOWNLOAD_SERVICE);
      final DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
      req.setTitle("CORTEX " + latest); req.setDescription("Downloading the update");
      req.setDestinationInExternalFilesDir(act, Environment.DIRECTORY_DOWNLOADS, "CORTEX-Android-" + latest + ".apk");
      req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
      // enqueue returns the job id that the worker thread later uses to query status and fetch the
      // file.
      final long id = dm.enqueue(req);
      final Handler h = new Handler(Looper.getMainLooper());
      new Thread(new Runnable() { public void run() {
        try {
          String want = "";
          // Only the first whitespace-separated token of the checksum file is kept, lowercased to
          // match the hex built below. A fetch failure leaves want empty, which is rejected after
          // the download.
          if (!shaUrl.isEmpty()) { try { want = readAll(shaUrl).trim().split("\\s+")[0].toLowerCase(); } catch (Exception e) {} }
          // Poll the download until it finishes, feeding progress() the whole way.
          DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
          Cursor cur = null;
          // At 600 passes with a 500 ms sleep, polling lasts about five minutes.
          for (int i = 0; i < 600; i++) {
            cur = dm.query(q);
            if (cur != null && cur.moveToFirst()) {
              int st = cur.getInt(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
              long soFar = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
              long total = cur.getLong(cur.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
              // Progress is capped at 99 until verification passes; 512 of 1024 bytes gives 50.
              if (total > 0) pct = (int) Math.min(99, soFar * 100 / total);
              // Breaking here skips the close at the end of the loop body, so the cursor is closed
              // after the loop instead.
              if (st == DownloadManager.STATUS_SUCCESSFUL) break;
              if (st == DownloadManager.STATUS_FAILED) { cur.close(); pct = -1; note = "download failed"; return; }
            }
            if (cur != null) cur.close();
            Thread.sleep(500);
          }
          if (cur != null) cur.close();
          Uri file = dm.getUriForDownloadedFile(id);
          if (file == null) { pct = -1; note = "no file"; return; }
          // Integrity check — refuse anything that isn't exactly what the updater published.
          if (want.isEmpty()) { pct = -1; note = "checksum"; return; }
          {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            InputStream fi = act.getContentResolver().openInputStream(file);
            byte[] buf = new byte[65536]; int n;
            while ((n = fi.read(buf)) > 0) md.update(buf, 0, n);
            // Two lowercase hex digits per byte give a 64-character string, compared exactly with
            // want.
            fi.close(); StringBuilder sb = new StringBuilder(); for (byte b : md.digest()) sb.append(String.format("%02x", b));
            if (!sb.toString().equals(want)) { pct = -1; note = "checksum"; return; }
          }
          pct = 100;
          // Hand it to the system installer; the user still confirms the install themselves.
          final Intent i = new Intent(Intent.ACTION_VIEW);
          i.setDataAndType(file, "application/vnd.android.package-archive");
          i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
          // Starting the installer on the main looper means a failure there can only be reported
          // through note.
          h.post(new Runnable() { public void run() { try { act.startActivity(i); } catch (Exception e) { note = String.valueOf(e.getMessage()); } } });
        } catch (Exception e) { pct = -1; note = String.valueOf(e.getMessage()); }
      } }).start();
      // ok:true means only that the download was enqueued; the outcome shows up later in
      // progress() and status().
      o.put("ok", true); o.put("installing", true); o.put("version", latest);
    } catch (Exception e) { pct = -1; try { o.put("ok", false); o.put("reason", String.valueOf(e.getMessage())); } catch (Exception ig) {} }
    return o.toString();
  }
  /** 0-100 while downloading, -1 when idle or failed. */
  @JavascriptInterface public int progress() { return pct; }
  /** The last failure's message; cleared when apply() starts a new download. */
  @JavascriptInterface public String status() { return note; }
}
