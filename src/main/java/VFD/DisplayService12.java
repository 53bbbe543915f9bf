/*
 * Implements a JavaPOS line display service over DeviceService: windowslist holds text windows,
 * currentuseW is the active one, and frames are written to vfddisplay. Text calls encode the
 * string with CharacterSet, write the bytes into currentuseW.data at the cursor (wrapping and
 * scrolling as needed), copy the visible viewport into the shared outdata frame and send that
 * frame. Plane 0 of data and outdata holds single bytes or lead bytes, and plane 1 holds trail
 * bytes, which are sent only when compoundflag is set. setCurrentWindow copies a window's cursor,
 * marquee and size settings into the service fields, and most methods then work through
 * currentuseW. While the current window is in marquee mode, text, clear, refresh and scroll calls
 * are refused.
 */
package VFD;

import static jpos.JposConst.JPOS_E_DISABLED;
import static jpos.JposConst.JPOS_E_ILLEGAL;

import java.io.UnsupportedEncodingException;

import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService12;

import jssc.SerialPortException;

/**
 * Service fields such as CursorRow, Rows and MarqueeType mirror the current window; the marquee
 * and wait setters write both copies, so a window keeps its values when another one is selected.
 */
public class DisplayService12 extends DeviceService implements LineDisplayService12, LineDisplayConst
{
 	int DataCount;
    boolean  AutoDisable;
    /**
     * Set by the text fill methods when a wrap scroll happened while InterCharacterWait is above
     * zero, and cleared after each displayText call.
     */
    boolean displaychrowflag;
    
	public DisplayService12()
	{
	
	}
	
	//Generalfunction
	public void open(String logicalname, EventCallbacks eventcallback) throws JposException
	{
		// The base open runs first, so the values set below override anything it sets. 1002000
		// follows the JavaPOS encoding major*1000000 + minor*1000 + build, which gives 1.2.0.
		super.open(logicalname,eventcallback);
		DeviceServiceDescription="JavaPOS LineDisplayService version 1.2";
		DeviceServiceVersion=1002000;
		AutoDisable=false;
		displaychrowflag=false;
		DataCount=0;
    }
	   
	//Not use 
	public void clearDescriptors() throws JposException
	{		
	}

	/**
	 * Fills every cell of the current window with a space in plane 0 and zero in plane 1, resets
	 * both scroll offsets, puts the cursor at the window's start, sends a four-byte command and
	 * redraws the frame. Serial errors are only printed, so the caller sees success even if the
	 * device was not updated.
	 */
	public void clearText() throws JposException
	{
		if(Debug) System.out.println("Clear Text");
		if(DeviceEnabled)
		{		
			if(currentuseW.marqueeflag) throw new JposException(JPOS_E_ILLEGAL,"The window in Marquee on Mode");
			try
			{
        	for(int i=0;i<currentuseW.windowRow;i++)
        	{
                		for(int j=0;j<currentuseW.windowColumn;j++)
                		{
                              	currentuseW.data[0][i][j]=0x20;
                              	currentuseW.data[1][i][j]=0x0;
                		}	
            	}	
            	// With both offsets at zero the viewport shows the top-left corner of the window
            	// buffer again.
            	currentuseW.scrollcol=0;
            	currentuseW.scrollrow=0;
            	
		
				CursorColumn= currentuseW.startColumn;
				CursorRow	= currentuseW.startRow;	
				// The window's own copy is updated too, so a later setCurrentWindow restores the
				// home position rather than the old cursor.
				currentuseW.CursorColumn=CursorColumn;
				currentuseW.CursorRow=CursorRow;
			
				// move the display cursor to the home position
				byte[] movecommand=new byte[4];
				movecommand[0]=0x1f;
				movecommand[1]=0x24;
				movecommand[2]=0x01;
				movecommand[3]=0x01;
				synchronized (vfddisplay)
				{
					vfddisplay.writeBytes(movecommand);
				}
				// Every viewport cell now holds 0x20, which is nonzero, so outputdata copies all
				// of them into outdata before sending.
				outputdata();
			}
			catch(SerialPortException e)
			{
				e.printStackTrace();
			}      
		}
		else
		{
			throw new JposException(JPOS_E_DISABLED,"Cannot perform this operation while the device is disabled.");
		}
		
	}

	/**
	 * Validates the viewport and window sizes, appends the new window to windowslist and makes it
	 * current, so later calls act on it.
	 */
	public void createWindow(int viewportRow, int viewportColumn, int viewportHeight, int viewportWidth, int windowHeight, int windowWidth) throws JposException
	{
		if(DeviceEnabled)
		{
			// The count includes every window already in windowslist, and the limit is
			// DeviceWindows.
			if(windowslist.size()>=DeviceWindows) throw new JposException(JPOS_E_ILLEGAL,"The maximum window supported is 5 by this device , cannot create more than 5.");
			if((viewportRow <0) || (viewportColumn <0) || (viewportRow >DeviceRows) || (viewportColumn >DeviceColumns))
			throw new JposException(JPOS_E_ILLEGAL,"The parameters are out of their valid ranges, viewportRow or viewportColumn");
			// Because viewportRow may equal DeviceRows in the check above, this is where such a
			// call fails: DeviceRows - viewportRow is then 0, and any height above 0 is too large.
			if((viewportHeight<=0) || (viewportWidth<=0) || (viewportHeight>(DeviceRows-viewportRow)) || (viewportWidth>(DeviceColumns-viewportColumn)) || (viewportHeight>windowHeight) || (viewportWidth>windowWidth))
			throw new JposException(JPOS_E_ILLEGAL,"The parameters are out of their valid ranges, viewportHeight or viewportWidth");
			// A window may be larger than its viewport on one axis only. On a 2x20 device with a
			// 2x20 viewport at (0,0), a 2x40 window passes, while a 4x40 window is refused,
			// because it is both taller and wider than the viewport.
			if(((windowHeight+viewportRow)>DeviceRows && (windowWidth+viewportColumn)>DeviceColumns) || (windowHeight>viewportHeight && windowWidth>viewportWidth))
			throw new JposException(JPOS_E_ILLEGAL,"The parameters are out of their valid ranges, windowHeight and windowWidth cannot creater than device row and column at the same time.");
			if(Debug) System.out.println("CreateWindow");
			window createW=new window(viewportRow,viewportColumn,viewportHeight,viewportWidth,windowHeight,windowWidth,DeviceRows,DeviceColumns);
			
			windowslist.add(createW);
			// The new window is the last entry, so its index is size - 1.
			CurrentWindow=windowslist.size()-1;
			
			if(Debug) System.out.println("windowlist length:"+windowslist.size());
			setCurrentWindow(CurrentWindow);
			if(Debug) System.out.println("CreateWindow Success");
		}
		else
		{
			throw new JposException(JPOS_E_DISABLED,"Cannot perform this operation while the device is disabled.");
		}
	}
	
