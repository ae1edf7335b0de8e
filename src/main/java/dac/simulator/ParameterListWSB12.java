/*
 * Holds fifty-two global parameters and fourteen parameters for each of twelve components with
 * their default values, and encodes them into one reusable byte buffer. The constructor fills the
 * parallel name and value lists once, recording how many are global and how many belong to each
 * component; asBytes relies on those two counts to size and lay out the buffer. The encoding is a
 * two-byte size in 32-byte units, the global names, three spaces, one generic set of component
 * names with the leading character blanked, the text END, and then every value as a 16-bit number.
 */
package dac.simulator;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

class ParameterListWSB12 extends ParameterList {
    /**
     * Set once by init before any component entry is added; 52 with the defaults below.
     */
    private int globalCount; // number of global parameters
    /**
     * Taken from component 1 alone; 14 with the defaults below.
     */
    private int componentCount; // number of parameters per component

    ParameterListWSB12() {
        init();
    }

    @Override
    public ByteBuffer asBytes() {
        // The buffer is allocated on the first call and reused, so every call returns the same
        // object and a caller still reading an earlier result sees it overwritten. With 52
        // globals, 14 per component and 220 values its size is 2 + 156 + 3 + 42 + 3 + 440 = 646
        // bytes; the sizing assumes each name is exactly three ASCII bytes.
        if (allParamsBuffer == null) {
            allParamsBuffer = ByteBuffer.allocate(
                    (2 + (globalCount * 3) + 3 + (componentCount * 3) + 3 + (values.size() * 2)));
        }
        final ByteBuffer params = allParamsBuffer;
        // Rewinding sets the position back to zero without changing the limit, so each call
        // overwrites from the start.
        params.rewind();

        // write the response size
        final short responseSize = (short) ((params.limit() + 31) / 32);
        params.putShort(responseSize);

        // write the names
        for (int i = 0; i < globalCount; i++) {
            params.put(names.get(i).getBytes(StandardCharsets.US_ASCII));
        }
        // Three spaces separate the global names from the component names in the layout.
        params.put("   ".getBytes(StandardCharsets.US_ASCII));
        // Only component 1's names are written, one entry per parameter kind; the other components
        // appear only through their values.
        for (int i = 0; i < componentCount; i++) {
            // getBytes returns a new array, so blanking its first byte below leaves the stored
            // name unchanged.
            final byte[] bname = names.get(globalCount + i).getBytes(StandardCharsets.US_ASCII);
            // the component number is replaced by a space
            bname[0] = (byte) ' ';
            params.put(bname);
        }
        params.put("END".getBytes(StandardCharsets.US_ASCII));

        // write the values
        for (final Integer value : values) {
            final short shortValue = (short) value.intValue();
            params.putShort(shortValue);
        }

        // The second rewind hands the buffer back positioned at the response size for the caller
        // to read.
        params.rewind();
        return params;
    }

    /**
     * Appends globals first and records their count before any component entry exists, because
     * initComponentParams derives the per-component size from it; names and values are assigned
     * only once both lists are complete.
     */
    private void init() {
        final ArrayList<String> n = new ArrayList<>(256);
        final ArrayList<Integer> v = new ArrayList<>(256);
        // global parameters
        n.add("FLG");
        v.add(0);
        n.add("MIX");
        v.add(3010);
        n.add("JOG");
        v.add(0);
        n.add("FCV");
        v.add(6);
        n.add("FCA");
        v.add(0);
        n.add("DTI");
        v.add(6);
        n.add("KDF");
        v.add(10);
        n.add("WDF");
        v.add(10);
        n.add("BER");
        v.add(1000);
        n.add("ROC");
        v.add(0);
        n.add("ROV");
        v.add(0);
        n.add("RHL");
        v.add(0);
        n.add("FUL");
        v.add(20000);
        n.add("MAX");
        v.add(30000);
        // The leading space keeps this name, and the next, at three bytes, as the encoding in
        // asBytes requires.
        n.add(" TH");
        v.add(1000);
        n.add(" TL");
        v.add(500);
        n.add("PRT");
        v.add(0);
        n.add("DLY");
        v.add(2000);
        n.add("PRC");
        v.add(10);
        n.add("STL");
        v.add(500);
        n.add("LCL");
        v.add(27);
        n.add("LCH");
        v.add(39);
        n.add("LCF");
        v.add(79);
        n.add("LCZ");
        v.add(583);
        n.add("DS1");
        v.add(0);
        n.add("DS2");
        v.add(0);
        n.add("XCV");
        v.add(0);
        n.add("XRC");
        v.add(1);
        n.add("TCV");
        v.add(0);
        n.add("TRC");
        v.add(4);
        n.add("XTP");
        v.add(5050);
        n.add("MPO");
        v.add(183);
        n.add("SCR");
        v.add(0);
        n.add("XAL");
        v.add(5);
        n.add("XUL");
        v.add(200);
        n.add("BCR");
        v.add(0);
        n.add("CPL");
        v.add(0);
        n.add("PTD");
        v.add(20);
        n.add("MCT");
        v.add(0);
        n.add("DS3");
        v.add(0);
        n.add("LIQ");
        v.add(0);
        n.add("G2F");
        v.add(0);
        n.add("XMO");
        v.add(0);
        n.add("LTP");
        v.add(0);
        n.add("LLF");
        v.add(0);
        n.add("HLF");
        v.add(0);
        n.add("RLO");
        v.add(0);
        n.add("LT1");
        v.add(0);
        n.add("LT2");
        v.add(0);
        n.add("SBO");
        v.add(0);
        n.add("XOF");
        v.add(0);
        n.add("XOD");
        v.add(30);

        globalCount = n.size();
        initComponentParams(n, v);

        // finalize the result
        names = n;
        values = v;
    }

