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
        System.setOut(new PrintStream(buf, true));
        try {
            LoggerContainer.instance().info("id {}, name {}", 7, "bob");
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString(), buf.toString().trim().endsWith(" id 7, name bob"));
    }
}