	/**
	 * Window 0 can never be destroyed. For any other window, blink and marquee activity on it is
	 * stopped before it is removed, and window 0 then becomes current.
	 */
	public void destroyWindow()	throws JposException
	{
		if(CurrentWindow==0)
		{
			throw new JposException(JPOS_E_ILLEGAL,"The current Window is 0,The window cannot be destroyed.");
		}
		else 
		{ 
			if(currentuseW.blinkflag) currentuseW.blinkstop();
			if(currentuseW.marqueeflag) currentuseW.marqueestop();
			windowslist.remove(CurrentWindow);
			CurrentWindow=0;
			setCurrentWindow(CurrentWindow);
		}
	}
	
	/**
	 * Fills the window buffer first, then sends the attribute commands, then the frame. When
	 * CursorUpdate is false, the service cursor is put back afterwards, so the next call starts
	 * where this one did. Serial errors become JPOS_E_FAILURE.
	 */
	public void displayText(String data, int attribute)	throws JposException
	{
		if(DeviceEnabled)
		{		
    			try
    			{
    				if(currentuseW.marqueeflag) throw new JposException(JPOS_E_ILLEGAL,"The window in Marquee on Mode");
    				if(Debug) System.out.println("DisplayTextstart");
				
    				// In compound mode each double-byte character uses one cell with both planes
    				// filled, so a separate fill routine is needed.
    				if(compoundflag) setTextdata2(data);
    				else setTextdata(data);
				
    				if(Debug) System.out.println("set data success");
	
    				// Each known attribute sends a pair of three-byte commands that differ only in
    				// their third byte. Any other attribute sends nothing, and the text goes out
    				// with whatever the device last had set.
    				switch(attribute)
    				{
    					case LineDisplayConst.DISP_DT_NORMAL:
    						byte[] commandByte2 =new byte[3];
    						commandByte2[0]=0x1f;
    						commandByte2[1]=0x45;
    						commandByte2[2]=0x0;
    						vfddisplay.writeBytes(commandByte2);
					
    						byte[] commandByte3 =new byte[3];
    						commandByte3[0]=0x1f;
    						commandByte3[1]=0x72;
    						commandByte3[2]=0x0;
    						vfddisplay.writeBytes(commandByte3);
    						break;
					
    					case LineDisplayConst.DISP_DT_BLINK:
    						byte[] commandByte4 =new byte[3];
    						commandByte4[0]=0x1f;
    						commandByte4[1]=0x45;
    						commandByte4[2]=0xa;
    						vfddisplay.writeBytes(commandByte4);
					
    						byte[] commandByte9 =new byte[3];
    						commandByte9[0]=0x1f;
    						commandByte9[1]=0x72;
    						commandByte9[2]=0x0;
    						vfddisplay.writeBytes(commandByte9);
    						break;
					
    					case LineDisplayConst.DISP_DT_REVERSE:
    						byte[] commandByte5 =new byte[3];
    						commandByte5[0]=0x1f;
    						commandByte5[1]=0x72;
    						commandByte5[2]=0x1;
    						vfddisplay.writeBytes(commandByte5);
						
    						byte[] commandByte8 =new byte[3];
    						commandByte8[0]=0x1f;
    						commandByte8[1]=0x45;
    						commandByte8[2]=0x0;
    						vfddisplay.writeBytes(commandByte8);
    						break;
					
    					case LineDisplayConst.DISP_DT_BLINK_REVERSE:
    						byte[] commandByte6 =new byte[3];
    						commandByte6[0]=0x1f;
    						commandByte6[1]=0x72;
    						commandByte6[2]=0x1;
    						vfddisplay.writeBytes(commandByte6);
					
    						byte[] commandByte7 =new byte[3];
    						commandByte7[0]=0x1f;
    						commandByte7[1]=0x45;
    						commandByte7[2]=0xa;
    						vfddisplay.writeBytes(commandByte7);
    						break;
    				}
    				// This only sends what the fill step left in outdata, and it sends nothing
    				// when InterCharacterWait is above zero.
    				outputdisplaydata();
    				displaychrowflag=false;
	
				if(Debug) System.out.println("Next CursorRow:"+CursorRow);
				if(Debug) System.out.println("Next CursorCol:"+CursorColumn);
				// With CursorUpdate set, the window keeps the cursor left after the text.
				// Otherwise the service cursor is reloaded from the window, which the fill did not
				// change.
				if(CursorUpdate)
					{
						currentuseW.CursorColumn=CursorColumn;
						currentuseW.CursorRow=CursorRow;
					}
				else
					{
						CursorColumn=currentuseW.CursorColumn;
						CursorRow=currentuseW.CursorRow;
					}
			}
    			catch(SerialPortException e)
    			{
    				throw new JposException(JPOS_E_FAILURE,"The text could not be sent to the device.",e);
    			}
		}
    		else
    		{
    			throw new JposException(JPOS_E_DISABLED,"Cannot perform this operation while the device is disabled.");
    		}
	}
	
	/**
	 * Rows and Columns count from the window's start. They are turned into device positions
	 * because the fill methods index the buffer with CursorRow - startRow. For a window starting
	 * at (1,5), displayTextAt(0,3) gives cursor (1,8), which is buffer cell [0][3]. Callers must
	 * keep the position inside the window.
	 */
	public void displayTextAt(int Rows, int Columns, String data, int attribute) throws JposException
	{
		if(DeviceEnabled)
		{
			if(currentuseW.marqueeflag) throw new JposException(JPOS_E_ILLEGAL,"The window in Marquee on Mode");
			CursorRow=Rows+currentuseW.startRow;
			if(Debug) System.out.println("displayTextAt CursorRow:"+CursorRow);
			CursorColumn=Columns+currentuseW.startColumn;
			if(Debug) System.out.println("displayTextAt CursorColumn:"+CursorColumn);
			// Clearing the pending line feed stops a wrap left over from an earlier call from
			// scrolling the window before text is written at the explicit position.
			currentuseW.chrowflag=false;
			displayText(data, attribute);
		}
		else
		{
			throw new JposException(JPOS_E_DISABLED,"Cannot perform this operation while the device is disabled.");
		}
	}

