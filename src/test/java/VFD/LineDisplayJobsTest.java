/*
 * Exercises the line display services end to end. Each test starts a StandIn process whose
 * command-line options shape its reply, opens the logical name through jpos.xml and the factory,
 * claims it, and checks the screen lines the process prints. display.expect skips lines until one
 * matches, so each expectation must come after the one before it. Status events go to the events
 * list shared through ServiceTest, and tearDown closes the service and the process.
 */
package VFD;

import static VFD.StandIn.screen;
import static jpos.JposConst.*;
import static jpos.LineDisplayConst.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import jpos.services.LineDisplayService17;

import org.junit.Test;

/**
 * One test a job, the way a point-of-sale application goes: jpos.xml, the factory, the service,
 * and the screens of the stand-in display.
 */
public class LineDisplayJobsTest extends ServiceTest {

    /**
     * The device is enabled straight after the claim because every text call below is refused on a
     * device that is only claimed.
     */
    void start(String... options) throws Exception {
        claim("HP_POLE_DISPLAY", options);
        service.setDeviceEnabled(true);
    }

    /**
     * Polls up to 50 times at 100 ms, about five seconds, until enough events have arrived, then
     * compares the whole list in order. Any extra event received by then fails the comparison.
     */
    void awaitEvents(Integer... expected) throws InterruptedException {
        for (int wait = 0; wait < 50 && events.size() < expected.length; wait++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList(expected), events);
    }

    @Test
    public void opensEachModelThroughJposXml() throws Exception {
        // Opening alone is enough for these checks, so no StandIn is started. Each name must load
        // the VFD class of the same name, report version 1007000 and report a 2 by 20 size.
        for (String name : new String[] {"HP_POLE_DISPLAY", "HPLCM200PoleDisplay", "HPLCM960PoleDisplay", "HPLM940Display", "HPPOSCCPoleDisplay"}) {
            LineDisplayService17 opened = StandIn.open(name, events);
            assertEquals("VFD." + name, opened.getClass().getName());
            assertEquals(1007000, opened.getDeviceServiceVersion());
            assertEquals(2, opened.getDeviceRows());
            assertEquals(20, opened.getDeviceColumns());
            opened.close();
        }
    }

    @Test
    public void claimPicksTheModelFromTheReply() throws Exception {
        // Each pair is the pid the process replies with and the vfdtype that claim must derive
        // from it. For example, a reply of 3524 must leave vfdtype at 220.
        String[][] replies = {{"3524", "220"}, {"0B39", "960"}, {"2303", "220"}, {"3139", "200"}, {"3239", "900"}, {"5039", "940"}};
        for (String[] reply : replies) {
            claim("HP_POLE_DISPLAY", "--pid", reply[0], "--firmware", "127100");
            assertTrue(service.getClaimed());
            assertEquals(reply[0], Integer.parseInt(reply[1]), ((DeviceService) service).vfdtype);
            // Firmware and character set are checked only for 0B39. deviceFirmversion is static,
            // so it holds the value from the latest claim.
            if (reply[0].equals("0B39")) {
                assertEquals(127100, DeviceService.deviceFirmversion);
                // CharacterSetASCIIBehavior (998) is applied on the LD960 family
                assertEquals(DISP_CS_ASCII, service.getCharacterSet());
            }
            // Closing here lets the next pair start with a new process and service.
            tearDown();
        }
    }

    @Test
    public void enablingNeedsAClaim() throws Exception {
        // The process is started without a claim so that enabling can be tried on a service that
        // is open but unclaimed.
        display = new StandIn();
        service = StandIn.open("HP_POLE_DISPLAY", events);
        assertRefused(JPOS_E_NOTCLAIMED, () -> service.setDeviceEnabled(true));
        service.claim(1000);
        service.setDeviceEnabled(true);
        assertTrue(service.getDeviceEnabled());
        service.setDeviceEnabled(false);
        assertFalse(service.getDeviceEnabled());
    }

