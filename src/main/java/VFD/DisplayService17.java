/*
 * Completes the JavaPOS 1.7 line display service. open records the 1.7 service description and
 * version, and reports bitmap, character set mapping and screen mode as unsupported, with zero
 * extents and screen mode. The matching setters and display calls do nothing. The getters return
 * the values set in open, or null for the screen mode list.
 */
package VFD;

import jpos.JposException;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService17;

/**
 * LineDisplayService version 1.7 RS232 implementation
 * 
 * The following properties are hard-coded as part of the class:
 * 
 * CapBitmap CapMapCharacterSet CapScreenMode
 * 
 * 
 */
public class DisplayService17 extends DisplayService16 implements
		LineDisplayService17 {

	/**
	 * These fields are assigned only in open, and no setter in this class changes them, so each
	 * getter returns its open value for the life of the service.
	 */
	boolean CapBitmap;
	boolean CapMapCharacterSet;
	boolean CapScreenMode;
	boolean MapCharacterSet;
	int MaximumX;
	int MaximumY;
	int ScreenMode;
	String ScreenModeList;


	@Override
	public void open(String logicalName, EventCallbacks cb) throws JposException {

		super.open(logicalName, cb);

		DeviceServiceDescription = "JavaPOS LineDisplayService version 1.7";
		// 1007000 follows the JavaPOS version form major times 1000000 plus minor times 1000 plus
		// build, which gives 1.7.0.
		DeviceServiceVersion = 1007000;
		
		CapMapCharacterSet=false;     
		CapScreenMode=false;          
		CapBitmap=false;
		
		MapCharacterSet=false;
		MaximumX=0;
		MaximumY=0;
		ScreenMode=0;


	}
		

	@Override
	public void displayBitmap(String fileName, int x, int y, int width)
			throws JposException {

		// Not Implemented
	}

	@Override
	public boolean getCapBitmap() throws JposException {

		return CapBitmap;
	}

	@Override
	public boolean getCapMapCharacterSet() throws JposException {

		return CapMapCharacterSet;
	}

	@Override
	public boolean getCapScreenMode() throws JposException {

		return CapScreenMode;
	}

	@Override
	public boolean getMapCharacterSet() throws JposException {

		return MapCharacterSet;
	}

	@Override
	public int getMaximumX() throws JposException {

		return MaximumX;
	}

	@Override
	public int getMaximumY() throws JposException {

		return MaximumY;
	}

	@Override
	public int getScreenMode() throws JposException {

		return ScreenMode;
	}

	@Override
	public String getScreenModeList() throws JposException {

		return null;
	}

	@Override
	public void setBitmap(int bitmapNumber, String fileName, int x, int y,
			int alignment) throws JposException {

		// Not Implemented
	}

	@Override
	public void setMapCharacterSet(boolean mapCharacterSet)
			throws JposException {

		// Not Implemented
	}

	@Override
	public void setScreenMode(int screenMode) throws JposException {

		// Not Implemented
	}
	
}