   	public int getCapBlink() throws JposException
	{
		return CapBlink;
	}

	public boolean getCapBrightness() throws JposException
	{
		return CapBrightness;
	}
	
	public int getCapCharacterSet() throws JposException 
	{
		return CapCharacterSet;
	}
	
	public boolean getCapDescriptors() throws JposException 
	{
		return CapDescriptors;
	}

	public boolean getCapHMarquee() throws JposException 
	{
		return CapHMarquee;
	}
	
	public boolean getCapICharWait() throws JposException 
	{
		return CapICharWait;
	}
	
	public boolean getCapVMarquee() throws JposException 
	{
		return CapVMarquee;
	}

	public int  getCharacterSet() throws JposException 
	{
		return CharacterSet;
	}

	/**
	 * The returned list depends on vfdtype. For LD960 a three-byte command is written first, and
	 * if it fails the error is only printed and the list is still returned. For LM900 and any
	 * other type, CharacterSetList is returned unchanged.
	 */
	public String getCharacterSetList() throws JposException
	{
		byte[] commandByte =new byte[3];
		commandByte[0]=0x1d;
		commandByte[1]=0x49;
		commandByte[2]=0x70;
		switch(vfdtype)
		{
			case LD220: CharacterSetList="437,858,865,866,860,863,852,1252,1253,1255,1257"; 
			break;
			case LD960: 
           			try 
           			{
                   	vfddisplay.writeBytes(commandByte);
           			} catch (SerialPortException e) {
           			e.printStackTrace();
           		} 
          		CharacterSetList="437,850,852,858,860,863,865,866,1252,1253,1255,1257"; 
			break;
			case LM900: 
			break;
			default: 
			break;
		}
		
		return CharacterSetList;
	}
	
	public int getColumns() throws JposException
	{
		return Columns;
	}
	
	public int getCurrentWindow() throws JposException
	{
		return CurrentWindow;
	}
	
	public int getCursorColumn() throws JposException
	{
		return CursorColumn;
	}
	
	public int getCursorRow() throws JposException
	{
		return CursorRow;
	}
	
	public boolean getCursorUpdate() throws JposException
	{
		return CursorUpdate;
	}
	
	public int getDeviceBrightness() throws JposException
	{
		return DeviceBrightness;
	}
	
	public int getDeviceColumns() throws JposException
	{
		return DeviceColumns;
	}
	
	public int getDeviceDescriptors() throws JposException
	{
		return DeviceDescriptors;
	}
	
	public int getDeviceRows() throws JposException
	{
		return DeviceRows;
	}
	
	public int getDeviceWindows() throws JposException
	{
		return DeviceWindows;
	}
	
	public int getInterCharacterWait() throws JposException
	{
		return InterCharacterWait;
	}
	
	public int getMarqueeFormat() throws JposException
	{
		return MarqueeFormat;
	}
	
	public int getMarqueeRepeatWait() throws JposException
	{
		return MarqueeRepeatWait;
	}
	
	public int getMarqueeType() throws JposException
	{
		return MarqueeType;
	}
	
	public int getMarqueeUnitWait() throws JposException
	{
		return MarqueeUnitWait;
	}
	
	 public int getRows() throws JposException
	{
		return Rows;
	}
	
	/**
	 * The marquee check looks at the window that is current before the switch. After the switch,
	 * the selected window's viewport is drawn into outdata and the whole frame is sent.
	 */
	public void refreshWindow(int window) throws JposException
	{
		if(currentuseW.marqueeflag) throw new JposException(JPOS_E_ILLEGAL,"The window in Marquee on Mode");
		if(Debug) {System.out.println("refreshWindow");}
		setCurrentWindow(window);			
		outputdata();		
	}
	