    @Test
    public void displaysWrapsAndScrollsText() throws Exception {
        start();
        service.displayText("Hello", DISP_DT_NORMAL);
        display.expect(screen("Hello", ""));
        service.displayTextAt(1, 5, "World", DISP_DT_NORMAL);
        display.expect(screen("Hello", "     World"));
        // Column 15 leaves five columns on row 0, so wrapp fills them. The text then wraps to row
        // 1 column 0, where ing covers the first three blanks before World.
        service.displayTextAt(0, 15, "wrapping", DISP_DT_NORMAL);
        display.expect(screen("Hello          wrapp", "ing  World"));
        // The cursor sits at row 1 column 3 after ing, so 17 characters reach exactly column 19
        // and replace World.
        service.displayText("12345678901234567", DISP_DT_NORMAL);
        display.expect(screen("Hello          wrapp", "ing12345678901234567"));
        // The cursor is now past the last cell, so new text scrolls everything up one row and
        // starts on a blank bottom row.
        service.displayText("scrolled", DISP_DT_NORMAL);
        display.expect(screen("ing12345678901234567", "scrolled"));
        // With cursor update off, the cursor stays at row 1 column 8 after XY is written, so Z
        // then overwrites X.
        service.setCursorUpdate(false);
        service.displayText("XY", DISP_DT_NORMAL);
        display.expect(screen("ing12345678901234567", "scrolledXY"));
        service.displayText("Z", DISP_DT_REVERSE);
        // The reverse attribute shows in the line's trailer, and the column is still 8 because
        // cursor update is off.
        assertTrue(display.expect(screen("ing12345678901234567", "scrolledZY")).endsWith("reverse=1 blink=0"));
        assertEquals(8, service.getCursorColumn());
        display.close();
        // Once the process is gone, a write must fail with JPOS_E_FAILURE.
        assertRefused(JPOS_E_FAILURE, () -> service.displayText("lost", DISP_DT_NORMAL));
    }

    @Test
    public void blinksAtBlinkRate() throws Exception {
        start();
        // The two-screen expect below waits for a blank screen followed by the text again, and at
        // the 500 ms rate that must come at least 800 ms after the text was first seen.
        service.setBlinkRate(500);
        service.displayText("Blink", DISP_DT_BLINK);
        display.expect(screen("Blink"));
        long shown = System.currentTimeMillis();
        display.expect(screen(), screen("Blink"));
        assertTrue(System.currentTimeMillis() - shown >= 800);
        service.clearText();
        // a window destroyed in its blank phase leaves its text on the display
        service.createWindow(0, 0, 1, 10, 1, 20);
        service.setBlinkRate(500);
        // Ten characters exactly fill the one-row, ten-column window.
        service.displayText("ABCDEFGHIJ", DISP_DT_BLINK);
        display.expect(screen("ABCDEFGHIJ"), screen());
        service.destroyWindow();
        // A bare SCREEN| prefix returns the next screen line whole, so startsWith checks that the
        // text is what remains after destroyWindow.
        assertTrue(display.expect("SCREEN|").startsWith(screen("ABCDEFGHIJ")));
        // a marquee window that blinks shows its text again after the blank phase
        service.createWindow(0, 0, 1, 10, 1, 20);
        service.setBlinkRate(500);
        service.displayText("ABCDEFGHIJKLMNOPQRST", DISP_DT_BLINK);
        // A 5000 ms unit wait is longer than the five-second expect timeout, so the screens
        // checked here change only by blinking.
        service.setMarqueeUnitWait(5000);
        service.setMarqueeType(DISP_MT_LEFT);
        display.expect(screen("ABCDEFGHIJ"), screen());
        assertTrue(display.expect("SCREEN|").startsWith(screen("ABCDEFGHIJ")));
    }

    @Test
    public void clearsText() throws Exception {
        start();
        service.displayText("Hello", DISP_DT_NORMAL);
        display.expect(screen("Hello"));
        // After clearText both rows are blank, and the next text starts again at row 0 column 0.
        service.clearText();
        display.expect(screen());
        service.displayText("Again", DISP_DT_NORMAL);
        display.expect(screen("Again"));
    }

    @Test
    public void windowsShowThroughTheirViewport() throws Exception {
        start();
        service.displayText("Background", DISP_DT_NORMAL);
        // The window places a 1 by 5 viewport at row 1 column 10 over a 1 by 20 buffer, and
        // creating it makes it current as window 1.
        service.createWindow(1, 10, 1, 5, 1, 20);
        assertEquals(1, service.getCurrentWindow());
        // Only five of the eight characters fit the viewport, so row 1 shows ABCDE from column 10.
        service.displayText("ABCDEFGH", DISP_DT_NORMAL);
        display.expect(screen("Background", "          ABCDE"));
        service.setCurrentWindow(0);
        // Writing to window 0 redraws the screen from window 0's own text, which hides window 1
        // until refreshWindow(1) draws it again.
        service.displayText("!", DISP_DT_NORMAL);
        display.expect(screen("Background!", ""));
        service.refreshWindow(1);
        display.expect(screen("Background!", "          ABCDE"));
        // Destroying the current window makes window 0 current, and refreshing window 0 no longer
        // shows the destroyed window's text.
        service.destroyWindow();
        assertEquals(0, service.getCurrentWindow());
        service.refreshWindow(0);
        display.expect(screen("Background!", ""));
    }

