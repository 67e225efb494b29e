/*
 * Checks MimcLogger's level filter and its local file output under Robolectric, through a custom
 * logger that collects each line it is given. The first test traces which calls pass at two
 * levels, with each level change applying to the calls made after it. The second test shows that
 * the file under the external files dir is written only once the storage permission is listed as
 * requested, while the custom logger hears every line either way.
 */
package com.xiaomi.push.mimc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimcLoggerTest {
    /**
     * Filled by the custom logger; both log overloads add only the text and drop the throwable.
     */
    final List<String> lines = new ArrayList<>();

    final LoggerInterface custom = new LoggerInterface() {
        public void setTag(String tag) {
        }

        public void log(String log) {
            lines.add(log);
        }

        public void log(String log, Throwable t) {
            lines.add(log);
        }
    };

    @Test
    public void customLoggerHearsLinesAtOrAboveTheLevel() {
        Application app = AndroidSystem.start();
        // Local file logging is off here, so only the custom logger receives lines.
        MimcLogger.enableMimcLog(app, false);
        MimcLogger.setLogger(app, custom);
        MimcLogger.setLogLevel(MimcLogger.WARN);
        MimcLogger.v("debug");
        MimcLogger.i("info");
        MimcLogger.w("warn");
        MimcLogger.setLogLevel(MimcLogger.INFO);
        MimcLogger.v("debug");
        // Under WARN, v and i are dropped and w passes; after the switch to INFO, v passes, which
        // leaves two lines in call order.
        assertEquals(List.of("warn", "debug"), lines);
    }

    @Test
    public void localFileLogNeedsTheStoragePermissionRequested() throws Exception {
        Application app = AndroidSystem.start();
        MimcLogger.setLogLevel(MimcLogger.INFO);
        File log = new File(app.getExternalFilesDir(null), "mimc.log");
        MimcLogger.setLogger(app, custom);
        MimcLogger.enableMimcLog(app, true);
        MimcLogger.i("without");
        // Without the permission in the package info, no file is created, although the custom
        // logger still got the line.
        assertFalse(log.exists());

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).requestedPermissions =
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // enableMimcLog is called again after the permission is added, and the file is checked
        // only after this second call.
        MimcLogger.enableMimcLog(app, true);
        MimcLogger.i("with");
        assertEquals(List.of("without", "with"), lines);
        String text = new String(Files.readAllBytes(log.toPath()));
        // The file holds only the later line, after a date and time prefix, so nothing logged
        // before the permission reached it.
        assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d [0-9:.]+ with\\s*"));
    }
}