   	/**
   	 * Moves the view or the contents of the current window. Calls are refused in marquee mode and
   	 * whenever InterCharacterWait is above zero. The frame is redrawn even when nothing moved, for
   	 * example after an unknown direction.
   	 */
   	public void scrollText(int direction, int units) throws JposException
	{
		if(DeviceEnabled)
		{
   			if(currentuseW.marqueeflag || InterCharacterWait >0) throw new JposException(JPOS_E_ILLEGAL,"The ScrollText method is only supported when the device is in immediate mode");
			
			switch(direction)
   			{
   					case LineDisplayConst.DISP_ST_UP:
   							// A window taller than its viewport scrolls by changing scrollrow. A
   							// window no taller than its viewport has its rows shifted instead,
   							// once per unit.
   							if(currentuseW.windowRow>currentuseW.ViewRow)
   							{
   								// A request that would overrun is ignored, not clamped. With
   								// windowRow 4, ViewRow 2 and scrollrow 1, units 2 gives 4 - 2 - 3
   								// = -1, so scrollrow stays 1.
   								if(currentuseW.windowRow-currentuseW.ViewRow-(currentuseW.scrollrow+units)>=0)
   								{
   									currentuseW.scrollrow+=units;
   								}
   							}
   							else
   							{
   								for(int j=0;j<units;j++)
   								{
   								// A single-row window has no row to shift in, so each unit just
   								// blanks it.
   								if(currentuseW.windowRow==1)
   								{
   									for(int i=0;i<currentuseW.windowRow;i++)
   									{
   											for(int h=0;h<currentuseW.windowColumn;h++)
   											{
   												currentuseW.data[0][i][h]=0x20;
   												currentuseW.data[1][i][h]=0x0;
   											}
   									}
   								}
   								else
   								{
   									// Each pass copies row i+1 into row i and blanks row i+1. The
   									// next pass refills that row from the one below, so only the
   									// last row ends up blank.
   									for(int i=0;i<currentuseW.windowRow-1;i++)
   									{
   										for(int h=0;h<currentuseW.windowColumn;h++)
   										{
   											currentuseW.data[0][i][h]=currentuseW.data[0][i+1][h];
   											currentuseW.data[0][i+1][h]=0x20;
   											currentuseW.data[1][i][h]=currentuseW.data[1][i+1][h];
   											currentuseW.data[1][i+1][h]=0x0;
   										}
   									}
   								}
   								}
   							}
   					break;
   					
   					case LineDisplayConst.DISP_ST_DOWN:
   							if(currentuseW.windowRow>currentuseW.ViewRow)
   							{
   								// With scrollrow 1, units 2 fails the second test and nothing
   								// moves, since scrollrow cannot go below 0.
   								if(currentuseW.scrollrow>0 && currentuseW.scrollrow-units>=0)
   								{
   										currentuseW.scrollrow-=units;
   								}
   							}
   							else
   							{
   								for(int j=0;j<units;j++)
   								{
   								if(currentuseW.windowRow==1)
   								{
   									for(int i=0;i<currentuseW.windowRow;i++)
   									{
   											for(int h=0;h<currentuseW.windowColumn;h++)
   											{
   												currentuseW.data[0][i][h]=0x20;
   												currentuseW.data[1][i][h]=0x0;
   											}
   									}
   								}
   								else
   								{
   									// The loop runs from the bottom up, so each row is copied down
   									// before the row above overwrites it, and only row 0 ends up
   									// blank.
   									for(int i=currentuseW.windowRow-2;i>=0;i--)
   									{
   										for(int h=0;h<currentuseW.windowColumn;h++)
   										{
   											currentuseW.data[0][i+1][h]=currentuseW.data[0][i][h];
   											currentuseW.data[0][i][h]=0x20;
   											currentuseW.data[1][i+1][h]=currentuseW.data[1][i][h];
   											currentuseW.data[1][i][h]=0x0;
   										}
   									}
   								}
   								}
   							}
   						break;
   					
   					case LineDisplayConst.DISP_ST_LEFT:
   							if(currentuseW.windowColumn>currentuseW.ViewColumn)
   							{
   								// Same rule as for rows: with windowColumn 40, ViewColumn 20 and
   								// scrollcol 15, units 6 gives 40 - 20 - 21 = -1, so the offset
   								// stays at 15.
   								if(currentuseW.windowColumn-currentuseW.ViewColumn-(currentuseW.scrollcol+units)>=0)
   								{
   									currentuseW.scrollcol+=units;
   								}
   							}
   							else
   							{
   								for(int j=0;j<units;j++)
   								{
   									for(int i=0;i<currentuseW.windowRow;i++)
   									{
   										// For each row, the cells move one place left and the last
   										// column is filled with a space and zero.
   										for(int h=0;h<currentuseW.windowColumn-1;h++)
   										{
   											currentuseW.data[0][i][h]=currentuseW.data[0][i][h+1];
   											currentuseW.data[1][i][h]=currentuseW.data[1][i][h+1];
   										}
   										currentuseW.data[0][i][currentuseW.windowColumn-1]=0x20;
   										currentuseW.data[1][i][currentuseW.windowColumn-1]=0x0;
   									}
   								}
   							}
   						break;
   						
   					case LineDisplayConst.DISP_ST_RIGHT:
   							if(currentuseW.windowColumn>currentuseW.ViewColumn)
   							{
   								if(currentuseW.scrollcol>0 && currentuseW.scrollcol-units>=0)
   								{
   									currentuseW.scrollcol-=units;
   								}
   							}
   							else
   							{
   								for(int j=0;j<units;j++)
   								{
   									for(int i=0;i<currentuseW.windowRow;i++)
   									{
   											// The loop walks from the right end so each cell is
   											// copied before being overwritten, and column 0 gets
   											// the blank.
   											for(int h=currentuseW.windowColumn-1;h>0 ;h--)
   											{
   												currentuseW.data[0][i][h]=currentuseW.data[0][i][h-1];
   												currentuseW.data[1][i][h]=currentuseW.data[1][i][h-1];
   											}
   											currentuseW.data[0][i][0]=0x20;
   											currentuseW.data[1][i][0]=0x0;
   									}
   								}
   							}	
   						break;
   		}
			outputdata();
		}
		else
		{
			throw new JposException(JPOS_E_DISABLED,"Cannot perform this operation while the device is disabled.");
		}
	}
	
       	/**
       	 * Sets the character set and, for the double-byte sets, turns on compound mode for the
       	 * service and the current window. Command send errors are silently dropped. In the else
       	 * branch, only LD960 and LM900 take the new value; other device types keep their current
       	 * set and mode and are sent nothing.
       	 */
       	public void setCharacterSet(int characterSet) throws JposException
	{
		// double-byte character sets switch the device into compound mode
		if(characterSet==932 || characterSet==950 || (characterSet==936 && (vfdtype==LD960 || vfdtype==LM900)))
		{
			CharacterSet=characterSet;
			CapCharacterSet=characterSet;
			compoundflag=true;
			currentuseW.setcompoundflag(compoundflag);
            
    				// Both commands are three bytes long. Any third byte left unset stays 0, the
    				// Java array default.
    				byte[] commandByte =new byte[3];
    				byte[] commandByte2 =new byte[3];
			
    				commandByte[0]=0x1b;
    				commandByte[1]=0x74;
    				commandByte2[0]=0x1b;
    				commandByte2[1]=0x52;
			
    				// For LD960 with 932: below firmware 236000 the bytes are 0xff and 0x16; from
    				// 236000 they are 0xf4 and 0x10. For any other compound case the first command
    				// ends in 0xf4, and the second ends in 0x16 only at exactly firmware 127100,
    				// otherwise 0.
    				if(vfdtype==LD960 && characterSet==932) 
    				{
    					commandByte[2]=(byte)0xff;	
    					if(deviceFirmversion<236000)
    					{
    						commandByte2[2]=0x16;
    					}
    					else
    					{	    			
    						commandByte2[2]=0x10;
    					}
    					// This overwrites the 0xff set above, so 0xff reaches the device only on
    					// firmware below 236000.
    					if (deviceFirmversion >= 236000)
    					{
    						commandByte[2]=(byte)0xf4;
    					}
    				}
    				else
    				{
    					commandByte[2]=(byte)0xf4;			
    					if(deviceFirmversion==127100)
    					{
    						commandByte2[2]=0x16;
    					}	
    				}
    				// These come after the firmware choices, so for 936 and 950 they always decide
    				// the first command's last byte.
    				if(characterSet==936) commandByte[2]=(byte)0xf2;			
    				if(characterSet==950) commandByte[2]=(byte)0xf1;
			
    				// Both commands go out under one lock, so no frame write can come between
    				// them.
    				synchronized (vfddisplay)
					{
						try 
						{
							vfddisplay.writeBytes(commandByte);
							vfddisplay.writeBytes(commandByte2);
						} catch (SerialPortException e)
						{
						}    
					}
		   	}
		else 
		{
			if(vfdtype==LD960 || vfdtype==LM900)
			{	
				CharacterSet=characterSet;
				CapCharacterSet=characterSet;
				compoundflag=false;
				currentuseW.setcompoundflag(compoundflag);
				// Leaving compound mode sends only one command, with third byte 0. Any value is
				// accepted here; an unusable one is refused later, when setTextdata finds no code
				// page for it.
				byte[] commandByte =new byte[3];
			
    				commandByte[0]=0x1b;
    				commandByte[1]=0x74;
    				commandByte[2]=0x0;

    				synchronized (vfddisplay)
					{
						try 
						{
							vfddisplay.writeBytes(commandByte);
						} catch (SerialPortException e)
						{
						}    
					}
			}
		}
   }
	
