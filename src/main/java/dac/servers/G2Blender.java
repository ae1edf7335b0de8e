/*
 * Keeps a ShadowBlender mirror of one blender in step with the device over the Mlan device, and
 * carries queued writes back to it. A dedicated thread runs run(), which syncs once if the record
 * says the blender is on line and then loops over probe(). The per-state probe steps poll the
 * device with the chip version's command list through executeCommand, and post the mirror to
 * database listeners when fields changed. Caller threads stage recipe, thruput, yield, parameter
 * and similar writes with the send and set methods; the polling thread drains that queue between
 * commands, but only once the first parameter read has set canSend. Totals from the device are
 * checked for rollover or clearing, either by device flags or by comparison with cached totals,
 * before being logged. The BlenderData record is shared, guarded by locking on it and persisted
 * through updateDB.
 */
package dac.servers;

import com.peldalin.gg.common.DeviceState;
import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.MaterialType;
import com.peldalin.gg.common.XCMode;
import com.peldalin.mlan.Mlan;

import dac.data.ActionKey;
import dac.data.BlenderData;
import dac.data.BlenderKey;
import dac.data.ChipVersion;
import dac.data.CycleByCycle;
import dac.data.Data;
import dac.data.Database;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.ECStatus;
import dac.data.GenericData;
import dac.data.Key;
import dac.data.ResponseData;
import dac.data.ResponseKey;
import dac.data.ShadowBlender;
import dac.data.TypeSettingResponseKey;
import dac.data.TypeSettingXTResponseKey;
import dac.remote.RemoteClientId;
import dac.util.MutableByte;
import dac.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class G2Blender implements DatabaseActionListener, Runnable {

	/*
	 * ATTRIBUTES
	 */
	private static final int DOWNLOAD_TIMEOUT = 30000; // download time out

	/**
	 * Local mirror of the device's values; the polling thread fills it, the getters at the end of
	 * the class read it, and it is posted whole as the data of SHADOWBLENDER actions.
	 */
	private final ShadowBlender sb;
	private final DataServer dataServer;
	private final DeviceManager deviceManager;
	private final Dongle dongle;
	private final BlenderKey bKey;
	/**
	 * Persisted record of this blender, shared with other threads; most writes to it are wrapped
	 * in synchronized (bData), and updateDB stores it under database code 0.
	 */
	private final BlenderData bData;
	private final RemoteClientId clientId;
	/**
	 * Command codes for the device's chip version, fetched lazily by getCommandList and kept for
	 * the life of this object.
	 */
	private List<Short> commands;
	/**
	 * Chip version read from the device in run() or getCommandList; while it is null the PARAMETER
	 * and SETTINGCOMBINATION queue items make no parameter writes.
	 */
	private String version;
	/**
	 * Pending writes, appended by caller threads through addQueueItem and taken from the front by
	 * the polling thread, so they reach the device in queue order; adding and removing both lock
	 * on the list itself.
	 */
	private final List<ResponseKey> queue;

	// status
	private long lastHour;
	/**
	 * Set in setTypesAndSettings when a recipe difference is seen, and put back to 0 when the
	 * ignore-difference state ends.
	 */
	private long downloadStartTime;
	/**
	 * Last time checkRemoteAccess successfully resent the keypad disable; starting at 0 makes the
	 * first check send at once.
	 */
	private long keypadCheckTime;
	/**
	 * Time at or after which command 22 rereads all parameters; -1 forces a read on the next pass,
	 * and probeOnLine sets it back to -1 when the blender drops off line.
	 */
	private long allParamsPollTime = -1;
	/**
	 * False until readAllParams has run once, so queued writes wait until the parameter list is
	 * known; nothing sets it back to false.
	 */
	private boolean canSend = false;

	/*
	 * CONSTRUCTORS
	 */
	G2Blender(DataServer dataServer, DeviceManager deviceManager, BlenderKey bKey, BlenderData bData,
			RemoteClientId clientId, Dongle dongle) {
		this.dataServer = dataServer;
		this.deviceManager = deviceManager;
		this.dongle = dongle;
		this.clientId = clientId;
		this.bKey = bKey;
		this.bData = bData;
		// The mirror carries the blender id, which databaseActionPerformed compares to pick out
		// SHADOWBLENDER events for this blender.
		sb = new ShadowBlender(this.bKey.getId());
		sb.setDeviceType(this.bData.getDeviceType());
		queue = new ArrayList<>();
		// Seeds the 12 mirror totals from log tag set 1 of the stored record, so the first
		// rollover checks compare device totals with the last logged values.
		for (int i = 0; i < 12; ++i) {
			sb.setTotal(i, this.bData.getLogTagTotal(1, i));
		}
		// From here on this object also receives the actions it posts itself, such as the
		// SHADOWBLENDER posts from probeOnLine.
		this.dataServer.addDatabaseActionListener(this);
	}

	/*
	 * LISTENERS
	 */
	public interface Listener {
		/**
		 * Called after each queued write with the blender id and the live queue list, not a copy,
		 * while the listeners lock is held.
		 */
		void update(short blenderId, List<ResponseKey> queue);
	}

	/**
	 * Guarded by its own lock in add, remove and notify, separate from the queue lock.
	 */
	private final List<Listener> listeners = new ArrayList<>();

	public void addBlenderListener(Listener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeBlenderListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/*
	 * PUBLIC
	 */
	private G2Socket getSocket() {
		// A new G2Socket is built for every device call from the current address and port, read
		// under the bData lock, which setBlenderData and ping also hold while changing them.
		G2Socket socket;
		synchronized (bData) {
			socket = new G2Socket(bData.getIAddress(), bData.getPort());
		}
		return socket;
	}

	boolean clearTotals() {
		// Returns false without contacting the device when the chip version does not list
		// CLEAR_TOTALS.
		if (!ChipVersion.isCommandImplemented(Mlan.CLEAR_TOTALS, version)) {
			return false;
		}
		Device device = deviceManager.getDevice(DeviceManager.MLANSERVER);
		return device.clearTotals(bKey.getId(), getSocket());
	}

	@Override
	public void dbAction(DatabaseActionEvent e) {
		databaseActionPerformed(e.getDatabaseAction());
	}

	private void databaseActionPerformed(DatabaseAction dba) {
		// Only WRITE, UPDATE, ADD and ACTION events are handled; every other method is ignored.
		DatabaseMethod method = dba.getMethod();
		if (method != DatabaseMethod.WRITE && method != DatabaseMethod.UPDATE && method != DatabaseMethod.ADD
				&& method != DatabaseMethod.ACTION) {
			return;
		}
		// Database code 0 is the blender table that updateDB writes to; only a changed cycle log
		// day is taken over, which switches probeOnLine between fillShadowBlenderLog and
		// fillShadowBlender.
		if (dba.getDatabaseCode() == 0) {
			BlenderKey bk = (BlenderKey) dba.getKey();
			if (bk.getId() != bKey.getId()) {
				return;
			}
			BlenderData temp_bd = (BlenderData) dba.getData();
			short logDay = temp_bd.getCycleLogDay();
			if (logDay != bData.getCycleLogDay()) {
				synchronized (bData) {
					bData.setCycleLogDay(logDay);
				}
			}
		} else if (dba.getDatabaseCode() == Database.SHADOWBLENDER) {
			ShadowBlender sb_t = (ShadowBlender) dba.getData();
			if (sb_t.getId() != sb.getId()) {
				return;
			}
			int num = sb_t.getUpdatedFieldCount();
			for (int i = 0; i < num; ++i) {
				// Each updated field packs the field number in the low 16 bits and a sub-field in
				// the high 16 bits; for example 0x00030002 gives field 2, sub-field 3.
				int fld = (sb_t.getUpdatedField(i) & 0xFFFF);
				int sub_fld = (sb_t.getUpdatedField(i) >>> 16) & 0xFFFF;
				// A change to field 1 or 2 with a nonzero sub-field copies this object's mirror
				// hopper types and settings into the record, for as many hoppers as the event's
				// software type value, writes the record and stops scanning.
				if (fld == 2 || fld == 1) {
					if (sub_fld != 0) {
						synchronized (bData) {
							int hopper_count = sb_t.getSoftwareType();
							for (int sub_num = 0; sub_num < hopper_count; ++sub_num) {
								bData.setMatType(sb.getHopperType(sub_num), sub_num);
								bData.setMatSetting(sb.getHopperSetting(sub_num), sub_num);
							}
						}
						updateDB();
						return;
					}
				}
			}
		}
	}

	private void addQueueItem(ResponseKey item) {
		// The add and the notification take separate locks, so a listener may already see the
		// queue without the new item if the polling thread took it in between.
		synchronized (queue) {
			queue.add(item);
		}
		synchronized (listeners) {
			for (Listener listener : listeners) {
				listener.update(bKey.getId(), queue);
			}
		}
	}

	private void executeQueueItems() {
		// Sends one item at a time while canSend is true, waiting the device type's Mlan delay
		// between items but not after the last; an interrupt during the wait restores the
		// interrupt flag and leaves the rest queued.
		while (canSend && !queue.isEmpty()) {
			executeNextQueueItem();
			if (!queue.isEmpty() && MlanServer.GetMlanDelay(sb.getDeviceType()) > 0) {
				try {
					Thread.sleep(MlanServer.GetMlanDelay(sb.getDeviceType()));
				} catch (InterruptedException ignore) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	private void executeNextQueueItem() {
		// The queue lock is held for the whole device exchange, so addQueueItem callers block
		// until this item is done. Every item, even one with an unknown field, ends with one
		// RESPONSE action carrying its key and result, where 0 is success and 1 failure; paths
		// that set neither keep ResponseData's initial value.
		synchronized (queue) {
			Device device = deviceManager.getDevice(DeviceManager.MLANSERVER);
			short id = bKey.getId();
			ResponseKey rk = queue.remove(0);
			ResponseData data = new ResponseData();
			switch (rk.getField()) {
			case ResponseKey.SETTINGS: // recipe
				TypeSettingResponseKey trk = (TypeSettingResponseKey) rk;
				// On failure the mirror's recipe number is rolled back with restoreRecipeNum; on
				// success change flag 15 is cleared.
				if (!device.setSettings(id, trk.getTypes(), trk.getSettings(), sb.getRecipeNum(), trk.getOperatorNum(),
						trk.getWorkOrderNum(), getSocket())) {
					G2Server.err.println(getMsg("Blender") + id + ": " + getMsg("Failed to send recipe") + " "
							+ sb.getRecipeNum());
					sb.restoreRecipeNum();
					data.setResult(1);
				} else {
					sb.clearFlag(15);
					data.setResult(0);
				}
				break;
			case ResponseKey.THRUPUT: // thruput
				long thruput = 0;
				long thruputTag = sb.getThruput();
				XCMode mode = sb.getXCModeRaw();
				// In the two yield modes the tag goes back to the device unit as tag × CPL / (3600
				// × average PTR), the inverse of the low-resolution conversion in command 29; a
				// tag of 36000 with CPL 50 and PTR 100 gives 36000 × 50 / 360000 = 5. A zero
				// average PTR ends the item with result 1 instead of dividing.
				if (mode == XCMode.YIELD_X || mode == XCMode.YIELD_T) {
					int ptr = sb.getAvgPTR();
					if (ptr == 0) {
						G2Server.err.println(getMsg("Blender") + id + ": " + getMsg("Failed to send thruput."));
						sb.restoreThruput();
						data.setResult(1);
						break;
					}
					int cpl = sb.getCPL();
					double rate = (thruputTag * cpl) / (3600.0 * ptr);
					sb.getTargetThruput();
					thruput = Math.round((thruputTag * cpl) / (3600.0 * ptr));
				} else {
					thruput = thruputTag;
					// System type 9 keeps thruput ×10 in the mirror, as commands 29 and 64 store
					// it, so a tag of 1230 is sent as 123.
					if (sb.getSysType() == 9) {
						thruput = Math.round(thruput / 10.0);
					}
				}
				if (!device.setThruput(id, thruput, getSocket())) {
					G2Server.err.println(getMsg("Blender") + id + ": " + getMsg("Failed to send thruput."));
					sb.restoreThruput();
					data.setResult(1);
				} else {
					sb.clearFlag(9);
					data.setResult(0);
				}
				break;
			case ResponseKey.PTR: // line speed
				// The backup line speed is what gets sent, and restorePTR is called afterwards on
				// both outcomes; TCV below follows the same pattern.
				if (!device.setDownStreamRate(id, sb.getPTRBackup(), getSocket())) {
					G2Server.err.println(getMsg("Blender") + id + ":  " + getMsg("Failed to send line speed."));
					data.setResult(1);
				} else {
					data.setResult(0);
				}
				sb.restorePTR();
				break;
			case ResponseKey.TCV: // downstream voltage
				if (!device.setDownStreamVoltage(id, sb.getTCV(), getSocket())) {
					G2Server.err.println(getMsg("Blender") + id + ":  " + getMsg("Failed to send downstream voltage."));
					data.setResult(1);
				} else {
					data.setResult(0);
				}
				sb.restoreTCV();
				break;
			case ResponseKey.OFFSET: // offset via hopper settings
				// Sent only while change flag 1 is set. The types are copied so forcing hopper 12
				// to ADDITIVE for the device leaves the array from getHopperTypes unchanged; -1
				// for operator and work order is what sendRecipe uses when none is given.
				if (sb.getChangeFlag(1)) {
					MaterialType[] hopperTypes = sb.getHopperTypes();
					MaterialType[] types = Arrays.copyOf(hopperTypes, hopperTypes.length);
					types[11] = MaterialType.ADDITIVE;
					if (!device.setSettings(id, types, sb.getHopperSettings(), sb.getRecipeNum(), -1, -1,
							getSocket())) {
						sb.restoreHopperSettings();
						data.setResult(1);
					} else {
						sb.clearFlag(1);
						data.setResult(0);
					}
				}
				break;
			case ResponseKey.YIELD: // yield
				// The yield backup is cast to long for the device, and restoreYield is called on
				// both outcomes.
				if (!device.setYield(id, (long) sb.getYieldBackup(), getSocket())) {
					G2Server.err.println(getMsg("Blender") + ":" + id + ": Failed to send yield");
					data.setResult(1);
				} else {
					data.setResult(0);
				}
				sb.restoreYield();
				break;
			case ResponseKey.THRUPUT_EXTENDED: // thruput in hundredths
				double yieldvalue = 0.0;
				// Same conversion as THRUPUT but with 36000 in the divisor, kept as a double
				// truncated to three decimals, e.g. 36000 × 50 / (36000 × 100) = 0.5; outside the
				// yield modes the raw tag is sent with no system type 9 scaling.
				double throughputvalue = sb.getThruput();
				mode = sb.getXCModeRaw();
				if (mode == XCMode.YIELD_X || mode == XCMode.YIELD_T) {
					int ptr = sb.getAvgPTR();
					if (ptr == 0) {
						G2Server.err.println(getMsg("Blender") + id + ": " + getMsg("Failed to send thruput."));
						sb.restoreThruput();
						data.setResult(1);
						break;
					}
					int cpl = sb.getCPL();
					throughputvalue = (long) (((throughputvalue * cpl) / (36000.0 * ptr)) * 1000.0) / 1000.0;
				}
				if (!device.setThruputHundreths(id, throughputvalue, getSocket())) {
					G2Server.err.println(getMsg("Blender") + id + ": " + getMsg("Failed to send thruput."));
					sb.restoreThruput();
					data.setResult(1);
				} else {
					sb.clearFlag(9);
					data.setResult(0);
				}
				break;
			case ResponseKey.PARAMETER: // single parameter
				String name = rk.getParameter();
				// Nothing happens unless the parameter's send flag is set. When the version is
				// unknown or lacks SET_PARAMETER the device call is skipped, and the else branch
				// still clears the flag, marks field 11 updated and reports result 0.
				if (sb.getPNameFlag(name)) {
					if (version != null && ChipVersion.isCommandImplemented(Mlan.SET_PARAMETER, version)
							&& !device.setParameter(id, name, sb.getPValue(name), getSocket())) {
						G2Server.err.println(getMsg("Blender") + id + ": " + getMsg("Failed to send parameter") + " "
								+ name);
						sb.restorePValue(name);
						data.setResult(1);
					} else {
						sb.resetPNameFlag(name);
						sb.addUpdatedField(11);
						data.setResult(0);
					}
				}
				break;
			case ResponseKey.SETTINGCOMBINATION: // recipe with extruder settings
				TypeSettingXTResponseKey tsxtrk = (TypeSettingXTResponseKey) rk;
				// Each non-blank extruder parameter is sent and mirrored on success; a failure
				// sets result 1 but later names are still tried. Names and settings pair by index,
				// so the settings array must be at least as long as the names array.
				if (version != null && ChipVersion.isCommandImplemented(Mlan.SET_PARAMETER, version)) {
					int[] xtSettings = tsxtrk.getXTSettings();
					String[] XTparameterNames = tsxtrk.getXTParameterNames();
					for (int i = 0; i < XTparameterNames.length; i++) {
						if (!XTparameterNames[i].trim().equals("")) {
							if (!device.setParameter(id, XTparameterNames[i], xtSettings[i], getSocket())) {
								G2Server.err.println(
										getMsg("Blender") + id + ": " + getMsg("Failed to send parameter") + " "
												+ XTparameterNames[i]);
								data.setResult(1);
							} else {
								sb.setPValue(XTparameterNames[i], xtSettings[i]);
							}
						}
					}
				} else {
					data.setResult(1);
				}
				// The recipe itself is sent only when the version supports parameters and no
				// extruder parameter failed.
				if (data.getResult() != 1) {
					if (!device.setSettings(id, tsxtrk.getTypes(), tsxtrk.getSettings(), sb.getRecipeNum(),
							tsxtrk.getOperatorNum(), tsxtrk.getWorkOrderNum(), getSocket())) {
						G2Server.err.println(getMsg("Blender") + id + ": " + getMsg("Failed to send recipe") + " "
								+ sb.getRecipeNum());
						sb.restoreRecipeNum();
						data.setResult(1);
					} else {
						sb.clearFlag(15);
						data.setResult(0);
					}
				}
				break;

			default:
				break;
			}
			dataServer.postDatabaseAction(
					new DatabaseAction(Database.RESPONSE, DatabaseMethod.ACTION, rk, data));
		}
	}

	private void readAllParams(short id, Device device) {
		// On success the mirror's parameter list is replaced by the device's names and values,
		// paired by index, and the next full read is scheduled 24 hours (86,400,000 ms) later.
		GetParams gp = device.getAllParams(id, getSocket());
		if (gp.result) {
			bData.setSoftwareType(sb.getSoftwareType());
			sb.clearParameters();
			for (int i = 0; i < gp.names.size(); ++i) {
				String name = gp.names.get(i);
				sb.addPName(name);
				sb.setPValue(name, gp.values.get(i).intValue());
			}
			allParamsPollTime = System.currentTimeMillis() + (1000 * 60 * 60 * 24); // 24
																					// hours
		} else {
			G2Server.err.println("[" + Thread.currentThread().getName() + "] GetAllParameters failed!");
			// On failure the full read is retried in 10 minutes (600,000 ms), and the list is
			// rebuilt from the names the chip version and device type allow, so the single polling
			// commands for XCV, TCV, LTP and XOF still find their names.
			allParamsPollTime = System.currentTimeMillis() + (1000 * 60 * 10); // 10
																				// minutes
			G2Server.err.println("Getting Parameters again at " + new Date(allParamsPollTime));
			sb.clearParameters();
			boolean canGetParameter = ChipVersion.isCommandImplemented(Mlan.GET_PARAMETER, version);
			if (canGetParameter) {
				sb.addPName("XCV");
			}
			if (bData.getDeviceType() != DeviceType.MGF && canGetParameter) {
				sb.addPName("TCV");
			}
			if (canGetParameter) {
				sb.addPName("FUL");
			}
			if (bData.getDeviceType().isLIW() && ChipVersion.isCommandImplemented(ChipVersion.GET_XOF_PARAMETER, version)) {
				sb.addPName("XOF");
			}
			if (canGetParameter) {
				sb.addPName("CPL");
			}
			if (bData.getDeviceType() != DeviceType.MGF && canGetParameter) {
				sb.addPName("LTP");
			}
			// Software type 4 reads only the C and A extruder parameters; every other type reads
			// all 12.
			if (sb.getSoftwareType() == 4) {
				int cxt = device.getParameter(id, "CXT", getSocket());
				sb.addPName("CXT");
				sb.setPValue("CXT", cxt);
				int axt = device.getParameter(id, "AXT", getSocket());
				sb.addPName("AXT");
				sb.setPValue("AXT", axt);
			} else {
				for (int i = 1; i <= 12; ++i) {
					// The hopper number is formatted as upper-case hex, so 1 to 9 give 1XT to 9XT
					// and 10, 11, 12 give AXT, BXT, CXT.
					String name = String.format("%XXT", i);
					int value = device.getParameter(id, name, getSocket());
					sb.addPName(name);
					sb.setPValue(name, value);
				}
			}
		}
		// Set after either outcome, which opens the queue to executeQueueItems.
		canSend = true;
	}

	/*
	 * Initialize Totals in the ShadowBlender. This method is used only during
	 * the initialization of the ShadowBlender when the thread starts.
	 */
	private boolean initTotals(short id, Device d) {
		// Settings are read first so hopper types are known, then totals; false from either read
		// is returned, and executeCommand then tries a ping.
		GetSettings gs = d.getSettings(id, getSocket());
		boolean result = gs.result;
		if (result) {
			setTypesAndSettings(gs);
			BlenderTotals bt = new BlenderTotals();
			result = d.getTotals(id, getSocket(), bt);
			if (result) {
				long now = System.currentTimeMillis();
				// Chips that report total flags say directly which hoppers overflowed or were
				// cleared; hasTotalOverflowed takes 1-based hopper numbers while the arrays are
				// 0-based.
				if (ChipVersion.isCommandImplemented(ChipVersion.GET_TOTALS_FLAGS, version)) {
					if (bt.flags > 0) {
						long[] tt = new long[12];
						boolean turnover = false;
						for (int i = 1; i <= 12; i++) {
							tt[i - 1] = bt.totals[i - 1];
							if (bt.hasTotalOverflowed(i)) {
								turnover = true;
								// After a rollover the logged total is the 32-bit counter range,
								// scaled ×1 on system type 2 (SYSTEM_HORIZONTAL) and ×10
								// otherwise, plus the new device reading. A device total of 500
								// gives 4294967296 + 500 = 4294967796, or 42949672960 + 500 =
								// 42949673460.
								tt[i - 1] = (0x100000000l * (gs.getSystemType() == SYSTEM_HORIZONTAL ? 1 : 10))
										+ bt.totals[i - 1];
							}
						}
						if (turnover) {
							G2Server.out.println("Blender " + id + " has turnoverFound active");
							logAllTag(now, tt, bt.totals);
						}
						if (bt.isCleared()) {
							G2Server.out.println("Blender " + id + " result was Cleared");
							logAllTag(now, bt.totals, bt.totals);
						}
					}
				} else {
					// Without flags, rollover is inferred by comparing device totals with cached
					// ones. num_used first counts hoppers that are off or lack a material code and
					// then becomes the used count, e.g. 3 unused gives 12 − 3 = 9. A zero sum over
					// used hoppers returns without touching the mirror totals.
					long sum = 0;
					int num_used = 0;
					for (int i = 0; i < 12; i++) {
						if (gs.types[i] != MaterialType.OFF && bData.hasMatCode(i)) {
							sum += bt.totals[i];
						} else {
							num_used++;
						}
					}
					num_used = 12 - num_used;
					if (sum == 0) {
						return true;
					}

					int num_dec = 0;
					int num_imu = 0;
					int num_inc = 0;
					int[] state = new int[12];
					// State per hopper, over all 12 slots: 2 when the device total is higher than,
					// or equal to a nonzero, cached total; 1 when lower; 3 when both are zero.
					for (int i = 0; i < 12; i++) {
						long totalTag = sb.getTotal(i);
						if (totalTag < bt.totals[i]) {
							num_inc++;
							state[i] = 2;
						} else if (bt.totals[i] < totalTag) {
							num_dec++;
							state[i] = 1;
						} else if (bt.totals[i] == 0 && totalTag == 0) {
							num_imu++;
							state[i] = 3;
						} else if (totalTag > 0 && bt.totals[i] == totalTag) {
							num_inc++;
							state[i] = 2;
						}
					}
					// If every used hopper counts as risen or zero, the method returns true
					// without logging or updating the mirror totals.
					if (num_used == (num_inc + num_imu)) {
						return true;
					}
					// When every used hopper went down the device totals are logged as they are;
					// otherwise each lowered hopper is logged as the counter range plus its new
					// reading, with the same ×1 or ×10 scale as above.
					if (num_used > 0 && num_used == num_dec) {
						logAllTag(now, bt.totals, bt.totals);
					} else {
						long[] tt = new long[12];
						for (int i = 0; i < 12; i++) {
							if (state[i] == 1) {
								tt[i] = (0x100000000l * (gs.getSystemType() == SYSTEM_HORIZONTAL ? 1 : 10)) + bt.totals[i];
							} else {
								tt[i] = bt.totals[i];
							}
						}
						logAllTag(now, tt, bt.totals);
					}
				}
				sb.setTotals(bt.totals);
			}
		}
		return result;
	}

	/**
	 * System type from GetSettings or BlenderTotals that selects the ×1 rollover scale; every
	 * other type uses ×10.
	 */
	private static final int SYSTEM_HORIZONTAL = 2;

	/*
	 * This method handles all of the communication The required communication
	 * is determined by the actual chip version properties Only messages that
	 * are part of the list of commands implemented take place
	 */
	private int executeCommand(int command) {
		// Returns SUCCESS, or COMM_FAIL when a read failed and the follow-up ping2 also fails, or
		// when total handling in 517 or 518 returns nonzero. A failed read whose ping succeeds
		// still counts as SUCCESS.
		long now = System.currentTimeMillis();
		boolean result = true;
		Device d = deviceManager.getDevice(DeviceManager.MLANSERVER);
		short id = bKey.getId();

		// command switch section //////////////////////////////////////////////
		switch (command) {
		case 22: // Get Machine Parameters
			// The full parameter read runs only once allParamsPollTime is reached, so most passes
			// skip it.
			if (now >= allParamsPollTime) {
				readAllParams(id, d);
			}
			break;
		case 29: // Time to generate a GetThruput
			// Skipped while change flag 9 is set; the THRUPUT items clear it after a successful
			// send, so a staged value is not overwritten by the device's old one.
			if (!sb.getChangeFlag(9)) {
				MutableByte mb = new MutableByte();
				long throughput = d.getThruput(id, mb, getSocket());
				result = throughput != -1;
				if (result) {
					sb.setECStatus(mb.value);
					XCMode mode = sb.getXCModeRaw();
					// In yield modes the device value becomes the tag as value × average PTR ×
					// 3600 / CPL, or × 360 when the EC status is high resolution; e.g. 5 × 100 ×
					// 3600 / 50 = 36000.
					if (mode == XCMode.YIELD_X || mode == XCMode.YIELD_T) {
						int ptr = sb.getAvgPTR();
						int cpl = sb.getCPL();
						double throughputFactor = 3600.0;
						if (sb.getECStatus().isHighResolution()) {
							throughputFactor = 360.0;
						}
						throughput = Math.round((throughput * ptr * throughputFactor) / cpl);
					} else if (sb.getSysType() == 9) {
						throughput *= 10;
					}
					sb.setTargetThruput(throughput);
					sb.setThruput(throughput);
				}
			}
			break;
		case 31: { // Time to generate a GetYield
			// Skipped while change flag 22 is set; only a positive yield is accepted, so a zero
			// reading counts as a failed read and triggers the ping.
			if (!sb.getChangeFlag(22)) {
				MutableByte mb = new MutableByte();
				long yield = d.getYield(id, mb, getSocket());
				result = yield > 0;
				if (result) {
					sb.setYield(yield);
				}
			}
			break;
		}
		case 49: // Time to generate a GetType
			// Type and weight units are reread at most once an hour, measured from lastHour, which
			// the fill methods advance after a pass.
			if (now - lastHour > (60 * 60 * 1000)) {
				int[] tData = new int[2];
				result = d.getType(id, tData, getSocket());
				if (result) {
					sb.setSysType(tData[0]);
					if (tData[1] == 4) {
						sb.setSoftwareType(4);
					} else if (tData[1] == 12) {
						sb.setSoftwareType(12);
					} else {
						sb.setSoftwareType(tData[1]);
					}
				}
			}
			break;
		case 53: // Time to generate a GetStatus
			int[] sdata = new int[3];
			result = d.getStatus(id, sdata, getSocket());
			if (result) {
				sb.setStatus(sdata, version);
			}
			break;
		case 57: { // Gets Rate and Default Rate
			int[] data = new int[2];
			result = d.getDownStreamRate(id, data, getSocket());
			if (result) {
				sb.setTakeoffSpeed(data[0], data[1]);
			}
			break;
		}
		case 60: // Time to generate a GetExtrusionCtrlMode
			int[] exVal = new int[2];
			result = d.getExtrusionCtrlMode(id, exVal, getSocket());
			if (result) {
				sb.setXCMode(XCMode.valueOf(exVal[1]));
			}
			break;
		case 61: { // Get Target PTR
			XCMode mode = sb.getXCMode();
			// Target PTR is read only in the three yield modes, and each new target resets the PTR
			// accumulated time and error to 0.
			if (mode == XCMode.YIELD_X || mode == XCMode.YIELD_T || mode == XCMode.YIELD_D) {
				long[] values = new long[3];
				if (d.getTargetPTR(id, values, getSocket())) {
					sb.setTargetPTR((int) values[0]);
					sb.setPTRAccTime(0);
					sb.setPTRAccError(0);
				}
			}
			break;
		}
		case 64: // Time to generate a GetThruputRate
			long exTag = d.getSteadyRate(id, getSocket());
			result = exTag != -1;
			if (result) {
				// Steady rate follows the same ×10 rule for system type 9 as command 29.
				if (sb.getSysType() == 9) {
					exTag *= 10;
				}
				sb.setSteadyRate(exTag);
			}
			break;
		case 84: // Time to generate a GetBatch
			int[] batch = new int[4];
			result = d.getBatchInfo(id, batch, getSocket());
			if (result) {
				sb.setBatchWeight(batch[0]);
				sb.setCurrentPortion(batch[1]);
				sb.setAccumulatedTotal(batch[2]);
				sb.setBatchCount(batch[3]);
			}
			break;
		case 85: // Time to generate a Get Weight Units
			if (now - lastHour > (60 * 60 * 1000)) {
				if (!sb.getChangeFlag(12)) {
					short exUnits = d.getWeightUnits(id, getSocket());
					result = exUnits >= 0;
					if (result) {
						sb.setWeightUnits(exUnits);
					}
				}
			}
			break;
		case 514: // Time to generate a GetParameter XCV
			// Single parameters are polled only when the name is in the mirror's list, and
			// updatePValue runs only when setPValue returns true.
			if (sb.hasParameter("XCV")) {
				int exParam = d.getParameter(id, "XCV", getSocket());
				result = exParam != -1;
				if (result && sb.setPValue("XCV", exParam)) {
					sb.updatePValue("XCV");
				}
			}
			break;
		case 516: // Time to generate a GetParameter TCV
			if (sb.hasParameter("TCV")) {
				int exParam = d.getParameter(id, "TCV", getSocket());
				result = exParam != -1;
				if (result && sb.setPValue("TCV", exParam)) {
					sb.updatePValue("TCV");
				}
			}
			break;
		case 517: // Time to generate a GetSettings ##### DO NOT MAKE CHANGES
			// WITHOUT ADDING TO 518 #####
			GetSettings gs = d.getSettings(id, getSocket());
			result = gs.result;
			if (result) {
				setTypesAndSettings(gs);
				if (gs.hasNewTotals()) {
					BlenderTotals bt = new BlenderTotals();
					result = d.getTotals(id, getSocket(), bt);
					// Totals are read only when GetSettings reports new totals.
					if (result && setTotals(id, bt, gs.types) != 0) {
						return COMM_FAIL;
					}
				}
			}
			break;
		case 518: // Time to generate a GetSettings for the log
			/*
			 * ########## DO NOT MAKE CHANGES WITHOUT ADDING TO 517 ##########
			 */
			GetSettings gs2 = d.getSettings(id, getSocket());
			result = gs2.result;
			if (result) {
				setTypesAndSettings(gs2);
				if (gs2.hasNewTotals()) {
					BlenderTotals bt = new BlenderTotals();
					result = d.getTotals(id, getSocket(), bt);
					if (result && setTotalsLog(id, bt, gs2.types) != SUCCESS) {
						return COMM_FAIL;
					}
				}
			}
			break;
		case 519: // Time to generate a GetSettings for initialization
			// 519 stands in for 517 only during the start-up pass in run(), checking totals
			// against the stored log tags.
			result = initTotals(id, d);
			break;
		case 520: // Time to generate a GetParameter LTP
			if (sb.hasParameter("LTP")) {
				int exParam = d.getParameter(id, "LTP", getSocket());
				result = exParam != -1;
				if (result && sb.setPValue("LTP", exParam)) {
					sb.updatePValue("LTP");
				}
			}
			break;
		case 521: // Time to generate a GetParameter XOF
			if (sb.hasParameter("XOF")) {
				int exParam = d.getParameter(id, "XOF", getSocket());
				result = exParam != -1;
				if (result && sb.setPValue("XOF", exParam)) {
					sb.updatePValue("XOF");
				}
			}
			break;
		case 121: // Time to generate a GetExtendedYield
			if (!sb.getChangeFlag(22)) {
				MutableByte mb = new MutableByte();
				double yieldextended = d.getYieldExtended(id, mb, getSocket());
				result = yieldextended > 0;
				if (result) {
					sb.setYieldExtended(yieldextended);
				}
			}
			break;
		default:
			break;
		}

		// Any failed read is followed by a ping; only when the ping also fails does the pass stop
		// with COMM_FAIL.
		if (!result && !d.ping2(id, getSocket())) {
			return COMM_FAIL;
		}
		return SUCCESS;
	}

	private List<Short> getCommandList() {
		// The first call asks the device for its chip version and caches both the version and its
		// command list for all later calls.
		if (commands == null) {
			Device d = deviceManager.getDevice(DeviceManager.MLANSERVER);
			version = d.getVersion(bKey.getId(), getSocket());
			commands = ChipVersion.getCommands(version);
		}
		return commands;
	}

	private int fillShadowBlenderLog() {
		long now = System.currentTimeMillis();
		// Runs every command of the chip version, draining queued writes and waiting the Mlan
		// delay before each one, and stops at the first COMM_FAIL or interrupt.
		for (short command : getCommandList()) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}

			executeQueueItems();

			if (MlanServer.GetMlanDelay(sb.getDeviceType()) > 0) {
				try {
					Thread.sleep(MlanServer.GetMlanDelay(sb.getDeviceType()));
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}

			}

			// Logging mode turns each settings poll into 518 so new totals also produce
			// cycle-by-cycle rows.
			if (command == 517) {
				command = 518;
			}

			if (sb.getDeviceType().equals(DeviceType.MGF_PLUS)) {
				// On MGF_PLUS devices the extended yield is read before every command of the pass.
				executeCommand(121); // Time to generate a GetExtendedYield
			}

			if (executeCommand(command) != SUCCESS) {
				break;
			}
		}
		// lastHour moves only after the pass, so commands 49 and 85 make the same hourly decision
		// throughout one pass, judged against the pass's start time.
		if (now - lastHour > (60 * 60 * 1000)) {
			lastHour = now;
		}
		checkRemoteAccess();
		// Returns the number of changed mirror fields, or 0 after an interrupt so probeOnLine
		// posts nothing.
		return Thread.currentThread().isInterrupted() ? 0 : sb.getUpdatedFieldCount();
	}

	private int fillShadowBlender() {
		long now = System.currentTimeMillis();
		// Same pass as fillShadowBlenderLog without the 517-to-518 swap or the per-command
		// extended yield read.
		for (short command : getCommandList()) {
			if (Thread.currentThread().isInterrupted()) {
				break;
			}
			
			executeQueueItems();
			
			if (MlanServer.GetMlanDelay(sb.getDeviceType()) > 0) {
				try {
					Thread.sleep(MlanServer.GetMlanDelay(sb.getDeviceType()));
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					break;
				}

			}

			if (executeCommand(command) != SUCCESS) {
				break;
			}
		}

		if (now - lastHour > (60 * 60 * 1000)) {
			lastHour = now;
		}

		checkRemoteAccess();
		return Thread.currentThread().isInterrupted() ? 0 : sb.getUpdatedFieldCount();
	}

	private void checkRemoteAccess() {
		long now = System.currentTimeMillis();
		// While the keypad is to be disabled, the disable is resent every 30 minutes;
		// keypadCheckTime moves only after a successful send, so a failure is retried on the next
		// pass.
		if (bData.getDisableKeypad()) {
			if (now - keypadCheckTime >= 30 * 60L * 1000L) { // 30 minutes
				if (setRemoteKeypad(1)) {
					keypadCheckTime = now;
				}
			}
		}
	}

	public ShadowBlender getShadowBlender() {
		return sb;
	}

	String getDisplay() {
		Device d = deviceManager.getDevice(DeviceManager.MLANSERVER);
		return d.getDisplay(bKey.getId(), getSocket());
	}

	String[] getDisplayEx() {
		Device d = deviceManager.getDevice(DeviceManager.MLANSERVER);
		return d.getDisplayEx(bKey.getId(), getSocket());
	}

	DeviceState getState() {
		return bData.getState();
	}

	boolean getTotals(long[] totals) {
		// Fills the first 12 slots, so the array needs at least 12; the result is always true.
		for (int i = 0; i < 12; ++i) {
			totals[i] = sb.getTotal(i);
		}
		return true;
	}

	String getVersion() {
		// Null unless the record is on line, even when a version was read earlier.
		if (bData.getState() != DeviceState.ON_LINE) {
			return null;
		}
		return version;
	}

	int[] getXtCache() {
		int[] cache = new int[12];
		// Extruder settings are 1-based in the mirror, so slot i holds setting i + 1; MGF devices
		// always get 10 in the last slot.
		for (int i = 0; i < cache.length; ++i) {
			cache[i] = sb.getXtSetting(i + 1);
		}
		if (bData.getDeviceType() == DeviceType.MGF) {
			cache[11] = 10; // Set Offsets
		}
		return cache;
	}

	void initializeTags() {
		// Copies the mirror totals into log tag set 1, the set the constructor seeds from, and
		// stamps its change time.
		for (int i = 0; i < 12; ++i) {
			bData.setLogTagTotal(sb.getTotal(i), 1, i);
		}
		bData.setChangeTagTime(System.currentTimeMillis(), 1);
	}

	void logShadowBlender() {
		MaterialType[] types = sb.getHopperTypes();
		short[] settings = sb.getHopperSettings();
		int[] extruderSettings = sb.getXtSettings();
		long[] thruput = new long[12];
		long[] avgThruput = new long[12];
		// Per-component rates are split from the steady rate and the calculated average by
		// Util.calcMatTP using hopper types, settings and extruder settings, then written as one
		// time-stamped row.
		Util.calcMatTP(sb.getSteadyRate(), types, settings, extruderSettings, thruput);
		Util.calcMatTP(sb.getCalculatedThruput(), types, settings, extruderSettings, avgThruput);
		SBKey key = new SBKey(bKey.getId());
		SBData data = new SBData();
		data.setThruput(sb.getSteadyRate());
		data.setAveThruput(sb.getCalculatedThruput());
		for (int i = 0; i < 12; ++i) {
			data.setComponentThruput(i, thruput[i]);
			data.setAveComponentThruput(i, avgThruput[i]);
		}
		data.setTimeStamp(System.currentTimeMillis());
		data.setState(getState());
		dataServer.processRequest(clientId, Database.SHADOWBLENDER_MYSQL, DatabaseMethod.WRITE, key, data, false);
	}

	boolean ping(String IAddress, int port) {
		// The ping and settings read go to the old address; the new address and port are set
		// inside the lock, so the fill that follows already uses them. The fill runs with the
		// bData lock held, so other threads needing a socket wait for the whole pass.
		if (dongle.ping(bKey.getId(), getSocket())) {
			Device d = deviceManager.getDevice(DeviceManager.MLANSERVER);
			GetSettings gs = d.getSettings(bKey.getId(), getSocket());
			synchronized (bData) {
				sb.initRecipeNum(gs.recipe);
				sb.putOperatorNum(gs.operator);
				sb.putWorkOrdNum(gs.workOrder);
				bData.setIAddress(IAddress.trim());
				bData.setPort(port);
				fillShadowBlender();
				bData.setState(DeviceState.ON_LINE);
			}
			stateChange();
			updateDB();
			return true;
		}
		return false;
	}

	private void probeUnInit() {
		// First contact with an uninitialised blender: all change and log tag times are set to
		// now, each hopper's type, setting and log total is taken from the device, and the blender
		// is marked on line.
		if (dongle.ping(bKey.getId(), getSocket())) {
			long now = System.currentTimeMillis();
			bData.setAllChangeTagsTime(now);
			bData.setAllLogTagsTime(now);
			Device device = deviceManager.getDevice(DeviceManager.MLANSERVER);
			GetSettings gs = device.getSettings(bKey.getId(), getSocket());
			BlenderTotals bt = new BlenderTotals();
			device.getTotals(bKey.getId(), getSocket(), bt);
			synchronized (bData) {
				for (int i = 0; i < 12; ++i) {
					bData.setMatType(gs.types[i], i);
					bData.setMatSetting(gs.settings[i], i);
					bData.setAllLogTagsTotal(bt.totals[i], i);
				}
				bData.setState(DeviceState.ON_LINE);
			}
			updateDB();
			stateChange();
		}
	}

	private void probeOffLine() {
		// Coming back on line the mirror is refilled and its change list cleared, so the catch-up
		// values are not posted as changes.
		if (dongle.ping(bKey.getId(), getSocket())) {
			Device device = deviceManager.getDevice(DeviceManager.MLANSERVER);
			GetSettings gs = device.getSettings(bKey.getId(), getSocket());
			sb.initRecipeNum(gs.recipe);
			sb.putOperatorNum(gs.operator);
			sb.putWorkOrdNum(gs.workOrder);
			fillShadowBlender();
			sb.clearUpdatedFields();
			synchronized (bData) {
				bData.setState(DeviceState.ON_LINE);
			}
			updateDB();
			stateChange();
		}
	}

	private void probeOnLine() {
		// A failed settings check marks the blender off line, tells the dongle and monitor, and
		// forces a full parameter read after the next reconnect; the poll below still runs for
		// this pass.
		if (!dongle.getSettings(bKey.getId(), getSocket())) {
			synchronized (bData) {
				bData.setState(DeviceState.OFF_LINE);
			}
			updateDB();
			dongle.blenderWentOffLine(bKey.getId());
			stateChange();
			MlanDac.getMonitor().setATag(bKey.getId(), System.currentTimeMillis(), (short) 1);
			allParamsPollTime = -1;
		}
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		// A nonzero cycle log day selects the logging pass.
		int nUpdFlds = bData.getCycleLogDay() != 0 ? fillShadowBlenderLog() : fillShadowBlender();
		if (Thread.currentThread().isInterrupted()) {
			return;
		}
		// Changed fields are posted as the whole mirror to SHADOWBLENDER listeners and then
		// cleared, so each change is posted once.
		if (nUpdFlds > 0) {
			ActionKey key = new ActionKey();
			key.id = bKey.getId();
			/*
			 * send shadowblender to whoever is listening
			 */
			dataServer.postDatabaseAction(new DatabaseAction(Database.SHADOWBLENDER, DatabaseMethod.ACTION, key,
					sb));
			sb.clearUpdatedFields();
		}
	}

	private void probe() {
		if (Thread.currentThread().isInterrupted()) {
			return;
		}

		// DISABLED and UNKNOWN do nothing; each other state has its own probe step, which may move
		// the blender to another state for the next loop.
		switch (bData.getState()) {
		case DISABLED:
		case UNKNOWN:
			return;
		case NOT_INIT:
			probeUnInit();
			break;
		case OFF_LINE:
			probeOffLine();
			break;
		case ON_LINE:
			probeOnLine();
			break;
		default:
			break;
		}
	}

	int processRequest(RemoteClientId clientId, DatabaseMethod method, Key key, Data data, boolean postAction) {
		// GET fills the caller's key and data from this blender; update methods overwrite this
		// blender's key and data and persist them; every other method goes straight to the data
		// server for database 0.
		if (DatabaseMethod.GET == method) {
			key.copyFrom(bKey);
			data.copyFrom(bData);
			return 0;
		} else if (method.isUpdate()) {
			bKey.copyFrom(key);
			bData.copyFrom(data);
			return updateDB();
		} else {
			return dataServer.processRequest(clientId, 0, method, key, data, postAction);
		}
	}

	G2Setting sendRecipe(MaterialType[] types, short[] settings, int recipeNum, String cacheTag) {
		return sendRecipe(types, settings, recipeNum, -1, -1, cacheTag);
	}

	G2Setting sendRecipe(MaterialType[] types, short[] settings, int recipeNum, int operatorNum, int workOrderNum,
			String cacheTag) {
		short types_changed = 0;
		// Software type 12 takes all 12 hoppers, with COLOR sent as ADDITIVE; other types keep
		// only hoppers 1 to 4 and clear the rest. The caller's arrays are changed in place and
		// also stored in the queued key.
		if (sb.getSoftwareType() == 12) {
			for (int i = 0; i < types.length; ++i) {
				if (types[i] == MaterialType.COLOR) {
					types[i] = MaterialType.ADDITIVE;
				}
			}
			types_changed = sb.checkHopperTypes(types);
		} else {
			for (int i = 4; i < types.length; ++i) {
				types[i] = MaterialType.OFF;
				settings[i] = 0;
			}
		}
		// The returned counts come from comparing with the mirror now; the device write happens
		// later on the polling thread, and its outcome arrives as a RESPONSE action under
		// cacheTag.
		short settings_changed = sb.checkHopperSettings(settings);
		sb.sendRecipeNumber(recipeNum);
		// A negative operator or work order number leaves the mirror's value as it is.
		if (operatorNum >= 0) {
			sb.setOperatorNum(operatorNum);
		}
		if (workOrderNum >= 0) {
			sb.setWorkOrdNum(workOrderNum);
		}
		TypeSettingResponseKey rk = new TypeSettingResponseKey(cacheTag);
		rk.setTypes(types);
		rk.setSettings(settings);
		rk.setOperatorNum(operatorNum);
		rk.setWorkOrderNum(workOrderNum);
		addQueueItem(rk);
		return new G2Setting(true, types_changed, settings_changed);
	}

	G2Setting sendRecipeEx(MaterialType[] types, short[] settings, String[] XT_names, int[] extruderSettings,
			int recipeNum, String cacheTag) {
		short types_changed = 0;
		// Same rules as sendRecipe; on other software types extruder settings above hopper 4 are
		// also zeroed.
		if (sb.getSoftwareType() == 12) {
			for (int i = 0; i < types.length; ++i) {
				if (types[i] == MaterialType.COLOR) {
					types[i] = MaterialType.ADDITIVE;
				}
			}
			types_changed = sb.checkHopperTypes(types);
		} else {
			for (int i = 4; i < types.length; ++i) {
				types[i] = MaterialType.OFF;
				settings[i] = 0;
				extruderSettings[i] = 0;
			}
		}
		short settings_changed = sb.checkHopperSettings(settings);
		short extruderSettings_changed = sb.checkXtSettings(extruderSettings);
		sb.sendRecipeNumber(recipeNum);
		TypeSettingXTResponseKey rk = new TypeSettingXTResponseKey(cacheTag);
		rk.setTypes(types);
		rk.setSettings(settings);
		rk.setXTParameterNames(XT_names);
		rk.setXTSettings(extruderSettings);
		// This variant sends no operator or work order, marked by -1.
		rk.setOperatorNum(-1);
		rk.setWorkOrderNum(-1);
		addQueueItem(rk);
		return new G2Setting(true, types_changed, settings_changed, extruderSettings_changed);
	}

	G2Setting sendRecipeWithTags(MaterialType[] types, short[] settings, String[] XT_names, int[] extruderSettings,
			int recipeNum, int operatorNum, int workOrderNum, String cacheTag) {
		short types_changed = 0;
		// Same as sendRecipeEx, but operator and work order numbers are set in the mirror
		// unconditionally, even when negative.
		if (sb.getSoftwareType() == 12) {
			for (int i = 0; i < types.length; ++i) {
				if (types[i] == MaterialType.COLOR) {
					types[i] = MaterialType.ADDITIVE;
				}
			}
			types_changed = sb.checkHopperTypes(types);
		} else {
			for (int i = 4; i < types.length; ++i) {
				types[i] = MaterialType.OFF;
				settings[i] = 0;
				extruderSettings[i] = 0;
			}
		}
		short settings_changed = sb.checkHopperSettings(settings);
		short extruderSettings_changed = sb.checkXtSettings(extruderSettings);
		sb.sendRecipeNumber(recipeNum);
		sb.setOperatorNum(operatorNum);
		sb.setWorkOrdNum(workOrderNum);
		TypeSettingXTResponseKey rk = new TypeSettingXTResponseKey(cacheTag);
		rk.setTypes(types);
		rk.setSettings(settings);
		rk.setXTParameterNames(XT_names);
		rk.setXTSettings(extruderSettings);
		rk.setOperatorNum(operatorNum);
		rk.setWorkOrderNum(workOrderNum);
		addQueueItem(rk);
		return new G2Setting(true, types_changed, settings_changed, extruderSettings_changed);
	}

	void SendWorkOrderTag(int tagValue) {
		sb.setWorkOrdNum(tagValue);
	}

	void SendOperatorTag(int tagValue) {
		sb.setOperatorNum(tagValue);
	}

	// PRIVATE

	private static final int CLEAR = 1;
	/**
	 * Per-hopper outcomes in setTotals: CLEAR for a total that went down, NOT_CLEAR for one that
	 * rose or stayed at a nonzero value, NO_CHANGE when both are zero.
	 */
	private static final int NOT_CLEAR = 2;
	private static final int NO_CHANGE = 3;
	/**
	 * Return codes of executeCommand and the totals methods.
	 */
	private static final int COMM_FAIL = -1;
	private static final int SUCCESS = 0;

	@Override
	public void run() {
		String t = '[' + Thread.currentThread().getName() + ']';
		G2Server.debug.println(t + " Thread Start.");
		ThreadMonitor monitor = MlanDac.getThreadMonitor();
		monitor.addThread(new ThreadInfo(bKey.getId()));

		// If the record says on line, one start-up pass reads version, recipe, operator and work
		// order and runs the version's commands once, with 519 for 517 and the full parameter read
		// skipped, then clears its changes. Skipping 22 leaves canSend false, so queued writes
		// wait for the first probe pass. A failed settings check marks the blender off line
		// instead.
		if (bData.getState() == DeviceState.ON_LINE) {
			Device device = deviceManager.getDevice(DeviceManager.MLANSERVER);
			if (dongle.getSettings(bKey.getId(), getSocket())) {
				version = device.getVersion(bKey.getId(), getSocket());
				GetSettings gs = device.getSettings(bKey.getId(), getSocket());
				sb.initRecipeNum(gs.recipe);
				sb.putOperatorNum(gs.operator);
				sb.putWorkOrdNum(gs.workOrder);
				if (sb.getDeviceType().equals(DeviceType.MGF_PLUS)) {
					executeCommand(121); // Time to generate a GetExtendedYield
				}
				for (short command : ChipVersion.getCommands(version)) {
					if (command == 22) {
						continue;
					}
					if (command == 517) {
						command = 519;
					}
					executeCommand(command);
					if (MlanServer.GetMlanDelay(sb.getDeviceType()) > 0) {
						try {
							Thread.sleep(MlanServer.GetMlanDelay(sb.getDeviceType()));
						} catch (InterruptedException ie) {
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
				sb.clearUpdatedFields();
			} else {
				synchronized (bData) {
					bData.setState(DeviceState.OFF_LINE);
				}
				updateDB();
				dongle.blenderWentOffLine(bKey.getId());
			}
		}
		stateChange();

		CycleByCycle cbc = new CycleByCycle();

		// Database CYCLEBYCYCLE + id − 1 holds one cycle table per blender, so blender 1 uses
		// CYCLEBYCYCLE itself; the last stored row seeds the mirror's cycle count.
		if (dataServer.processRequest(clientId, Database.CYCLEBYCYCLE + bKey.getId() - 1, DatabaseMethod.LAST,
				cbc, new GenericData(), false) == 0) {
			sb.setCycles(cbc.getCycles());
		}

		int i = 0;
		// The state is read under the bData lock; blenders not on line wait 15 s between probes,
		// while on-line blenders are polled back to back with only the Mlan delays between
		// commands.
		while (!Thread.currentThread().isInterrupted()) {
			try {
				DeviceState state;
				synchronized (bData) {
					state = bData.getState();
				}
				if (state != DeviceState.DISABLED) {
					probe();
				}
				if (Thread.currentThread().isInterrupted()) {
					break;
				}
				if (state != DeviceState.ON_LINE) {
					try {
						Thread.sleep(15 * 1000);
					} catch (InterruptedException ignore) {
						Thread.currentThread().interrupt();
					}
				}
				i = 0;
				monitor.checkIn();
			} catch (Exception e) {
				if (i == 3000) {
					i = 0;
				}
				if (i == 0) {
					G2Server.err.println(t + " Unexpected termination!  Error message will display every ~5 minutes if issue presists.");
					G2Server.err.println("(See Debug Log for more information)");
					e.printStackTrace(G2Server.debug);
				}
				++i;
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		// The thread deregisters from the monitor on every way out of the loop.
		monitor.remThread();
		G2Server.debug.println(t + " Thread Stop.");
	}

	final boolean sendKeyStroke(char ch) {
		Device d = deviceManager.getDevice(DeviceManager.MLANSERVER);
		return d.sendKeyStroke(bKey.getId(), ch, getSocket());
	}

	private void setTypesAndSettings(GetSettings gs) {
		// MGF devices always report hopper 12 as ADDITIVE. The readback is applied only while
		// change flags 1 and 2 are both clear, so settings still waiting to be sent are not
		// overwritten by the device's old values.
		if (bData.getDeviceType() == DeviceType.MGF) {
			gs.types[11] = MaterialType.ADDITIVE;
		}
		if (!sb.getChangeFlag(2) && !sb.getChangeFlag(1)) {
			sb.setHopperTypes(gs.types);
			sb.setHopperSettings(gs.settings);
			if (!sb.getIgnoreDiffFlag()) {
				// A reported recipe number that differs from the requested one marks field 21
				// updated and starts the download timer.
				if (sb.requestRecipeNumber(gs.recipe)) { // triggered when a
															// difference is
															// detected
					sb.addUpdatedField(21);
					downloadStartTime = System.currentTimeMillis();
				}
			} else // if ignore difference set
			{
				// Ignore-difference mode ends once the device reports the requested recipe or
				// DOWNLOAD_TIMEOUT (30 s) has passed since the download began. A downloadStartTime of 0
				// means no timer is running.
				if (sb.compareRequestRecipeNumber(gs.recipe) // compare current
																// download
																// number
																// with
																// requested
																// number
						|| (downloadStartTime != 0 && (System.currentTimeMillis() >= downloadStartTime + DOWNLOAD_TIMEOUT))) { // Checks
																														// if
																														// timeout
																														// has
																														// occured
					sb.clearIgnoreDiffFlag();
					downloadStartTime = 0;
				}
			}
			sb.setOperatorNum(gs.operator);
			sb.setWorkOrdNum(gs.workOrder);
		}
	}

	private int setTotals(short id, BlenderTotals bt, MaterialType[] mt) {
		long now = System.currentTimeMillis();
		// With flag support, tt starts from the cached totals and only overflowed hoppers are
		// replaced by counter range plus new reading; a cleared flag also triggers logging.
		// Without flags, the comparison follows initTotals, but the mirror totals are set from the
		// device whenever the sum is nonzero.
		if (ChipVersion.isCommandImplemented(ChipVersion.GET_TOTALS_FLAGS, version)) {
			if (bt.flags > 0) {
				long[] tt = new long[12];
				boolean turnover = false;
				for (int i = 0; i < 12; i++) {
					tt[i] = sb.getTotal(i);
					if (bt.hasTotalOverflowed(i + 1)) {
						G2Server.debug.println("Blender " + id + ":" + (i + 1) + ": turned over");
						turnover = true;
						tt[i] = (0x100000000l * (bt.getSystemType() == SYSTEM_HORIZONTAL ? 1 : 10))
								+ bt.totals[i];
					}
				}
				if (bt.isCleared()) {
					G2Server.debug.println("Blender " + id + " totals cleared");
					turnover = true;
				}
				if (turnover) {
					G2Server.out.println("Blender " + id + " has turnoverFound active");
					logAllTag(now, tt, bt.totals);
				}
			}
		} else {
			long sum = 0;
			int num_used = 0;
			for (int i = 0; i < 12; i++) {
				if (mt[i] != MaterialType.OFF && bData.hasMatCode(i)) {
					sum += bt.totals[i];
				} else {
					num_used++;
				}
			}
			num_used = 12 - num_used;
			if (sum == 0) {
				return SUCCESS;
			}
			int num_dec = 0;
			int num_imu = 0;
			int num_inc = 0;
			int[] state = new int[12];
			for (int i = 0; i < 12; i++) {
				long totalTag = sb.getTotal(i);
				if (totalTag < bt.totals[i]) {
					num_dec++;
					state[i] = NOT_CLEAR;
				} else if (bt.totals[i] < totalTag) {
					state[i] = CLEAR;
					num_inc++;
				} else if (bt.totals[i] == 0 && totalTag == 0) {
					state[i] = NO_CHANGE;
					num_imu++;
				} else if (totalTag > 0 && bt.totals[i] == totalTag) {
					num_dec++;
					state[i] = NOT_CLEAR;
				}
			}
			// If every used hopper went down or is zero, the cached totals are logged as final;
			// otherwise a lowered hopper is logged as a rollover, e.g. cached 4294967000 and new
			// 300 on system type 2 gives 4294967296 + 300 = 4294967596.
			if (num_used > 0 && num_used == (num_inc + num_imu)) {
				G2Server.debug.println("Blender " + id + " all totals cleared");
				long[] tt = new long[12];
				getTotals(tt);
				logAllTag(now, tt, bt.totals);
			} else if (num_inc > 0) {
				long[] tt = new long[12];
				for (int i = 0; i < 12; i++) {
					tt[i] = sb.getTotal(i);
					// Only used hoppers are reported in the debug log, but every CLEAR slot gets a
					// rollover value below.
					if (mt[i] != MaterialType.OFF && bData.hasMatCode(i) && state[i] == CLEAR) {
						G2Server.debug.println(String.format("Blender %d[%d] turned over t1=%d,t2=%d", id, i + 1, tt[i], bt.totals[i]));
					}
				}
				for (int i = 0; i < 12; i++) {
					if (state[i] == CLEAR) {
						tt[i] = (0x100000000l * (bt.getSystemType() == SYSTEM_HORIZONTAL ? 1 : 10)) + bt.totals[i];
					}
				}
				logAllTag(now, tt, bt.totals);
			}
		}
		sb.setTotals(bt.totals);
		return SUCCESS;
	}

	private int setTotalsLog(short id, BlenderTotals bt, MaterialType[] mt) {
		setTotals(id, bt, mt);
		// A cycle row is written only when setCycles returns true for the device's cycle count; it
		// takes the time, cycle count, totals and the fresh CWT when that read works, else the
		// mirror's cycle time.
		if (sb.setCycles(bt.cycleCount)) {
			// log cycle time at same point
			CycleByCycle cbc = new CycleByCycle();
			cbc.setTime(System.currentTimeMillis());
			cbc.setCycles(sb.getCycles());
			cbc.setCycleTime(sb.getCycleTime());
			cbc.setTotal(sb.getTotals());
			// get CWT
			long cwt;
			Device d = deviceManager.getDevice(DeviceManager.MLANSERVER);
			cwt = d.getCWT(id, getSocket());
			if (cwt != -1) {
				sb.setCycleTime(cwt);
				cbc.setCycleTime(cwt);
			}
			int[] xtS = sb.getXtSettings();
			for (int i = 0; i < 12; ++i) {
				// Each material setting is divided by its extruder setting and scaled by 1000,
				// e.g. a setting of 500 with extruder setting 2 gives 250 and about 250000.
				int extC = xtS[i] == 0 ? 1 : xtS[i]; // just in case a 0 makes
														// it's way in here,
														// give a one value so
														// /0 doesn't happens
				cbc.setMatCode(bData.getMatCode(i).trim(), i);
				cbc.setMatType(bData.getMatType(i), i);
				float lbf = (float) bData.getMatSetting(i) / extC;
				int thruput = (int) (lbf / 0.001); 
				cbc.setMatSetting(thruput, i);
			}
			// Tag values 1 to 4 go to slots 0 to 3.
			for (int i = 1; i <= 4; ++i) {
				cbc.setTagValue(bData.getTagValue(i).trim(), i - 1);
			}
			// A failed ADD is only reported; the method still returns SUCCESS.
			if (dataServer.processRequest(clientId, Database.CYCLEBYCYCLE + id - 1, DatabaseMethod.ADD, cbc,
					new GenericData(), true) != SUCCESS) {
				G2Server.err.println("(G2Blender:fillShadowBlenderLog): error with ADD CYCLEBYCYCLE");
			}
		}
		return SUCCESS;
	}

	final boolean softStop() {
		Device device = deviceManager.getDevice(DeviceManager.MLANSERVER);
		return device.softStop(bKey.getId(), getSocket());
	}

	final boolean softStart() {
		Device device = deviceManager.getDevice(DeviceManager.MLANSERVER);
		return device.softStart(bKey.getId(), getSocket());
	}

	final int softStatus() {
		Device device = deviceManager.getDevice(DeviceManager.MLANSERVER);
		return device.softStatus(bKey.getId(), getSocket());
	}

	final boolean setRemoteKeypad(int value) {
		return deviceManager.getDevice(DeviceManager.MLANSERVER).setRemoteKeypad(bKey.getId(), value, getSocket());
	}

	final void setBlenderData(DeviceType type, String desc, boolean disable, short daysToSaveLog, String IAddress,
			int port, boolean disableKeypad) {
		// Disabling announces the change at once; re-enabling moves to OFF_LINE so the next probe
		// reconnects through probeOffLine. A keypad change is pushed immediately only to an
		// on-line blender; a disable is otherwise resent by checkRemoteAccess once the blender is
		// polled on line.
		synchronized (bData) {
			boolean oldDisableKeypad = bData.getDisableKeypad();
			bData.setDeviceType(type);
			bData.setDesc(desc);
			bData.setCycleLogDay(daysToSaveLog);
			bData.setIAddress(IAddress);
			bData.setPort(port);
			bData.setDisableKeypad(disableKeypad);

			if (disable && bData.getState() != DeviceState.DISABLED) {
				bData.setState(DeviceState.DISABLED);
				stateChange();
			} else if (bData.getState() == DeviceState.DISABLED && !disable) {
				bData.setState(DeviceState.OFF_LINE);
			}

			if (bData.getState() == DeviceState.ON_LINE && disableKeypad != oldDisableKeypad) {
				int value = disableKeypad ? 1 : 0;
				deviceManager.getDevice(DeviceManager.MLANSERVER).setRemoteKeypad(bKey.getId(), value, getSocket());
			}
		}
		updateDB();
	}

	boolean setDownStreamVoltage(int voltage, String cacheTag) {
		// The mirror stages the value and its result is returned, but the device write is queued
		// regardless of that result; PTR and yield below work the same way.
		boolean result = sb.sendTCV(voltage);
		addQueueItem(new ResponseKey(cacheTag, ResponseKey.TCV));
		return result;
	}

	boolean setDownStreamRate(int rate, String cacheTag) {
		boolean result = sb.sendPTR(rate);
		addQueueItem(new ResponseKey(cacheTag, ResponseKey.PTR));
		return result;
	}

	void setYield(double yieldTag) {
		sb.setYieldTarget(yieldTag);
	}
	
	boolean setYieldExtended(double yieldTag) {
			return sb.setYieldExtended(yieldTag);
	}

	boolean setYield(long yieldTag, String cacheTag) {
		boolean result = sb.sendYield(yieldTag);
		addQueueItem(new ResponseKey(cacheTag, ResponseKey.YIELD));
		return result;
	}

	boolean sendParameter(String name, int value, String cacheTag) {
		// A parameter is queued only when the mirror accepts the staged value.
		if (sb.sendPValue(name, value)) {
			addQueueItem(new ResponseKey(cacheTag, name));
			return true;
		}
		return false;
	}

	boolean sendThruput(long thruputTag, String cacheTag) {
		// Both thruput sends always return true; target and staged thruput are set now, and
		// conversion to the device unit happens when the queued item runs.
		sb.setTargetThruput(thruputTag);
		sb.sendThruput(thruputTag);
		addQueueItem(new ResponseKey(cacheTag, ResponseKey.THRUPUT));
		return true;
	}
	
	boolean sendThruputExtended(long thruputTag, String cacheTag) {
			sb.setTargetThruput(thruputTag);
			sb.sendThruput(thruputTag);
			addQueueItem(new ResponseKey(cacheTag, ResponseKey.THRUPUT_EXTENDED));
			return true;
	}

	boolean sendOffset(int offset, String cacheTag) {
		// MGF devices carry the offset as hopper 12's setting and send it as a recipe; other types
		// use the XOF parameter, queued only if the mirror accepts it.
		if (bData.getDeviceType() == DeviceType.MGF) {
			sb.setHopperSetting(11, (short) offset, true);
			addQueueItem(new ResponseKey(cacheTag, ResponseKey.OFFSET));
			return true;
		}
		if (sb.sendPValue("XOF", offset)) {
			addQueueItem(new ResponseKey(cacheTag, "XOF"));
			return true;
		}
		return false;
	}

	private void logAllTag(long time, long[] logTags, long[] changeTags) {
		MlanDac.getMonitor().logAllTag(bKey.getId(), time, logTags, changeTags);
	}

	void stateChange() {
		// Prints a time-stamped state line; the on-line state also runs the monitor's daily tag
		// check and appends the chip version, which is null until one has been read.
		String t = "(" + new Date() + ") ";
		String s = "";
		boolean on_line = false;
		switch (bData.getState()) {
		case DISABLED:
			s = getMsg("The following machine is LOCKED OFF LINE");
			break;
		case NOT_INIT:
			s = getMsg("The following machine is NOT INITIALIZED");
			break;
		case OFF_LINE:
			s = getMsg("The following machine is OFF LINE");
			break;
		case ON_LINE:
			on_line = true;
			s = getMsg("The following machine is ON LINE");
			MlanDac.getMonitor().checkBlenderDailyTags(System.currentTimeMillis(), bKey.getId());
			break;
		default:
			s = getMsg("The following machine is in some UNKNOWN state");
			break;
		}
		s = t + s + " : " + bKey.getId();
		if (on_line) {
			s += " " + getMsg("WSB Chip Version") + ": " + version;
		}
		G2Server.out.println(s);
	}

	void shiftThruputArray() {
		sb.shiftThruputArray();
	}

	private synchronized int updateDB() {
		// Synchronised on this object, so record writes through this method are serialised, but it
		// does not take the bData lock.
		return dataServer.processRequest(clientId, 0, DatabaseMethod.WRITE, bKey, bData, true);
	}

	long getCalculatedThruput() {
		// The getters from here on read straight from the mirror without taking any lock in this
		// class.
		return sb.getCalculatedThruput();
	}

	int getPTR() {
		return sb.getPTR();
	}

	int getAvgPTR() {
		return sb.getAvgPTR();
	}

	int getTargetPTR() {
		return sb.getTargetPTR();
	}

	int getCPL() {
		return sb.getCPL();
	}

	XCMode getXCMode() {
		return sb.getXCMode();
	}

	int getSysType() {
		return sb.getSysType();
	}

	int getSoftwareType() {
		return sb.getSoftwareType();
	}

	long getThruput() {
		return sb.getThruput();
	}

	long getTargetThruput() {
		return sb.getTargetThruput();
	}

	ECStatus getECStatus() {
		return sb.getECStatus();
	}

	int getRequestedRecipeNumber() {
		return sb.getRequestedRecipeNumber();
	}

	int getRecipeNum() {
		return sb.getRecipeNum();
	}

	MaterialType getHopperType(int i) {
		return sb.getHopperType(i);
	}

	short getHopperSetting(int i) {
		return sb.getHopperSetting(i);
	}

	int getPValue(String param) {
		return sb.getPValue(param);
	}

	long getSteadyRate() {
		return sb.getSteadyRate();
	}

	short getWeightUnits() {
		return sb.getWeightUnits();
	}

	boolean hasParameter(String param) {
		return sb.hasParameter(param);
	}

	private static String getMsg(String msg) {
		// Every user-visible message in this class goes through this lookup with the fixed code
		// 22.
		return G2Server.getText((short) 22, msg);
	}
}
