/*
 * Declares the operations a blender device offers to the server: totals, batch data, rates,
 * yields, throughput, parameters, settings, display text, remote keypad input, soft start and
 * stop, serial number and dongle memory. Nearly every call names the blender by address and passes
 * the G2Socket to talk over. The dongle memory calls take only an address, and getDeviceType and
 * shutdown take neither.
 */
package dac.servers;

import com.peldalin.gg.common.MaterialType;
import com.peldalin.mlan.GetSerialNumData;

import dac.util.MutableByte;

/**
 * The interface through which blender devices communicate.
 * 
 * 
 */
interface Device {
  /**
   * clearTotals and getBatchInfo take the address as a short, while the other addressed calls take
   * an int.
   */
  boolean clearTotals(short address, G2Socket port);

  GetParams getAllParams(int addr, final G2Socket port);

  boolean getBatchInfo(short address, int[] batch, G2Socket port);

  long getCWT(int addr, final G2Socket port);

  String getDisplay(int addr, final G2Socket port);

  String[] getDisplayEx(int addr, final G2Socket port);

  boolean getDownStreamRate(int addr, int[] ptr, final G2Socket port);

  boolean getExtrusionCtrlMode(int addr, int[] mode, final G2Socket port);

  GetSettings getSettings(int addr, final G2Socket port);

  int getParameter(int addr, String param, final G2Socket port);

  boolean getTargetPTR(int addr, long[] targPtr, final G2Socket port);

  boolean getStatus(int addr, int[] intRtn, final G2Socket port);

  long getSteadyRate(int addr, final G2Socket port);

  /**
   * Dongle memory is addressed by a page byte and an offset byte within that page, and no socket
   * argument is passed.
   */
  int getDongleMemory(int blenderAddress, byte page, byte offset);

  boolean sendKeyStroke(int addr, char keyStroke, final G2Socket port);

  boolean setRemoteKeypad(int addr, int onOff, final G2Socket port);

  boolean setDongleMemory(int blenderAddress, byte page, byte offset, byte byteValue);

  boolean getTotals(int addr, final G2Socket port, BlenderTotals retVal);

  long getThruput(int addr, MutableByte device, final G2Socket port);

  boolean getType(int addr, int[] intData, final G2Socket port);

  String getVersion(int addr, final G2Socket port);

  short getWeightUnits(int addr, final G2Socket port);

  long getYield(int addr, MutableByte device, final G2Socket port);

  double getYieldExtended(int addr, MutableByte device, final G2Socket port);

  GetSettings ping(int addr, final G2Socket port);

  boolean ping2(int addr, final G2Socket port);

  boolean setDownStreamRate(int addr, int rate, final G2Socket port);

  boolean setDownStreamVoltage(int addr, int rate, final G2Socket port);

  boolean setYield(int addr, long value, final G2Socket port);

  boolean setParameter(int addr, String parameter, int value,
      final G2Socket port);

  boolean setSettings(int addr, MaterialType[] aCode, short[] aValue,
      int updateRate, int sdRate, int unitCode, final G2Socket port);
  
  boolean setThruput(int addr, long weight, 
      G2Socket port);
  
  /**
   * setThruput sends a long weight, while this variant takes a double.
   */
  boolean setThruputHundreths(int addr, double weight, 
                              G2Socket port);

  boolean softStart(int addr, final G2Socket port);

  boolean softStop(int addr, final G2Socket port);

  int softStatus(int addr, final G2Socket port);

  boolean getSerialNum(int addr, final G2Socket port, GetSerialNumData rtnData);

  /**
   * getDeviceType and shutdown are not tied to any one blender address.
   */
  int getDeviceType();

  void shutdown();
}
