/*
 * Tests the rolling log capture. The first test runs the service on a shell script that prints
 * 2000 numbered lines and then idles, and checks the files it leaves. The second test calls the
 * size-based policy directly on files made in a temporary folder. The service is driven through
 * Robolectric's ServiceController. The test polls the files on disk until a late line shows up,
 * then destroys the service and checks the header, the purging and the final flush.
 */
package com.ixravio.careaware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ixravio.careaware.connect.log.RollingLogService;
import com.ixravio.careaware.connect.log.SizeBasedRollingPolicy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The rolling log capture of a command's output.
 */
@RunWith(RobolectricTestRunner.class)
public class RollingLogServiceTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static File[] logFiles(File dir) {
        // Only names made of the package, a numeric stamp and .log count. A null from listFiles,
        // as when the directory does not exist yet, becomes an empty array so polling can begin
        // before the service creates it.
        File[] files = dir.listFiles((d, name) -> name.matches("com\\.ixravio\\.ion\\.security-\\d+\\.log"));
        return files == null ? new File[0] : files;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static boolean fileContains(File file, String text) {
        try {
            return read(file).contains(text);
        } catch (Exception e) {
            // A read failure counts as not containing the text, so the polling loop goes on
            // instead of throwing.
            return false;
        }
    }

    @Test
    public void capturesCommandOutputAfterThePidHeaderAndRollsOver() throws Exception {
        File source = temp.newFile("source.txt");
        StringBuilder lines = new StringBuilder();
        // Each line is 14 to 17 bytes: 10×14 + 90×15 + 900×16 + 1000×17 = 32890 bytes, far more
        // than three files of 4000 bytes, so rollovers and purging must happen.
        for (int i = 0; i < 2000; i++) {
            lines.append("line number ").append(i).append('\n');
        }
        Files.write(source.toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
        // prints the lines once, then waits as logcat would
        File script = temp.newFile("capture.sh");
        Files.write(script.toPath(), ("cat " + source.getAbsolutePath() + "\nsleep 10\n").getBytes(StandardCharsets.UTF_8));
        // The nanoTime suffix gives each run its own directory, so files left by an earlier run
        // are never counted.
        String dirName = "rolling-" + System.nanoTime();
        File logDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), dirName);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState("unmounted");

        Intent intent = new Intent()
                .putExtra(RollingLogService.EXTRA_LOG_CAT_COMMAND, "sh " + script.getAbsolutePath())
                .putExtra(RollingLogService.EXTRA_LOG_DIRECTORY_NAME, dirName)
                .putExtra(RollingLogService.EXTRA_LOG_MAX_FILES, 3)
                .putExtra(RollingLogService.EXTRA_LOG_MAX_BYTES, 4000);
        ServiceController<RollingLogService> controller = Robolectric.buildService(RollingLogService.class, intent);
        controller.create().startCommand(0, 1);

        // About 32 KB of lines; the file's size on disk is checked before each write, so each file
        // rolls over once its buffered bytes reach the disk past 4000 bytes: the oldest are purged.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end
                && Arrays.stream(logFiles(logDir)).noneMatch(f -> fileContains(f, "\nline number 1400\n"))) {
            Thread.sleep(20);
        }
        // The short pause lets writes still in progress reach the disk before destroy ends the
        // capture.
        Thread.sleep(200);
        controller.destroy();
        File[] files = logFiles(logDir);
        // Exactly three files remain because the intent set the file limit to 3.
        assertEquals(3, files.length);
        // Sorting the names orders the files by stamp only while all stamps have the same number
        // of digits.
        Arrays.sort(files);
        String first = read(files[0]);
        assertTrue(first.startsWith("/***** BEGINNING OF PID CAPTURE *****/\nProcess: "));
        assertTrue(first.contains("/***** END OF PID CAPTURE *****/\n\nline number "));
        assertTrue("the first file was purged", !first.contains("\nline number 0\n"));
        assertTrue(read(files[1]).startsWith("/***** BEGINNING OF PID CAPTURE *****/\n"));
        assertTrue(files[0].length() >= 4000 && files[1].length() >= 4000);
        assertTrue("stopping flushes the rest", read(files[2]).endsWith("line number 1999\n"));
    }

    @Test
    public void rollingPolicyKeepsTheNewestFilesAndPurgesTheRest() throws Exception {
        File dir = temp.newFolder("logs");
        // The stamps are created out of order, so the policy must rank the files by number.
        // other.txt has neither the app- prefix nor the .log suffix.
        for (long stamp : new long[]{100, 300, 200, 400}) {
            assertTrue(new File(dir, "app-" + stamp + ".log").createNewFile());
        }
        assertTrue(new File(dir, "other.txt").createNewFile());
        SizeBasedRollingPolicy policy = new SizeBasedRollingPolicy(dir.getAbsolutePath(), "app", 10, 3);

        assertEquals("app-400.log", policy.getLatestFile().getName());
        // Of the four app files, 100 and 200 are deleted, while 300, 400 and other.txt stay.
        policy.purgeOldFiles();
        String[] left = dir.list();
        Arrays.sort(left);
        assertEquals(Arrays.asList("app-300.log", "app-400.log", "other.txt"), Arrays.asList(left));
        // With a 10-byte limit and an empty file, a 10-byte write triggers a rollover but a 9-byte
        // write does not, so reaching the limit is enough.
        assertTrue(policy.shouldTriggerRollover(new File(dir, "app-400.log"), new byte[10]));
        assertTrue(!policy.shouldTriggerRollover(new File(dir, "app-400.log"), new byte[9]));
    }
}
