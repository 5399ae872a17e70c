/*
 * Records timestamped diagnostic lines and copies everything buffered so far into the public
 * Downloads folder. log writes each line to logFile and to the in-memory buffer, and may then
 * queue a background copy. requestBackup queues a copy behind a 1.5 s throttle, and backupNow
 * waits up to 3 s for one. backupToDownloads chooses direct file access or MediaStore by API
 * level. Until logFile and appContext are assigned, logging and backups return without effect.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Appends timestamped lines to logFile and buffers them in pendingLog, which is copied to
 * Downloads on the single-thread executor. flushing is set before a backup DelayedTask is queued.
 */
public abstract class DiagnosticLog
{

    /**
     * While null, every log call returns at once, so nothing is written or buffered.
     */
    public static File logFile;
    /**
     * Supplies the ContentResolver for backups; while null, backupToDownloads returns false
     * without trying.
     */
    public static Context appContext;
    public static final AtomicBoolean flushing = new AtomicBoolean(false);
    public static volatile long lastWriteTime = 0L;
    /**
     * A single worker thread, so queued backup tasks and backupNow's callable run one at a time in
     * submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final StringBuilder pendingLog = new StringBuilder();
    public static final Object logLock = new Object();
    public static long lastBackupCheck = 0L;
    /** When the accessibility service opened this session's log. */
    public static volatile long sessionStartMillis = 0L;

    /**
     * Writes the whole buffered text to Downloads and returns true once it is written; false means
     * no context, an empty buffer or a failed write, and failed writes are also reported through
     * log().
     */
    public static boolean backupToDownloads()
    {
        Context ctx = appContext;
        if (ctx == null)
        {
            return false;
        }

        String content;
        // Only the snapshot is taken under the lock, so log() can keep appending while the slower
        // file I/O below runs.
        synchronized (logLock) {
            StringBuilder sb = pendingLog;
            if (sb.length() == 0)
            {
                return false;
            } else {
                content = sb.toString();
            }
        }

        try
        {
            // Before Android 10 the public Downloads folder is written directly, later through MediaStore.
            if (Build.VERSION.SDK_INT < 29)
            {
                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (!dir.exists())
                {
                    dir.mkdirs();
                }
                File dst = new File(dir, "答题锁诊断日志.txt");
                // Writing a .tmp sibling first means a failed write leaves any existing backup
                // file untouched.
                File tmp = new File(dir, dst.getName() + ".tmp");
                FileTextUtils.writeFileText(tmp, content, TextEncodings.DEFAULT);
                boolean moved = tmp.renameTo(dst);
                // When the rename fails, the old file is deleted and the rename is tried once
                // more.
                if (!moved)
                {
                    dst.delete();
                    tmp.renameTo(dst);
                }
            } else
            {
                ContentResolver resolver = ctx.getContentResolver();
                // A name stamped with month, day and time to the millisecond gives each backup its
                // own entry rather than overwriting one.
                SimpleDateFormat sdf = new SimpleDateFormat("MMdd_HHmmssSSS", Locale.US);
                String name = "答题锁诊断日志_" + sdf.format(new Date()) + ".txt";
                ContentValues cv = new ContentValues();
                cv.put("_display_name", name);
                cv.put("mime_type", "text/plain");
                cv.put("relative_path", Environment.DIRECTORY_DOWNLOADS);
                // is_pending 1 keeps the new Downloads entry hidden from other apps until it is
                // set back to 0 after the bytes are written.
                cv.put("is_pending", 1);
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
                if (uri != null)
                {
                    try
                    {
                        OutputStream os = resolver.openOutputStream(uri);
                        if (os != null)
                        {
                            try
                            {
                                byte[] bytes = content.getBytes(TextEncodings.DEFAULT);
                                os.write(bytes);
                            } catch (Throwable error)
                            {
                                // Hands the stream and the original error to
                                // CommonUtils.closeFinally, then rethrows so that an exception
                                // reaches the catch below, which deletes the entry.
                                CommonUtils.closeFinally(os, error);
                                throw error;
                            }
                            os.close();
                        }
                        cv.clear();
                        cv.put("is_pending", 0);
                        resolver.update(uri, cv, null, null);
                    } catch (Exception e)
                    {
                        // A failed open, write or update removes the inserted entry so that no
                        // empty or partial file remains, then returns false.
                        try
                        {
                            resolver.delete(uri, null, null);
                        } catch (Exception ignored)
                        {
                        }
                        log("backup", "Download 写入失败：" + e.getClass().getSimpleName() + " " + e.getMessage());
                        return false;
                    }
                    // Remove earlier backups, keeping the one just written.
                    try
                    {
                        // The LIKE pattern matches every entry whose display name starts with the
                        // log prefix, and excluding newId spares this backup; a failed cleanup is
                        // only logged, and true is still returned.
                        long newId = ContentUris.parseId(uri);
                        resolver.delete(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "_display_name LIKE ? AND _id<>?",
                                new String[]{"答题锁诊断日志%", String.valueOf(newId)});
                    } catch (Exception e)
                    {
                        DiagnosticLog.log("backup", "旧备份清理失败（不影响本次）：" + e.getClass().getSimpleName() + " " + e.getMessage());
                    }
                    return true;
                } else
                {
                    log("backup", "Download 落盘失败：MediaStore 插入返回 null");
                    return false;
                }
            }
            return true;
        } catch (Exception e)
        {
            Log.w("GuardLog", "backup failed", e);
            log("backup", "Download 落盘异常：" + e.getClass().getSimpleName() + " " + e.getMessage());
            return false;
        } finally
        {
            // Runs after every attempt that reached the try, success or failure, which restarts
            // the 1.5 s window in requestBackup and the 15 s window in log.
            lastWriteTime = System.currentTimeMillis();
        }
    }

