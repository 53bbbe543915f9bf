/*
 * Draws a window of character and attribute bytes into a rectangular viewport of a VFD line
 * display and sends frames over a serial port, with optional blink and marquee effects. Every
 * frame builder walks all device cells in row-major order, keeping an index into the shared
 * device-sized buffer outdata, and writes only the cells inside the viewport, so cells outside it
 * keep whatever else was put there. Marquee and blink each run as a chain of TimerTasks on their
 * own Timer: a tick locks the window, checks that its Timer is still current, builds a frame,
 * sends it through outputdata and schedules the next tick. The blinkblack flag links the two
 * effects. outdata and vfddisplay are used without null checks, so setoutdata and Setcommport come
 * before any frame is built or sent.
 */
package VFD;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jpos.LineDisplayConst;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Viewport geometry is fixed at construction; the cursor, marquee, blink and scroll settings are
 * package-private fields that are read when an effect starts or ticks.
 */
class window {
    /**
     * startRow and startColumn place the viewport's top-left cell on the device, ViewRow by
     * ViewColumn is the viewport size, and windowRow by windowColumn is the size of data; the
     * builders index data with viewport coordinates, so ViewRow must not exceed windowRow nor
     * ViewColumn exceed windowColumn.
     */
    final int startRow, startColumn, ViewRow, ViewColumn, windowRow, windowColumn;
    /**
     * Two planes of the same shape: data[0] holds character bytes and data[1] their attribute
     * bytes, both indexed [row][column] in window coordinates.
     */
    byte[][][] data;
    int CursorColumn, CursorRow;
    boolean CursorUpdate;// Display: True if display follows CursorCur
    int CursorType;// Cursor type, 0 by default
    int MarqueeType;// 0 = marquee off, 1 = up,2 = down, 3 = left, 4 = right
    int MarqueeFormat;// 0 = wrap, 1 = lock
    /**
     * Millisecond delays given to Timer.schedule: MarqueeUnitWait comes before the first tick and
     * between steps, MarqueeRepeatWait after a tick that completes a cycle.
     */
    int MarqueeUnitWait;
    int MarqueeRepeatWait;
    int InterCharacterWait;
    /**
     * Window offset that setdata adds when copying into the viewport; scrollrow + ViewRow must not
     * exceed windowRow, nor scrollcol + ViewColumn exceed windowColumn, or the copy reads past the
     * end of data.
     */
    int scrollrow,scrollcol;
    private SerialPort vfddisplay;
    /**
     * Delay in milliseconds of each blink phase, so one visible phase plus one blank phase takes
     * two BlinkRate delays.
     */
    int BlinkRate;
    /**
     * Size of the whole display; builders write outdata at index row * DeviceColumns + column, so
     * each plane of outdata needs at least DeviceRows * DeviceColumns entries.
     */
    int DeviceRows, DeviceColumns;
    /**
     * blinkt and marqueet are non-null while their effect runs; every task captures the Timer
     * current when it was built and does nothing once the field points elsewhere.
     */
    private Timer blinkt;
    private Timer marqueet;
    /**
     * Set while the effect runs; marqueeflag also tells the blink tasks that outdata holds a
     * marquee frame rather than one rebuilt from data.
     */
    boolean blinkflag;
    boolean marqueeflag;
    /**
     * Device-sized output frame, [0] characters and [1] attributes; setoutdata stores the caller's
     * array itself, so every holder of that array shares each write.
     */
    private byte[][] outdata;
    /**
     * Static, so one switch shared by every window and every task; it gates the console traces.
     */
    private static boolean Debug;
    /**
     * Marquee step counters, counted down once per tick and reset when a cycle ends; their start
     * and end values depend on the direction.
     */
    private int marqueeCol;
    private int marqueeRow;
    /**
     * True from a blank blink phase until the next data phase or blinkstop.
     */
    private boolean blinkblack;
    /**
     * In the lock format, how many viewport columns or rows are still hidden while the text is
     * being placed; counts down from ViewColumn - 1 or ViewRow - 1 to -1.
     */
    private int tempviewcol;
    private int tempviewrow;
    boolean chrowflag;
    /**
     * Selects the send format used by outputdata.
     */
    private boolean compoundflag;

