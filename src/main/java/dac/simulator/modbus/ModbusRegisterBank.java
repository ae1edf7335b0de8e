package dac.simulator.modbus;

import dac.simulator.CrankinJuice;
import dac.simulator.WSBSimulator;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps Modbus register addresses to and from the CrankinJuice state.
 */
class ModbusRegisterBank {

    private final CrankinJuice wsb;
    private final WSBSimulator simulator;
    private final Map<String, Integer> paramOverlay = new HashMap<>();
    private boolean clearTotalsNextCycle;

    ModbusRegisterBank(CrankinJuice wsb, WSBSimulator simulator) {
        this.wsb = wsb;
        this.simulator = simulator;
        wsb.addCycleBoundaryListener(this::onCycleBoundary);
    }

    int readHolding(int reg) {
        // ── Identification and status ──
        if (reg == 40001) return wsb.getDevId() & 0xFFFF;
        if (reg == 40002) return wsb.getSystemType() & 0xFFFF;
        if (reg == 40003) return wsb.getSoftwareType() & 0xFFFF;
        if (reg >= 40004 && reg <= 40006)
            return ModbusEncoding.packAsciiPair(padRight(wsb.getVersion(), 6), (reg - 40004) * 2);
        if (reg == 40007) return wsb.getECStatus() & 0xFFFF;
        if (reg == 40008) return wsb.getCycleWeight() & 0xFFFF;
        if (reg == 40009)
            return ModbusEncoding.highWord(ModbusEncoding.ticksToMillis(wsb.getCycleTime()));
        if (reg == 40010)
            return ModbusEncoding.lowWord(ModbusEncoding.ticksToMillis(wsb.getCycleTime()));
        if (reg == 40011) return wsb.getOutputStatus() & 0xFFFF;
        if (reg == 40012) return wsb.getAlarmStatus() & 0xFF;
        if (reg == 40013) return wsb.getSensorStatus() & 0xFF;

        // ── Totals and rates ──
        if (reg >= 40014 && reg <= 40037) {
            int idx = (reg - 40014) / 2;
            long total = wsb.getTotal(idx);
            return (reg - 40014) % 2 == 0
                    ? ModbusEncoding.highWord(total) : ModbusEncoding.lowWord(total);
        }
        if (reg == 40038) return wsb.getCycles() & 0xFFFF;
        if (reg == 40064) return wsb.getTotalsFlags() & 0xFFFF;
        if (reg == 40067)
            return ModbusEncoding.highWord(wsb.getSteadyStateRate());
        if (reg == 40068)
            return ModbusEncoding.lowWord(wsb.getSteadyStateRate());

        // ── Units, recipe, operator, work order and components ──
        if (reg == 40101) return wsb.getWeightUnit() & 0xFFFF;
        if (reg == 40102) return ModbusEncoding.highWord(wsb.getSteadyStateRate());
        if (reg == 40103) return ModbusEncoding.lowWord(wsb.getSteadyStateRate());
        if (reg == 40107) return wsb.getRecipeNumber() & 0xFFFF;
        if (reg == 40108) return wsb.getOperatorNumber() & 0xFFFF;
        if (reg == 40109)
            return ModbusEncoding.highWord(wsb.getWorkOrderNumber());
        if (reg == 40110)
            return ModbusEncoding.lowWord(wsb.getWorkOrderNumber());

        if (reg >= 40111 && reg <= 40122)
            return wsb.getSetting(reg - 40111) & 0xFFFF;

        if (reg >= 40123 && reg <= 40134)
            return wsb.getHopperType(reg - 40123).getValue() & 0xFFFF;

        if (reg == 40135 || reg == 40136) return 0;
        if (reg == 40137) return wsb.getStopped() ? 1 : 2;

        // ── Throughput and batch settings ──
        if (reg == 40147) return ModbusEncoding.highWord(wsb.getTargetThruput());
        if (reg == 40148) return ModbusEncoding.lowWord(wsb.getTargetThruput());
        if (reg == 40149) return batchWeightWholeUnits() & 0xFFFF;
        if (reg == 40150) return wsb.getSettingResolution() & 0xFFFF;

        // ── Parameters ──
        if (reg >= 40201
                && reg < 40201 + ModbusMap.GLOBAL_PARAM_NAMES.length) {
            String name = ModbusMap.GLOBAL_PARAM_NAMES[reg - 40201];
            return readParam(name) & 0xFFFF;
        }
        if (reg >= 40401 && reg <= 40767) {
            int off = reg - 40401;
            int h = off / 32;
            int p = off % 32;
            if (h < 12 && p < ModbusMap.HOPPER_PARAM_SUFFIXES.length)
                return readHopperParam(h, p) & 0xFFFF;
            return 0;
        }
        if (reg >= 15001 && reg <= 15520)
            return readNameRegister(reg);
        if (reg >= 16001 && reg <= 16059)
            return readLiveCycle(reg);

        return 0;
    }

