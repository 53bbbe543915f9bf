/*
 * Extends the line display service with JavaPOS 1.6 text attributes. open fixes the capability
 * values and copies the blink rate from the current window. displayText then stores the text,
 * sends the reverse-video on or off command, and either draws right away or starts the window's
 * blink cycle. Any running blink is stopped before new text or a clear, and setBlinkRate keeps the
 * service and window rates equal. Custom glyph, read-back and cursor-type features report no
 * support.
 */
package VFD;

import jpos.JposConst;
import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService16;

import jssc.SerialPortException;

/**
 * LineDisplayService version 1.6 RS232 implementation
 * 
 * The following properties are hard-coded as part of the class:
 * 
 * CapBlinkRate CapCursorType CapCustomGlyph CapReadBack
 * CapReverse GlyphHeight GlyphWidth
 * 
 * 
 */
public class DisplayService16 extends DisplayService15 implements
		LineDisplayService16 {

	boolean CapBlinkRate;
	int CapCursorType;
	boolean CapCustomGlyph;
	int CapReadBack;
	int CapReverse;

	int BlinkRate;
	int CursorType;

	String CustomGlyphList;

	int GlyphHeight;
	int GlyphWidth;

	@Override
	public void open(String logicalName, EventCallbacks cb) throws JposException {

		super.open(logicalName, cb);

		CapReverse = DISP_CR_REVERSEALL;
		CapCursorType = DISP_CCT_NONE;
		CapCustomGlyph = false;
		CapBlinkRate = true;
		CapReadBack = DISP_CRB_NONE;

		// BlinkRate is read from the current window object, so from open onward getBlinkRate
		// matches the window until setBlinkRate updates both.
		BlinkRate = currentuseW.BlinkRate;

	}

	@Override
	public void defineGlyph(int glyphIndex, byte[] glyphData)
			throws JposException {

		// Not Implemented

	}

	@Override
	public void displayText(String data, int attribute) throws JposException {

		if (DeviceEnabled) {
			try {

				// Text is refused while the current window runs a marquee, and a running blink is
				// stopped before the new text is stored.
				if (currentuseW.marqueeflag) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							"The window in Marquee on Mode");
				}

				if (currentuseW.blinkflag) {
					currentuseW.blinkstop();
				}
				if (Debug)
					System.out.println("DisplayTextstart");
				// compoundflag picks which of two routines buffers the text; both run before any
				// command is sent.
				if (compoundflag)
					setTextdata2(data);
				else
					setTextdata(data);
				if (Debug)
					System.out.println("set data success");
				// Each known attribute sends the three-byte 0x1F 'r' n command, with n set to 0
				// for normal and 1 for reverse. The non-blinking cases write the buffered text
				// with outputdisplaydata and clear displaychrowflag, while the blinking cases hand
				// the output to the window's blink cycle. An attribute outside the four constants
				// sends nothing, even though the text is already buffered.
				switch (attribute) {
					case DISP_DT_NORMAL: {
						byte[] command = new byte[3];
						command[0] = 0x1F; // cancel reverse
						command[1] = 'r';
						command[2] = 0;
						vfddisplay.writeBytes(command);
						outputdisplaydata();
						displaychrowflag=false;
						break;
					}
					case DISP_DT_BLINK: {
						byte[] command = new byte[3];
						command[0] = 0x1F; // cancel reverse
						command[1] = 'r';
						command[2] = 0;
						vfddisplay.writeBytes(command);
						currentuseW.blinkstart();
						break;
					}
					case DISP_DT_REVERSE: {
						byte[] command = new byte[3];
						command[0] = 0x1F; // 反白
						command[1] = 'r';
						command[2] = 1;
						vfddisplay.writeBytes(command);
						outputdisplaydata();
						displaychrowflag=false;						
						break;
					}
					case DISP_DT_BLINK_REVERSE: {
						byte[] command = new byte[3];
						command[0] = 0x1F; // 反白
						command[1] = 'r';
						command[2] = 1;
						vfddisplay.writeBytes(command);
						currentuseW.blinkstart();
						break;
					}
				}

				if (Debug)
					System.out.println("Next CursorRow:" + CursorRow);
				if (Debug)
					System.out.println("Next CursorCol:" + CursorColumn);
				// With CursorUpdate set, the cursor position reached by the write is saved into
				// the window; otherwise the service's cursor fields are restored from the window,
				// so the cursor appears not to move.
				if (CursorUpdate) {
					currentuseW.CursorColumn = CursorColumn;
					currentuseW.CursorRow = CursorRow;
				} else {
					CursorColumn = currentuseW.CursorColumn;
					CursorRow = currentuseW.CursorRow;
				}
			} catch (SerialPortException e) {
				// A serial write failure is rethrown as JPOS_E_FAILURE, with the port exception
				// kept as the cause.
				throw new JposException(JposConst.JPOS_E_FAILURE,
						"The text could not be sent to the device.", e);
			}
		} else {
			throw new JposException(JPOS_E_DISABLED,
					"Cannot perform this operation while the device is disabled.");
		}

	}

	@Override
	public void clearText() throws JposException {

		if (DeviceEnabled) {
			// Blinking is stopped before the base clear so the blink cycle is not left running on
			// a cleared window.
			if (currentuseW.blinkflag) {
				currentuseW.blinkstop();
			}
			super.clearText();
		} else {
			throw new JposException(JPOS_E_DISABLED,
					"Cannot perform this operation while the device is disabled.");
		}

	}

	@Override
	public int getBlinkRate() throws JposException {

		return BlinkRate;
	}

	@Override
	public boolean getCapBlinkRate() throws JposException {

		return CapBlinkRate;
	}

	@Override
	public int getCapCursorType() throws JposException {

		return CapCursorType;
	}

	@Override
	public boolean getCapCustomGlyph() throws JposException {

		return CapCustomGlyph;
	}

	@Override
	public int getCapReadBack() throws JposException {

		return CapReadBack;
	}

	@Override
	public int getCapReverse() throws JposException {

		return CapReverse;
	}

	@Override
	public int getCursorType() throws JposException {

		return CursorType;
	}

	@Override
	public String getCustomGlyphList() throws JposException {

		return null;
	}

	@Override
	public int getGlyphHeight() throws JposException {

		return 0;
	}

	@Override
	public int getGlyphWidth() throws JposException {

		return 0;
	}

	@Override
	public void readCharacterAtCursor(int[] data) throws JposException {

		// open sets CapReadBack to DISP_CRB_NONE and this class never changes it, so this call
		// throws and data is never filled.
		if (CapReadBack == DISP_CRB_NONE) {
			throw new JposException(JPOS_E_ILLEGAL,
					"CapReadBack is DISP_CRB_NONE");
		}

	}

	@Override
	public void setBlinkRate(int blinkRate) throws JposException {
		// Rates below 100 are raised to 100, so 40 becomes 100 while 250 is kept. The result is
		// also copied to the current window so its blink cycle uses it.
		if(blinkRate<100){
			blinkRate=100;
		}
		BlinkRate = blinkRate;
		currentuseW.BlinkRate = BlinkRate;
	}

	@Override
	public void setCursorType(int cursorType) throws JposException {

		// open fixes CapCursorType at DISP_CCT_NONE, so this check throws and CursorType keeps its
		// default.
		if (CapCursorType == DISP_CCT_NONE) {
			throw new JposException(JPOS_E_ILLEGAL,
					"CapCursorType is DISP_CCT_NONE");
		}

		CursorType = cursorType;

	}

}
