package cn.synenia.jkf.screenshare.phone;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The TV box stand-in (stubs/tvbox, compiled to target/tvbox) on a free 127.0.0.1 port, for one test.
 */
public class TvBoxProcess implements AutoCloseable {
    public final int port;
    private final Process process;
    private final PrintStream typed;
    private final BlockingQueue<String> output = new LinkedBlockingQueue<>();

    public TvBoxProcess() throws Exception {
        String java = System.getProperty("java.home") + "/bin/";
        List<String> javac = new ArrayList<>(List.of(java + "javac", "-d", "target/tvbox"));
        for (File source : new File("stubs/tvbox").listFiles((dir, name) -> name.endsWith(".java"))) {
            javac.add(source.getPath());
        }
        assertEquals(0, new ProcessBuilder(javac).inheritIO().start().waitFor());
        process = new ProcessBuilder(java + "java", "-cp", "target/tvbox", "TvBox", "0").redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        new Thread(() -> reader.lines().forEach(output::add)).start();
        typed = new PrintStream(process.getOutputStream(), true);
        port = Integer.parseInt(expect("listening 127.0.0.1:").replaceAll(".*:(\\d+) .*", "$1"));
    }

    public void type(String command) {
        typed.println(command);
    }

    /** The next output line that starts with prefix, waiting up to 10 s. */
    public String expect(String prefix) throws InterruptedException {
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