    /**
     * Row and Column are the viewport origin on the device, height and width its size,
     * windowheight and windowwidth the size of data, and DeviceRow and DeviceColumn the size of
     * the display.
     */
    public window(int Row, int Column, int height, int width, int windowheight, int windowwidth,
                  int DeviceRow, int DeviceColumn) {
        this.startRow = Row;
        this.startColumn = Column;
        this.ViewRow = height;
        this.ViewColumn = width;
        this.windowRow = windowheight;
        this.windowColumn = windowwidth;
        this.CursorColumn = this.startColumn;// Cursor Set to Viewport position 1
        this.CursorRow = this.startRow;
        this.CursorUpdate = true;// Display: True if display follows CursorCur
        this.CursorType = 0;
        // The marquee starts off in the walk format, with 300 ms waits and a 300 ms blink rate.
        this.MarqueeType = LineDisplayConst.DISP_MT_NONE;
        this.MarqueeFormat = LineDisplayConst.DISP_MF_WALK;
        this.MarqueeUnitWait = 300;
        this.MarqueeRepeatWait = 300;
        this.InterCharacterWait = 0;
        this.scrollrow = 0;
        this.scrollcol = 0;
        this.BlinkRate = 300;
        this.DeviceRows = DeviceRow;
        this.DeviceColumns = DeviceColumn;
        this.blinkflag = false;
        this.marqueeflag = false;
        // Resets the shared static switch for all windows, not only this one.
        Debug = false;
        this.blinkblack = false;
        data = new byte[2][windowRow][windowColumn];
        for (int i = 0; i < windowRow; i++) {
            for (int j = 0; j < windowColumn; j++) {
                data[0][i][j] = 0x20;// fill the window with blanks, no attribute
                data[1][i][j] = 0x00;
            }
        }
        this.chrowflag =false;
    }

    /**
     * Windows given the same array compose one frame together, each writing only its own viewport
     * cells.
     */
    public void setoutdata(byte[][] outdata) {
        this.outdata = outdata;
    }

    /**
     * Picks the step counter's start value for MarqueeType and schedules the first tick after
     * MarqueeUnitWait; any other type, DISP_MT_NONE included, leaves the flag and the Timer
     * untouched. Each direction takes as many ticks per cycle as the window is long in that
     * direction: up steps marqueeRow through 2, 1, 0, -1, -2 for ViewRow 2 and windowRow 5,
     * reaching ViewRow - windowRow = -3 after 5 ticks.
     */
    public synchronized void marqueestart() {
        switch (this.MarqueeType) {
            case LineDisplayConst.DISP_MT_UP:
                marqueeflag = true;
                this.marqueeRow = this.ViewRow;
                this.tempviewrow = this.ViewRow - 1;
                // marqueet is assigned before the task is built because the task captures it;
                // built first, the task would hold the old Timer or null and stop at its first
                // check.
                marqueet = new Timer();// set up a new Timer for marquee task
                marqueet.schedule(new marqueeupTask(this), this.MarqueeUnitWait);
                break;
            case LineDisplayConst.DISP_MT_DOWN:
                marqueeflag = true;
                // Down counts marqueeRow from windowRow - 1 to -1, and right counts marqueeCol
                // from windowColumn - 1 to -1, the index of the first window row or column shown.
                this.marqueeRow = this.windowRow - 1;
                this.tempviewrow = this.ViewRow - 1;
                marqueet = new Timer();// set up a new Timer for marquee task
                marqueet.schedule(new marqueedownTask(this), this.MarqueeUnitWait);
                break;
            case LineDisplayConst.DISP_MT_LEFT:
                marqueeflag = true;
                // Left counts marqueeCol from ViewColumn down to ViewColumn - windowColumn, the
                // column form of the up direction.
                this.marqueeCol = this.ViewColumn;
                this.tempviewcol = this.ViewColumn - 1;
                marqueet = new Timer();// set up a new Timer for marquee task
                marqueet.schedule(new marqueeleftTask(this), this.MarqueeUnitWait);
                break;
            case LineDisplayConst.DISP_MT_RIGHT:
                marqueeflag = true;
                this.marqueeCol = this.windowColumn - 1;
                this.tempviewcol = this.ViewColumn - 1;
                marqueet = new Timer();// set up a new Timer for marquee task
                marqueet.schedule(new marqueerightTask(this), this.MarqueeUnitWait);
                break;
            default:
                break;
        }
    }

    /**
     * One tick of the upward marquee; content enters at the bottom of the viewport and moves up
     * one row per tick.
     */
    static class marqueeupTask extends TimerTask {
        final window outer;
        final Timer timer;

        marqueeupTask(window w) {
            outer = w;
            timer = w.marqueet;
        }