    @Test
    public void scrollsText() throws Exception {
        start();
        service.displayText("Line one", DISP_DT_NORMAL);
        service.displayTextAt(1, 0, "Line two", DISP_DT_NORMAL);
        display.expect(screen("Line one", "Line two"));
        // Scrolling up one row drops row 0 and leaves a blank bottom row. Scrolling down then puts
        // Line two back on row 1 under a blank top row.
        service.scrollText(DISP_ST_UP, 1);
        display.expect(screen("Line two", ""));
        service.scrollText(DISP_ST_DOWN, 1);
        display.expect(screen("", "Line two"));
        // Scrolling left by 2 cuts off Li, and scrolling right by 3 adds three leading spaces.
        service.scrollText(DISP_ST_LEFT, 2);
        display.expect(screen("", "ne two"));
        service.scrollText(DISP_ST_RIGHT, 3);
        display.expect(screen("", "   ne two"));

        // In a 5-column viewport over a 20-column buffer, the view starts at column 0, scrolls
        // left 3 to column 3 (34567), then right 2 to column 1 (12345).
        service.createWindow(0, 0, 1, 5, 1, 20);
        service.displayText("0123456789", DISP_DT_NORMAL);
        display.expect(screen("01234", "   ne two"));
        service.scrollText(DISP_ST_LEFT, 3);
        display.expect(screen("34567", "   ne two"));
        service.scrollText(DISP_ST_RIGHT, 2);
        display.expect(screen("12345", "   ne two"));

        // This 1 by 20 viewport sits over a 2-row buffer. Top is padded to fill buffer row 0 and
        // Bottom lands on row 1, so scrolling up and down changes which row shows.
        service.createWindow(0, 0, 1, 20, 2, 20);
        service.displayText(String.format("%-20s", "Top") + "Bottom", DISP_DT_NORMAL);
        display.expect(screen("Top", "   ne two"));
        service.scrollText(DISP_ST_UP, 1);
        display.expect(screen("Bottom", "   ne two"));
        service.scrollText(DISP_ST_DOWN, 1);
        display.expect(screen("Top", "   ne two"));
    }

    @Test
    public void runsMarquees() throws Exception {
        start();
        service.createWindow(0, 0, 1, 10, 1, 20);
        service.displayText("ABCDEFGHIJKLMNOPQRST", DISP_DT_NORMAL);
        display.expect(screen("ABCDEFGHIJ"));
        // The waits are set before the type because setting the type starts the marquee.
        service.setMarqueeUnitWait(100);
        service.setMarqueeRepeatWait(100);
        service.setMarqueeType(DISP_MT_LEFT);
        // A left marquee first enters from the right edge with A in the last of the ten columns,
        // then steps whole pages, ABCDEFGHIJ and then KLMNOPQRST.
        display.expect(screen("         A"));
        display.expect(screen("ABCDEFGHIJ"));
        display.expect(screen("KLMNOPQRST"));
        // A right marquee enters with T, the last buffer character, in column 0.
        service.setMarqueeType(DISP_MT_RIGHT);
        display.expect(screen("T"));
        display.expect(screen("KLMNOPQRST"));
        display.expect(screen("ABCDEFGHIJ"));
        // In place format the view builds up one character per step, K then KL.
        service.setMarqueeFormat(DISP_MF_PLACE);
        display.expect(screen("K"));
        display.expect(screen("KL"));
        // Stopping the marquee shows the start of the buffer again.
        service.setMarqueeType(DISP_MT_NONE);
        display.expect(screen("ABCDEFGHIJ"));

        // The viewport is at row 1, 1 by 20, over a 3-row buffer, and each padded 20-character
        // chunk fills one buffer row.
        service.createWindow(1, 0, 1, 20, 3, 20);
        service.displayText(String.format("%-20s%-20s", "first", "second") + "third", DISP_DT_NORMAL);
        service.setMarqueeUnitWait(100);
        service.setMarqueeRepeatWait(100);
        service.setMarqueeType(DISP_MT_UP);
        // Row 0 keeps window 1's last view while this window's up marquee steps through its buffer
        // rows. The down marquee steps back toward first.
        display.expect(screen("ABCDEFGHIJ", "second"), screen("ABCDEFGHIJ", "third"));
        service.setMarqueeType(DISP_MT_DOWN);
        display.expect(screen("ABCDEFGHIJ", "second"), screen("ABCDEFGHIJ", "first"));
        service.setMarqueeType(DISP_MT_NONE);
        display.expect(screen("ABCDEFGHIJ", "first"));
    }

