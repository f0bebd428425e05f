/*
 * Capacitor plugin that swaps the app's web content for a downloaded copy and chooses the launcher
 * alias. apply downloads a zip on a worker thread and checks its SHA-256 against the caller's
 * value. It unpacks the zip under files/www-live/<version> and records the folder in
 * SharedPreferences. Then, on the UI thread, it points the bridge at that folder and reloads.
 * applySaved reads the same preferences to re-point a MainActivity's bridge, and revert clears
 * them and restarts the activity.
 */
package com.cytalix.radio;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps a hot-applied Web update across restarts and installs the matching Android launcher alias.
 */
@CapacitorPlugin(name = "ImpUpdate")
public class ImpUpdatePlugin extends Plugin {
  /**
   * This preferences file is shared by the plugin and applySaved. KEY_PATH and KEY_VERSION are
   * written and removed together.
   */
  static final String PREF = "cytalix_update";
  static final String KEY_PATH = "live_www";
  static final String KEY_VERSION = "live_version";
  /**
   * Positions matter, because aliasFor returns entries by index and index 0 is the default.
   */
  static final String[] LAUNCHER_ALIASES = {
    "com.cytalix.radio.LauncherMyRadio",
    "com.cytalix.radio.LauncherRadio",
    "com.cytalix.radio.LauncherStudio",
    "com.cytalix.radio.LauncherPulse",
    "com.cytalix.radio.LauncherWave",
    "com.cytalix.radio.LauncherFM"
  };

  @PluginMethod
  public void status(PluginCall call) {
    // path and active come from currentLive. A saved folder that has lost index.html therefore
    // reports inactive, while version may still hold the old value.
    JSObject r = new JSObject();
    SharedPreferences p = prefs();
    File live = currentLive();
    r.put("version", p.getString(KEY_VERSION, ""));
    r.put("path", live == null ? "" : live.getAbsolutePath());
    r.put("active", live != null);
    r.put("bundled", true);
    call.resolve(r);
  }

  @PluginMethod
  public void apply(PluginCall call) {
    String url = call.getString("url", "");
    // The expected hash is lowercased and trimmed. An empty value is rejected before any download
    // starts.
    String sha = ("" + call.getString("sha256", "")).toLowerCase().trim();
    String version = call.getString("version", "web");
    if (url == null || url.isEmpty()) {
      call.reject("No download URL");
      return;
    }
    if (sha.isEmpty()) {
      call.reject("No SHA-256 checksum");
      return;
    }
    // Network and disk work run off the main thread. On failure the call is rejected from this
    // thread; on success it is resolved later from the UI thread.
    new Thread(
            () -> {
              try {
                File zip = download(url, sha);
                File destination = new File(getContext().getFilesDir(), "www-live/" + safe(version));
                unzip(zip, destination);
                // A zip that wraps its content in a top-level www folder is served from that inner
                // folder.
                if (!new File(destination, "index.html").exists()
                    && new File(destination, "www/index.html").exists())
                  destination = new File(destination, "www");
                if (!new File(destination, "index.html").exists())
                  throw new Exception("The update zip did not contain index.html");
                // The folder is saved before the bridge changes, so it survives a restart even if
                // the reload below fails.
                prefs()
                    .edit()
                    .putString(KEY_PATH, destination.getAbsolutePath())
                    .putString(KEY_VERSION, version)
                    .apply();
                zip.delete();
                // destination is reassigned above, so the lambda needs a final copy.
                File loaded = destination;
                getActivity()
                    .runOnUiThread(
                        () -> {
                          try {
                            getBridge().setServerBasePath(loaded.getAbsolutePath());
                            getBridge().getWebView().reload();
                          } catch (Exception ignored) {
                            /* applySaved restores it */
                          }
                          JSObject result = new JSObject();
                          result.put("ok", true);
                          result.put("version", version);
                          result.put("path", loaded.getAbsolutePath());
                          call.resolve(result);
                        });
              } catch (Exception e) {
                call.reject(e.getMessage());
              }
            })
        .start();
  }

  @PluginMethod
  public void revert(PluginCall call) {
    // Preferences are cleared first, so applySaved then finds no saved folder.
    prefs().edit().remove(KEY_PATH).remove(KEY_VERSION).apply();
    getActivity()
        .runOnUiThread(
            () -> {
              try {
                // The launching intent is captured before finish, so the same activity can be
                // started again.
                Intent intent = getActivity().getIntent();
                getActivity().finish();
                getActivity().startActivity(intent);
              } catch (Exception ignored) {
                /* The command already cleared the saved live copy */
              }
              JSObject result = new JSObject();
              result.put("ok", true);
              result.put("reverted", true);
              call.resolve(result);
            });
  }

  @PluginMethod
  public void setLauncher(PluginCall call) {
    String id = call.getString("id", "myradio");
    String selected = aliasFor(id);
    PackageManager packageManager = getContext().getPackageManager();
    // Every alias gets an explicit state, and only the selected one is requested as enabled.
    // DONT_KILL_APP keeps the process alive while components change.
    for (String alias : LAUNCHER_ALIASES) {
      ComponentName component = new ComponentName(getContext(), alias);
      int state =
          alias.equals(selected)
              ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
              : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
      try {
        packageManager.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
      } catch (Exception ignored) {
        // A missing alias is skipped; the result still names the selected icon.
      }
    }
    JSObject result = new JSObject();
    // id is returned as given, even when aliasFor fell back to the default alias.
    result.put("id", id);
    result.put("alias", selected);
    call.resolve(result);
  }

