package com.xiaomi.mimc.javasdk.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleLogger implements Logger {

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    @Override
    public void debug(String msg, Object... arguments) {
        System.out.println(line(msg, arguments));
    }

    @Override
    public void info(String msg, Object... arguments) {
        System.out.println(line(msg, arguments));
    }

    @Override
    public void warn(String msg, Object... arguments) {
        System.out.println(line(msg, arguments));
    }

    @Override
    public void error(String msg, Object... arguments) {
        System.out.println(line(msg, arguments));
    }

    /**
     * The date, a space and the message. A "%" prints as it is, and a {} with no argument left
     * stays "{}". synchronized, since SimpleDateFormat is not safe across threads.
     */
    private synchronized String line(String msg, Object... arguments) {
        StringBuilder line = new StringBuilder(this.df.format(new Date())).append(' ');
        int from = 0;
        for (int i = 0, at; i < arguments.length && (at = msg.indexOf("{}", from)) >= 0; i++) {
            line.append(msg, from, at).append(arguments[i]);
            from = at + 2;
        }
        return line.append(msg, from, msg.length()).toString();
    }
}