	/**
	 * Loads the selected window's cursor, CursorUpdate, marquee, wait and size values into the
	 * service fields, then gives the window the port, the compound flag and the shared outdata
	 * frame. The service cursor stays in device coordinates, as stored in the window.
	 */
	public void setCurrentWindow(int current) throws JposException
	{
    	currentuseW=windowslist.get(current);
        
    	CursorRow=currentuseW.CursorRow;
    	CursorColumn=currentuseW.CursorColumn;
        
    	CursorUpdate=currentuseW.CursorUpdate;
        
    	MarqueeFormat=currentuseW.MarqueeFormat;
    	MarqueeRepeatWait=currentuseW.MarqueeRepeatWait;
        MarqueeType=currentuseW.MarqueeType;
        MarqueeUnitWait=currentuseW.MarqueeUnitWait;
        
        InterCharacterWait=currentuseW.InterCharacterWait;
        Columns=currentuseW.windowColumn;
        Rows=currentuseW.windowRow;
	    CurrentWindow=current;
	    currentuseW.Setcommport(vfddisplay);
		currentuseW.setcompoundflag(compoundflag);
	    currentuseW.setoutdata(outdata);
	}
	
	/**
	 * The value is a device column, not window-relative, and it is not copied into the window, so
	 * a later setCurrentWindow replaces it.
	 */
	public void setCursorColumn(int cursorColumn) throws JposException
	{
		CursorColumn=cursorColumn;
	}
	
	public void setCursorRow(int cursorRow) throws JposException
	{
		CursorRow=cursorRow;
	}
 
	public void setCursorUpdate(boolean cursorUpdate) throws JposException
	{
		CursorUpdate=cursorUpdate;
	}
	
	public void setDescriptor(int descriptor, int attribute) throws JposException
	{
	}
	
