/*
 * Checks the refusals and limits the jobs rest on: missing or bad jpos.xml properties, replies
 * that do not match the display, calls made in the wrong state, window ranges, floors on the
 * waits, and power notify. claimWith edits the shared registry entry in place and restores it in a
 * finally block, so later tests see the original entry. ServiceTest closes the service and the
 * process after each test.
 */
package VFD;

import static jpos.JposConst.*;
import static jpos.LineDisplayConst.*;
import static org.junit.Assert.*;

import jpos.config.JposEntry;
import jpos.loader.JposServiceLoader;

import org.junit.Test;

/**
 * The rules and error paths that the jobs rest on.
 */
public class LineDisplayRulesTest extends ServiceTest {

    /** Opens and claims HP_POLE_DISPLAY with one property of its jpos.xml entry changed or, for null, removed. */
    void claimWith(String property, String value) throws Exception {
        // The entry comes from the loader's registry, so the change is seen by the open below and
        // by every later lookup until it is restored.
        JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry("HP_POLE_DISPLAY");
        Object saved = entry.getPropertyValue(property);
        try {
            if (value == null) {
                entry.removeProperty(property);
            } else {
                entry.modifyPropertyValue(property, value);
            }
            // Open and claim both run with the changed entry, and whichever one refuses, the
            // finally block still restores it.
            service = StandIn.open("HP_POLE_DISPLAY", events);
            service.claim(1000);
        } finally {
            // Removing before adding restores the saved value whether the property was modified or
            // removed above.
            entry.removeProperty(property);
            entry.addProperty(property, saved);
        }
    }

    @Test
    public void openNeedsTheDeviceSize() throws Exception {
        // With commNumberOfRows removed, the refusal comes back as JPOS_E_NOSERVICE.
        assertRefused(JPOS_E_NOSERVICE, () -> claimWith("commNumberOfRows", null));
    }

    @Test
    public void claimRefusesWhatIsNotTheDisplay() throws Exception {
        // Each row is the pid, vendor id and firmware the process replies with. Each must be
        // refused with JPOS_E_ILLEGAL and leave the port closed.
        String[][] refusals = {{"9999", "067B", "236000"}, {"2303", "1234", "236000"}, {"0B39", "067B", ""}};
        for (String[] reply : refusals) {
            display = new StandIn("--pid", reply[0], "--vid", reply[1], "--firmware", reply[2]);
            service = StandIn.open("HP_POLE_DISPLAY", events);
            assertRefused(JPOS_E_ILLEGAL, () -> service.claim(1000));
            assertFalse(service.getClaimed());
            assertFalse(((DeviceService) service).vfddisplay.isOpened());
            tearDown();
        }
        // With no pid reply, claim gives up after its 1000 ms wait with JPOS_E_TIMEOUT.
        display = new StandIn("--pid", "none");
        service = StandIn.open("HP_POLE_DISPLAY", events);
        assertRefused(JPOS_E_TIMEOUT, () -> service.claim(1000));
        tearDown();
        display = new StandIn();
        // A baudRate that is not a number is refused when claiming, and the claim does not hold.
        assertRefused(JPOS_E_ILLEGAL, () -> claimWith("baudRate", "fast"));
        assertFalse(service.getClaimed());
    }

    @Test
    public void textCallsNeedAnEnabledDevice() throws Exception {
        claim("HP_POLE_DISPLAY");
        // The device is claimed but not enabled, so every text and window call is refused with
        // JPOS_E_DISABLED.
        assertRefused(JPOS_E_DISABLED, () -> service.displayText("x", DISP_DT_NORMAL));
        assertRefused(JPOS_E_DISABLED, () -> service.displayTextAt(0, 0, "x", DISP_DT_NORMAL));
        assertRefused(JPOS_E_DISABLED, () -> service.clearText());
        assertRefused(JPOS_E_DISABLED, () -> service.scrollText(DISP_ST_LEFT, 1));
        assertRefused(JPOS_E_DISABLED, () -> service.createWindow(0, 0, 1, 5, 1, 5));
    }