    boolean writeHolding(int reg, int value) {
        int v = value & 0xFFFF;

        if (reg == 40101) {
            if (v != 0 && v != 1 && v != 2 && v != 4) return false;
            wsb.setWeightUnit(v);
            return true;
        }
        if (reg == 40102) {
            long combined = ModbusEncoding.fromWords(v, ModbusEncoding.lowWord(wsb.getSteadyStateRate()));
            wsb.setSteadyStateRate(combined);
            return true;
        }
        if (reg == 40103) {
            long combined = ModbusEncoding.fromWords(ModbusEncoding.highWord(wsb.getSteadyStateRate()), v);
            wsb.setSteadyStateRate(combined);
            return true;
        }
        if (reg == 40107) {
            wsb.setRecipeNumber(v);
            return true;
        }
        if (reg == 40108) {
            wsb.setOperatorNumber(v);
            return true;
        }
        if (reg == 40109) {
            int whole = (int) ModbusEncoding.fromWords(v, ModbusEncoding.lowWord(wsb.getWorkOrderNumber()));
            wsb.setWorkOrderNumber(whole);
            return true;
        }
        if (reg == 40110) {
            int whole = (int) ModbusEncoding.fromWords(ModbusEncoding.highWord(wsb.getWorkOrderNumber()), v);
            wsb.setWorkOrderNumber(whole);
            return true;
        }
        if (reg >= 40111 && reg <= 40122) {
            wsb.setSetting(reg - 40111, v);
            return true;
        }
        if (reg >= 40123 && reg <= 40134) {
            wsb.setHopperType(reg - 40123, v);
            return true;
        }
        if (reg == 40135) {
            return handleClearTotals(v);
        }
        if (reg == 40136) {
            // Magic value sets alarm status bit 0x80
            if (v == 0x55AA) {
                wsb.setAlarmStatus(wsb.getAlarmStatus() | 0x80);
                return true;
            }
            return false;
        }
        if (reg == 40137) {
            if (v == 1) {
                if (!wsb.getStopped()) simulator.continueStopCycle();
                return true;
            }
            if (v == 2) {
                if (wsb.getStopped()) simulator.continueStopCycle();
                return true;
            }
            return false;
        }
        if (reg == 40147) {
            long combined = ModbusEncoding.fromWords(v, ModbusEncoding.lowWord(wsb.getTargetThruput()));
            wsb.setTargetThruput(combined);
            return true;
        }
        if (reg == 40148) {
            long combined = ModbusEncoding.fromWords(ModbusEncoding.highWord(wsb.getTargetThruput()), v);
            wsb.setTargetThruput(combined);
            return true;
        }
        if (reg == 40149) {
            wsb.setBatchWeight(wholeUnitsToBatchWeight(v));
            return true;
        }
        if (reg == 40150) {
            if (v == 0 || v == 3) {
                wsb.setSettingResolution(3);
                return true;
            }
            if (v == 4) {
                wsb.setSettingResolution(4);
                return true;
            }
            return false;
        }
        if (reg == 44369) {
            wsb.setCycles(0);
            wsb.setTotalsFlagBit(0);
            return true;
        }

        if (reg >= 40201
                && reg < 40201 + ModbusMap.GLOBAL_PARAM_NAMES.length) {
            String name = ModbusMap.GLOBAL_PARAM_NAMES[reg - 40201];
            writeParam(name, v);
            return true;
        }
        if (reg >= 40401 && reg <= 40767) {
            int off = reg - 40401;
            int h = off / 32;
            int p = off % 32;
            if (h < 12 && p < ModbusMap.HOPPER_PARAM_SUFFIXES.length) {
                writeHopperParam(h, p, v);
                return true;
            }
            return true;
        }
        if (reg >= 15001 && reg <= 15520) {
            writeNameRegister(reg, v);
            return true;
        }
        if (isReadOnly(reg)) return true;

        return true;
    }

