/*
 * Runs one line display through the JavaPOS life cycle from the command line. It resolves the
 * logical name through the service loader, connects, and opens the service with callbacks that
 * print only status updates. It then claims, enables, writes two lines, releases and closes. The
 * order matters: enabling needs a claim, and the text calls need an enabled device.
 */
package VFD;

import jpos.BaseControl;
import jpos.JposConst;
import jpos.LineDisplayConst;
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
 * Example host: plays the JavaPOS control for the logical name given as its argument, the way a
 * point-of-sale application reaches the service through jpos.xml.
 */
public class LineDisplayExample {

    public static void main(String[] args) throws Exception {
        // Without an argument the default logical name is used, and it must match a jpos.xml entry
        // like any other name.
        String logicalName = args.length > 0 ? args[0] : "HP_POLE_DISPLAY";
        JposServiceConnection connection = JposServiceLoader.findService(logicalName);
        connection.connect();
        // The cast requires that the entry's service implement LineDisplayService17, the same
        // interface the tests open through.
        LineDisplayService17 display = (LineDisplayService17) connection.getService();
        // Only status updates are printed. The other events are ignored, and getEventSource
        // returns null because no control object wraps the service here.
        display.open(logicalName, new EventCallbacks() {
            public void fireDataEvent(DataEvent e) { }
            public void fireDirectIOEvent(DirectIOEvent e) { }
            public void fireErrorEvent(ErrorEvent e) { }
            public void fireOutputCompleteEvent(OutputCompleteEvent e) { }
            public void fireStatusUpdateEvent(StatusUpdateEvent e) {
                System.out.println("StatusUpdateEvent " + e.getStatus());
            }
            public BaseControl getEventSource() { return null; }
        });
        System.out.println("open " + logicalName + ": " + display.getDeviceServiceDescription());
        // Claim waits up to 1000 ms, and claim is where the service checks the device's reply, so
        // a missing or wrong device is refused here.
        display.claim(1000);
        System.out.println("claim: " + display.getClaimed());
        display.setDeviceEnabled(true);
        System.out.println("enabled: " + display.getDeviceEnabled());
        // Each line is exactly 20 characters, one full row, so with cursor update on the second
        // call continues on the next row.
        display.displayText("Welcome to the store", LineDisplayConst.DISP_DT_NORMAL);
        display.displayText("Total:        $12.34", LineDisplayConst.DISP_DT_NORMAL);
        System.out.println("displayText: 2 lines");
        display.release();
        display.close();
        // After close the state is JPOS_S_CLOSED, which this line reports as closed.
        System.out.println("release, close: " + (display.getState() == JposConst.JPOS_S_CLOSED ? "closed" : "open"));
        connection.disconnect();
    }
}