        public void run() {
            // Holding the window lock keeps this tick from interleaving with blink ticks,
            // marqueestop or blinkstop, which all lock the same object.
            synchronized (outer) {
                if (outer.marqueet != timer) return;
                if (Debug) System.out.println("marquee thread Start");
                if (outer.marqueeRow == outer.ViewRow - outer.windowRow) {// marquee finished reset the number of display rows
                    outer.marqueeRow = outer.ViewRow;
                }
                // Lock (place) format: the viewport is blanked at the start of a cycle, the text
                // is placed one more row per tick until the whole viewport shows, and then it
                // scrolls like the wrap format.
                if (outer.MarqueeFormat == LineDisplayConst.DISP_MF_PLACE) {// Marquee Lock type
                    if (outer.marqueeRow == outer.ViewRow) {
                        outer.blackdata();
                    }
                    // Sends the frame as it stands before this tick's step, which on the first
                    // tick of a cycle is the blanked viewport, so each lock-format tick sends
                    // twice.
                    try {
                        if (!outer.blinkblack) {
                            outer.outputdata();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Placing phase: with ViewRow 2, the first tick copies ViewRow - 1 = 1 window
                    // row into the top viewport row and the second copies 2 rows, after which
                    // tempviewrow is -1 and scrolling starts with marqueeRow at 0.
                    if (outer.tempviewrow >= 0) {
                        outer.setmarqueedata(0, outer.tempviewrow, 0, 0);
                        outer.tempviewrow--;
                        outer.marqueeRow--;
                        try {
                            if (!outer.blinkblack) {
                                outer.outputdata();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (Debug) System.out.println("marquee set data");
                        outer.setmarqueeupdata();
                        if (Debug) System.out.println("marquee row --");
                        outer.marqueeRow--;
                        try {
                            if (!outer.blinkblack) {
                                outer.outputdata();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {// Marquee wrap type
                    if (Debug) System.out.println("marquee set data");
                    outer.setmarqueeupdata();
                    if (Debug) System.out.println("marquee row --");
                    outer.marqueeRow--;
                    try {
                        if (!outer.blinkblack) {
                            outer.outputdata();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // End of a cycle after windowRow ticks: both counters return to their start
                // values, so the next lock-format cycle again begins with a blank viewport.
                if (outer.marqueeRow == outer.ViewRow - outer.windowRow) {// marquee finished reset the number of display rows
                    outer.marqueeRow = outer.ViewRow;
                    outer.tempviewrow = outer.ViewRow - 1;
                    // Each task schedules the next one on the Timer it ran on. A tick whose Timer
                    // is no longer marqueet returns at its start, which ends the chain. After a full
                    // cycle the pause is MarqueeRepeatWait, otherwise MarqueeUnitWait.
                    timer.schedule(new marqueeupTask(outer), outer.MarqueeRepeatWait);
                    if (Debug) System.out.println("Marquee Repeat");
                } else {
                    timer.schedule(new marqueeupTask(outer), outer.MarqueeUnitWait);
                    if (Debug) System.out.println("Marquee row:" + outer.marqueeRow);
                }
            }
        }
    }

    /**
     * One tick of the downward marquee; the viewport shows window rows from marqueeRow onward, so
     * content enters at the top and the last window row is seen first.
     */
    static class marqueedownTask extends TimerTask {
        final window outer;
        final Timer timer;

        marqueedownTask(window w) {
            outer = w;
            timer = w.marqueet;
        }

        public void run() {
            synchronized (outer) {
                if (outer.marqueet != timer) return;
                if (Debug) System.out.println("marquee thread Start");
                if (outer.marqueeRow < 0) {// marquee finished reset the number of display rows
                    outer.marqueeRow = outer.windowRow - 1;
                }
                if (outer.MarqueeFormat == LineDisplayConst.DISP_MF_PLACE) {// Marquee Lock type
                    // Blanks only at the start of a cycle, while marqueeRow still holds its start
                    // value windowRow - 1.
                    if (outer.marqueeRow == outer.windowRow - 1) {
                        outer.blackdata();
                    }
                    try {
                        if (!outer.blinkblack) {
                            outer.outputdata();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    // Placing from the bottom of the window: with windowRow 5 and ViewRow 2 the
                    // shift is 3, so the first tick shows window row 3 in the top viewport row and
                    // the second shows rows 3 and 4; marqueeRow is then 2 and scrolling continues
                    // from there.
                    if (outer.tempviewrow >= 0) {
                        outer.setmarqueedata(0, outer.tempviewrow, 0, outer.windowRow - outer.ViewRow);
                        outer.tempviewrow--;
                        outer.marqueeRow--;
                        try {
                            if (!outer.blinkblack) {
                                outer.outputdata();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (Debug) System.out.println("marquee set data");
                        outer.setmarqueedowndata();
                        if (Debug) System.out.println("marquee:" + outer.marqueeRow);
                        outer.marqueeRow--;
                        try {
                            if (!outer.blinkblack) {
                                outer.outputdata();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {// Marquee wrap type
                    if (Debug) System.out.println("marquee set data");
                    outer.setmarqueedowndata();
                    if (Debug) System.out.println("marquee:" + outer.marqueeRow);
                    outer.marqueeRow--;
                    try {
                        if (!outer.blinkblack) {
                            outer.outputdata();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // The cycle ends once the counter passes row 0, after windowRow ticks.
                if (outer.marqueeRow < 0) {// marquee finished reset the number of display rows
                    outer.marqueeRow = outer.windowRow - 1;
                    outer.tempviewrow = outer.ViewRow - 1;
                    timer.schedule(new marqueedownTask(outer), outer.MarqueeRepeatWait);
                } else {
                    timer.schedule(new marqueedownTask(outer), outer.MarqueeUnitWait);
                }
            }
        }
    }

    /**
     * One tick of the leftward marquee; content enters at the right of the viewport and moves left
     * one column per tick, the column form of the upward task.
     */
    static class marqueeleftTask extends TimerTask {
        final window outer;
        final Timer timer;

        marqueeleftTask(window w) {
            outer = w;
            timer = w.marqueet;
        }

        public void run() {
            synchronized (outer) {
                if (outer.marqueet != timer) return;
                if (Debug) System.out.println("marquee thread Start");
                if (outer.MarqueeFormat == LineDisplayConst.DISP_MF_PLACE) {// Marquee Lock type
                    if (outer.marqueeCol == outer.ViewColumn) {// reset window data, black the ViewPort
                        outer.blackdata();
                    }
                    try {
                        if (!outer.blinkblack) {// output black data to vfd device
                            outer.outputdata();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    if (outer.tempviewcol >= 0) {// added the temporary column to marquee column
                        // With ViewColumn 3, placing copies 1, then 2, then 3 window columns into
                        // the left of the viewport, each starting at window column 0; marqueeCol
                        // then stands at 0 and scrolling begins.
                        outer.setmarqueedata(outer.tempviewcol, 0, 0, 0);
                        outer.tempviewcol--;
                        outer.marqueeCol--;
                        try {
                            if (!outer.blinkblack) {
                                outer.outputdata();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (Debug) System.out.println("marquee set data");
                        outer.setmarqueeleftdata();
                        if (Debug) System.out.println("marquee col --");
                        outer.marqueeCol--;
                        try {
                            if (!outer.blinkblack) {
                                outer.outputdata();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {// Marquee wrap type
                    if (Debug) System.out.println("marquee set data");
                    outer.setmarqueeleftdata();
                    if (Debug) System.out.println("marquee col --");
                    outer.marqueeCol--;
                    try {
                        if (!outer.blinkblack) {
                            outer.outputdata();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outer.marqueeCol == outer.ViewColumn - outer.windowColumn) {// marquee finished reset the number of display columns
                    outer.marqueeCol = outer.ViewColumn;
                    outer.tempviewcol = outer.ViewColumn - 1;
                    timer.schedule(new marqueeleftTask(outer), outer.MarqueeRepeatWait);
                } else {
                    timer.schedule(new marqueeleftTask(outer), outer.MarqueeUnitWait);
                }
            }
        }

    }

    /**
     * One tick of the rightward marquee; the viewport shows window columns from marqueeCol onward,
     * so content enters at the left and the last window column is seen first.
     */
    static class marqueerightTask extends TimerTask {
        final window outer;
        final Timer timer;

        marqueerightTask(window w) {
            outer = w;
            timer = w.marqueet;
        }

        public void run() {
            synchronized (outer) {
                if (outer.marqueet != timer) return;
                if (Debug) System.out.println("marquee thread Start");
                if (outer.MarqueeFormat == LineDisplayConst.DISP_MF_PLACE) {// Marquee Lock type
                    if (outer.marqueeCol == outer.windowColumn - 1) {// reset window data, black the ViewPort
                        outer.blackdata();
                    }
                    try {
                        if (!outer.blinkblack) {// output black data to vfd device
                            outer.outputdata();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                    if (outer.tempviewcol >= 0) {// added the temporary column to marquee column
                        // Places from the right end of data: with windowColumn 5 and ViewColumn 3
                        // the shift is 2, so the ticks show window column 2, then 2 to 3, then 2
                        // to 4, leaving marqueeCol at 1.
                        outer.setmarqueedata(outer.tempviewcol, 0, outer.windowColumn - outer.ViewColumn, 0);
                        outer.tempviewcol--;
                        outer.marqueeCol--;
                        try {
                            if (!outer.blinkblack) {
                                outer.outputdata();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (Debug) System.out.println("marquee set data");
                        outer.setmarqueerightdata();
                        if (Debug) System.out.println("marquee:" + outer.marqueeCol);
                        outer.marqueeCol--;
                        try {
                            if (!outer.blinkblack) {
                                outer.outputdata();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {// Marquee wrap type
                    if (Debug) System.out.println("marquee set data");
                    outer.setmarqueerightdata();
                    if (Debug) System.out.println("marquee:" + outer.marqueeCol);
                    outer.marqueeCol--;
                    try {
                        if (!outer.blinkblack) {
                            outer.outputdata();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (outer.marqueeCol < 0) {// marquee finished reset the number of display columns
                    outer.marqueeCol = outer.windowColumn - 1;
                    outer.tempviewcol = outer.ViewColumn - 1;
                    timer.schedule(new marqueerightTask(outer), outer.MarqueeRepeatWait);
                } else {
                    timer.schedule(new marqueerightTask(outer), outer.MarqueeUnitWait);
                }
            }
        }
    }

    /**
     * Call only after marqueestart has created the timer, because marqueet is used here without a
     * check. A running tick holds the window, so this waits for it; a later tick of the stopped
     * Timer sees that it is no longer marqueet and neither sends nor reschedules.
     */
    public synchronized void marqueestop() {// interrupt marquee thread
        marqueet.cancel();
        marqueet = null;
        // Clearing the flag makes the next blink data phase rebuild the viewport from data instead
        // of resending the last marquee frame.
        marqueeflag = false;
        if (Debug) System.out.println("marquee thread is interrupt");
    }

    // marquee viewport to shift left,
    private void setmarqueeleftdata() {
        // Builds one scrolled frame from marqueeCol. For marqueeCol > 0, window column c lands at
        // viewport column c + marqueeCol - 1, leaving the first marqueeCol - 1 columns blank; for
        // marqueeCol <= 0, viewport column c shows window column c + 1 - marqueeCol. With
        // ViewColumn 3 and windowColumn 5 the ticks show column 0 at viewport column 2, then
        // columns 0-1 from viewport column 1, then 0-2, 1-3 and 2-4.
        int StartRow, StartColumn, vRow, vColumn, outRow, outColumn, index;
        StartRow = this.startRow;
        StartColumn = this.startColumn;
        vRow = this.ViewRow;
        vColumn = this.ViewColumn;
        index = 0;
        byte[][][] marqueedata;
        // Scratch frame in viewport coordinates, sized with windowColumn extra columns for the
        // shifted writes; cells never written stay 0 and go out as blanks.
        marqueedata = new byte[2][this.DeviceRows][this.DeviceColumns + this.windowColumn];
        for (outRow = 0; outRow < this.DeviceRows; outRow++) {
            for (outColumn = 0; outColumn < this.DeviceColumns; outColumn++) {
                if ((outColumn >= StartColumn) && (outColumn < StartColumn + vColumn)
                        && (outRow >= StartRow) && (outRow < StartRow + vRow)) {
                    // Whether a cell is copied depends on the character at its own unshifted
                    // window position; a zero there makes that viewport cell a blank.
                    if (this.data[0][outRow - StartRow][outColumn - StartColumn] != 0) {
                        if (marqueeCol <= 0) {
                            marqueedata[0][outRow - StartRow][outColumn - StartColumn] = this.data[0][outRow - StartRow][outColumn - StartColumn - (marqueeCol - 1)];
                            marqueedata[1][outRow - StartRow][outColumn - StartColumn] = this.data[1][outRow - StartRow][outColumn - StartColumn - (marqueeCol - 1)];
                        } else {
                            marqueedata[0][outRow - StartRow][outColumn + marqueeCol - 1 - StartColumn] = this.data[0][outRow - StartRow][outColumn - StartColumn];
                            marqueedata[1][outRow - StartRow][outColumn + marqueeCol - 1 - StartColumn] = this.data[1][outRow - StartRow][outColumn - StartColumn];
                        }
                    } else {
                        marqueedata[0][outRow - StartRow][outColumn - StartColumn] = 0x20;
                        marqueedata[1][outRow - StartRow][outColumn - StartColumn] = 0x00;
                    }
                    // During a blank blink phase only the scratch frame is built, and outdata
                    // keeps its blanks.
                    if (!blinkblack) {
                        if (marqueedata[0][outRow - StartRow][outColumn - StartColumn] != 0) {
                            this.outdata[0][index] = marqueedata[0][outRow - StartRow][outColumn - StartColumn];
                            this.outdata[1][index] = marqueedata[1][outRow - StartRow][outColumn - StartColumn];
                        } else {
                            this.outdata[0][index] = 0x20;
                            this.outdata[1][index] = 0x00;
                        }
                    }
                    index = index + 1;
                } else {
                    index = index + 1;
                }
            }
        }
        if (Debug) System.out.println("index: " + index);
    }

    // marquee viewport to shift up
    private void setmarqueeupdata() {
        // Row form of setmarqueeleftdata: for marqueeRow > 0, window row r lands at viewport row r
        // + marqueeRow - 1; otherwise viewport row r shows window row r + 1 - marqueeRow. With
        // ViewRow 2 and windowRow 5 the viewport shows a blank over row 0, then rows 0-1, 1-2, 2-3
        // and 3-4; the last row read, windowRow - 1, comes just before the counter ends the cycle.
        int StartRow, StartColumn, vRow, vColumn, outRow, outColumn, index;
        StartRow = this.startRow;
        StartColumn = this.startColumn;
        vRow = this.ViewRow;
        vColumn = this.ViewColumn;
        index = 0;
        byte[][][] marqueedata;
        marqueedata = new byte[2][this.DeviceRows + this.windowRow][this.DeviceColumns];
        for (outRow = 0; outRow < this.DeviceRows; outRow++) {
            for (outColumn = 0; outColumn < this.DeviceColumns; outColumn++) {
                if ((outColumn >= StartColumn) && (outColumn < StartColumn + vColumn)
                        && (outRow >= StartRow) && (outRow < StartRow + vRow)) {
                    if (this.data[0][outRow - StartRow][outColumn - StartColumn] != 0) {
                        if (marqueeRow <= 0) {
                            marqueedata[0][outRow - StartRow][outColumn - StartColumn] = this.data[0][outRow - StartRow - (marqueeRow - 1)][outColumn - StartColumn];
                            marqueedata[1][outRow - StartRow][outColumn - StartColumn] = this.data[1][outRow - StartRow - (marqueeRow - 1)][outColumn - StartColumn];
                        } else {
                            marqueedata[0][outRow + marqueeRow - 1 - StartRow][outColumn - StartColumn] = this.data[0][outRow - StartRow][outColumn - StartColumn];
                            marqueedata[1][outRow + marqueeRow - 1 - StartRow][outColumn - StartColumn] = this.data[1][outRow - StartRow][outColumn - StartColumn];
                        }
                    } else {
                        marqueedata[0][outRow - StartRow][outColumn - StartColumn] = 0x20;
                        marqueedata[1][outRow - StartRow][outColumn - StartColumn] = 0x00;
                    }
                    if (!blinkblack) {
                        if (marqueedata[0][outRow - StartRow][outColumn - StartColumn] != 0) {
                            this.outdata[0][index] = marqueedata[0][outRow - StartRow][outColumn - StartColumn];
                            this.outdata[1][index] = marqueedata[1][outRow - StartRow][outColumn - StartColumn];
                        } else {
                            this.outdata[0][index] = 0x20;
                            this.outdata[1][index] = 0x00;
                        }
                    }
                    index = index + 1;
                } else {
                    index = index + 1;
                }
            }
        }
        if (Debug) System.out.println("index: " + index);
    }

    // marquee viewport to shift right,
    private void setmarqueerightdata() {
        // The loops run shifted by marqueeCol, so the local column outColumn - StartColumn is c +
        // marqueeCol for viewport column c, while index still steps through device cells from 0.
        // Viewport column c shows window column c + marqueeCol, or a blank past the window's last
        // column: with windowColumn 5, ViewColumn 3 and marqueeCol 4 it shows column 4 and then
        // two blanks.
        int StartRow, StartColumn, vRow, vColumn, outRow, outColumn, index;
        StartRow = this.startRow;
        StartColumn = this.startColumn;
        vRow = this.ViewRow;
        vColumn = this.ViewColumn;
        index = 0;
        byte[][][] marqueedata;
        marqueedata = new byte[2][this.DeviceRows][this.DeviceColumns + this.windowColumn];
        for (outRow = 0; outRow < this.DeviceRows; outRow++) {
            for (outColumn = marqueeCol; outColumn < this.DeviceColumns + marqueeCol; outColumn++) {
                if ((outColumn >= StartColumn + marqueeCol) && (outColumn < StartColumn + vColumn + marqueeCol)
                        && (outRow >= StartRow) && (outRow < StartRow + vRow)) {
                    if (outColumn > windowColumn - 1 + StartColumn) {
                        marqueedata[0][outRow - StartRow][outColumn - StartColumn] = 0x20;
                        marqueedata[1][outRow - StartRow][outColumn - StartColumn] = 0x00;
                    } else {
                        if (this.data[0][outRow - StartRow][outColumn - StartColumn] != 0) {
                            marqueedata[0][outRow - StartRow][outColumn - StartColumn] = this.data[0][outRow - StartRow][outColumn - StartColumn];
                            marqueedata[1][outRow - StartRow][outColumn - StartColumn] = this.data[1][outRow - StartRow][outColumn - StartColumn];
                        } else {
                            marqueedata[0][outRow - StartRow][outColumn - StartColumn] = 0x20;
                            marqueedata[1][outRow - StartRow][outColumn - StartColumn] = 0x00;
                        }
                    }
                    if (!blinkblack) {
                        this.outdata[0][index] = marqueedata[0][outRow - StartRow][outColumn - StartColumn];
                        this.outdata[1][index] = marqueedata[1][outRow - StartRow][outColumn - StartColumn];
                    }
                    index = index + 1;
                } else {
                    index = index + 1;
                }
            }
        }
        if (Debug) System.out.println("index: " + index);
    }

    // marquee viewport to shift down,
    private void setmarqueedowndata() {
        // Row form of setmarqueerightdata: viewport row r shows window row r + marqueeRow, or
        // blanks once that passes windowRow - 1. With windowRow 5 and ViewRow 2 the ticks show row
        // 4 over a blank, then rows 3-4, 2-3, 1-2 and 0-1.
        int StartRow, StartColumn, vRow, vColumn, outRow, outColumn, index;
        StartRow = this.startRow;
        StartColumn = this.startColumn;
        vRow = this.ViewRow;
        vColumn = this.ViewColumn;
        index = 0;
        byte[][][] marqueedata;
        marqueedata = new byte[2][this.DeviceRows + this.windowRow][this.DeviceColumns];
        for (outRow = marqueeRow; outRow < this.DeviceRows + marqueeRow; outRow++) {
            for (outColumn = 0; outColumn < this.DeviceColumns; outColumn++) {
                if ((outColumn >= StartColumn) && (outColumn < StartColumn + vColumn)
                        && (outRow >= StartRow + marqueeRow) && (outRow < StartRow + vRow + marqueeRow)) {
                    if (outRow > windowRow - 1 + StartRow) {
                        marqueedata[0][outRow - StartRow][outColumn - StartColumn] = 0x20;
                        marqueedata[1][outRow - StartRow][outColumn - StartColumn] = 0x00;
                    } else {
                        if (this.data[0][outRow - StartRow][outColumn - StartColumn] != 0) {
                            marqueedata[0][outRow - StartRow][outColumn - StartColumn] = this.data[0][outRow - StartRow][outColumn - StartColumn];
                            marqueedata[1][outRow - StartRow][outColumn - StartColumn] = this.data[1][outRow - StartRow][outColumn - StartColumn];
                        } else {
                            marqueedata[0][outRow - StartRow][outColumn - StartColumn] = 0x20;
                            marqueedata[1][outRow - StartRow][outColumn - StartColumn] = 0x00;
                        }
                    }
                    if (!blinkblack) {
                        this.outdata[0][index] = marqueedata[0][outRow - StartRow][outColumn - StartColumn];
                        this.outdata[1][index] = marqueedata[1][outRow - StartRow][outColumn - StartColumn];
                    }
                    index = index + 1;
                } else {
                    index = index + 1;
                }
            }
        }
        if (Debug) System.out.println("index: " + index);
    }

    /**
     * Visible phase of blinking; it and blinkblackTask schedule each other on blinkt, alternating
     * every BlinkRate.
     */
    static class blinkdataTask extends TimerTask {
        final window outer;
        final Timer timer;

        blinkdataTask(window w) {
            outer = w;
            timer = w.blinkt;
        }

        public void run() {
            synchronized (outer) {
                if (outer.blinkt != timer) return;
                if (Debug) System.out.println("Blink data Start");
                // With a marquee running, outdata already holds its latest frame, restored by
                // blinkblackTask, so that frame is resent as it is rather than rebuilt from data.
                if (!outer.marqueeflag) {
                    outer.setdata();
                }
                if (Debug) System.out.println("Blink data Output");
                try {
                    outer.outputdata();
                    // Cleared only after the send returns, so a compound-mode IOException leaves
                    // the marquee ticks silent until a later data phase succeeds or blinkstop
                    // runs.
                    outer.blinkblack = false;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                timer.schedule(new blinkblackTask(outer), outer.BlinkRate);// next blink task after blinkrate
            }
        }
    }

    /**
     * Blank phase of blinking; it sends the viewport as spaces and hands over to blinkdataTask
     * after BlinkRate.
     */
    static class blinkblackTask extends TimerTask {
        final window outer;
        final Timer timer;

        blinkblackTask(window w) {
            outer = w;
            timer = w.blinkt;
        }

        public void run() {
            synchronized (outer) {
                if (outer.blinkt != timer) return;
                if (Debug) System.out.println("Blink black Start");
                // While this is true the marquee builders leave outdata alone and the marquee tasks
                // send nothing. It is set before the blanks are written, so no marquee tick
                // overwrites them.
                outer.blinkblack = true;
                // A running marquee owns outdata, so the blank frame is built in a copy and the last
                // marquee frame stays in outdata for the data phase to send again.
                byte[][] frame = outer.outdata;
                if (outer.marqueeflag) {
                    outer.outdata = new byte[][] {frame[0].clone(), frame[1].clone()};
                }
                outer.blackdata();
                if (Debug) System.out.println("Blink black Output");
                try {
                    outer.outputdata();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Gives the marquee its buffer back; with no marquee running, frame and outdata
                // are the same array, so this changes nothing.
                outer.outdata = frame;
                timer.schedule(new blinkdataTask(outer), outer.BlinkRate);// next blink task after blinkrate
            }
        }
    }

    /**
     * Starts blinking, with the first visible phase after BlinkRate; the display is not changed
     * before then. Called again while blinking, it replaces blinkt, and ticks of the earlier Timer
     * stop at their check.
     */
    public synchronized void blinkstart() {
        this.blinkflag = true;
        // Assigned before the task is built, since the task captures blinkt.
        blinkt = new Timer();// set up a new Timer for Blink
        blinkt.schedule(new blinkdataTask(this), this.BlinkRate);
    }

    /**
     * Call only after blinkstart, because blinkt is used here without a check. Like marqueestop, it
     * waits for a running blink tick, and later ticks of the stopped Timer send nothing.
     */
    public synchronized void blinkstop() {// interrupt blink thread
        blinkt.cancel();
        blinkt = null;
        this.blinkflag = false;
        // Stopped in the blank phase with no marquee running, the viewport is drawn from data
        // again, so the text does not stay blank.
        if (this.blinkblack && !this.marqueeflag) {
            setdata();
            try {
                outputdata();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Cleared in every case, so marquee ticks send frames again.
        this.blinkblack = false;
        if (Debug) System.out.println("Blink thread is interrupt");
    }

    /**
     * outputdata synchronizes on this port object, so windows given the same SerialPort send whole
     * frames one at a time.
     */
    public void Setcommport(SerialPort vfddisplay) {
        this.vfddisplay = vfddisplay;
    }

    // update viewport data to display data
    private void setdata() {
        // Copies the viewport from data, offset by scrollrow and scrollcol. With DeviceColumns 20
        // and the viewport at row 1, column 5, the first viewport cell is device index 1 * 20 + 5
        // = 25 and receives data[scrollrow][scrollcol].
        int StartRow, StartColumn, vRow, vColumn, outRow, outColumn, index;
        StartRow = this.startRow;
        StartColumn = this.startColumn;
        vRow = this.ViewRow;
        vColumn = this.ViewColumn;
        index = 0;
        for (outRow = 0; outRow < this.DeviceRows; outRow++) {
            for (outColumn = 0; outColumn < this.DeviceColumns; outColumn++) {
                if ((outColumn >= StartColumn) && (outColumn < StartColumn + vColumn)
                        && (outRow >= StartRow) && (outRow < StartRow + vRow)) {
                    this.outdata[0][index] = this.data[0][outRow - StartRow + this.scrollrow][outColumn - StartColumn + this.scrollcol];
                    this.outdata[1][index] = this.data[1][outRow - StartRow + this.scrollrow][outColumn - StartColumn + this.scrollcol];
                    // Both branches advance index, so it always equals outRow * DeviceColumns +
                    // outColumn.
                    index = index + 1;
                } else {
                    index = index + 1;
                }
            }
        }
    }

    // copy a partly revealed viewport while a locked marquee fills in
    private void setmarqueedata(int tempviewcol, int tempviewrow, int tempshiftcol, int tempshiftrow) {
        // Copies only the top-left (ViewRow - tempviewrow) by (ViewColumn - tempviewcol) part of
        // the viewport, reading data shifted by tempshiftrow and tempshiftcol; the rest keeps what
        // blackdata wrote at the start of the cycle. The marquee tasks pass 0 for the dimension
        // not being placed, so that dimension is copied whole.
        int StartRow, StartColumn, vRow, vColumn, outRow, outColumn, index;
        StartRow = this.startRow;
        StartColumn = this.startColumn;
        vRow = this.ViewRow - tempviewrow;
        vColumn = this.ViewColumn - tempviewcol;
        index = 0;
        for (outRow = 0; outRow < this.DeviceRows; outRow++) {
            for (outColumn = 0; outColumn < this.DeviceColumns; outColumn++) {
                if ((outColumn >= StartColumn) && (outColumn < StartColumn + vColumn)
                        && (outRow >= StartRow) && (outRow < StartRow + vRow)) {
                    // In a blank blink phase nothing is written here, so the blanks stay in
                    // outdata.
                    if (!blinkblack) {
                        this.outdata[0][index] = this.data[0][outRow - StartRow + tempshiftrow][outColumn - StartColumn + tempshiftcol];
                        this.outdata[1][index] = this.data[1][outRow - StartRow + tempshiftrow][outColumn - StartColumn + tempshiftcol];
                    }
                    index = index + 1;
                } else {
                    index = index + 1;
                }
            }
        }
    }

    // blank the viewport in the output buffer
    private void blackdata() {
        // Writes a space with attribute 0 into each viewport cell of outdata; cells outside the
        // viewport, and data itself, are untouched.
        int StartRow, StartColumn, vRow, vColumn, outRow, outColumn, index;
        StartRow = this.startRow;
        StartColumn = this.startColumn;
        vRow = this.ViewRow;
        vColumn = this.ViewColumn;
        index = 0;
        for (outRow = 0; outRow < this.DeviceRows; outRow++) {
            for (outColumn = 0; outColumn < this.DeviceColumns; outColumn++) {
                if ((outColumn >= StartColumn) && (outColumn < StartColumn + vColumn)
                        && (outRow >= StartRow) && (outRow < StartRow + vRow)) {
                    this.outdata[0][index] = 0x20;
                    this.outdata[1][index] = 0x00;
                    index = index + 1;
                } else {
                    index = index + 1;
                }
            }
        }
    }

    // Output the buffer to the VFD device
    private void outputdata() throws IOException {
        // In compound mode every device cell is sent as a character byte followed by its attribute
        // byte, so 2 * DeviceRows * DeviceColumns bytes go out. Otherwise only the characters are
        // sent. The lock is held for the whole frame, so other writers on the same port cannot get
        // in between its cells, and a failed write ends the frame with an IOException. The lock
        // covers only the serial writes; outdata itself is filled by both timer threads.
        int index;
        // Compound frames interleave character and attribute bytes one cell at a time, so
        // outdata[1] must be at least as long as outdata[0].
        if (compoundflag) {
            synchronized (vfddisplay) {
                for (index = 0; index < this.outdata[0].length; index++) {
                    try {
                        vfddisplay.writeByte(outdata[0][index]);
                        vfddisplay.writeByte(outdata[1][index]);
                    } catch (SerialPortException e) {
                        throw new IOException(e);
                    }
                }
            }
        } else {
            synchronized (vfddisplay) {
                try {
                    // Sends the whole character plane in one call; a SerialPortException is
                    // printed and not rethrown, so in this mode callers never see an IOException.
                    vfddisplay.writeBytes(this.outdata[0]);
                } catch (SerialPortException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Read on every send, so a change applies from the next frame, including frames from ticks
     * already scheduled.
     */
    public void setcompoundflag(boolean compoundflag) {
        this.compoundflag = compoundflag;
    }
}
