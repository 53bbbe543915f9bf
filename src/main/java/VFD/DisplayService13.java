/*
 * Adds JavaPOS 1.3 power reporting to the line display service. open sets the power properties.
 * claim loads the character set from the configuration and, when the power state is unknown,
 * starts a background thread that polls for disconnection on the device types it checks. A serial
 * event listener turns DSR changes into power-on and power-off status events. release puts the
 * power state back to unknown so the next claim starts monitoring again. The polling thread, the
 * listener and the JavaPOS calls all read and write Claimed, DeviceEnabled, PowerState,
 * PowerNotify and the port object.
 */
package VFD;

import jpos.JposException;
import jpos.events.StatusUpdateEvent;
import jpos.services.EventCallbacks;
import jpos.services.LineDisplayService13;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

public class DisplayService13 extends DisplayService12 implements
		LineDisplayService13 {

	int CapPowerReporting;
	/**
	 * PowerNotify gates every power StatusUpdateEvent fired in this class, and setPowerNotify only
	 * accepts a change while the device is disabled.
	 */
	int PowerNotify;
	/**
	 * PowerState is JPOS_PS_UNKNOWN after open, after release and after a detected unplug; claim
	 * uses that value to decide whether to start monitoring.
	 */
	int PowerState;

	@Override
	public void open(String logicalName, EventCallbacks cb) throws JposException {

		super.open(logicalName, cb);

		PowerNotify = JPOS_PN_DISABLED;
		PowerState = JPOS_PS_UNKNOWN;
		CapPowerReporting = JPOS_PR_ADVANCED;

	}

	@Override
	public void claim(int timeout) throws JposException {

		super.claim(timeout);

		// Character set setup and monitoring run only if super.claim actually left the service
		// claimed.
		if (Claimed) {

			// A missing or empty CharacterSetASCIIBehavior entry falls back to 998; a non-numeric
			// value makes Integer.valueOf throw NumberFormatException out of claim.
			String codepagenum = (String) jposEntry.getPropertyValue("CharacterSetASCIIBehavior");
			if (codepagenum == null || codepagenum.equals(""))
				codepagenum = "998";

			if (Debug)
				System.out.println("CharacterSetASCIIBehavior:" + codepagenum);

			setCharacterSet(Integer.valueOf(codepagenum));

			// Monitoring starts only from the unknown state, so a repeated claim while online
			// starts no second thread.
			if (PowerState == JPOS_PS_UNKNOWN) {
				PowerState = JPOS_PS_ONLINE;
				if (vfdtype == LD960 || vfdtype == LM900 || vfdtype == LM940) {
					/* 设定监听事件类型 */
					try {
						if (Debug)
							System.out.println("serialPort mask:"
									+ vfddisplay.getEventsMask());

						// Only DSR changes reach vfdlistener; a SerialPortException here is
						// printed and the polling thread still starts.
						vfddisplay.setEventsMask(SerialPort.MASK_DSR);// 注册监听
						vfddisplay.addEventListener(vfdlistener);
					} catch (SerialPortException e) {
						e.printStackTrace();
					}
					// deviceplugflag keeps the polling loop alive; the unplug branch clears it, so
					// the thread ends after its current sleep.
					deviceplugflag = true;
					

					/* 开启的枚举端口的线程 */
					Thread detectthread = new Thread(new Runnable() {
						@Override
						public void run() {

							// Each 250 ms pass looks for the configured portName among the ports
							// the system currently lists, and a missing name counts as an unplug.
							String portName = (String) jposEntry
									.getPropertyValue("portName");
							while (deviceplugflag) {
								String[] portNames = SerialPortList
										.getPortNames();
								boolean chstate = true;
								for (int i = 0; i < portNames.length; i++) {
									if (portName.equals(portNames[i])) {
										chstate = false;
										break;
									}
								}
								if (chstate) {
									// On unplug the service becomes unclaimed, disabled and in the
									// error state, and the port is detached, closed and set to
									// null; errors while closing are ignored.
									PowerState = JPOS_PS_UNKNOWN;
									Claimed = false;
									DeviceEnabled = false;
									deviceplugflag = false;
									State = JPOS_S_ERROR;
									try {
										vfddisplay.removeEventListener();
										vfddisplay.closePort();
										vfddisplay = null;
									} catch (SerialPortException e) {

									}
									if (Debug)
										System.out
												.println("LineDisplay device unplug");
									// The power-off event is fired only when power notification is
									// enabled; the state change happens either way.
									if (PowerNotify == JPOS_PN_ENABLED) {
										StatusUpdateEvent event = new StatusUpdateEvent(
												this, JPOS_SUE_POWER_OFF);
										fireEvent(event);
									}
								}
								try {
									Thread.sleep(250);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					});
					detectthread.start();

				} else if (vfdtype == LD220 || vfdtype == LM200) {
					// These device types are checked by polling the DSR line every 200 ms instead
					// of scanning the port list, and a low DSR is treated as an unplug.
					deviceplugflag = true;
					/* 开启检测DSR线状态的线程 */
					Thread detectthread = new Thread(new Runnable() {

						@Override
						public void run() {

							while (deviceplugflag) {
								boolean chstate = false;
								try {
									// A failed DSR read is printed and leaves chstate false, so
									// that pass is not taken as an unplug.
									if (!vfddisplay.isDSR()) {
										chstate = true;
										PowerState = JPOS_PS_UNKNOWN;
									}
								} catch (SerialPortException e1) {
									e1.printStackTrace();
								} // 每隔200ms判断一次线状态
								if (chstate && PowerState == JPOS_PS_UNKNOWN) {
									Claimed = false;
									DeviceEnabled = false;
									deviceplugflag = false;
									State = JPOS_S_ERROR;
									try {
										vfddisplay.closePort();
									} catch (SerialPortException e) {

									}
									if (Debug)
										System.out
												.println("LineDisplay device unplug");
									if (PowerNotify == JPOS_PN_ENABLED) {
										StatusUpdateEvent event = new StatusUpdateEvent(
												this, JPOS_SUE_POWER_OFF);
										fireEvent(event);
									}
								}
								try {
									Thread.sleep(200);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
					});
					detectthread.start();
				}
			}
		}
	}

	/**
	 * Maps DSR edges to power states: an event value of 1 means online and any other value means
	 * off. An event fires only when the state changes, so with PowerState ONLINE a value of 0 sets
	 * OFF and fires JPOS_SUE_POWER_OFF, and a second 0 fires nothing. While the device is disabled
	 * or PowerNotify is disabled, PowerState is left untouched.
	 */
	SerialPortEventListener vfdlistener = new SerialPortEventListener() {

		public void serialEvent(SerialPortEvent serialPortEvent) {

			if (DeviceEnabled) { // 如果未打开设备,则不进入任何事件监听

				if (PowerNotify == JPOS_PN_ENABLED) { // 监听设备接触状态事件
					boolean chstate = false;
					if (serialPortEvent.isDSR()) {
						if(serialPortEvent.getEventValue()!=1){
							if (PowerState != JPOS_PS_OFF) {
								chstate=true;
								PowerState = JPOS_PS_OFF;								
							}
						}else{
							if (PowerState != JPOS_PS_ONLINE) {
								chstate=true;
								PowerState = JPOS_PS_ONLINE;
							}							
						}
					} 
					if(chstate){
						if (PowerState == JPOS_PS_ONLINE) {
							StatusUpdateEvent event = new StatusUpdateEvent(this,
									JPOS_SUE_POWER_ONLINE);
							fireEvent(event);
							if (Debug)
								System.out.println("LineDisplay device power on");
						} else if (PowerState == JPOS_PS_OFF) {
							StatusUpdateEvent event = new StatusUpdateEvent(this,
									JPOS_SUE_POWER_OFF);
							fireEvent(event);
							if (Debug)
								System.out.println("LineDisplay device power off");
						}
					}
				}
			}
			if (Debug) {
				System.out.println("serialEvent occurred!!");
			}
		}
	};

	@Override
	public void release() throws JposException {

		super.release();
		// Resetting to unknown after super.release lets the next claim start a fresh monitor.
		PowerState = JPOS_PS_UNKNOWN;

	}

	@Override
	public int getCapPowerReporting() throws JposException {

		return CapPowerReporting;
	}

	@Override
	public int getPowerNotify() throws JposException {

		return PowerNotify;
	}

	@Override
	public int getPowerState() throws JposException {

		return PowerState;
	}

	@Override
	public void setPowerNotify(int powerNotify) throws JposException {

		// The notify mode can only change while the device is disabled; otherwise JPOS_E_ILLEGAL
		// is thrown and the old value stays.
		if (DeviceEnabled) {

			throw new JposException(
					JPOS_E_ILLEGAL,
					"Cannot perform this operation while the device is enabled.");

		}

		PowerNotify = powerNotify;
		if (Debug)
			System.out.println("PowerNotify = " + PowerNotify);

	}
}
