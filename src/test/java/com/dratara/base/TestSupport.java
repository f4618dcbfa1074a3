package com.dratara.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.dratara.base.player.PlayerService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The stand-in server, waiting on the main looper, and the service binding the tests share. */
public final class TestSupport {
    private static String serverUrl;

    /** Starts stubs/station_server.py once, as the README does, and points BedrRestClient at it. */
    public static synchronized String server() throws Exception {
        if (serverUrl == null) {
            final Process process = new ProcessBuilder("python3",
                    System.getProperty("stubs.dir", "stubs") + "/station_server.py").start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
            String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
            serverUrl = line.substring(line.indexOf("http"));
            System.setProperty("bedr.api.url", serverUrl + "api/");
        }
        return serverUrl;
    }

    /** The stand-in's open streams and recorded station requests. */
    public static JSONObject status() throws Exception {
        try (Scanner scanner = new Scanner(new URL(server() + "status").openStream(), "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        }
    }

    public static int openStreams() {
        try {
            return status().getInt("openStreams");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, its clock going with the real one, until the condition holds. */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in " + timeoutMs + " ms");
            }
            Thread.sleep(50);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 15000);
    }

    /** Creates the real PlayerService and answers the activities' bindService with its binder. */
    public static PlayerService bindPlayerService() {
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PlayerService.class), service.onBind(null));
        return service;
    }

    public static Object field(Object object, String name) {
        return field(object, name, object.getClass());
    }

    /** The value of a private field that the class declares. */
    public static Object field(Object object, String name, Class<?> declaringClass) {
        try {
            Field field = declaringClass.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
