package com.xiaomi.mimc.javasdk.log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *
 * 本地日志输出
 *
 */
public class ConsoleLogger implements Logger{
    SimpleDateFormat df;

    public ConsoleLogger(){
        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }
    @Override
    public void debug(String msg, Object... args) {
        // SLF4J-style {} placeholders are filled by args in order: "id {}" with 7 prints "id 7".
        System.out.println(line(msg, args));
    }

    @Override
    public void info(String msg, Object... args) {
        System.out.println(line(msg, args));
    }

    @Override
    public void warn(String msg, Object... args) {
        System.out.println(line(msg, args));
    }

    @Override
    public void error(String msg, Object... args) {
        // All four levels print the same way to standard output.
        System.out.println(line(msg, args));
    }

    /**
     * The date, a space and the message. A "%" prints as it is, and a {} with no argument left
     * stays "{}". synchronized, since SimpleDateFormat is not safe across threads.
     */
    private synchronized String line(String msg, Object... args) {
        StringBuilder line = new StringBuilder(df.format(new Date())).append(' ');
        int from = 0;
        for (int i = 0, at; i < args.length && (at = msg.indexOf("{}", from)) >= 0; i++) {
            line.append(msg, from, at).append(args[i]);
            from = at + 2;
        }
        return line.append(msg, from, msg.length()).toString();
    }
}
