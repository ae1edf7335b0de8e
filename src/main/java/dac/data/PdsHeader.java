package dac.data;

import dac.util.Util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Header for the PDS database files with packed keynodes and datanodes.
 * So the node sizes are the same length since the Key and Data contents
 * are written at the length of the record.
 */
public class PdsHeader {
    /**
     * The version is space-padded or cut to this many ASCII bytes.
     */
    public static final short maxVersionLength = 20;
    // fixed size reserved for the header at the start of the key file
    public static final short length = 512;

    private String version;    // PDS version
    private int dataSize;        // size of data portion of record
    private int keySize;        // size of key portion of record
    private int dataVersion;    // version of data format
    private int keyVersion;        // version of key format
    private long recordCount;    // updated when records added/deleted

    /**
     * Takes key size before data size, while the serialized form stores data size first.
     */
    public PdsHeader(String aVersion, int aKeysize, int aDataSize, int aKeyVer, int aDataVer) {
        version = Util.pad(aVersion, maxVersionLength);
        dataSize = aDataSize;
        keySize = aKeysize;
        dataVersion = aDataVer;
        keyVersion = aKeyVer;
        recordCount = 0;
    }

    private PdsHeader() {
    }

    /**
     * Layout (big-endian): bytes 0-19 version, 20-35 data size, key size, data version, key
     * version, 36-43 record count. Requires at least 44 bytes.
     */
    public void setBytes(byte[] b) {
        ByteBuffer buffer = ByteBuffer.wrap(b);
        version = new String(buffer.array(), 0, maxVersionLength, StandardCharsets.US_ASCII);
        buffer.position(maxVersionLength);    // increment by previous read
        dataSize = buffer.getInt();
        keySize = buffer.getInt();
        dataVersion = buffer.getInt();
        keyVersion = buffer.getInt();
        recordCount = buffer.getLong();
    }

    /**
     * Always 512 bytes; everything after byte 43 is zero.
     */
    public byte[] getBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        buffer.put(Util.pad(version, maxVersionLength).getBytes(StandardCharsets.US_ASCII));
        buffer.putInt(dataSize);
        buffer.putInt(keySize);
        buffer.putInt(dataVersion);
        buffer.putInt(keyVersion);
        buffer.putLong(recordCount);
        return buffer.array();
    }

    private int getDataSize() {
        return dataSize;
    }

    int getDataNodeSize() {
        // A data node holds the data, a copy of its key and DataNode metadata.
        return getDataSize() + getKeySize() + DataNode.METADATA_LEN;
    }

    private int getKeySize() {
        return keySize;
    }

    int getKeyNodeSize() {
        return getKeySize() + KeyNode.METADATA_LEN;
    }

    public long getRecordCount() {
        return recordCount;
    }

    public String getVersion() {
        return version;
    }

    public int getKeyVersion() {
        return keyVersion;
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void setKeyVersion(int v) {
        keyVersion = v;
    }

    public void setDataVersion(int v) {
        dataVersion = v;
    }

    public void setRecordCount(long aRecordCount) {
        // Negative counts are ignored, leaving the old value.
        if (aRecordCount >= 0) recordCount = aRecordCount;
    }

    /**
     * Only the count is reset; sizes and versions keep their values.
     */
    public void init() {
        recordCount = 0;
    }

    public static PdsHeader create(byte[] bytes) {
        PdsHeader header = new PdsHeader();
        header.setBytes(bytes);
        return header;
    }
}
