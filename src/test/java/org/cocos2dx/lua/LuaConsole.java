package org.cocos2dx.lua;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app in Robolectric, and the Lua side's calls read from standard input, one a line:
 * an AppJNIHelper method's name and its arguments, tab-separated. What the app shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaConsole {
    private static final String END = "\u0000end";

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(LuaConsole.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    String line;
                    while ((line = in.readLine()) != null) {
                        lines.put(line);
                    }
                    lines.put(END);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        reader.setDaemon(true);
        reader.start();

        AppHost host = AppHost.start(System.out);
        host.settle();
        while (true) {
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            if (END.equals(line)) {
                break;
            }
            if (line != null && !line.trim().isEmpty()) {
                call(line);
            }
            host.tick();
        }
        host.settle();
    }

    private static void call(String line) {
        String[] parts = line.split("\t", -1);
        for (Method method : AppJNIHelper.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (method.getName().equals(parts[0]) && types.length == parts.length - 1) {
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(types[i], parts[i + 1]);
                }
                try {
                    Object result = method.invoke(null, args);
                    if (method.getReturnType() != void.class) {
                        System.out.println("-> " + result);
                    }
                } catch (Exception e) {
                    System.out.println("error: " + (e.getCause() != null ? e.getCause() : e));
                }
                return;
            }
        }
        System.out.println("error: no AppJNIHelper." + parts[0] + " with " + (parts.length - 1) + " arguments");
    }

    private static Object convert(Class<?> type, String text) {
        if (type == int.class) {
            return Integer.parseInt(text);
        } else if (type == float.class) {
            return Float.parseFloat(text);
        } else if (type == boolean.class) {
            return Boolean.parseBoolean(text);
        } else if (type == Context.class) {
            return AppActivity.instance;
        }
        return text;
    }
}
