package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.madv360.madv.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Runs the stub server (stubs/server/StubServer.java with its data folder) as a separate process
 * on the port of R.string.server_base_url. Call from inside a Robolectric test (it reads the
 * resource). start() reuses a server that already answers; stop() ends the one this JVM started.
 */
public final class StubServer {

    private static final String PID = "testsupport.stubserver.pid";

    private StubServer() {
    }

    public static String baseUrl() {
        return RuntimeEnvironment.getApplication().getString(R.string.server_base_url);
    }

    public static void start() throws Exception {
        int port = URI.create(baseUrl()).getPort();
        if (answers(port)) {
            return;
        }
        File dir = new File(System.getProperty("basedir", "."));
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StubServer.java", String.valueOf(port), "stubs/server/data")
                .directory(dir).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        System.setProperty(PID, String.valueOf(process.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 60_000;
        while (!answers(port)) {
            if (!process.isAlive() || System.currentTimeMillis() > end) {
                throw new IllegalStateException("the stub server did not start");
            }
            Thread.sleep(100);
        }
    }

    public static void stop() {
        String pid = System.clearProperty(PID);
        if (pid != null) {
            ProcessHandle.of(Long.parseLong(pid)).ifPresent(p -> {
                p.destroy();
                p.onExit().join();
            });
        }
    }

    /** GET of a path below the base URL, e.g. "api/privacy/status?serial=x". */
    public static String get(String path) throws IOException {
        try (InputStream in = new URL(baseUrl() + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the main looper, its clock going on, until the condition holds (background work posts to it). */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(20);
        }
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
