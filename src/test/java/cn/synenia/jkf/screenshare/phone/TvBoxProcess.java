/*
 * Starts the box script as a child process and exposes its chosen port, a way to type commands
 * into it and a way to wait for its output lines. The constructor blocks until the box prints its
 * listening line, so port is always set once construction returns. A daemon-free reader thread
 * copies every output line into a queue. expect() consumes that queue, so lines it skips are gone
 * for later calls. close() destroys the process.
 */
package cn.synenia.jkf.screenshare.phone;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The TV box stand-in (stubs/tvbox/run.sh) on a free 127.0.0.1 port, for one test.
 */
public class TvBoxProcess implements AutoCloseable {
    public final int port;
    private final Process process;
    private final PrintStream typed;
    /**
     * Filled by the reader thread and consumed only by expect().
     */
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    public TvBoxProcess() throws Exception {
        // The argument 0 is passed to the script. stderr is merged so its lines reach the queue as
        // well.
        process = new ProcessBuilder("bash", "stubs/tvbox/run.sh", "0").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        new Thread(() -> {
            try {
                // When the process is destroyed the stream closes and lines() ends with
                // UncheckedIOException. Catching it lets the thread end quietly.
                reader.lines().forEach(output::add);
            } catch (UncheckedIOException ended) {
                // closed by close()
            }
        }).start();
        // The autoflush flag sends each println to the box immediately.
        typed = new PrintStream(process.getOutputStream(), true);
        port = Integer.parseInt(expect("listening 127.0.0.1:").replaceAll(".*:(\\d+) .*", "$1"));
    }

    public void type(String command) {
        typed.println(command);
    }

    /** The next output line that starts with prefix, waiting up to 10 s. */
    public String expect(String prefix) throws InterruptedException {
        // Each poll waits up to 10 s for the next line, not 10 s in total. Non-matching lines are
        // dropped.
        for (String line; (line = output.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        throw new AssertionError("the box never printed " + prefix);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
