/*
 * main runs the single test method through JUnitCore. It passes the calls file path as a system
 * property, because JUnit builds the test instance itself. The exit code is 2 on bad usage, 1 if
 * the run failed and 0 otherwise. run reads the file, turns on echo in ShadowNativeBridge, starts
 * the activity and sends each line to NativeBridge, idling after each one. echo is reset at the
 * end.
 */
package org.cocos2dx.lib;

import gms.nativeBridge.NativeBridge;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (not a test): Robolectric hosts the app as Android would (the manifest's
 * Application, then the launcher activity) on a device with Play services installed, and this
 * class acts as the game. It reads bridge calls from the file named on the command line, one per
 * line, `NAME {json}` or `async NAME {json}`, calls the bridge, lets the main looper run and
 * prints each answer, callback and event as it reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

    private static final String CALLS_FILE = "gamestart.calls";

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: GameStart CALLS_FILE");
            System.exit(2);
        }
        // Made absolute before the run, so the test reads the same file the command named.
        System.setProperty(CALLS_FILE, Paths.get(args[0]).toAbsolutePath().toString());
        Result result = new JUnitCore().run(GameStart.class);
        for (Failure failure : result.getFailures()) {
            // Failure traces go to stderr; answers, callbacks and events go to stdout.
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty(CALLS_FILE)), StandardCharsets.UTF_8);
        // Set before start, so events raised during launch are printed too.
        ShadowNativeBridge.echo = System.out;
        System.out.println("starting AppActivity");
        Engine.start(true);
        int callbackId = 1;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            boolean async = line.startsWith("async ");
            // "async " is 6 characters, so substring(6) leaves NAME {json}.
            String call = async ? line.substring(6).trim() : line;
            int space = call.indexOf(' ');
            // A line with no space is a bare name, and it is sent with {} as its JSON.
            String name = space < 0 ? call : call.substring(0, space);
            String json = space < 0 ? "{}" : call.substring(space + 1).trim();
            System.out.println("> " + line);
            if (async) {
                String started = NativeBridge.callAsync(name, json, callbackId);
                // A start answer of {} adds nothing to the line; any other answer, such as an
                // error, is printed after the id. The id advances either way.
                System.out.println("async " + name + " id " + callbackId + (started.equals("{}") ? "" : " " + started));
                callbackId++;
            } else {
                System.out.println("result " + NativeBridge.call(name, json));
            }
            // Lets the main looper and short background work (probes, executors) finish.
            for (int i = 0; i < 10; i++) {
                Engine.idle();
                Thread.sleep(20);
            }
        }
        Engine.idle();
        // Reset, so that later runs in the same JVM print nothing.
        ShadowNativeBridge.echo = null;
    }
}