    void onCycleBoundary() {
        if (clearTotalsNextCycle) {
            clearTotalsImmediate();
            clearTotalsNextCycle = false;
        }
    }

    private boolean handleClearTotals(int v) {
        if (v == 0x2222) {
            clearTotalsNextCycle = true;
            return true;
        }
        if (v == 0x9999) {
            clearTotalsImmediate();
            return true;
        }
        if (v == 0x1111) {
            wsb.writeTotalsFlags(wsb.getTotalsFlags() & ~(1 << 13));
            return true;
        }
        return false;
    }

    private void clearTotalsImmediate() {
        for (int i = 0; i < 12; i++) wsb.setTotal(i, 0L);
        wsb.setTotalsFlagBit(13);
    }

    private boolean isReadOnly(int reg) {
        if (reg >= 40001 && reg <= 40083) return true;
        if (reg >= 16001 && reg <= 16060) return true;
        return false;
    }

    private int readHopperParam(int h, int p) {
        String suffix = ModbusMap.HOPPER_PARAM_SUFFIXES[p];
        if ("TY".equals(suffix)) return wsb.getHopperType(h).getValue();
        if ("CS".equals(suffix)) return wsb.getSetting(h);
        return readParam(ModbusMap.hopperParamName(h, p));
    }

    private void writeHopperParam(int h, int p, int value) {
        String suffix = ModbusMap.HOPPER_PARAM_SUFFIXES[p];
        if ("TY".equals(suffix)) {
            wsb.setHopperType(h, value);
            writeParam(ModbusMap.hopperParamName(h, p), value);
            return;
        }
        if ("CS".equals(suffix)) {
            wsb.setSetting(h, value);
            writeParam(ModbusMap.hopperParamName(h, p), value);
            return;
        }
        writeParam(ModbusMap.hopperParamName(h, p), value);
    }

    private int readParam(String name) {
        String resolved = resolveParamName(name);
        if (resolved != null && wsb.hasParameter(resolved))
            return wsb.getParameter(resolved);
        Integer overlay = paramOverlay.get(name);
        return overlay != null ? overlay : 0;
    }

    private void writeParam(String name, int value) {
        String resolved = resolveParamName(name);
        if (resolved != null && wsb.hasParameter(resolved)) {
            wsb.setParameter(resolved, value);
            return;
        }
        paramOverlay.put(name, value);
    }

    private String resolveParamName(String name) {
        if (wsb.hasParameter(name)) return name;
        if ("TH".equals(name.trim()) && wsb.hasParameter("TH ")) return "TH ";
        if ("TL".equals(name.trim()) && wsb.hasParameter("TL ")) return "TL ";
        if ("TH ".equals(name) && wsb.hasParameter("TH")) return "TH";
        if ("TL ".equals(name) && wsb.hasParameter("TL")) return "TL";
        if ("TCR".equals(name) && wsb.hasParameter("TRC")) return "TRC";
        if ("HLF".equals(name) && wsb.hasParameter("LHF")) return "LHF";
        if ("PRN".equals(name) && wsb.hasParameter("ROC")) return "ROC";
        if ("RAC".equals(name) && wsb.hasParameter("ROV")) return "ROV";
        if ("RLC".equals(name) && wsb.hasParameter("RHL")) return "RHL";
        return wsb.hasParameter(name.trim()) ? name.trim() : null;
    }

