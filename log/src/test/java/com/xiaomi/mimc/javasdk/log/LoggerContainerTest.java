/*
 * Checks the shared container's placeholder filling. It points standard output at a buffer for two
 * calls, then matches only the ends of the printed lines, since each line starts with the current
 * date.
 */
package com.xiaomi.mimc.javasdk.log;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class LoggerContainerTest {
    @Test
    public void fillsPlaceholdersInOrder() {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Standard output is swapped here, and the finally block restores it even if a call
        // throws.
        System.setOut(new PrintStream(buf, true));
        try {
            LoggerContainer.instance().info("id {}, name {}", 7, "bob");
            // a percent sign, and a placeholder with no argument left, print as they are
            LoggerContainer.instance().warn("100% of {} in {}", "x");
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the split works with either line ending.
        String[] lines = buf.toString().trim().split("\\R");
        assertTrue(buf.toString(), lines[0].endsWith(" id 7, name bob"));
        assertTrue(buf.toString(), lines[1].endsWith(" 100% of x in {}"));
    }
}