  /**
   * If the saved folder still holds index.html, it becomes the bridge's base path. A folder
   * without index.html has both keys removed, so it is not tried again.
   */
  public static void applySaved(MainActivity activity) {
    try {
      SharedPreferences p = activity.getSharedPreferences(PREF, MainActivity.MODE_PRIVATE);
      String path = p.getString(KEY_PATH, "");
      if (path == null || path.isEmpty()) return;
      if (!new File(path, "index.html").exists()) {
        p.edit().remove(KEY_PATH).remove(KEY_VERSION).apply();
        return;
      }
      if (activity.getBridge() != null) activity.getBridge().setServerBasePath(path);
    } catch (Exception ignored) {
      /* Bundled Web remains available if the directory is damaged */
    }
  }

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREF, MainActivity.MODE_PRIVATE);
  }

  private File currentLive() {
    String path = prefs().getString(KEY_PATH, "");
    if (path == null || path.isEmpty()) return null;
    File f = new File(path);
    return new File(f, "index.html").exists() ? f : null;
  }

  /**
   * Streams the body into one fixed cache file, overwritten on each update. A hash mismatch
   * deletes the file and throws, so only a matching zip is returned.
   */
  private File download(String url, String expected) throws Exception {
    File zip = new File(getContext().getCacheDir(), "cytalix-web-update.zip");
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setConnectTimeout(20000);
    c.setReadTimeout(60000);
    c.setRequestProperty("User-Agent", "MyRadio/" + Build.VERSION.RELEASE + " (Android updater)");
    try (BufferedInputStream in = new BufferedInputStream(c.getInputStream());
        FileOutputStream out = new FileOutputStream(zip)) {
      byte[] b = new byte[65536];
      int n;
      while ((n = in.read(b)) > 0) out.write(b, 0, n);
    } finally {
      c.disconnect();
    }
    if (!sha256(zip).equalsIgnoreCase(expected)) {
      zip.delete();
      throw new Exception("The update file failed its SHA-256 check and was discarded");
    }
    return zip;
  }

  /**
   * Hashes in 64 KiB blocks and writes each byte as two lowercase hex digits, giving 64
   * characters.
   */
  private static String sha256(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[65536];
      int read;
      while ((read = input.read(buffer)) > 0) digest.update(buffer, 0, read);
    }
    StringBuilder hex = new StringBuilder();
    for (byte value : digest.digest()) hex.append(String.format("%02x", value));
    return hex.toString();
  }

  /**
   * The destination is wiped first, so files from an earlier unpack of the same version don't
   * linger.
   */
  private static void unzip(File zip, File destination) throws Exception {
    if (destination.exists()) deleteTree(destination);
    destination.mkdirs();
    byte[] buffer = new byte[65536];
    try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
      ZipEntry entry;
      while ((entry = zin.getNextEntry()) != null) {
        // Backslashes become slashes before the checks. Names containing ".." are refused, and so
        // is any entry whose canonical path leaves the destination.
        String name = entry.getName().replace("\\", "/");
        if (name.contains("..")) throw new Exception("Refusing a path that walks upwards: " + name);
        File outFile = new File(destination, name);
        if (!outFile.getCanonicalPath().startsWith(destination.getCanonicalPath()))
          throw new Exception("Refusing a path outside the update folder");
        if (entry.isDirectory()) {
          outFile.mkdirs();
          continue;
        }
        // Parent folders are created for files whose directory entries are absent or come later.
        outFile.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(outFile)) {
          int read;
          while ((read = zin.read(buffer)) > 0) out.write(buffer, 0, read);
        }
      }
    }
  }

  /**
   * Deletes children before their folder, since File.delete will not remove a non-empty directory.
   */
  private static void deleteTree(File f) {
    File[] children = f.listFiles();
    if (children != null) for (File c : children) deleteTree(c);
    f.delete();
  }

  /**
   * Every character other than letters, digits, dot, underscore and hyphen becomes an underscore.
   * So "2.1 beta" becomes "2.1_beta", and null becomes "web".
   */
  private static String safe(String value) {
    return (value == null ? "web" : value).replaceAll("[^A-Za-z0-9._-]", "_");
  }

  /**
   * Matches case-insensitively, so "FM" picks index 5. Null, empty and unknown ids fall to index
   * 0.
   */
  private static String aliasFor(String id) {
    switch ((id == null ? "" : id).toLowerCase()) {
      case "radio":
        return LAUNCHER_ALIASES[1];
      case "studio":
        return LAUNCHER_ALIASES[2];
      case "pulse":
        return LAUNCHER_ALIASES[3];
      case "wave":
        return LAUNCHER_ALIASES[4];
      case "fm":
        return LAUNCHER_ALIASES[5];
      default:
        return LAUNCHER_ALIASES[0];
    }
  }
}
