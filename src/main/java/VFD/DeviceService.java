/*
 * A JavaPOS line display service that drives a display over a serial port through jssc. The
 * expected call order is setJposEntry, then open, then claim, then setDeviceEnabled, and finally
 * release or close. open reads the display size from the configuration entry, builds the output
 * buffer and a default window, and fills the property fields that the getters return. claim opens
 * the port, identifies the device from its reply and records a model code. release stops blink and
 * marquee work on every window and closes the port, and close also empties the window list.
 */
package VFD;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplayConst;
import jpos.config.JposEntry;
import jpos.events.DataEvent;
import jpos.events.DirectIOEvent;
import jpos.events.ErrorEvent;
import jpos.events.OutputCompleteEvent;
import jpos.events.StatusUpdateEvent;
import jpos.loader.JposServiceInstance;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

import jssc.SerialPort;
import jssc.SerialPortException;
import jssc.SerialPortTimeoutException;

/**
 * The JavaPOS properties live in plain fields that the getters return as they are; open fills most
 * of them, and claim changes a few once the device is identified.
 */
public class DeviceService implements BaseService , JposServiceInstance, JposConst{

        /**
         * open sets this to a fixed text; checkHealth leaves it unchanged.
         */
        String CheckHealthText;
        /**
         * Becomes true only when claim accepts one of the known device replies, and release clears
         * it. setDeviceEnabled and release check this flag before they act.
         */
        boolean Claimed;
        boolean DataEventEnabled;
        boolean DeviceEnabled;
        /**
         * While this is true, fireEvent discards events instead of holding them back for later.
         */
        boolean FreezeEvents;
        int OutputID;
        /**
         * open and claim set this to JPOS_S_IDLE and close sets it to JPOS_S_CLOSED; it keeps the
         * int default of zero before open runs.
         */
        int State;
     
        /* Line Device variable*/
        String DeviceControlDescription;
        int DeviceControlVersion;
        String DeviceServiceDescription;
        int DeviceServiceVersion;
        String PhysicalDeviceDescription;
        String PhysicalDeviceName;



        /**
         * open sets these capability values to fixed values. claim later sets CapBrightness to
         * true for the LD220 and LD960 replies.
         */
        int CapBlink ;
        boolean CapBrightness;
        int CapCharacterSet ;
        boolean CapDescriptors;
        boolean CapHMarquee;
        boolean CapICharWait;
        boolean CapVMarquee;
        int CharacterSet ;
        String CharacterSetList;
        /**
         * Columns, Rows and the cursor, marquee and wait fields are copied in open from the
         * default window's values.
         */
        int Columns ;
        /**
         * Index into windowslist; open sets it to 0, which is the default window.
         */
        int CurrentWindow;
        int CursorColumn;
        int CursorRow;
        boolean CursorUpdate;
        int DeviceBrightness;
        /**
         * Read from commNumberOfColumns in open; DeviceColumns times DeviceRows gives both the
         * length of each outdata row and the number of bytes that claim blanks.
         */
        int DeviceColumns;
        int DeviceDescriptors;
        int DeviceRows ;
        int DeviceWindows ;
        int InterCharacterWait ;
        int MarqueeFormat ;
        int MarqueeRepeatWait ;
        int MarqueeType;
        int MarqueeUnitWait ;
        int Rows ;
        /**
         * Must be set through setJposEntry before open and claim, because both read their
         * properties from it.
         */
        protected JposEntry jposEntry;

        /**
         * Set to false in open and passed to the default window.
         */
        boolean compoundflag ;
        /**
         * Created and opened by claim and handed to the current window; release closes it and sets
         * it to null.
         */
        SerialPort vfddisplay;
        /**
         * Holds one of the model constants below, chosen by claim from the device's identification
         * reply.
         */
        int vfdtype;
        /**
         * Two rows, each DeviceRows*DeviceColumns bytes long, allocated by open; claim fills only
         * row 0 with spaces.
         */
        byte[][] outdata;
        static final int LD220=220;
        static final int LD960=960;
        static final int LM200=200;
        static final int LM900=900;
        static final int LM940=940;
        /**
         * Because this field is static, every instance shares it, and the last claim that reads a
         * firmware number overwrites it.
         */
        static int deviceFirmversion;
        /**
         * Set by open; while it is null, fireEvent discards every event.
         */
        private EventCallbacks ecb =null;
        /**
         * open creates this list with the default window at index 0, and close empties it.
         */
        ArrayList<window> windowslist;
        /**
         * The window that receives the serial port in claim; open points it at index 0.
         */
        window currentuseW;
        /**
         * Used by release's loop to hold each window in turn.
         */
        window releasethreadW;
        /**
         * Controls all console trace output in this class.
         */
        static boolean Debug=false;
        /**
         * Static, so every instance shares it; in this class only release writes it, setting it to
         * false.
         */
        static boolean deviceplugflag =true;

