package dac.servers;

import com.peldalin.gg.common.DeviceType;
import com.peldalin.gg.common.XCMode;

import dac.remote.RemoteClientId;

import java.util.ArrayList;
import java.util.List;

/**
 * Data and Notification Server for a entire line. <br>
 * Sends line speed, throughput and yield targets to the blenders of the line.
 *
 *
 */
class DNSLine {
	private final SBServer sbServer;
	private final RemoteClientId clientId;
	private final List<Short> devIds;
	private final ExtrusionLine extLine;
	private final boolean gaugeControl;

	/**
	 * Constructor for DNSLine.
	 *
	 * @param dnsServer
	 *            DNSServer
	 * @param extLine
	 *            Line whose blenders are controlled
	 */
	DNSLine(DNSServer dnsServer, ExtrusionLine extLine) {
		devIds = extLine.getDeviceIds();
		gaugeControl = dnsServer.getGaugeControl();
		this.extLine = extLine;

		sbServer = MlanDac.getSBServer();
		clientId = MlanDac.get().getServerClient();
	}

	/**
	 * Collects the layer throughput of each device into w and returns their sum.
	 */
	private double getThroughputValues(ArrayList<Double> w) {
		short id;
		double sumW = 0;
		double tempW;
		for (Short devId : devIds) {
			id = devId;
			tempW = extLine.getLayerThroughput(id);
			w.add(tempW);
			sumW += tempW;
		}
		return sumW;
	}

	/**
	 * setTargetLineSpeed
	 *
	 * @param newTLS
	 *            double new target line speed
	 * @param cacheTag
	 *            String
	 * @return boolean
	 */
	boolean setTargetLineSpeed(double newTLS, String cacheTag) {
		// Sends the downstream rate rint(newTLS × CPL); for example 50 × 2.0 = 100. When rule 1 is
		// 0, every blender's throughput is also rescaled.
		final short controllerMachineId = extLine.getControllingId();
		final double tempCPL = sbServer.getCPL(controllerMachineId);
		final double tempPTR = sbServer.getPTR(controllerMachineId);

		// send down stream rate
		final int tempTS = (int) Math.rint(newTLS * tempCPL);
		if (!sbServer.setDownStreamRate(clientId, controllerMachineId, tempTS, cacheTag)) {
			G2Server.err.println("(DNSServer:setTargetLineSpeed) Error sending line speed.");
			return false;
		}

		// check control rules
		if (extLine.getRule(1) == 0) {
			ArrayList<Double> w = new ArrayList<>();
			final double sumW = getThroughputValues(w);
			// Example: sumW 1000, CPL 2, PTR 4 and newTLS 60 give sumTPH 0.5556, sumAWR 0.1389,
			// expSumAWR 8.333 and expSumTPH 30000, which equals sumW × CPL × newTLS / PTR.
			final double sumTPH = sumW * tempCPL / 3600;
			final double sumAWR = sumTPH / tempPTR;
			final double expSumAWR = newTLS * sumAWR;
			final double expSumTPH = expSumAWR * 3600;
			// recompute addWtRate, set addWtRate
			for (int i = 0; i < devIds.size(); i++) {
				double tmpTPH = 0;
				final short sid = devIds.get(i);
				final int targetPercent = extLine.getTargetPercent(sid);
				// A target of 0 or less splits the total by current throughput: 300 out of sumW
				// 1000 gets 30%. If sumW is 0, the share is NaN. A positive target is in
				// thousandths, so 250 asks for a quarter before trimming.
				if (targetPercent <= 0) {
					tmpTPH = w.get(i) / sumW * expSumTPH;
				} else {
					tmpTPH = extLine.trimThroughput(targetPercent / 1000.0 * expSumTPH, expSumTPH, sid);
				}
				sendThruput(sid, tmpTPH, cacheTag);
			}
		}
		return true;
	}

	/**
	 * setTargetThruput
	 *
	 * @param newTPH
	 *            double new target throughput
	 * @param cacheTag
	 *            String
	 * @return boolean sbServer.setDownStreamRate() return
	 */

