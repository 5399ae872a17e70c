/*
 * Process-wide static state for a study lock: which packages to block, whether a countdown session
 * runs, a temporary allowance window and paid status, mostly persisted in the "guard_prefs"
 * SharedPreferences and reloaded by restoreState. Countdown and tick runnables are posted on one
 * main-thread Handler and kept in fields so cancelCountdown and cancelTick can remove them.
 * stopSession clears the session and its stored end time. trustedTime ties wall-clock time to
 * elapsed realtime and never goes backwards, and checkLicense uses it to expire time-limited paid
 * status.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zenrorel.study_lock.MainActivity;

import java.util.Set;

/**
 * 守护运行期状态：拦截名单、倒计时、放行窗口、付费授权与常驻通知。
 *
 * 状态字段会被不同线程读写，故均为 volatile。
 */
public abstract class StudyGuard {

  // 当前应当被拦截的包名集合。
  public static volatile Set<String> blockedPackages = java.util.Collections.EMPTY_SET;
  public static volatile boolean studying;
  public static volatile boolean blocked;

  public static volatile long lastSeenTime;
  public static volatile boolean quizRequested;
  public static volatile boolean controlEnabled = true;
  public static volatile boolean badgeEnabled = true;
  public static volatile float badgeAlpha = 0.8F; // 悬浮球不透明度
  public static volatile boolean startupConfirmed;
  public static volatile boolean setupComplete;

  public static volatile boolean paid; // 是否已付费

  // 付费到期时间戳（ms）。0=永久 / -1=非付费 / >0=到期时间。
  public static volatile long paidUntilMillis = -1L;

  public static volatile int mode;

  public static volatile String currentText = "";
  public static String pendingText = "";

  /**
   * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
   * them.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  public static Runnable pendingCountdown;
  public static PollingRunnable pendingTick;

  public static volatile Context appContext;
  public static volatile Context hostContext;
  public static volatile boolean clockAnchored;
  /**
   * Together with anchorElapsedMillis this pairs a wall time with the elapsedRealtime reading
   * taken at the same moment, from which trustedTime projects the expected current wall time.
   */
  public static volatile long anchorWallMillis;
  public static volatile long anchorElapsedMillis;
  public static volatile long endAtMillis;
  // 放行窗口的截止时间（ms），由 [grantAllowance] 写入。
  public static volatile long allowUntilMillis;
  public static volatile long adminExemptUntilMillis;

  /** 开启放行窗口，持续 [minutes] 分钟。 */
  public static void grantAllowance(int minutes) {
    // The 60000L literal makes the product a long; 30 minutes sets the deadline 1,800,000 ms after
    // now.
    allowUntilMillis = minutes * 60000L + System.currentTimeMillis();
    DiagnosticLog.log("allow", "开启设置放行窗口 " + minutes + " 分钟");
  }

