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
        // SLF4J-style {} placeholders become %s for String.format, so args fill them in order: "id
        // {}" with 7 prints "id 7".
        System.out.println(df.format(new Date())+" "+String.format(msg.replaceAll("\\{\\}", "%s"), args));
    }

    @Override
    public void info(String msg, Object... args) {
        System.out.println(df.format(new Date())+" "+String.format(msg.replaceAll("\\{\\}", "%s"), args));
    }

    @Override
    public void warn(String msg, Object... args) {
        System.out.println(df.format(new Date())+" "+String.format(msg.replaceAll("\\{\\}", "%s"), args));
    }

    @Override
    public void error(String msg, Object... args) {
        // All four levels print the same way to standard output.
        System.out.println(df.format(new Date())+" "+String.format(msg.replaceAll("\\{\\}", "%s"), args));
    }
}
