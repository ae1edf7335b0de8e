/*
 * Builds the WSB4 default parameter table as two parallel lists, with a three-character name and
 * an integer value at each index, and stores them in the inherited names and values fields when
 * the object is constructed. asBytes then packs that table into one binary block. The block holds
 * a two-byte length in 32-byte blocks, every name back to back, an END marker, and then every
 * value as a two-byte short, in the same order as the names.
 */
package dac.simulator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Default parameter names and values for the WSB4 series.
 */
class ParameterListWSB4 extends ParameterList  {

    /**
     * Filling the lists in the constructor means names and values are set before any caller can
     * reach asBytes.
     */
    ParameterListWSB4() {
        init();
    }

    private void init() {
        // Both lists are sized for 128 entries, so the 92 pairs added below fit without the lists
        // growing.
        ArrayList<String> key = new ArrayList<>(128);
        ArrayList<Integer> val = new ArrayList<>(128);

        // Each key.add is followed by its val.add, which keeps the two lists the same length and
        // aligned by index. asBytes writes names and values in this same order, so adding or
        // removing a name without its value shifts every later pair. Names stay exactly three
        // characters, padded with a space as in TH and TL, because asBytes budgets three bytes per
        // name.
        key.add("FLG"); val.add(0); key.add("RPO"); val.add(0); key.add("NPO"); val.add(0);
        key.add("CPO"); val.add(0);key.add("APO"); val.add(0); key.add("MPO"); val.add(0);
        key.add("RAL"); val.add(4); key.add("NAL"); val.add(4); key.add("CAL"); val.add(4);
        key.add("AAL"); val.add(4); key.add("MIX"); val.add(3010); key.add("JOG"); val.add(0);
        key.add("FCV"); val.add(5); key.add("FCA"); val.add(0); key.add("DTI"); val.add(10);
        key.add("KDF"); val.add(2); key.add("WDF"); val.add(2); key.add("BER"); val.add(200);
        key.add("CXT"); val.add(0); key.add("AXT"); val.add(0); key.add("ROC"); val.add(0);
        key.add("ROV"); val.add(0); key.add("RHL"); val.add(0); key.add("FUL"); val.add(4000);
        key.add("MAX"); val.add(6000); key.add("TH "); val.add(200); key.add("TL "); val.add(100);
        key.add("PRT"); val.add(0); key.add("RSE"); val.add(1000); key.add("CSE"); val.add(1000);
        key.add("ASE"); val.add(1000); key.add("RLO"); val.add(50); key.add("DLY"); val.add(2000);
        key.add("LT1"); val.add(0); key.add("LT2"); val.add(0); key.add("RPT"); val.add(0);
        key.add("NPT"); val.add(0); key.add("CPT"); val.add(0);
        key.add("APT"); val.add(0); key.add("RWT"); val.add(26000); key.add("RTI"); val.add(976);
        key.add("NWT"); val.add(26000); key.add("NTI"); val.add(976); key.add("CWT"); val.add(25600);
        key.add("CTI"); val.add(31232); key.add("AWT"); val.add(25600); key.add("ATI"); val.add(31232);
        key.add("RMI"); val.add(325); key.add("NMI"); val.add(325); key.add("CMI"); val.add(4);
        key.add("AMI"); val.add(1); key.add("RNC"); val.add(1); key.add("NNC"); val.add(1);
        key.add("CNC"); val.add(1); key.add("ANC"); val.add(1); key.add("RRP"); val.add(10);
        key.add("NRP"); val.add(10); key.add("CRP"); val.add(10); key.add("ARP"); val.add(10);
        key.add("RRD"); val.add(81); key.add("NRD"); val.add(81); key.add("CRD"); val.add(2);
        key.add("ARD"); val.add(5); key.add("RLA"); val.add(20);
        key.add("NLA"); val.add(20); key.add("CLA"); val.add(15); key.add("ALA"); val.add(15);
        key.add("PRC"); val.add(10); key.add("STL"); val.add(500); key.add("LCL"); val.add(80);
        key.add("LCH"); val.add(120); key.add("LCF"); val.add(79); key.add("LCZ"); val.add(583);
        key.add("SCR"); val.add(0); key.add("BCR"); val.add(0); key.add("XTP"); val.add(20010);
        key.add("XCV"); val.add(0); key.add("XRC"); val.add(0); key.add("TCV"); val.add(0);
        key.add("TRC"); val.add(4); key.add("XAL"); val.add(0); key.add("XUL"); val.add(0);
        key.add("MCT"); val.add(0); key.add("LIQ"); val.add(0); key.add("CPL"); val.add(0);
        key.add("PTD"); val.add(0); key.add("G2F"); val.add(0); key.add("XMO"); val.add(0);
        key.add("LTP"); val.add(0); key.add("LLF"); val.add(0); key.add("LHF"); val.add(0);
        key.add("SBO"); val.add(0);

        names = key;
        values = val;
    }

    @Override
    public ByteBuffer asBytes() {
        // The buffer is created on the first call and refilled on every call, so each result
        // carries the current contents of values. With the 92 names here, its size is 2 + 92*3 + 3
        // + 92*2 = 465 bytes. A name that encodes to more than three bytes would not fit this
        // budget.
        if (allParamsBuffer == null) {
            allParamsBuffer = ByteBuffer.allocate(2 + (names.size() * 3) + 3 + (values.size() * 2));
        }

        // Rewinding before writing moves the position back to zero, so a reused buffer is
        // overwritten from the start. The header then rounds up: (465 + 31) / 32 = 15 blocks.
        allParamsBuffer.rewind();

        // the first two bytes are the size of the parameter list in 32-byte blocks
        allParamsBuffer.putShort((short)((allParamsBuffer.limit() + 31) / 32));

        // then all the names are appended back to back
        for (String n: names) {
            allParamsBuffer.put(n.getBytes(StandardCharsets.US_ASCII));
        }

        // the end
        allParamsBuffer.put("END".getBytes(StandardCharsets.US_ASCII));

        // values are stored in short format
        for (int v: values) {
            // The cast keeps the low 16 bits, so values up to 32767, such as 31232 for CTI, come
            // out unchanged, while larger values wrap to negatives. ByteBuffer writes them
            // big-endian by default.
            allParamsBuffer.putShort((short)v);
        }

        // Rewinding again hands the caller a buffer positioned at the length header, ready to read
        // all 465 bytes.
        allParamsBuffer.rewind();
        return allParamsBuffer;
    }

}