    /**
     * The stamp is updated before the second check, so a declined call still blocks callers for
     * 1.5 s. Example: calls at 0 ms and 1000 ms mean the second returns at once; a call at 1600 ms
     * goes on if no backup ended within the prior 1.5 s and flushing is false.
     */
    public static void requestBackup()
    {
        try
        {
            long now = System.currentTimeMillis();
            if (now - lastBackupCheck < 1500L)
            {
                return;
            }
            lastBackupCheck = now;
            if (now - lastWriteTime < 1500L)
            {
                return;
            }
            if (flushing.compareAndSet(false, true))
            {
                executor.execute(new DelayedTask(1));
            }
        } catch (Exception e)
        {
        }
    }

    /**
     * Queues the check behind any pending tasks and blocks the caller up to 3 s; a null or false
     * result gets the not-generated message, while a timeout or other exception is logged
     * separately.
     */
    public static void backupNow()
    {
        try
        {
            Future f = executor.submit(new BackupCheckCallable(1));
            boolean ok = StringUtils.equalsNullSafe((Boolean) f.get(3, TimeUnit.SECONDS), Boolean.TRUE);
            DiagnosticLog.log("backup", ok ? "立即备份成功（Download 已有日志）" : "立即备份未生成（见上一条 backup 日志）");
        } catch (Exception e)
        {
            log("backup", "立即备份异常：" + e.getClass().getSimpleName() + " " + e.getMessage());
        }
    }

    /**
     * If the file write fails, the line goes only to logcat and is not added to pendingLog.
     */
    public static void log(String tag, String message)
    {
        File lf = logFile;
        if (lf == null)
        {
            return;
        }
        String line;
        try
        {
            // A new SimpleDateFormat per call, because a shared SimpleDateFormat instance is not
            // thread-safe.
            line = "[" + new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + "] " + tag + ": " + message + "\n";
            FileOutputStream fos = new FileOutputStream(lf, true);
            try
            {
                FileTextUtils.writeStreamText(fos, line, TextEncodings.DEFAULT);
            } catch (Throwable th)
            {
                CommonUtils.closeFinally(fos, th);
                throw th;
            }
            fos.close();
        } catch (Exception e)
        {
            Log.w("GuardDiag", "write failed: " + tag + " " + message, e);
            return;
        }
        try
        {
            synchronized (logLock) {
                pendingLog.append(line);
            }
            if (pendingLog.length() == 0)
            {
                return;
            }
            // A copy is queued only when the last attempt ended more than 15 s ago and flushing is
            // false; a line logged 10 s after a backup stays buffered until a later call.
            if (System.currentTimeMillis() - lastWriteTime > 15000L && flushing.compareAndSet(false, true))
            {
                executor.execute(new DelayedTask(0));
            }
        } catch (Exception e)
        {
        }
    }
}