	/**
	 * A serial error is only printed. DeviceBrightness keeps the new value either way.
	 */
	public void setDeviceBrightness(int brightness) throws JposException
	{
		if(Debug) System.out.println("setDeviceBrightness:"+brightness);
		DeviceBrightness=brightness;
		try 
		{
			// Brightness maps to four steps: 0-24 gives 1, 25-49 gives 2, 50-74 gives 3 and 75-100
			// gives 4. Negative values use step 1. Above 100 nothing is sent, but the value is
			// still stored.
			if(DeviceBrightness<25)
			{
				byte[] commandByte =new byte[3];
                commandByte[0]=0x1f;
                commandByte[1]=0x58;
                commandByte[2]=0x01;	    	
				vfddisplay.writeBytes(commandByte);
			}
			else if(DeviceBrightness<50)
			{
                byte[] commandByte =new byte[3];
	    	   	commandByte[0]=0x1f;
	    	   	commandByte[1]=0x58;
	    	   	commandByte[2]=0x02;	    	
				vfddisplay.writeBytes(commandByte);
			}
			else if(DeviceBrightness<75)
			{
	    	   	byte[] commandByte =new byte[3];
	    	  	commandByte[0]=0x1f;
				commandByte[1]=0x58;
				commandByte[2]=0x03;	    	
				vfddisplay.writeBytes(commandByte);
			}
			else if(DeviceBrightness<=100)
			{
				byte[] commandByte =new byte[3];
		    	commandByte[0]=0x1f;
		    	commandByte[1]=0x58;
		    	commandByte[2]=0x04;	    	
				vfddisplay.writeBytes(commandByte);
			}
			
		} catch (SerialPortException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * When CapICharWait is false the call does nothing and raises no error. A nonzero wait makes
	 * the text methods skip building and sending the frame.
	 */
	public void setInterCharacterWait(int interCharacterWait) throws JposException
	{
		if(CapICharWait)
		{	
			if(interCharacterWait >= 0)
			{
				InterCharacterWait=interCharacterWait;
				currentuseW.InterCharacterWait=InterCharacterWait;
			}
			else throw new JposException(JPOS_E_ILLEGAL,"An illegal value was specified.");
		}
	}
	
	/**
	 * Window 0 cannot use DISP_MF_PLACE. A running marquee is stopped and started again so the new
	 * format takes effect at once.
	 */
	public void setMarqueeFormat(int marqueeFormat) throws JposException
	{
		if(CurrentWindow==0 && marqueeFormat==LineDisplayConst.DISP_MF_PLACE)
			throw new JposException(JPOS_E_ILLEGAL,"The Window 0 cannot chage the MarqueeFormat");
		MarqueeFormat=marqueeFormat;
		if(currentuseW.marqueeflag)
		{
			currentuseW.marqueestop();
			currentuseW.MarqueeFormat=MarqueeFormat;
			currentuseW.marqueestart();
		}
		else currentuseW.MarqueeFormat=MarqueeFormat;
	}
	
	public void setMarqueeRepeatWait(int marqueeRepeatWait) throws JposException
	{
		if(marqueeRepeatWait<0)
			throw new JposException(JPOS_E_ILLEGAL,"An illegal value was specified.");
		// Values from 0 to 99 are raised to 100, so 40 is stored as 100. Negative values are
		// refused above.
		if(marqueeRepeatWait<100)
			marqueeRepeatWait=100;
		MarqueeRepeatWait=marqueeRepeatWait;
		currentuseW.MarqueeRepeatWait=MarqueeRepeatWait;
	}
 
	/**
	 * NONE stops any marquee and redraws the frame. UP and DOWN need a window taller than its
	 * viewport, and LEFT and RIGHT need a window wider than its viewport. Each of these starts the
	 * marquee, or restarts it if one is already running. INIT only stops it. Except for NONE,
	 * window 0 is refused, and unknown types are ignored. The window's MarqueeType is always set
	 * before marqueestart is called.
	 */
	public void setMarqueeType(int marqueeType) throws JposException
	{
		switch(marqueeType)
		{
			case LineDisplayConst.DISP_MT_NONE:
				MarqueeType=LineDisplayConst.DISP_MT_NONE;
				currentuseW.MarqueeType=MarqueeType;
				if(currentuseW.marqueeflag)
				{
					//Marquee stop
					currentuseW.marqueestop();
					// The redraw runs only when a marquee was running, since only then does the
					// frame need restoring.
					byte[] movecommand=new byte[4];
					movecommand[0]=0x1f;
					movecommand[1]=0x24;
					movecommand[2]=0x01;
					movecommand[3]=0x01;
						try
						{
							vfddisplay.writeBytes(movecommand);
							outputdata();
						} 
						catch (SerialPortException e) 
						{
							e.printStackTrace();
						}
				}
			break;
			
			case LineDisplayConst.DISP_MT_UP:
					if(CurrentWindow==0) throw new JposException(JPOS_E_ILLEGAL,"The Window 0 cannot chage the MarqueeType");
					if(currentuseW.ViewRow >= currentuseW.windowRow)
						throw new JposException(JPOS_E_ILLEGAL,"Columns must be greater than the window width");
					MarqueeType=LineDisplayConst.DISP_MT_UP;
					currentuseW.MarqueeType=MarqueeType;
					if(Debug) System.out.println("marquee up");
					if(currentuseW.marqueeflag)
					{	
						currentuseW.marqueestop();
						currentuseW.marqueestart();
					}
					else 
					{
						currentuseW.marqueestart();
					}		
			break;
			
			case LineDisplayConst.DISP_MT_DOWN:
					if(CurrentWindow==0) throw new JposException(JPOS_E_ILLEGAL,"The Window 0 cannot chage the MarqueeType");
					if(currentuseW.ViewRow >= currentuseW.windowRow)
						throw new JposException(JPOS_E_ILLEGAL,"Columns must be greater than the window width");

					MarqueeType=LineDisplayConst.DISP_MT_DOWN;
					currentuseW.MarqueeType=MarqueeType;	
					if(Debug) System.out.println("marquee down");
					if(currentuseW.marqueeflag)
				    {	
						currentuseW.marqueestop();
						currentuseW.marqueestart();
					}
					else 
					{
						currentuseW.marqueestart();
					}
			break;
			
			case LineDisplayConst.DISP_MT_LEFT:
					if(CurrentWindow==0) throw new JposException(JPOS_E_ILLEGAL,"The Window 0 cannot chage the MarqueeType");
					if(currentuseW.ViewColumn >= currentuseW.windowColumn)
						throw new JposException(JPOS_E_ILLEGAL,"Columns must be greater than the window width");
					
					MarqueeType=LineDisplayConst.DISP_MT_LEFT;
					currentuseW.MarqueeType=MarqueeType;
					if(Debug) System.out.println("marquee left");
					if(currentuseW.marqueeflag)
					{	
						currentuseW.marqueestop();
						currentuseW.marqueestart();
					}
					else 
					{	
						currentuseW.marqueestart();
					}
			break;
			
			case LineDisplayConst.DISP_MT_RIGHT:
					if(CurrentWindow==0) throw new JposException(JPOS_E_ILLEGAL,"The Window 0 cannot chage the MarqueeType");
					if(currentuseW.ViewColumn >= currentuseW.windowColumn)
						throw new JposException(JPOS_E_ILLEGAL,"Columns must be greater than the window width");
					MarqueeType=LineDisplayConst.DISP_MT_RIGHT;
					currentuseW.MarqueeType=MarqueeType;
					if(Debug) System.out.println("marquee right");
					if(currentuseW.marqueeflag)
					{	
						currentuseW.marqueestop();
						currentuseW.marqueestart();
					}
					else 
					{	
						currentuseW.marqueestart();	
					}
		    break;
			
			case LineDisplayConst.DISP_MT_INIT:
				if(CurrentWindow==0) throw new JposException(JPOS_E_ILLEGAL,"The Window 0 cannot chage the MarqueeType");
				MarqueeType=LineDisplayConst.DISP_MT_INIT;		
				currentuseW.MarqueeType=MarqueeType;
				if(currentuseW.marqueeflag) currentuseW.marqueestop();
			break;
		}
	}

	
	public void setMarqueeUnitWait(int marqueeUnitWait) throws JposException
	{
		if(marqueeUnitWait<0)
			throw new JposException(JPOS_E_ILLEGAL,"An illegal value was specified.");
		// As with the repeat wait, values from 0 to 99 become 100.
		if(marqueeUnitWait<100)
			marqueeUnitWait=100;
		MarqueeUnitWait=marqueeUnitWait;
		currentuseW.MarqueeUnitWait=MarqueeUnitWait;
	}

	/**
	 * Encodes the text, applies any pending line feed, writes one byte per cell from the cursor
	 * (wrapping and scrolling in the buffer) and, when there is no inter-character wait, copies
	 * the viewport into outdata. Only plane 0 is touched in the buffer and in outdata.
	 */
	void setTextdata(String data) throws JposException
	{
		if(Debug) System.out.println("process displaytext");
		byte[] StringDataByte =null;
		try
		{
			// 998 maps to US-ASCII, and any other value is used as a Java code page name. Example:
			// 1252 becomes "Cp1252". A value with no such code page is refused.
			if(CharacterSet==LineDisplayConst.DISP_CS_ASCII)
			{
				StringDataByte=data.getBytes("US-ASCII");
			}
			else
			{
				StringDataByte=data.getBytes("Cp"+Integer.toString(CharacterSet));
			}
		}
		catch(UnsupportedEncodingException e)
		{
			throw new JposException(JPOS_E_ILLEGAL,"The CharacterSet has no code page to encode the text.",e);
		}
				
		int i=0;	
		int datalength=StringDataByte.length;
		// Rows and Columns are the window size loaded by setCurrentWindow, and buffer indices are
		// the cursor minus the window start.
		int StartRow=currentuseW.startRow;
		int StartColumn=currentuseW.startColumn;
		int viewRow=currentuseW.ViewRow;
		int viewColumn=currentuseW.ViewColumn;		
			
    			if(Debug) System.out.println("first CursorRow:"+CursorRow);
    			if(Debug) System.out.println("first CursorCol:"+CursorColumn);
    			if(Debug) System.out.println("window Rows: "+Rows+" window Columns: "+Columns);
    			if(Debug) System.out.println("Viewport Rows: "+viewRow+" Viewport Columns: "+viewColumn);
			
    			// a pending line feed from the previous call scrolls the window up one row
    			if(currentuseW.chrowflag)
    			{
    				// The scroll happens only when the cursor was left one row past the window's
    				// last row; otherwise the flag is just cleared.
    				if((CursorRow-StartRow)==Rows)
    				{
    					if(Rows-1==0)
    					{
    						for(int j=0;j<Columns;j++)
    						{
    							currentuseW.data[0][Rows-1][j]=0x20;
    						}
    					}
    					else
    					{
    						for(i=0;i<Rows-1;i++)
    						{
    							for(int j=0;j<Columns;j++)
    							{
    								currentuseW.data[0][i][j]=currentuseW.data[0][i+1][j];
    								currentuseW.data[0][i+1][j]=0x20;
    							}
    						}
    					}
    					CursorRow--;
    				}
    				currentuseW.chrowflag=false;
    			}	

			if(Debug) System.out.println("Datal length:"+datalength);
			
			// At the last column the byte is written and the cursor moves to the start of the next
			// row. For a 2x20 window at (0,0) with the cursor at (1,19), "AB" puts A at [1][19];
			// since more bytes remain, row 1 moves up and B lands at [1][0].
			for(i=0;i<datalength;i++)
			{ 
				if((CursorColumn-StartColumn)!=(Columns-1))
				{
					currentuseW.data[0][CursorRow-StartRow][CursorColumn-StartColumn]=StringDataByte[i];
					CursorColumn++;
				}
				else 
				{
					currentuseW.data[0][CursorRow-StartRow][CursorColumn-StartColumn]=StringDataByte[i];
					CursorColumn=StartColumn;
					CursorRow++;
					// If the wrapped byte was the last one, no scroll is done now. The cursor
					// stays one row past the end with chrowflag set, and the next call scrolls
					// first.
					if((CursorRow-StartRow)==Rows && i!=(datalength-1))
						{
						if(Rows-1==0)
						{
							// A single-row window with a nonzero inter-character wait keeps its
							// row instead of blanking it.
							if(InterCharacterWait<=0)
							{
								for(int j=0;j<Columns;j++)
								{
									currentuseW.data[0][Rows-1][j]=0x20;
								}
							}
						}
						else
						{
							for(int j=0;j<Rows-1;j++)
							{
								for(int h=0;h<Columns;h++)
								{
									currentuseW.data[0][j][h]=currentuseW.data[0][j+1][h];
									currentuseW.data[0][j+1][h]=0x20;
								}
							}
						}	
						CursorRow--;
						currentuseW.chrowflag=false;
						// This records that a wrap scroll happened while the wait was active;
						// displayText clears it after sending.
						if(InterCharacterWait>0) displaychrowflag=true;
					}
					else 
						if((CursorRow-StartRow)==Rows)
							{
								currentuseW.chrowflag=true;
							}
				}
			}
									
			if(Debug) System.out.println("InterCharacterWait:"+InterCharacterWait);
			// count walks every device cell row by row, so a cell's index is h * DeviceColumns +
			// j: with 20 columns, cell (1,3) is index 23. Only cells inside the viewport are
			// written, read at the scroll offsets, and all other entries keep their earlier
			// content.
			if(InterCharacterWait==0)
			{
				int count=0;
				for(int h=0;h<DeviceRows;h++)
				{ 
					for(int j=0;j<DeviceColumns;j++)
					{
						if(j>=StartColumn && j<(viewColumn+StartColumn) && h>=StartRow && h<(viewRow+StartRow))
						{
							outdata[0][count]=currentuseW.data[0][h+currentuseW.scrollrow-StartRow][j+currentuseW.scrollcol-StartColumn];
							count++;
						}
						else 
						{ 
							count++;
						} 
					}
				}
										
				if(Debug) System.out.println("out count:"+count);
			}
		}

		/**
		 * Works like setTextdata, but handles double-byte text and keeps plane 1 in step when it
		 * scrolls, shifts or copies the viewport. CharacterSet 932 is encoded as Shift_JIS.
		 */
		void setTextdata2(String data)
		{
    			if(Debug) System.out.println("process displaytext");
					
			byte[] StringDataByte =null; 
			try
			{
				if(CharacterSet==932)
				{
					StringDataByte=data.getBytes("Shift_JIS");
				}
				else if(CharacterSet==LineDisplayConst.DISP_CS_ASCII)
				{
					StringDataByte=data.getBytes("US-ASCII");
				}
				else
				{
					StringDataByte=data.getBytes("Cp"+Integer.toString(CharacterSet));
				}
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
				
			int i=0;	
			int datalength=StringDataByte.length;			

			int StartRow=currentuseW.startRow;
			int StartColumn=currentuseW.startColumn;
			int viewRow=currentuseW.ViewRow;	
			int viewColumn=currentuseW.ViewColumn;	
			
    			if(Debug) System.out.println("first CursorRow:"+CursorRow);
    			if(Debug) System.out.println("first CursorCol:"+CursorColumn);
    			if(Debug) System.out.println("window Rows: "+Rows+" window Columns: "+Columns);
    			if(Debug) System.out.println("Viewport Rows: "+viewRow+" Viewport Columns: "+viewColumn);
	
			// The pending scroll moves and blanks plane 1 along with plane 0, so trail bytes stay
			// with their lead bytes.
			if(currentuseW.chrowflag)
			{
				if((CursorRow-StartRow)==Rows)
				{
    					if(Rows-1==0)
    					{
    						for(int j=0;j<Columns;j++)
    						{
    							currentuseW.data[0][Rows-1][j]=0x20;
    							currentuseW.data[1][Rows-1][j]=0x0;
    						}
    					}
    					else
    					{	
    						for(i=0;i<Rows-1;i++)
    						{
    							for(int j=0;j<Columns;j++)
    							{
    								currentuseW.data[0][i][j]=currentuseW.data[0][i+1][j];
    								currentuseW.data[0][i+1][j]=0x20;
    								currentuseW.data[1][i][j]=currentuseW.data[1][i+1][j];
    								currentuseW.data[1][i+1][j]=0x0;
    							}
    						}
    					}
					CursorRow--;
				}
				currentuseW.chrowflag=false;		
			}
				
			if(Debug) System.out.println("Datal length:"+datalength);
			
			for(i=0;i<datalength;i++)
			{
				
				if((CursorColumn-StartColumn)!=(Columns-1))
				{ 
					// Bytes 0x20 to 0x7e take one cell and clear plane 1, so no trail byte of an
					// earlier double-byte character is left. Any other byte is taken as a lead byte
					// and is paired with the byte after it, if there is one, in the same cell, so
					// each double-byte character uses a single cell.
					if((StringDataByte[i]&0xff)>=0x20 && (StringDataByte[i]&0xff)<=0x7e) 
					{
						currentuseW.data[0][CursorRow-StartRow][CursorColumn-StartColumn]=StringDataByte[i];
						currentuseW.data[1][CursorRow-StartRow][CursorColumn-StartColumn]=0x0;
					}
					else 
					{
						// double-byte character: lead byte in plane 0, trail byte in plane 1
						currentuseW.data[0][CursorRow-StartRow][CursorColumn-StartColumn]=StringDataByte[i];
						currentuseW.data[1][CursorRow-StartRow][CursorColumn-StartColumn]=(i+1<datalength)?StringDataByte[++i]:0x0;
					}
					CursorColumn++;
				}
				else 
				{ 
						// The last column uses the same one-or-two byte rule before wrapping, so a
						// double-byte character there takes two bytes but only one cell.
						if((StringDataByte[i]&0xff)>=0x20 && (StringDataByte[i]&0xff)<=0x7e) 
						{
							currentuseW.data[0][CursorRow-StartRow][CursorColumn-StartColumn]=StringDataByte[i];
							currentuseW.data[1][CursorRow-StartRow][CursorColumn-StartColumn]=0x0;
						}
						else 
						{
							currentuseW.data[0][CursorRow-StartRow][CursorColumn-StartColumn]=StringDataByte[i];
							currentuseW.data[1][CursorRow-StartRow][CursorColumn-StartColumn]=(i+1<datalength)?StringDataByte[++i]:0x0;
						}
						CursorColumn=StartColumn;
						CursorRow++;
						// Same deferral as in setTextdata: a wrap on the final byte only sets
						// chrowflag, and the scroll waits for the next call.
						if((CursorRow-StartRow)==Rows && i!=(datalength-1))
						{	
							if(Rows-1 !=0)
							{	
								for(int j=0;j<Rows-1;j++)
								{
									for(int h=0;h<Columns;h++)
									{
										currentuseW.data[0][j][h]=currentuseW.data[0][j+1][h];
										currentuseW.data[0][j+1][h]=0x20;
										currentuseW.data[1][j][h]=currentuseW.data[1][j+1][h];
										currentuseW.data[1][j+1][h]=0x0;
									}
								}
							}
							else 
							{
								if(InterCharacterWait<=0) 
								{
								for(int j=0;j<Columns;j++)
									{
									currentuseW.data[0][Rows-1][j]=0x20;
									currentuseW.data[1][Rows-1][j]=0x0;
									}
								}
							}
							CursorRow--;
							currentuseW.chrowflag=false;
							if(InterCharacterWait>0) displaychrowflag=true;
						}
						else 
							if((CursorRow-StartRow)==Rows)
								{
								currentuseW.chrowflag=true;
								}
				}
			}
			
			
			if(Debug) System.out.println("InterCharacterWait:"+InterCharacterWait);
			// Both planes are copied here so outputdisplaydata can send lead and trail bytes for
			// each cell.
			if(InterCharacterWait==0)
			{
				int count=0;
				for(int h=0;h<DeviceRows;h++)
				{
					for(int j=0;j<DeviceColumns;j++)
					{
						if(j>=StartColumn && j<(viewColumn+StartColumn) && h>=StartRow && h<(viewRow+StartRow))
						{
							outdata[0][count]=currentuseW.data[0][h+currentuseW.scrollrow-StartRow][j+currentuseW.scrollcol-StartColumn];
							outdata[1][count]=currentuseW.data[1][h+currentuseW.scrollrow-StartRow][j+currentuseW.scrollcol-StartColumn];
							count++;
						}
						else 
						{ 
							count++;
						} 
					}
				}
				
				if(Debug) System.out.println("out count:"+count);
			}
		}
	
		/**
		 * Rebuilds the frame from the current window's viewport at its scroll offsets, then sends
		 * all of outdata. Serial errors are printed and never reach the caller.
		 */
		void outputdata()
		{
			int StartRow=currentuseW.startRow;
			int StartColumn=currentuseW.startColumn;
			int viewRow=currentuseW.ViewRow;
			int viewColumn=currentuseW.ViewColumn;
			int h,i,j;
    			int count=0;
    			for(h=0;h<DeviceRows;h++)
    			{
    				for(j=0;j<DeviceColumns;j++)
    				{
    					if(j>=StartColumn && j<(viewColumn+StartColumn) && h>=StartRow && h<(viewRow+StartRow))
    					{
    						// A cell whose plane-0 byte is zero is skipped, so the previous frame
    						// content stays at that position.
    						if(currentuseW.data[0][h+currentuseW.scrollrow-StartRow][j+currentuseW.scrollcol-StartColumn]!=0)
    							{	
    							outdata[0][count]=currentuseW.data[0][h+currentuseW.scrollrow-StartRow][j+currentuseW.scrollcol-StartColumn];	
    							outdata[1][count]=currentuseW.data[1][h+currentuseW.scrollrow-StartRow][j+currentuseW.scrollcol-StartColumn];
    							}
    						count++;
    					}
    					else 
    					{ 
    						count++;
    					}
    				}
    			}
    			// In compound mode each cell goes out as two single-byte writes, lead then trail.
    			// A failed write is printed and the loop moves on to the next cell.
    			if(compoundflag)
    			{
    				i=0;
    				// The lock is held for the whole frame, so no other write on vfddisplay can
    				// come between its cells.
    				synchronized (vfddisplay)
    				{
    					while(i<outdata[0].length)
    					{
							try 
							{
								vfddisplay.writeByte(outdata[0][i]);
								vfddisplay.writeByte(outdata[1][i]);
							}
							catch (SerialPortException e) {
                				e.printStackTrace();
    						}
							i++;
    					}
    				}	
    			}
    			else
    			{
    				synchronized (vfddisplay)
   					{
					try 
				{
					// Without compound mode only plane 0 is sent, as one block.
					vfddisplay.writeBytes(outdata[0]);
				}
				catch (SerialPortException e) 
				{
					e.printStackTrace();
				}
   					}

    			}
    }
			
	/**
	 * Sends outdata as the fill methods left it, without rebuilding it. It sends nothing while
	 * InterCharacterWait is above zero, and serial errors are passed up for displayText to turn
	 * into JposException.
	 */
	void outputdisplaydata() throws SerialPortException
	{
			if(InterCharacterWait<=0)
			{	
				int i=0;
				
				synchronized (vfddisplay)
				{
    				if(compoundflag)
    				{
    					for(i=0;i<outdata[0].length;i++)
    					{
							vfddisplay.writeByte(outdata[0][i]);
							vfddisplay.writeByte(outdata[1][i]);
						}
    				}
    				else
    					{
						vfddisplay.writeBytes(outdata[0]);
    					}	
			}
		}
		
	}
}