	public boolean setTargetThruput(double newTPH, String cacheTag) {
		// Throughputs are sent first. Only when rule 0 is 1 is the line speed then derived from
		// them.
		ArrayList<Double> w = new ArrayList<>();
		final double sumW = getThroughputValues(w);

		// recompute addWtRate, set addWtRate
		for (int i = 0; i < devIds.size(); i++) {
			double tmpTPH = 0;
			final short sid = devIds.get(i);
			final int targetPercent = extLine.getTargetPercent(sid);
			if (targetPercent <= 0) {
				tmpTPH = w.get(i) / sumW * newTPH;
			} else {
				tmpTPH = extLine.trimThroughput(targetPercent / 1000.0 * newTPH, newTPH, sid);
			}
			sendThruput(sid, tmpTPH, cacheTag);
		}

		// check control rules
		if (extLine.getRule(0) == 1) {
			final short controllerMachineId = extLine.getControllingId();
			final double tempCPL = sbServer.getCPL(controllerMachineId);
			final double tempPTR = sbServer.getTargetPTR(controllerMachineId);
			// This reduces to newTPH × PTR / sumW after the division by 3600. For example, newTPH
			// 500, PTR 4 and sumW 1000 give 2. Adding 0.5 before the cast rounds positive values
			// half up.
			final double sumAWR = sumW * tempCPL / 3600 / tempPTR;
			final double sumTPH = newTPH * tempCPL;
			final double expTLS = sumTPH / sumAWR;
			final int tempTS = (int) (expTLS / 3600 + 0.5);
			// The target is stored on the line before it is sent, even if sending fails.
			extLine.setTargetLineSpeed(tempTS);
			return sbServer.setDownStreamRate(clientId, controllerMachineId, tempTS, cacheTag);
		}
		return true;
	}

	/**
	 * setTargetYield
	 *
	 * @param newTY
	 *            double
	 * @param cacheTag
	 *            String
	 * @return boolean
	 */
	boolean setTargetYield(double newTY, String cacheTag) {

		final short controllerMachineId = extLine.getControllingId();
		final double tempCPL = sbServer.getCPL(controllerMachineId);

		ArrayList<Double> w = new ArrayList<>();
		final double sumW = getThroughputValues(w);

		// check control rules
		if (extLine.getRule(2) == 1) {
			// With rule 2 set, only the line speed changes: sumW × CPL / newTY / 3600, rounded.
			// For example, 1800 × 2 / 1 / 3600 = 1.
			final double expTLS = sumW * tempCPL / newTY;
			final int tempTS = (int) (expTLS / 3600 + 0.5);
			extLine.setTargetLineSpeed(tempTS);
			return sbServer.setDownStreamRate(clientId, controllerMachineId, tempTS, cacheTag);
		}
		double tempPTR = sbServer.getTargetPTR(controllerMachineId);
		// Falls back to the average PTR when no target PTR is set.
		if (tempPTR == 0) {
			tempPTR = sbServer.getAvgPTR(controllerMachineId);
		}

		final double expAWR = tempPTR * newTY / tempCPL;
		// Example: PTR 4, newTY 0.5 and CPL 2 give expAWR 1 and expTPH 3600.
		final double expTPH = expAWR * 3600;

		// recompute addWtRate, set addWtRate
		if (gaugeControl && extLine.getLineMode() == XCMode.YIELD_D) {
			final double tmpTPV = expTPH / extLine.getLineSpecificGravity();
			for (Short devId : devIds) {
				final short sid = devId;
				final double sg = extLine.getMachineSG(sid);
				final double ratio = extLine.getTargetPercent(sid) / 1000.0;
				final double addWtRate = extLine.trimThroughput(ratio * tmpTPV * sg, expTPH, sid);
				sendThruput(sid, addWtRate, cacheTag);
			}
		} else {
			for (int i = 0; i < devIds.size(); i++) {
				double tmpTPH = 0;
				final short sid = devIds.get(i);
				final int targetPercent = extLine.getTargetPercent(sid);
				if (targetPercent <= 0) {
					tmpTPH = w.get(i) / sumW * expTPH;
				} else {
					tmpTPH = extLine.trimThroughput(targetPercent / 1000.0 * expTPH, expTPH, sid);
				}
				sendThruput(sid, tmpTPH, cacheTag);
			}
		}

		return true;
	}

	/**
	 * Sends a throughput to a blender, reduced by the layer offset when needed.
	 *
	 * @param machineId
	 *            blender id
	 * @param thruput
	 *            throughput to send
	 * @param cacheTag
	 *            tag of the queued response
	 */
	private void sendThruput(short machineId, double thruput, String cacheTag) {
		// The offset is in hundredths of a percent: 250 scales the throughput by 0.975. It applies
		// only when positive and when the layer needs adjustment.
		int thruputOffset = extLine.getLayerOffset(machineId);
		double newThruput = thruput;
		if (thruputOffset > 0 && extLine.layerNeedsOffsetAdjustment(machineId)) {
			final double offs = 1.0 - (thruputOffset / 10000.0);
			newThruput = thruput * offs;
		}
		final DeviceType type = sbServer.getBlender(machineId).getShadowBlender().getDeviceType();
		// MGF_PLUS blenders get the exact double. Others get Math.round's nearest whole value, so
		// 12.5 becomes 13.
		if (type.equals(DeviceType.MGF_PLUS)) {
			sbServer.sendThruputExtended(clientId, machineId, newThruput, cacheTag);
		} else {
			sbServer.sendThruput(clientId, machineId, Math.round(newThruput), cacheTag);
		}
	}
}
