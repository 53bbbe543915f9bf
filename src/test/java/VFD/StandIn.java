package VFD;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jpos.BaseControl;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceConnection;
import jpos.loader.JposServiceLoader;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

/**
 * Test helper: runs the stand-in display (stubs/vfd_display.py) on the port that jpos.xml names,
 * reads the screens it prints, and opens services the way the JavaPOS control does.
 */
class StandIn implements AutoCloseable {

    private final Process process;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

    StandIn(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/vfd_display.py"));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // the stand-in has ended
            }
        });
        reader.setDaemon(true);
        reader.start();
        expect("READY");
    }

    /** The start of the line the stand-in prints for a screen with these rows. */
    static String screen(String... rows) {
        StringBuilder line = new StringBuilder("SCREEN|");
        for (int row = 0; row < 2; row++) {
            line.append(String.format("%-20s|", row < rows.length ? rows[row] : ""));
        }
        return line.toString();
    }

    /** Skips lines until one starts with the text and returns it. */
    String expect(String start) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        for (String line; (line = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (line.startsWith(start)) {
                return line;
            }
        }
        throw new AssertionError("the display never showed: " + start);
    }

    /** Skips screens until one that starts with first is followed by one that starts with then. */
    void expect(String first, String then) throws InterruptedException {
        String previous = "";
        for (int count = 0; count < 100; count++) {
            String line = expect("SCREEN|");
            if (previous.startsWith(first) && line.startsWith(then)) {
                return;
            }
            previous = line;
        }
        throw new AssertionError("the display never showed " + then + " after " + first);
    }

    void send(String line) throws Exception {
        OutputStream in = process.getOutputStream();
        in.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        expect(line.equals("unplug") ? "UNPLUGGED" : "DSR");
    }

    public void close() throws Exception {
        process.destroy();
        process.waitFor();
    }

    /** Finds the logical name in jpos.xml, connects and opens the service; status events go to the list. */
    static LineDisplayService17 open(String logicalName, final List<Integer> events) throws Exception {
        JposServiceConnection connection = JposServiceLoader.findService(logicalName);
        connection.connect();
        LineDisplayService17 service = (LineDisplayService17) connection.getService();
        service.open(logicalName, new EventCallbacks() {
            public void fireDataEvent(DataEvent e) { }
            public void fireDirectIOEvent(DirectIOEvent e) { }
            public void fireErrorEvent(ErrorEvent e) { }
            public void fireOutputCompleteEvent(OutputCompleteEvent e) { }
            public void fireStatusUpdateEvent(StatusUpdateEvent e) {
                events.add(e.getStatus());
            }
            public BaseControl getEventSource() {
                return null;
            }
        });
        return service;
    }
}
