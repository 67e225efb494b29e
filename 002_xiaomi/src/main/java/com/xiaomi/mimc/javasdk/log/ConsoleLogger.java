package com.xiaomi.mimc.javasdk.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ConsoleLogger implements Logger {

    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    
    @Override
    public void debug(String msg, Object... arguments) {
        System.out.println(this.df.format(new Date()) + " " + String.format(msg.replaceAll("\\{\\}", "%s"), arguments));
    }

    @Override
    public void info(String msg, Object... arguments) {
        System.out.println(this.df.format(new Date()) + " " + String.format(msg.replaceAll("\\{\\}", "%s"), arguments));
    }

    @Override
    public void warn(String msg, Object... arguments) {
        System.out.println(this.df.format(new Date()) + " " + String.format(msg.replaceAll("\\{\\}", "%s"), arguments));
    }

    @Override
    public void error(String msg, Object... arguments) {
        System.out.println(this.df.format(new Date()) + " " + String.format(msg.replaceAll("\\{\\}", "%s"), arguments));
    }
}
