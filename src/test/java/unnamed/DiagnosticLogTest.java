/*
 * Tests DiagnosticLog: logged lines land in a local file with a time prefix and cause one
 * Downloads backup through the content resolver. Backups are skipped while recently checked or
 * recently written, and when no context or text is present. start waits for earlier queued work,
 * resets statics, points the log at a temp file, and routes Downloads ids 1 to 8 into one stream.
 * drain waits for an empty task, relying on the executor running tasks in submit order.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.provider.MediaStore.Downloads;

import com.zenrorel.study_lock.TestDevice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticLogTest {
    /**
     * Records the insert, update and delete statements that the backup issues.
     */
    ShadowContentResolver cr;
    /**
     * One stream serves every id, so bytes from earlier backups stay in it until reset.
     */
    ByteArrayOutputStream out = new ByteArrayOutputStream();

    void start() throws Exception {
        // Draining first keeps work queued by a previous test from writing into state this test is
        // about to set.
        drain();
        TestDevice.freshProcess();
        DiagnosticLog.appContext = RuntimeEnvironment.getApplication();
        DiagnosticLog.logFile = File.createTempFile("diag", ".log");
        ContentResolver r = DiagnosticLog.appContext.getContentResolver();
        cr = shadowOf(r);
        // The Downloads copies are captured in a stream to read what was written.
        for (int i = 1; i < 9; i++) cr.registerOutputStream(ContentUris.withAppendedId(Downloads.EXTERNAL_CONTENT_URI, i), out);
    }

    static void drain() throws Exception {
        // get() blocks until the empty task has run, so tasks submitted before it are expected to
        // have finished.
        DiagnosticLog.executor.submit(() -> { }).get();
    }

    static <T> T last(List<T> list) {
        // Throws IndexOutOfBoundsException when the list is empty.
        return list.get(list.size() - 1);
    }

    @Test
    public void linesAreAppendedAndBackedUpToDownloads() throws Exception {
        start();
        // Counting from a baseline isolates the inserts made by this test.
        int inserts = cr.getInsertStatements().size();
        DiagnosticLog.log("a", "one");
        DiagnosticLog.log("b", "two");
        drain();
        // Two log calls are expected to cause exactly one backup insert.
        assertEquals(inserts + 1, cr.getInsertStatements().size());
        // Matches a time prefix such as "[09:05:03.042] ".
        String t = "\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] ";
        // (?s) lets .* cross newlines, so further lines after the two checked ones are allowed.
        assertTrue(new String(Files.readAllBytes(DiagnosticLog.logFile.toPath()), "UTF-8").matches(t + "a: one\n" + t + "b: two\n(?s).*"));
        // Clearing the stream leaves only the explicit backup's bytes to compare.
        out.reset();
        String buffered = DiagnosticLog.pendingLog.toString();
        assertTrue(DiagnosticLog.backupToDownloads());
        assertEquals(buffered, out.toString("UTF-8"));
        android.content.ContentValues cv = last(cr.getInsertStatements()).getContentValues();
        // The name is expected to be the fixed prefix, 4 digits, an underscore, 9 digits and .txt.
        assertTrue(cv.getAsString("_display_name").matches("答题锁诊断日志_\\d{4}_\\d{9}\\.txt"));
        assertEquals("Download", cv.getAsString("relative_path"));
        ShadowContentResolver.UpdateStatement done = last(cr.getUpdateStatements());
        // The last update sets is_pending to 0, which makes the MediaStore item visible to other
        // apps.
        assertEquals(0, (int) done.getContentValues().getAsInteger("is_pending"));
        ShadowContentResolver.DeleteStatement old = last(cr.getDeleteStatements());
        assertEquals("_display_name LIKE ? AND _id<>?", old.getWhere());
        // Older backups are selected by the name prefix, and the new item's id is excluded so that
        // it survives.
        assertArrayEquals(new String[] {"答题锁诊断日志%", done.getUri().getLastPathSegment()}, old.getSelectionArgs());
    }

    @Test
    public void backupsAreThrottledAndNeedContextAndText() throws Exception {
        start();
        // With no pending text the backup returns false.
        assertFalse(DiagnosticLog.backupToDownloads());
        DiagnosticLog.pendingLog.append("x\n");
        int inserts = cr.getInsertStatements().size();
        // A recent lastBackupCheck throttles the first request, and a recent lastWriteTime
        // throttles the second.
        DiagnosticLog.lastBackupCheck = System.currentTimeMillis();
        DiagnosticLog.requestBackup();
        DiagnosticLog.lastBackupCheck = 0L;
        DiagnosticLog.lastWriteTime = System.currentTimeMillis();
        DiagnosticLog.requestBackup();
        DiagnosticLog.lastWriteTime = 0L;
        // This third request is also expected to be skipped, which holds only if the second
        // request stamped lastBackupCheck even though it was skipped; clearing it again lets the
        // fourth request through.
        DiagnosticLog.requestBackup();
        drain();
        assertEquals(inserts, cr.getInsertStatements().size());
        DiagnosticLog.lastBackupCheck = 0L;
        DiagnosticLog.requestBackup();
        drain();
        assertEquals(inserts + 1, cr.getInsertStatements().size());
        // The flag is expected to be cleared once the backup finishes.
        assertFalse(DiagnosticLog.flushing.get());
        DiagnosticLog.appContext = null;
        // With no context the backup returns false, even though text is pending.
        assertFalse(DiagnosticLog.backupToDownloads());
    }
}