    /**
     * Appends fourteen entries per component in one order, so a component's parameter sits at
     * globalCount + 14 * (k - 1) + offset; for example 3WT is at 52 + 28 + 5 = 85.
     */
    private void initComponentParams(final ArrayList<String> n, final ArrayList<Integer> v) {
        // component 1
        n.add("1TY");
        // Component 1's entries define the parameter kinds and their order; every later block
        // repeats the same fourteen kinds in the same order, which asBytes and the index
        // arithmetic rely on.
        v.add(0);
        n.add("1CS");
        v.add(0);
        n.add("1AL");
        v.add(4);
        n.add("1XT");
        v.add(0);
        n.add("1SE");
        v.add(1000);
        n.add("1WT");
        v.add(26000);
        n.add("1TI");
        v.add(0x3D0);
        n.add("1MI");
        v.add(0x1);
        n.add("1NC");
        v.add(10);
        n.add("1PT");
        v.add(0);
        n.add("1RP");
        v.add(10);
        n.add("1RD");
        v.add(500);
        n.add("1LA");
        v.add(20);
        n.add("1PO");
        v.add(0);
        // every component has as many parameters as the first one
        componentCount = n.size() - globalCount;

        // component 2
        n.add("2TY");
        // Component 2 uses the same defaults as component 1.
        v.add(0);
        n.add("2CS");
        v.add(0);
        n.add("2AL");
        v.add(4);
        n.add("2XT");
        v.add(0);
        n.add("2SE");
        v.add(1000);
        n.add("2WT");
        v.add(26000);
        n.add("2TI");
        v.add(0x3D0);
        n.add("2MI");
        v.add(0x1);
        n.add("2NC");
        v.add(10);
        n.add("2PT");
        v.add(0);
        n.add("2RP");
        v.add(10);
        n.add("2RD");
        v.add(500);
        n.add("2LA");
        v.add(20);
        n.add("2PO");
        v.add(0);

        // component 3
        n.add("3TY");
        v.add(0);
        n.add("3CS");
        v.add(0);
        n.add("3AL");
        v.add(4);
        n.add("3XT");
        v.add(0);
        n.add("3SE");
        v.add(1000);
        n.add("3WT");
        // Components 3 and 4 default WT to 800 while keeping TI at 0x3D0.
        v.add(800);
        n.add("3TI");
        v.add(0x3D0);
        n.add("3MI");
        v.add(0x1);
        n.add("3NC");
        v.add(10);
        n.add("3PT");
        v.add(0);
        n.add("3RP");
        v.add(10);
        n.add("3RD");
        v.add(500);
        n.add("3LA");
        v.add(20);
        n.add("3PO");
        v.add(0);

        // component 4
        n.add("4TY");
        v.add(0);
        n.add("4CS");
        v.add(0);
        n.add("4AL");
        v.add(4);
        n.add("4XT");
        v.add(0);
        n.add("4SE");
        v.add(1000);
        n.add("4WT");
        v.add(800);
        n.add("4TI");
        v.add(0x3D0);
        n.add("4MI");
        v.add(0x1);
        n.add("4NC");
        v.add(10);
        n.add("4PT");
        v.add(0);
        n.add("4RP");
        v.add(10);
        n.add("4RD");
        v.add(500);
        n.add("4LA");
        v.add(20);
        n.add("4PO");
        v.add(0);

        // component 5
        n.add("5TY");
        v.add(0);
        n.add("5CS");
        v.add(0);
        n.add("5AL");
        v.add(4);
        n.add("5XT");
        v.add(0);
        n.add("5SE");
        v.add(1000);
        n.add("5WT");
        // Components 5, 6, 9, A, B and C share WT 20480 and TI 31232; components 1, 2, 7 and 8 use
        // 26000 and 0x3D0.
        v.add(20480);
        n.add("5TI");
        v.add(31232);
        n.add("5MI");
        v.add(0x1);
        n.add("5NC");
        v.add(10);
        n.add("5PT");
        v.add(0);
        n.add("5RP");
        v.add(10);
        n.add("5RD");
        v.add(500);
        n.add("5LA");
        v.add(20);
        n.add("5PO");
        v.add(0);

        // component 6
        n.add("6TY");
        v.add(0);
        n.add("6CS");
        v.add(0);
        n.add("6AL");
        v.add(4);
        n.add("6XT");
        v.add(0);
        n.add("6SE");
        v.add(1000);
        n.add("6WT");
        v.add(20480);
        n.add("6TI");
        v.add(31232);
        n.add("6MI");
        v.add(0x1);
        n.add("6NC");
        v.add(10);
        n.add("6PT");
        v.add(0);
        n.add("6RP");
        v.add(10);
        n.add("6RD");
        v.add(500);
        n.add("6LA");
        v.add(20);
        n.add("6PO");
        v.add(0);

        // component 7
        n.add("7TY");
        v.add(0);
        n.add("7CS");
        v.add(0);
        n.add("7AL");
        v.add(4);
        n.add("7XT");
        v.add(0);
        n.add("7SE");
        v.add(1000);
        n.add("7WT");
        v.add(26000);
        n.add("7TI");
        v.add(0x3D0);
        n.add("7MI");
        v.add(0x1);
        n.add("7NC");
        v.add(10);
        n.add("7PT");
        v.add(0);
        n.add("7RP");
        v.add(10);
        n.add("7RD");
        v.add(500);
        n.add("7LA");
        v.add(20);
        n.add("7PO");
        v.add(0);

        // component 8
        n.add("8TY");
        v.add(0);
        n.add("8CS");
        v.add(0);
        n.add("8AL");
        v.add(4);
        n.add("8XT");
        v.add(0);
        n.add("8SE");
        v.add(1000);
        n.add("8WT");
        v.add(26000);
        n.add("8TI");
        v.add(0x3D0);
        n.add("8MI");
        v.add(0x1);
        n.add("8NC");
        v.add(10);
        n.add("8PT");
        v.add(0);
        n.add("8RP");
        v.add(10);
        n.add("8RD");
        v.add(500);
        n.add("8LA");
        v.add(20);
        n.add("8PO");
        v.add(0);

        // component 9
        n.add("9TY");
        v.add(0);
        n.add("9CS");
        v.add(0);
        n.add("9AL");
        v.add(4);
        n.add("9XT");
        v.add(0);
        n.add("9SE");
        v.add(1000);
        n.add("9WT");
        v.add(20480);
        n.add("9TI");
        v.add(31232);
        n.add("9MI");
        v.add(0x1);
        n.add("9NC");
        v.add(10);
        n.add("9PT");
        v.add(0);
        n.add("9RP");
        v.add(10);
        n.add("9RD");
        v.add(500);
        n.add("9LA");
        v.add(20);
        n.add("9PO");
        v.add(0);

        // component A
        n.add("ATY");
        // Components after 9 take the letters A to C as their leading character, so lookups by
        // name use, for example, AWT.
        v.add(0);
        n.add("ACS");
        v.add(0);
        n.add("AAL");
        v.add(4);
        n.add("AXT");
        v.add(0);
        n.add("ASE");
        v.add(1000);
        n.add("AWT");
        v.add(20480);
        n.add("ATI");
        v.add(31232);
        n.add("AMI");
        v.add(0x1);
        n.add("ANC");
        v.add(10);
        n.add("APT");
        v.add(0);
        n.add("ARP");
        v.add(10);
        n.add("ARD");
        v.add(500);
        n.add("ALA");
        v.add(20);
        n.add("APO");
        v.add(0);

        // component B
        n.add("BTY");
        v.add(0);
        n.add("BCS");
        v.add(0);
        n.add("BAL");
        v.add(4);
        n.add("BXT");
        v.add(0);
        n.add("BSE");
        v.add(1000);
        n.add("BWT");
        v.add(20480);
        n.add("BTI");
        v.add(31232);
        n.add("BMI");
        v.add(0x1);
        n.add("BNC");
        v.add(10);
        n.add("BPT");
        v.add(0);
        n.add("BRP");
        v.add(10);
        n.add("BRD");
        v.add(500);
        n.add("BLA");
        v.add(20);
        n.add("BPO");
        v.add(0);

        // component C
        n.add("CTY");
        v.add(0);
        n.add("CCS");
        v.add(0);
        n.add("CAL");
        v.add(4);
        n.add("CXT");
        v.add(0);
        n.add("CSE");
        v.add(1000);
        n.add("CWT");
        v.add(20480);
        n.add("CTI");
        v.add(31232);
        n.add("CMI");
        v.add(0x1);
        n.add("CNC");
        v.add(10);
        n.add("CPT");
        v.add(0);
        n.add("CRP");
        v.add(10);
        n.add("CRD");
        v.add(500);
        n.add("CLA");
        v.add(20);
        n.add("CPO");
        // The lists end with 220 entries, within the initial capacity of 256 given in init.
        v.add(0);
    }
}