    @Test
    public void setsTheFourBrightnessSteps() throws Exception {
        start();
        // Each pair is a requested brightness and the step the process reports: 10 gives 1, 30
        // gives 2, 60 gives 3, and both 90 and 100 give 4.
        int[][] steps = {{10, 1}, {100, 4}, {30, 2}, {60, 3}, {90, 4}};
        for (int[] step : steps) {
            service.setDeviceBrightness(step[0]);
            // clearText makes the process print a new screen line, and that line's trailer carries
            // the brightness step.
            service.clearText();
            display.expect(screen() + "brightness=" + step[1]);
        }
    }

    @Test
    public void showsDoubleByteCharacterSets() throws Exception {
        // A 0B39 reply must report this character set list. The 3524 reply further down reports a
        // different list in a different order.
        start("--pid", "0B39");
        assertEquals("437,850,852,858,860,863,865,866,1252,1253,1255,1257", service.getCharacterSetList());
        service.setCharacterSet(932);
        service.displayText("\u65e5\u672c OK", DISP_DT_NORMAL);
        display.expect(screen("\u65e5\u672c OK"));
        // Under 932, AB at column 0 replaces both kanji. The half-width katakana then lands at
        // column 2, where the cursor stopped after AB.
        service.displayTextAt(0, 0, "AB", DISP_DT_NORMAL);
        display.expect(screen("AB OK"));
        service.displayText("\uff71", DISP_DT_NORMAL);
        display.expect(screen("AB\uff71OK"));
        // Setting 999 is accepted, but text sent in that set is refused with JPOS_E_ILLEGAL.
        service.setCharacterSet(999);
        assertRefused(JPOS_E_ILLEGAL, () -> service.displayText("x", DISP_DT_NORMAL));
        tearDown();
        start("--pid", "3524");
        assertEquals("437,858,865,866,860,863,852,1252,1253,1255,1257", service.getCharacterSetList());
    }

    @Test
    public void reportsPowerOnTheLd960Family() throws Exception {
        // On this family a DSR drop is reported as power off and its return as online while the
        // claim holds. Only an unplug ends the claim.
        claim("HPLCM960PoleDisplay", "--pid", "0B39");
        service.setPowerNotify(JPOS_PN_ENABLED);
        service.setDeviceEnabled(true);
        display.send("dsr off");
        awaitEvents(JPOS_SUE_POWER_OFF);
        display.send("dsr on");
        awaitEvents(JPOS_SUE_POWER_OFF, JPOS_SUE_POWER_ONLINE);
        assertEquals(JPOS_PS_ONLINE, service.getPowerState());
        // Unplugging adds a third power-off event, ends the claim and leaves the service in
        // JPOS_S_ERROR.
        display.send("unplug");
        awaitEvents(JPOS_SUE_POWER_OFF, JPOS_SUE_POWER_ONLINE, JPOS_SUE_POWER_OFF);
        assertFalse(service.getClaimed());
        assertEquals(JPOS_S_ERROR, service.getState());
    }

    @Test
    public void dsrDropEndsTheClaimOnTheLd220Family() throws Exception {
        // On this family the first DSR drop already ends the claim.
        claim("HP_POLE_DISPLAY", "--pid", "3524");
        service.setPowerNotify(JPOS_PN_ENABLED);
        service.setDeviceEnabled(true);
        display.send("dsr off");
        awaitEvents(JPOS_SUE_POWER_OFF);
        assertFalse(service.getClaimed());
        assertEquals(JPOS_S_ERROR, service.getState());
    }

    @Test
    public void releasesAndCloses() throws Exception {
        start();
        // A second release without a claim is refused, but claiming again on the same open service
        // works.
        service.release();
        assertFalse(service.getClaimed());
        assertRefused(JPOS_E_ILLEGAL, () -> service.release());
        service.claim(1000);
        service.setDeviceEnabled(true);
        service.displayText("Claimed again", DISP_DT_NORMAL);
        display.expect(screen("Claimed again"));
        // Close also drops the claim.
        service.close();
        assertEquals(JPOS_S_CLOSED, service.getState());
        assertFalse(service.getClaimed());
    }
}
