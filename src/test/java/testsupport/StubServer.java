/*
 * Starts and stops a separate stub HTTP server process and offers waits on the main looper. start
 * reads the port from the server_base_url string and returns at once if something accepts
 * connections there; otherwise it launches the server's single-source program with the running
 * JVM, records its pid in a system property for stop, and polls the port. answers only opens a TCP
 * connection, so any listener on that port counts as the server.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.madv360.madv.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Runs stubs/server on the port of server_base_url (in a Robolectric test); reuses one that answers. */
public final class StubServer {

    /**
     * System property key holding the started server's pid.
     */
    private static final String PID = "testsupport.stubserver.pid";

    public static String baseUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.server_base_url);
    }

    public static void start() throws Exception {
        int port = URI.create(baseUrl()).getPort();
        if (answers(port)) {
            return;
        }
        // Uses this JVM's java binary in single-source mode; output is merged and discarded, so
        // startup failures show only as the exception below.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/StubServer.java", String.valueOf(port), "stubs/server/data")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        System.setProperty(PID, String.valueOf(process.pid()));
        // Kills the child when the test JVM exits, so it does not outlive the run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms and gives up after 601 tries, about 60 s, or as soon as the process
        // has exited.
        for (int i = 0; !answers(port); i++) {
            if (!process.isAlive() || i > 600) {
                throw new IllegalStateException("stub server not started");
            }
            Thread.sleep(100);
        }
    }

    /** Ends the server that a test of this JVM started (a property: sandboxes differ). */
    public static void stop() {
        // Null when no test in this JVM started a server, and then nothing is stopped.
        Long pid = Long.getLong(PID);
        if (pid != null) {
            ProcessHandle.of(pid).ifPresent(p -> {
                p.destroy();
                // Waits for the process to end so the port is free for the next start.
                p.onExit().join();
            });
        }
    }

    /** A new serial (android id) for the phone, of which the server has no records. */
    public static String newSerial() {
        // nanoTime gives a new value per call, so each test gets a serial unknown to the server.
        String serial = "serial-" + System.nanoTime();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, serial);
        return serial;
    }

    /**
     * Any I/O error becomes an AssertionError, failing the calling test.
     */
    public static String get(String path) {
        try (InputStream in = new URL(baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper (its clock going on) until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Each pass sleeps 20 ms of real time for background threads and moves the looper clock 20
        // ms; after 501 failed checks, about 10 s, it fails.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 500) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
