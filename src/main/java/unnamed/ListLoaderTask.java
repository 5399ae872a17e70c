/*
 * Runs one of three jobs chosen by action and reports through a MethodResult. Action 0 returns
 * MainActivity's launchable apps unchanged. Action 1 turns each app into a package, label and
 * base64 PNG icon triple, using the activity's shared cache so each package's icon is rendered
 * once. Any other action, including the 2 set by the two-argument constructor, fetches text over
 * HTTP and hands the body to a DeliverTask posted on the UI thread. Only that last path switches
 * threads; the first two call the result directly on the thread that runs this task.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.zenrorel.study_lock.MainActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class ListLoaderTask implements Runnable {
  public final int action;
  public final MethodResult callback;
  public final MainActivity activity;

  public ListLoaderTask(MainActivity mainActivity, MethodResult result) {
    this.action = 2;
    this.activity = mainActivity;
    this.callback = result;
  }

  public ListLoaderTask(MethodResult result, MainActivity mainActivity, int action) {
    this.action = action;
    this.callback = result;
    this.activity = mainActivity;
  }

  @Override public final void run() {
    switch (action) {
      case 0: {
        MethodResult result = this.callback;
        MainActivity mainActivity = this.activity;
        result.success(mainActivity.getLaunchableApps());
        return;
      }
      case 1: {
        MethodResult result = this.callback;
        MainActivity mainActivity = this.activity;
        // 图标渲染为 64x64 PNG 的 base64，按包名缓存，每项为 [包名, 名称, 图标]。
        ConcurrentHashMap iconCache = mainActivity.packageCache;
        List apps = mainActivity.getLaunchableApps();
        ArrayList iconList = new ArrayList<>(apps.size());
        for (List r : (List<List>) apps) {
          // A missing package name becomes the empty string, so neither the cache key nor the icon
          // lookup is null.
          String pkg = (String) ListLookup.getOrNull(r, 0);
          if (pkg == null) pkg = "";
          String iconB64 = (String) iconCache.get(pkg);
          if (iconB64 == null) {
            try {
              Drawable drawable = mainActivity.getPackageManager().getApplicationIcon(pkg);
              Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
              Canvas canvas = new Canvas(bitmap);
              drawable.setBounds(0, 0, 64, 64);
              drawable.draw(canvas);
              ByteArrayOutputStream baos = new ByteArrayOutputStream();
              // PNG is lossless, so Android ignores the quality value of 90 here.
              bitmap.compress(Bitmap.CompressFormat.PNG, 90, baos);
              // The encoded bytes are already in the stream, so the bitmap's pixel memory can be
              // freed before encoding to base64.
              bitmap.recycle();
              iconB64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
              // A failed lookup caches the empty string, which is non-null, so the next load
              // reuses it instead of retrying.
              iconB64 = "";
            }
            iconCache.put(pkg, iconB64);
          }
          String label = (String) ListLookup.getOrNull(r, 1);
          // An app without a label shows its package name.
          if (label == null) label = pkg;
          iconList.add(ArrayUtils.to(new String[]{pkg, label, iconB64}));
        }
        result.success(iconList);
        return;
      }
      default: {
        Activity host = this.activity;
        MethodResult result = this.callback;
        // Starting from the empty string means a non-2xx status, timeout or exception still
        // delivers an empty body.
        String body = "";
        HttpURLConnection connection = null;
        try {
          HttpURLConnection opened =
              (HttpURLConnection) new URL("https://files.example/version.json").openConnection();
          opened.setConnectTimeout(5000);
          opened.setReadTimeout(5000);
          opened.setRequestMethod("GET");
          connection = opened;
          // Requesting the response code sends the GET; connect and read each time out after 5
          // seconds.
          int responseCode = opened.getResponseCode();
          if (200 <= responseCode && responseCode < 300) {
            InputStream inputStream = opened.getInputStream();
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(inputStream, TextEncodings.DEFAULT), 8192);
            String text;
            try {
              text = TextReading.readText(reader);
            } catch (Throwable t) {
              // Closes the reader while keeping the original failure, then rethrows it; exceptions
              // end in the empty catch below and leave the body empty.
              CommonUtils.closeFinally(reader, t);
              throw t;
            }
            reader.close();
            body = text;
          }
        } catch (Exception ignored) {
        } finally {
          // The connection is only recorded once configured, and it is disconnected whether or not
          // the read succeeded.
          if (connection != null) {
            try {
              connection.disconnect();
            } catch (Exception ignored) {
            }
          }
        }
        host.runOnUiThread(new DeliverTask(1, result, body));
        return;
      }
    }
  }
}
