package VFD;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import jpos.JposException;
import jpos.services.LineDisplayService17;

import org.junit.After;

/**
 * Test helper: the stand-in display and the service that a test claims on it; both are closed
 * after each test.
 */
abstract class ServiceTest {

    StandIn display;
    LineDisplayService17 service;
    final List<Integer> events = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.close();
        }
        if (display != null) {
            display.close();
        }
    }

    interface Call {
        void run() throws Exception;
    }

    static void assertRefused(int errorCode, Call call) throws Exception {
        try {
            call.run();
            fail("not refused");
        } catch (JposException e) {
            assertEquals(errorCode, e.getErrorCode());
        }
    }

    /** Starts the stand-in with the options, then opens and claims the logical name. */
    void claim(String logicalName, String... options) throws Exception {
        display = new StandIn(options);
        service = StandIn.open(logicalName, events);
        service.claim(1000);
    }
}