    private int readNameRegister(int reg) {
        int block = (reg - 15001) / 40;
        int off = (reg - 15001) % 40;
        if (off >= 32 && off < 39) return 0;
        if (off == 39) return 0;

        String name;
        if (block < 12) {
            name = wsb.getComponentName(block);
        } else if (block == 12) {
            name = wsb.getRecipeName();
        } else {
            return 0;
        }
        return ModbusEncoding.packAsciiPair(padRight(name, 64), off * 2);
    }

    private void writeNameRegister(int reg, int value) {
        int block = (reg - 15001) / 40;
        int off = (reg - 15001) % 40;

        if (off == 39) {
            if (value == 0x014D) {
                if (block < 12) wsb.setComponentName(block, "");
                else if (block == 12) wsb.setRecipeName("");
            }
            return;
        }
        if (off >= 32) return;

        char[] raw = padRight(block < 12 ? wsb.getComponentName(block) : wsb.getRecipeName(), 64).toCharArray();
        raw[off * 2] = (char) ((value >>> 8) & 0xFF);
        raw[off * 2 + 1] = (char) (value & 0xFF);
        new String(raw).replace("\u0000", "").trim();
        StringBuilder updated = new StringBuilder();
        for (char c : raw) {
            if (c == 0) break;
            updated.append(c);
        }
        String name = updated.toString();

        if (block < 12) {
            wsb.setComponentName(block, name);
        } else if (block == 12) {
            wsb.setRecipeName(name);
        }
    }

    private int readLiveCycle(int reg) {
        if (reg >= 16001 && reg <= 16003)
            return ModbusEncoding.packAsciiPair(padRight(wsb.getSerialNum(), 6), (reg - 16001) * 2);
        if (reg == 16004) return modelCrossRef(wsb.getModel());
        if (reg >= 16005 && reg <= 16007) return 0;
        if (reg == 16008) return wsb.getLastCycleWeight() & 0xFFFF;
        if (reg == 16009) return wsb.getLastCycleCount() & 0xFFFF;
        if (reg >= 16010 && reg <= 16021) return wsb.getLastTargetPercent(reg - 16010) & 0xFFFF;
        if (reg >= 16022 && reg <= 16033) return wsb.getLastActualPercent(reg - 16022) & 0xFFFF;
        if (reg >= 16034 && reg <= 16045) return wsb.getLastTargetWeight(reg - 16034) & 0xFFFF;
        if (reg >= 16046 && reg <= 16057) return wsb.getLastActualWeight(reg - 16046) & 0xFFFF;
        if (reg == 16058) return ModbusEncoding.highWord(wsb.getLastGrandTotal());
        if (reg == 16059) return ModbusEncoding.lowWord(wsb.getLastGrandTotal());
        return 0;
    }

    private int batchWeightWholeUnits() {
        int batch = wsb.getBatchWeight();
        if (wsb.getSystemType() == 2) batch = Math.round(batch / 10.0f);
        return batch;
    }

    private int wholeUnitsToBatchWeight(int whole) {
        int batch = whole;
        if (wsb.getSystemType() == 2) batch *= 10;
        return batch;
    }

    private static int modelCrossRef(String model) {
        if (model == null) return 0;
        switch (model) {
            case "400": return 6;
            case "900": return 3;
            case "100": return 26;
            case "1800": return 12;
            case "200": return 0;
            default: return 0;
        }
    }

    private static String padRight(String s, int len) {
        if (s == null) s = "";
        if (s.length() >= len) return s.substring(0, len);
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < len) sb.append('\u0000');
        return sb.toString();
    }
}