	/**
	 * Does no setup of its own; the service is prepared by setJposEntry followed by open.
	 */
	public DeviceService() {

        }

    /**
     * Does nothing; the port is closed by release and close.
     */
    public void deleteInstance() throws JposException {

    }
    /**
     * Does nothing, so CheckHealthText keeps the text set by open.
     */
    public void checkHealth(int level) throws JposException {

    }

     /**
      * Needs open to have run first, because it uses currentuseW and outdata, which open creates.
      * If the service is already claimed, the call returns without doing anything, and the timeout
      * argument is not read; each serial read uses its own 3000 ms limit.
      */
     public void claim(int timeout) throws JposException{
            if(!Claimed){
                // Both values are read from the configuration entry as strings, and the baud rate
                // is parsed below.
                String portName =(String)jposEntry.getPropertyValue("portName");
                String baudRate = (String) jposEntry.getPropertyValue("baudRate");
                if(Debug) {
                    System.out.println("BaudRate:"+baudRate);
                }
                 vfddisplay = new SerialPort(portName);
                    try{
                        vfddisplay.openPort();
                        // Sets 8 data bits, 1 stop bit and no parity. A missing or non-numeric
                        // baudRate causes a NumberFormatException, which closes the port and
                        // raises JPOS_E_ILLEGAL.
                        try{vfddisplay.setParams(Integer.valueOf(baudRate),
                                             SerialPort.DATABITS_8,
                                            SerialPort.STOPBITS_1,
                                            SerialPort.PARITY_NONE);
                        } catch(NumberFormatException e1){
                              vfddisplay.closePort();
                              throw new JposException(JposConst.JPOS_E_ILLEGAL,  portName + " cannot be claimed" + " for serialPort BaudRate error");
                        }
                          if(Debug) {
                            System.out.println("BaudRate SET");
                            }
                       // The two commands differ only in their third byte. commandByte is sent
                       // first and its reply decides the model; commandByte2 is sent only in the
                       // branches that read a firmware number.
                       byte[] commandByte = new byte[3];
                       byte[] commandByte2 = new byte[3];
                       commandByte[0] = 0x1D;
                       commandByte[1] = 0x49;
                       commandByte[2] = 2;
                       commandByte2[0] = 0x1D;
                       commandByte2[1] = 0x49;
                       commandByte2[2] = 4;
                       vfddisplay.writeBytes(commandByte);
                       // Reads exactly 8 bytes, which is the length of "PID:" plus four
                       // characters. If fewer than 8 bytes arrive within 3000 ms, the port is
                       // closed and JPOS_E_TIMEOUT is thrown.
                       byte[] returnByte = new byte[8];
                       try{
                           returnByte=vfddisplay.readBytes(returnByte.length, 3000);
                       } catch(SerialPortTimeoutException e){
                              vfddisplay.closePort();
                              throw new JposException(JposConst.JPOS_E_TIMEOUT,  portName + " cannot be claimed" + " for exclusive access timeout");
                       }
                       if(Debug) {
                            System.out.println("return code :"+new String(returnByte));
                       }
                       // The reply is decoded with the platform default charset and compared
                       // ignoring case, so "pid:0b39" matches the same branch as "PID:0B39".
                       String PID = new String(returnByte);
                       // Each accepted branch follows the same steps: send the two-byte open
                       // message, set Claimed, leave DeviceEnabled false, give the port to
                       // currentuseW, blank buffer row 0, then record the model and set the state
                       // to idle.
                       if(PID.equalsIgnoreCase("PID:3524")){
                                byte[] SuccessOpenMsg=new byte[2];
                                SuccessOpenMsg[0]=0x1b;
                                SuccessOpenMsg[1]=0x40;
                                vfddisplay.writeBytes(SuccessOpenMsg);
                                Claimed=true;
                                DeviceEnabled=false;
                                currentuseW.Setcommport(vfddisplay);
                                // Writes 0x20 into every cell of row 0. For example, a display of
                                // 20 columns by 2 rows sets indices 0 to 39, and outdata[1] is
                                // left untouched.
                                for(int count=0;count< (this.DeviceColumns*this.DeviceRows) ; count ++ ){
                                    outdata[0][count]=0x20;
                                }
                                // This branch also sets CapBrightness to true, overriding the
                                // false value set in open.
                                vfdtype=LD220;
                                 CapBrightness= true;
                                State=JposConst.JPOS_S_IDLE;
                                 if(Debug) {
                                    System.out.println("claim:"+Claimed);
                                 }
                       }else if(PID.equalsIgnoreCase("PID:0B39")){
                            try{
                               vfddisplay.writeBytes(commandByte2);
                                // Waits 100 ms and then reads whatever bytes have arrived, since
                                // the firmware reply has no fixed length. The text is parsed as a
                                // decimal integer; any other reply closes the port and throws
                                // JPOS_E_ILLEGAL.
                                Thread.sleep(100);
                                byte[] returnFirm = vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 3000);

                                // A reply that does not parse as a decimal integer goes to the
                                // NumberFormatException handler below, which closes the port.
                                deviceFirmversion= Integer.valueOf(new String(returnFirm));
                            //LD960 Open Message  {0x1B,0x40}
                                byte[] SuccessOpenMsg=new byte[2];
                                SuccessOpenMsg[0]=0x1b;
                                SuccessOpenMsg[1]=0x40;
                                vfddisplay.writeBytes(SuccessOpenMsg);
                                Claimed=true;
                                DeviceEnabled=false;
                                currentuseW.Setcommport(vfddisplay);
                                for(int count=0;count< (this.DeviceColumns*this.DeviceRows) ; count ++ ){
                                    outdata[0][count]=0x20;
                                }
                                vfdtype=LD960;
                                CapBrightness= true;
                                State=JposConst.JPOS_S_IDLE;
                                 if(Debug) {
                                     System.out.println("claim:"+Claimed);
                                 }
                            }catch(SerialPortTimeoutException e){
                                vfddisplay.closePort();
                                throw new JposException(JposConst.JPOS_E_TIMEOUT,  portName + " cannot be claimed" + " for exclusive access timeout");
                            }catch(NumberFormatException e){
                                vfddisplay.closePort();
                                throw new JposException(JposConst.JPOS_E_ILLEGAL,  portName + " cannot be claimed" + " for firmware version error");
                            }catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                       }else if(PID.equalsIgnoreCase("PID:2303")){
                            try{
                                commandByte[0] = 0x1D;
                                commandByte[1] = 0x49;
                                commandByte[2] = 1;
                                vfddisplay.writeBytes(commandByte);
                                // Reads into an 8-byte array again with the same 3000 ms limit, so
                                // a short reply ends in JPOS_E_TIMEOUT.
                                returnByte=vfddisplay.readBytes(returnByte.length, 3000);
                                String VID =  new String(returnByte);
                                if(VID.equalsIgnoreCase("VID:067B")){
                                    byte[] SuccessOpenMsg=new byte[2];
                                    SuccessOpenMsg[0]=0x1b;
                                    SuccessOpenMsg[1]=0x40;
                                    vfddisplay.writeBytes(SuccessOpenMsg);
                                    Claimed=true;
                                    DeviceEnabled=false;
                                    currentuseW.Setcommport(vfddisplay);
                                    for(int count=0;count< (this.DeviceColumns*this.DeviceRows) ; count ++ ){
                                        outdata[0][count]=0x20;
                                    }
                                     CapBrightness= true;
                                    State=JposConst.JPOS_S_IDLE;
                                    vfdtype=LD220;
                                    if(Debug){
                                     System.out.println("claim:"+Claimed);
                                    }
                                }else{
                                    if(Debug) {
                                        System.out.println("VID check error");
                                    }
                                    vfddisplay.closePort();
                                  Claimed=false;
                                DeviceEnabled=false;
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device cannot exclusive access");
                                }
                               
                            }catch(SerialPortTimeoutException e){
                                vfddisplay.closePort();
                                throw new JposException(JposConst.JPOS_E_TIMEOUT,  portName + " cannot be claimed" + " for exclusive access timeout");
                            }
                        }else if(PID.equalsIgnoreCase("PID:3139")){
                                //LM200 Open Message  {0x1B,0x40}
                                byte[] SuccessOpenMsg=new byte[2];
                                SuccessOpenMsg[0]=0x1b;
                                SuccessOpenMsg[1]=0x40;
                                vfddisplay.writeBytes(SuccessOpenMsg);
                                Claimed=true;
                                DeviceEnabled=false;
                                currentuseW.Setcommport(vfddisplay);
                                for(int count=0;count< (this.DeviceColumns*this.DeviceRows) ; count ++ ){
                                    outdata[0][count]=0x20;
                                }
                                vfdtype=LM200;
                                State=JposConst.JPOS_S_IDLE;
                                if(Debug){
                                     System.out.println("claim:"+Claimed);
                                }
                        }else if(PID.equalsIgnoreCase("PID:3239")){
                            try{
                               vfddisplay.writeBytes(commandByte2);
                                Thread.sleep(100);
                                byte[] returnFirm = vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 3000);

                                deviceFirmversion= Integer.valueOf(new String(returnFirm));
                            //LM900 Open Message  {0x1B,0x40}
                                byte[] SuccessOpenMsg=new byte[2];
                                SuccessOpenMsg[0]=0x1b;
                                SuccessOpenMsg[1]=0x40;
                                vfddisplay.writeBytes(SuccessOpenMsg);
                                Claimed=true;
                                DeviceEnabled=false;
                                currentuseW.Setcommport(vfddisplay);
                                for(int count=0;count< (this.DeviceColumns*this.DeviceRows) ; count ++ ){
                                    outdata[0][count]=0x20;
                                }
                                vfdtype=LM900;
                                   State=JposConst.JPOS_S_IDLE;
                                if(Debug){
                                     System.out.println("claim:"+Claimed);
                                }
                            }catch(SerialPortTimeoutException e){
                                vfddisplay.closePort();
                                throw new JposException(JposConst.JPOS_E_TIMEOUT,  portName + " cannot be claimed" + " for exclusive access timeout");
                            }catch(NumberFormatException e){
                                vfddisplay.closePort();
                                throw new JposException(JposConst.JPOS_E_ILLEGAL,  portName + " cannot be claimed" + " for firmware version error");
                            }catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                       }else if(PID.equalsIgnoreCase("PID:5039")){
                            try{
                               vfddisplay.writeBytes(commandByte2);
                                Thread.sleep(100);
                                byte[] returnFirm = vfddisplay.readBytes(vfddisplay.getInputBufferBytesCount(), 3000);

                                deviceFirmversion= Integer.valueOf(new String(returnFirm));
                            //LM940 Open Message  {0x1B,0x40}
                                byte[] SuccessOpenMsg=new byte[2];
                                SuccessOpenMsg[0]=0x1b;
                                SuccessOpenMsg[1]=0x40;
                                vfddisplay.writeBytes(SuccessOpenMsg);
                                Claimed=true;
                                DeviceEnabled=false;
                                currentuseW.Setcommport(vfddisplay);
                                for(int count=0;count< (this.DeviceColumns*this.DeviceRows) ; count ++ ){
                                    outdata[0][count]=0x20;
                                }
                                vfdtype=LM940;
                                 State=JposConst.JPOS_S_IDLE;
                                 if(Debug) {
                                     System.out.println("claim:"+Claimed);
                                 }
                            }catch(SerialPortTimeoutException e){
                                vfddisplay.closePort();
                                throw new JposException(JposConst.JPOS_E_TIMEOUT,  portName + " cannot be claimed" + " for exclusive access timeout");
                            }catch(NumberFormatException e){
                                vfddisplay.closePort();
                                throw new JposException(JposConst.JPOS_E_ILLEGAL,  portName + " cannot be claimed" + " for firmware version error");
                            }catch (InterruptedException ex) {
                                ex.printStackTrace();
                            }
                       }
                       else{
                           if(Debug) {
                            System.out.println("PID check error");
                           }
                              vfddisplay.closePort();
                                  Claimed=false;
                                DeviceEnabled=false;
                             if(Debug) {
                                 System.out.println("claim:"+Claimed);
                             }
                                throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device cannot exclusive access");
                       }
                    }catch(SerialPortException ex){
                       if(Debug) {
                            System.out.println(ex);
                       }
                        Claimed=false;
                        try{
                            vfddisplay.closePort();
                        }catch(SerialPortException e){
                        }
                        vfddisplay=null;
                        throw new JposException(JposConst.JPOS_E_ILLEGAL,  portName + " cannot be claimed" + " for exclusive access");
                    }
            }
    }
    /**
     * Calls release only when the service is claimed, so closing an unclaimed service does not
     * throw. windowslist is created by open, so open must have run before close, and calling open
     * again rebuilds the list.
     */
    public void close() throws JposException {
            if(Claimed){
                this.release();
            }
            State=JposConst.JPOS_S_CLOSED;
            windowslist.clear();
    }

    /**
     * Does nothing; no direct commands are handled.
     */
    public void directIO(int command, int[] data, Object object) throws JposException {

    }

    public String getCheckHealthText() throws JposException {
            if(Debug) {
                System.out.println("getCheckHealthText call");
            }
            return CheckHealthText;
    }

    public boolean getClaimed() throws JposException {
        return Claimed;
    }

    public boolean getDeviceEnabled() throws JposException {
            if(Debug) {
                System.out.println("getDeviceEnabled call");
            }
            return DeviceEnabled;
    }

    public String getDeviceServiceDescription() throws JposException {
        return DeviceServiceDescription;
    }

    public int getDeviceServiceVersion() throws JposException {
        return DeviceServiceVersion;
    }

    public boolean getFreezeEvents() throws JposException {
        return FreezeEvents;
    }

    public String getPhysicalDeviceDescription() throws JposException {
        return PhysicalDeviceDescription;
    }

    public String getPhysicalDeviceName() throws JposException {
        return PhysicalDeviceName;
    }

    public int getState() throws JposException {
        return this.State;
    }

    /**
     * Reads its configuration from jposEntry, so setJposEntry must come first. The catch at the
     * end turns any exception into JPOS_E_NOSERVICE, including the JposExceptions thrown by the
     * property checks, so those specific codes never reach the caller.
     */
    public void open(String logicalname, EventCallbacks eventCallbacks) throws JposException {
		try {
                    if(Debug) {
                        System.out.println("open");
                    }
                    
                    if(Debug) {
                        System.out.println("Java:"+System.getProperty("java.vm.name"));
                    }
                    // Windows is detected when the lowercased os.name contains "windows".
                    if(System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1){
                        // Adds the working directory and then a folder chosen by os.arch: "amd64"
                        // and "x86" on Windows, "amd64" and "i386" on Linux. Any other
                        // architecture gets only the working directory. Exceptions from these
                        // calls are printed and open carries on.
                        JavaLibraryPath jp = new JavaLibraryPath();
                        try {
                            if(Debug) {
                                System.out.println("os arch:"+System.getProperty("os.arch"));
                            }
                            jp.add(System.getProperty("user.dir"));
                            if(System.getProperty("os.arch").equals("amd64")){
                            jp.add(System.getProperty("user.dir") + "\\jpos\\SupportJars\\AMD64");
                            }else if(System.getProperty("os.arch").equals("x86")){
                            jp.add(System.getProperty("user.dir") + "\\jpos\\SupportJars\\x86");
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if(Debug) {
                            System.out.println("serviceClass");
                        }
                        if (jposEntry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME) == false) {
                            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The JposEntry does not contain the 'serviceClass' property");
                        }
                        if(Debug) {
                            System.out.println("LogicalName");
                        }
                        if (jposEntry.hasPropertyWithName(JposEntry.LOGICAL_NAME_PROP_NAME) == false) {
                            throw new JposException(JposConst.JPOS_E_NOEXIST, "The JposEntry does not contain the 'logicalName' property");
                        }
                        // In this method portName is used only for debug output; claim reads it
                        // again from the entry.
                        String portName = (String) jposEntry.getPropertyValue("portName");
                        if(Debug) {
                                System.out.println("portName= "+portName);
                        }

                        // Version.txt is read from the classpath root and, on Windows, every line
                        // is printed. If the resource is missing, the reader cannot be built and
                        // open fails with JPOS_E_NOSERVICE.
                        InputStream in = getClass().getResourceAsStream("/Version.txt");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String versionLine = null;
                        try {
                             while ((versionLine = reader.readLine()) != null) {
                                System.out.println(versionLine);
			           }
                             reader.close();
                         } catch (IOException e) {
                                e.printStackTrace();
			}
                    }else if (System.getProperty("os.name").equals("Linux") && !System.getProperty("java.vm.name").equalsIgnoreCase("Dalvik")){
                        JavaLibraryPath jp = new JavaLibraryPath();
                        try {
                            if(Debug) {
                                System.out.println("os arch:"+System.getProperty("os.arch"));
                            }
                            jp.add(System.getProperty("user.dir"));
                            if(System.getProperty("os.arch").equals("amd64")){
                            jp.add(System.getProperty("user.dir") + "//jpos//SupportJars//AMD64");
                            }else if(System.getProperty("os.arch").equals("i386")){
                            jp.add(System.getProperty("user.dir") + "//jpos//SupportJars//x86");
                            }

                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                        if(Debug) {
                            System.out.println("serviceClass");
                        }
                        if (jposEntry.hasPropertyWithName(JposEntry.SERVICE_CLASS_PROP_NAME) == false) {
                            throw new JposException(JposConst.JPOS_E_ILLEGAL, "The JposEntry does not contain the 'serviceClass' property");
                        }
                        if(Debug) {
                            System.out.println("LogicalName");
                        }
                        if (jposEntry.hasPropertyWithName(JposEntry.LOGICAL_NAME_PROP_NAME) == false) {
                            throw new JposException(JposConst.JPOS_E_NOEXIST, "The JposEntry does not contain the 'logicalName' property");
                        }
                        String portName = (String) jposEntry.getPropertyValue("portName");
                        if(Debug) {
                                System.out.println("portName= "+portName);
                        }

                        InputStream in = getClass().getResourceAsStream("/Version.txt");
                        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
                        String versionLine = null;
                        try {
                             while ((versionLine = reader.readLine()) != null) {
                                if(Debug) {
                                    System.out.println(versionLine);
                                }
			           }
                             reader.close();
                         } catch (IOException e) {
                                e.printStackTrace();
			}
                    }
                    
                    if(Debug) {
                        System.out.println("Device columns and rows check");
                    }
                    // If either property is missing or not a number, Integer.valueOf throws and
                    // open fails with JPOS_E_NOSERVICE.
                    this.DeviceColumns =  Integer.valueOf((String) jposEntry.getPropertyValue("commNumberOfColumns"));
                    this.DeviceRows = Integer.valueOf((String) jposEntry.getPropertyValue("commNumberOfRows"));

                    if(Debug) {
                        System.out.println("Columns"+ DeviceColumns);
                    }
                    if(Debug) {
                        System.out.println("Row"+ DeviceRows);
                    }
                    ecb = eventCallbacks;
                    State =JposConst.JPOS_S_IDLE;
                    CheckHealthText = "All is well and dandy!";
		    Claimed = false;
		    DeviceEnabled = false;
		    FreezeEvents = false;


		       // line display S.var.s
		    PhysicalDeviceDescription = "LineDisplay Service";
	            PhysicalDeviceName = "LineDisplay";


                    // For example, 2 rows by 20 columns gives new byte[2][40]. Every byte starts
                    // at zero until claim writes spaces into row 0.
                    outdata=new byte[2][this.DeviceRows*this.DeviceColumns];

                    windowslist=new ArrayList<>();
                    // The first two arguments are 0 and the remaining six alternate between the
                    // configured row count and column count.
                    window defaultwindow=new window(0,0,DeviceRows,DeviceColumns,DeviceRows,DeviceColumns,DeviceRows,DeviceColumns);
                    windowslist.add(defaultwindow);
                    // The cursor, marquee, wait and size fields are then copied from this window,
                    // so the getters report its initial values.
                    currentuseW=windowslist.get(0);
                    this.CursorRow=currentuseW.CursorRow;
                    this.CursorColumn=currentuseW.CursorColumn;
                    this.CursorUpdate=currentuseW.CursorUpdate;
                    this.MarqueeFormat=currentuseW.MarqueeFormat;
                    this.MarqueeRepeatWait=currentuseW.MarqueeRepeatWait;
                    this.MarqueeType=currentuseW.MarqueeType;
                    this.MarqueeUnitWait=currentuseW.MarqueeUnitWait;
                    this.InterCharacterWait=currentuseW.InterCharacterWait;
                    this.Columns=currentuseW.windowColumn;
                    this.Rows=currentuseW.windowRow;
                    compoundflag = false;
                    // The buffer and compoundflag are passed to the default window before any
                    // claim.
                    currentuseW.setoutdata(outdata);
                    currentuseW.setcompoundflag(compoundflag);
                    this.CurrentWindow = 0;
                    // CharacterSet 437 matches the only entry in CharacterSetList; the other
                    // capability values here are constants.
                    this.CharacterSet = 437;
                    this.CapBlink = LineDisplayConst.DISP_CB_BLINKALL;
                    this.CapCharacterSet = LineDisplayConst.DISP_CCS_ASCII;
                    this.CapDescriptors = false;
                    this.CapHMarquee = true;
                    this.CapICharWait = false;
                    this.CapVMarquee = true;
                    this.CharacterSetList = "437";
                    this.DeviceBrightness = 100;
                    this.DeviceWindows = 5;
                    this.DeviceDescriptors = 1;
                    // Resets the flag on every open; claim sets it to true only for the LD220 and
                    // LD960 replies.
                    this.CapBrightness = false;

		} catch (Exception e) {
                    if(Debug) {
                        System.out.println("Error"+e.getMessage());
                    }
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "Could no establish a connection to the Service");
		}
    }

    /**
     * For each window, stops blinking if its blinkflag is set and the marquee if its marqueeflag
     * is set. This happens before the port that the window was given in claim is closed.
     */
    public void release() throws JposException {
        if(Claimed) {
            for(int count=0; count < windowslist.size(); count ++){
                releasethreadW=windowslist.get(count);
                if(releasethreadW.blinkflag==true){
                    releasethreadW.blinkstop();
                            }
                            if(releasethreadW.marqueeflag==true){
                                releasethreadW.marqueestop();
                            }
             }
                // Because this field is static, the change applies to every instance.
                deviceplugflag=false;
                DeviceEnabled=false;
                // If closePort fails, the trace is printed and vfddisplay keeps its reference, but
                // Claimed is still cleared below.
                try{
                    vfddisplay.closePort();
                    vfddisplay=null;
                }catch (SerialPortException e){
                    e.printStackTrace();
                }
		
		Claimed = false;
		} else {
			// When the service is not claimed, this throws JPOS_E_ILLEGAL, whereas
			// setDeviceEnabled uses JPOS_E_NOTCLAIMED in the same situation.
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The application does not have exclusive access to the device");
		}
    }

    /**
     * Only records the flag and sends nothing to the display; claim resets it to false each time.
     */
    public void setDeviceEnabled(boolean enabled) throws JposException {
        if(Claimed){
            DeviceEnabled=enabled;
                if(Debug) {
                    System.out.println("DeviceEnable:"+DeviceEnabled);
                }
	} else {
            throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "An attempt was made to access an exclusive-use device that must be claimed before the method or property set action can be used.");
	}
    }

    /**
     * Accepted whether or not the service is claimed; fireEvent reads the flag on every call.
     */
    public void setFreezeEvents(boolean freeze) throws JposException {
            FreezeEvents = freeze;
    }

    /**
     * Must be called before open and claim, which read all their settings from this entry.
     */
    public void setJposEntry(JposEntry jposentry) {
        jposEntry = jposentry;
    }

    JposEntry getJposEntry() {
        return jposEntry;
    }

     /**
      * Checks the runtime type of the event and passes it directly to the matching callback. An
      * event of any other type is ignored, and nothing is stored while events are frozen or ecb is
      * null.
      */
     protected void fireEvent(Object ev) {
		if (FreezeEvents == false) {
			if (ecb != null) {
                            if(Debug) {
                                System.out.println("fireEvent" +ev.toString());
                            }
				if (ev instanceof DataEvent) {
					ecb.fireDataEvent((DataEvent) ev);
				} else if (ev instanceof DirectIOEvent) {
					ecb.fireDirectIOEvent((DirectIOEvent) ev);
				} else if (ev instanceof ErrorEvent) {
					ecb.fireErrorEvent((ErrorEvent) ev);
				} else if (ev instanceof OutputCompleteEvent) {
					ecb.fireOutputCompleteEvent((OutputCompleteEvent) ev);
				} else if (ev instanceof StatusUpdateEvent) {
					ecb.fireStatusUpdateEvent((StatusUpdateEvent) ev);
				}
			}
		}
	}
}