  /** 把答题页（MainActivity）拉到前台。 */
  public static void launchMainActivity(Context context) {
    Intent intent = new Intent(context, MainActivity.class);
    // NEW_TASK lets a non-Activity context start the activity, and SINGLE_TOP with
    // REORDER_TO_FRONT bring an existing instance forward instead of stacking a new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    try {
      context.startActivity(intent);
    } catch (Exception ignored) {
    }
  }

  public static void cancelCountdown() {
    Runnable task = pendingCountdown;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    // Cleared even when nothing was posted, so the field never refers to a removed runnable.
    pendingCountdown = null;
  }

  /**
   * 可信当前时间：以开机后流逝的时间校验墙钟，防止改系统时间作弊；
   * 结果不会早于上次记录的时间。
   */
  public static long trustedTime(Context context) {
    if (appContext == null) appContext = context.getApplicationContext();
    long now = System.currentTimeMillis();
    long elapsed = SystemClock.elapsedRealtime();
    SharedPreferences prefs = context.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE);
    long lastSeen = prefs.getLong("last_seen_wall", 0L);
    if (!clockAnchored) {
      // Taking the larger of now and the last stored time keeps a clock set back before this start
      // from pulling the anchor earlier.
      anchorWallMillis = Math.max(now, lastSeen);
      anchorElapsedMillis = elapsed;
      clockAnchored = true;
    }
    long anchorWall = anchorWallMillis;
    long expected = elapsed - anchorElapsedMillis + anchorWall;
    // 墙钟与推算值相差超过 10 分钟时视为被改过时间，改用推算值。
    long result = Math.max(now > expected + 600000L || now < expected - 600000L ? expected : now, lastSeen);
    // Stored only when it advances, so the saved value never decreases.
    if (result > lastSeen) {
      prefs.edit().putLong("last_seen_wall", result).apply();
    }
    return result;
  }

  /** 结束会话：停止倒计时、复位状态、隐藏拦截页并恢复守护通知。 */
  public static void stopSession() {
    cancelCountdown();
    studying = false;
    blocked = false;
    quizRequested = false;
    endAtMillis = 0L;
    // Without a host context the stored end time is not cleared and no guard notification is
    // posted.
    Context host = hostContext;
    if (host != null) {
      SharedPreferences prefs = host.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          SharedPreferences.Editor updated = editor.putLong("end_at_millis", 0L);
          if (updated != null) {
            updated.apply();
          }
        }
      }
    }
    LockOverlay.hideOverlay();
    cancelTick();
    Context notifyContext = hostContext;
    // Notification channels exist from API 26; ID 1001 is shared with showPlayNotification, so
    // this replaces the play notification.
    if (notifyContext == null || Build.VERSION.SDK_INT < 26) {
      return;
    }
    NotificationManager manager =
        (NotificationManager) notifyContext.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = NotificationHelper.blockBuilder(notifyContext).setContentTitle("答题锁守护运行中")
        .setContentText("保持管控与拦截持续生效")
        .setSmallIcon(android.R.drawable.ic_lock_idle_lock).setOngoing(true).build();
    manager.notify(1001, notification);
  }

  /** 放行窗口是否仍在有效期内。 */
  public static boolean isAllowanceActive() {
    // With allowUntilMillis still 0 the current time is always later, so no window is active.
    return System.currentTimeMillis() < allowUntilMillis;
  }

  /** 恢复上次会话与名单。 */
  public static void restoreState(Context context) {
    // 名单：从未保存过时为空集合。
    SharedPreferences prefs = context.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE);
    Set<String> saved = prefs.getStringSet("blocked_packages", java.util.Collections.EMPTY_SET);
    blockedPackages = saved != null ? saved : java.util.Collections.EMPTY_SET;
    controlEnabled = prefs.getBoolean("control_enabled", true);
    // When never written, setup counts as complete once a blocked list has been saved.
    setupComplete = prefs.getBoolean("setup_complete", prefs.contains("blocked_packages"));
    checkLicense(context);
    badgeEnabled = prefs.getBoolean("badge_enabled", true);
    badgeAlpha = BadgeStyle.clampAlpha(prefs.getFloat("badge_alpha", 0.8F));
    startupConfirmed = prefs.getBoolean("startup_confirmed", false);

    // 倒计时：从 [endAtMillis] 重建。
    endAtMillis = prefs.getLong("end_at_millis", 0L);
    DiagnosticLog.log(
        "recover", "恢复倒计时 endAtMillis=" + endAtMillis + " remaining=" + remainingSeconds());
    // 刷新悬浮球。
    TextClockUpdater.refresh(context);
    // Zero or less means no session was running.
    if (endAtMillis <= 0L) return;

    // Example: end 10:00:30 and now 10:00:00 give 30,000 ms, which becomes the delay of the
    // rebuilt countdown.
    long remaining = endAtMillis - System.currentTimeMillis();
    if (remaining <= 0L) {
      // 倒计时在进程不在时已到点：恢复拦截状态，弹出拦截页并拉起答题页。
      blocked = true;
      try {
        LockOverlay.showOverlay(context, "答题锁",
            "这个应用现在不能玩哦，\n先完成答题解锁吧～", "去答题解锁", false);
      } catch (Exception ignored) {
      }
      try {
        launchMainActivity(context);
      } catch (Exception ignored) {
      }
      DiagnosticLog.log("play", "复活后已到点，拦回答题页");
      return;
    }
    // 仍在倒计时内：重建倒计时。
    cancelCountdown();
    GuardDelayedRunnable task = new GuardDelayedRunnable(context, 0);
    pendingCountdown = task;
    mainHandler.postDelayed(task, remaining);
    DiagnosticLog.log("play", "复活后重建倒计时，剩余=" + (remaining / 1000L) + "秒");
  }

  /**
   * 校验并应用付费状态。取持久化的 [paid] 与到期时间 [paid_until_millis]：
   * - 未付费：一律非付费。
   * - 从未存过到期时间：视为永久有效。
   * - 有到期时间且已过期：自动降级回体验版（paid=false）并持久化。
   * - 其余：付费生效。
   * 过期判定使用 [trustedTime]。
   */
  public static void checkLicense(Context context) {
    if (appContext == null) appContext = context.getApplicationContext();
    SharedPreferences prefs = context.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE);
    // Long.MIN_VALUE as default separates an expiry that was never stored from stored values such
    // as 0 or -1.
    long storedUntil = prefs.getLong("paid_until_millis", Long.MIN_VALUE);

    if (!prefs.getBoolean("paid", false)) {
      paid = false;
      paidUntilMillis = -1L;
      return;
    }
    // 只存过 paid、从没存过到期时间 → 视为永久。
    if (storedUntil == Long.MIN_VALUE) {
      paid = true;
      paidUntilMillis = 0L;
      // Writing 0 means later calls skip this branch and reach the final one with 0.
      prefs.edit().putLong("paid_until_millis", 0L).apply();
      return;
    }
    // 有到期时间且已过期 → 自动降级回体验版。
    if (storedUntil > 0L && trustedTime(context) >= storedUntil) {
      paid = false;
      paidUntilMillis = -1L;
      prefs.edit().putBoolean("paid", false)
          .putLong("paid_until_millis", -1L)
          .apply();
      DiagnosticLog.log("license", "按年授权已到期，自动降回体验版");
      return;
    }
    paid = true;
    paidUntilMillis = storedUntil; // 永久为 0；否则为到期时间
  }

  /** 当前剩余秒数（0=未在倒计时），由 [endAtMillis] 派生。 */
  public static int remainingSeconds() {
    if (endAtMillis > 0L) {
      // Integer division truncates: 1,999 ms left gives 1 second, and 999 ms gives 0, reported as
      // not counting down.
      int left = (int) ((endAtMillis - System.currentTimeMillis()) / 1000L);
      if (left > 0) return left;
    }
    return 0;
  }

  /** 设置悬浮球不透明度，持久化并刷新生效。 */
  public static void setBadgeAlpha(Context context, float alpha) {
    float clamped = BadgeStyle.clampAlpha(alpha);
    badgeAlpha = clamped;
    context.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit()
        .putFloat("badge_alpha", clamped).apply();
    TextClockUpdater.handler.post(new DelayedTask(4));
    TextClockUpdater.refresh(context);
  }

  /**
   * Updates the fields and persists them; false always stores -1, while for true checkLicense
   * reads 0 as permanent and a positive value as an expiry time.
   */
  public static void setPaid(Context context, boolean value, long paidUntilMillis) {
    if (appContext == null) appContext = context.getApplicationContext();
    if (!value) {
      paid = false;
      StudyGuard.paidUntilMillis = -1L;
      context.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit()
          .putBoolean("paid", false)
          .putLong("paid_until_millis", -1L)
          .apply();
      return;
    }
    // The parameter shadows the static field, so the field is qualified with the class name.
    StudyGuard.paidUntilMillis = paidUntilMillis;
    paid = true;
    context.getSharedPreferences("guard_prefs", Context.MODE_PRIVATE).edit()
        .putBoolean("paid", true)
        .putLong("paid_until_millis", paidUntilMillis)
        .apply();
  }

  public static void cancelTick() {
    PollingRunnable task = pendingTick;
    if (task != null) {
      mainHandler.removeCallbacks(task);
    }
    pendingTick = null;
  }

  /** 更新玩耍中的常驻通知，显示距下次拦截的剩余时间。 */
  public static void showPlayNotification(Context context, int secondsLeft) {
    if (Build.VERSION.SDK_INT < 26) {
      return;
    }
    NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Example: 125 seconds shows as 2:05.
    String text = secondsLeft > 0
        ? String.format("距下次拦截还剩 %d:%02d", secondsLeft / 60, secondsLeft % 60)
        : "时间到，答题解锁才能继续玩";
    // Tapping opens MainActivity; FLAG_IMMUTABLE is required for PendingIntents on API 31 and
    // later.
    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification notification = NotificationHelper.blockBuilder(context).setContentTitle("答题锁 · 玩耍中")
        .setContentText(text).setSmallIcon(android.R.drawable.ic_lock_idle_lock).setOngoing(secondsLeft > 0)
        .setContentIntent(contentIntent).build();
    manager.notify(1001, notification);
  }
}
