package dac.data;

import dac.exceptions.InvalidBufferSizeException;

import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;

/**
 * Tree node with up to MAXKEYS keys and MAXKEYS+1 child locations. A value of -1 in either
 * location array marks an empty entry.
 */
class Node {

    public static final short MAXKEYS = 3;
    private boolean leaf = true;
    private short numOfKeys = 0;
    private int keyLength;
    private Key[] keys = new Key[MAXKEYS];
    private long[] dataLocation = new long[MAXKEYS]; // ima lahko negativno vrednost zato, da lahko vemo ali je ta dataLocation prisoten ali ne
    private long[] keyNodeLocation = new long[MAXKEYS+1]; // ima lahko negativno vrednost zato, da lahko vemo, ali ta KeyNodeLocation lahko vsebuje KeyNode podatke ali ne

    /*
     * konstruktor
     */
    public Node(Class<? extends Key> keyClass) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        int i;
        for (i = 0; i < MAXKEYS; i++) {
            // Every slot holds its own key instance, so the key class needs a no-arg constructor.
            // keyLength is taken from the first instance.
            keys[i] = keyClass.getDeclaredConstructor().newInstance();
            dataLocation[i] = -1;
            keyNodeLocation[i] = -1;
        }
        // After the loop, i equals MAXKEYS, which sets the extra child slot.
        keyNodeLocation[i] = -1;

        keyLength = keys[0].length();
    }

    /*
     * Vrne celotno kljuc v ByteBuff-ru
     */
    public ByteBuffer getBytes() {
        try {
            ByteBuffer ret = ByteBuffer.allocate(length());
            
            // Layout: leaf byte, numOfKeys, then per slot: key, child location, data location. A
            // final child location closes the node.
            ret.put((byte)(leaf == true ? 1 : 0));
            ret.putShort(numOfKeys);
            int i;
            for (i = 0; i < MAXKEYS; i++) {
                int keyBufPos = ret.position();
                // All MAXKEYS slots are written, including unused ones, so the node size stays
                // fixed.
                keys[i].toBytes(ret);
                if ((ret.position() - keyBufPos) != keyLength)
                    throw (new InvalidBufferSizeException("Node.getBytes(): keyBuffer.length=" + (ret.position() - keyBufPos) + ", keyLength=" + keyLength));
                ret.putLong(keyNodeLocation[i]);
                ret.putLong(dataLocation[i]);
            }
            ret.putLong(keyNodeLocation[i]);

            // The buffer is returned full, with position equal to length(). Any error yields null
            // instead.
            return ret;
        }
        catch(Exception e) {
            System.err.println("(Node:getBytes): ");
            e.printStackTrace();
        }
        return null;
    }
    
    /*
     * Vrne dataLocation vnosa na podanem indeksu
     */
    public long getDataLocation(int index) {
        if ( index >= 0 && index < MAXKEYS )
            return dataLocation[index];
        else {
            System.err.println("(Node:getDataLocation) bad index value (" + index + ")");
            // Returns -1 on a bad index, the same value used for an absent entry.
            return -1;
        }
    }
    
    /*
     * Vrne kljuc na podanem indeksu
     */
    public Key getKey(int index) {
        if ( index >= 0 && index < MAXKEYS )
            return keys[index];
        else
            return null;
    }

    /*
     * Vrne keyNodeLocation vnosa na podanem indeksu
     */
    public long getKeyNodeLocation(int index) {
        // The upper bound is inclusive because there is one more child than keys.
        if ( index >= 0 && index <= MAXKEYS )
            return keyNodeLocation[index];
        else {
            System.err.println("(Node:getKeyNodeLocation) bad index value (" + index + ")");
            return -1;
        }
    }

    /*
     * Vrne indikator ali je vozlisce list ali ne
     */
    public boolean getLeaf() {
        return leaf;
    }
    
    /*
     * Vrne v vozlicsu stevilo veljavnih kljucev
     */
    public short getNumOfKeys() {
        return numOfKeys;
    }

    /*
     * Vrne dolzino byte polja 
     */
    public int length() {
        // For a 32-byte key: (32 + 16) * 3 + 8 + 2 + 1 = 155.
        int ret = ((keyLength + (Long.BYTES  /* keyNodeLocation */ + Long.BYTES /* dataLocation */)) * MAXKEYS) + Long.BYTES /* keyNodeLocation */ + Short.BYTES /* numofKeys */ + 1 /* leaf */; 
        return ret;
    }
    
    /*
     * Zapise byteBuffer v vozlisce
     */
    public void setBytes(byte[] nodeBuffer) {
        
        ByteBuffer ret = ByteBuffer.wrap(nodeBuffer); 
        leaf = ret.get() != 0;
        // numOfKeys is read without a range check. Values outside 0..MAXKEYS throw
        // ArrayIndexOutOfBoundsException below.
        numOfKeys = ret.getShort();
        // Only the used slots are read; later slots keep their in-memory values.
        for (int i = 0; i < numOfKeys; i++) {
            keys[i].fromBytes(ret);
            keyNodeLocation[i] = ret.getLong();
            dataLocation[i] = ret.getLong();
        }
        if ( numOfKeys != MAXKEYS )  // kljuc za zadnjim veljavnim ne vsebuje podatkov, tako da ga preskocimo
            ret.position(ret.position() + keyLength);

        keyNodeLocation[numOfKeys] = ret.getLong();
    }

    /*
     * Nastavi vrednost dataLocation pri doloceneme indeksu
     */
    public void setDataLocation(int index, long data) {
        if ((index >= 0) && (index < MAXKEYS)) {
            dataLocation[index] = data;
        } 
        else
            System.err.println("(Node:setDataLocation) bad index value (" + index + ")");
    }

    /*
     * Nastavi k-ti kljuc podanemu v parametru
     */
    public void setKey(int index, Key key) {
        if ((index >= 0) && (index < MAXKEYS)) {
            // The key is copied into the existing slot instance; the caller's object is not
            // retained.
            keys[index].copyFrom(key);
        }
    }

    /*
     * Nastavi vrednost keyNodeLocation pri podanem indeksu
     */
    public void setKeyNodeLocation(int index, long keyNodeLoc) {
        if ((index >= 0) && (index <= MAXKEYS)) {
            keyNodeLocation[index] = keyNodeLoc;
        } else
            System.err.println("(Node:setKeyNodeLocation) bad index value (" + index + ")");
    }

    /*
     * Indicira ali je Node list  
     */
    public void setLeaf(boolean isLeaf) {
        leaf = isLeaf;
    }

    /*
     * Doloci stevilo veljavnih kljucev v vozliscu 
     */
    public void setNumOfKeys(int numOfKeys) {
        // Out-of-range counts are ignored silently.
        if ((numOfKeys >= 0) && (numOfKeys <= MAXKEYS))
            this.numOfKeys = (short)numOfKeys;
    }

}