    @Test
    public void textIsRefusedWhileAMarqueeRuns() throws Exception {
        claim("HP_POLE_DISPLAY");
        service.setDeviceEnabled(true);
        service.createWindow(0, 0, 1, 10, 1, 20);
        service.displayText("ABCDEFGHIJKLMNOPQRST", DISP_DT_NORMAL);
        service.setMarqueeType(DISP_MT_LEFT);
        // While the marquee runs, text, clear and scroll calls are refused. Setting the type back
        // to DISP_MT_NONE lets text through again.
        assertRefused(JPOS_E_ILLEGAL, () -> service.displayText("x", DISP_DT_NORMAL));
        assertRefused(JPOS_E_ILLEGAL, () -> service.displayTextAt(0, 0, "x", DISP_DT_NORMAL));
        assertRefused(JPOS_E_ILLEGAL, () -> service.clearText());
        assertRefused(JPOS_E_ILLEGAL, () -> service.scrollText(DISP_ST_LEFT, 1));
        service.setMarqueeType(DISP_MT_NONE);
        service.displayText("x", DISP_DT_NORMAL);
    }

    @Test
    public void createWindowChecksRangesAndItsLimit() throws Exception {
        claim("HP_POLE_DISPLAY");
        service.setDeviceEnabled(true);
        // Refused in order: a negative viewport row, a zero viewport height, viewport rows past
        // the two device rows, a window narrower than its viewport, and a 2 by 20 viewport over a
        // 4 by 40 window.
        assertRefused(JPOS_E_ILLEGAL, () -> service.createWindow(-1, 0, 1, 5, 1, 5));
        assertRefused(JPOS_E_ILLEGAL, () -> service.createWindow(0, 0, 0, 5, 1, 5));
        assertRefused(JPOS_E_ILLEGAL, () -> service.createWindow(1, 0, 2, 5, 2, 5));
        assertRefused(JPOS_E_ILLEGAL, () -> service.createWindow(0, 0, 1, 5, 1, 4));
        assertRefused(JPOS_E_ILLEGAL, () -> service.createWindow(0, 0, 2, 20, 4, 40));
        // Windows 1 to 4 are accepted and each becomes current in turn, so a fifth one is refused.
        for (int window = 1; window < 5; window++) {
            service.createWindow(0, 0, 1, 5, 1, 5);
        }
        assertEquals(4, service.getCurrentWindow());
        assertRefused(JPOS_E_ILLEGAL, () -> service.createWindow(0, 0, 1, 5, 1, 5));
    }

    @Test
    public void windowZeroKeepsItsPlace() throws Exception {
        claim("HP_POLE_DISPLAY");
        service.setDeviceEnabled(true);
        // Window 0 cannot be destroyed, and it takes neither a marquee type nor the place format.
        assertRefused(JPOS_E_ILLEGAL, () -> service.destroyWindow());
        assertRefused(JPOS_E_ILLEGAL, () -> service.setMarqueeType(DISP_MT_LEFT));
        assertRefused(JPOS_E_ILLEGAL, () -> service.setMarqueeType(DISP_MT_UP));
        assertRefused(JPOS_E_ILLEGAL, () -> service.setMarqueeFormat(DISP_MF_PLACE));
    }

    @Test
    public void shortWaitsBecomeOneHundred() throws Exception {
        claim("HP_POLE_DISPLAY");
        // Waits below 100 ms, including zero, read back as 100, and only a negative wait is
        // refused.
        service.setMarqueeUnitWait(30);
        service.setMarqueeRepeatWait(0);
        service.setBlinkRate(50);
        assertEquals(100, service.getMarqueeUnitWait());
        assertEquals(100, service.getMarqueeRepeatWait());
        assertEquals(100, service.getBlinkRate());
        assertRefused(JPOS_E_ILLEGAL, () -> service.setMarqueeUnitWait(-1));
    }

    @Test
    public void scrollingDownMovesEveryRow() throws Exception {
        // The process and the entry are both set to three rows so that the service and the printed
        // screen agree on the size.
        display = new StandIn("--rows", "3");
        claimWith("commNumberOfRows", "3");
        service.setDeviceEnabled(true);
        // Each padded chunk fills one row, so scrolling down one row must move all three, leaving
        // row 0 blank and dropping Row three.
        service.displayText(String.format("%-20s%-20s%s", "Row one", "Row two", "Row three"), DISP_DT_NORMAL);
        service.scrollText(DISP_ST_DOWN, 1);
        display.expect(String.format("SCREEN|%20s|%-20s|%-20s|", "", "Row one", "Row two"));
    }

    @Test
    public void powerNotifyChangesOnlyWhileDisabled() throws Exception {
        claim("HP_POLE_DISPLAY");
        service.setDeviceEnabled(true);
        // Power notify is refused while the device is enabled and keeps its disabled value.
        assertRefused(JPOS_E_ILLEGAL, () -> service.setPowerNotify(JPOS_PN_ENABLED));
        assertEquals(JPOS_PN_DISABLED, service.getPowerNotify());
    }
}
