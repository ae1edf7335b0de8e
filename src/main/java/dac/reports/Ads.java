/*
 * Keeps fixed-length key nodes sorted in one random-access file behind a 512-byte header that
 * records the node count. Node i lives at byte 512 + i * keyNodeLength, so lookups binary-search
 * the file node by node through readRecordKey. Adding a node shifts every later node up one slot
 * with slipDown, and the header is rewritten after each change. The header and the scratch KeyNode
 * are held in memory, and open or create must be called before any call that touches keyFile.
 */
package dac.reports;

import dac.data.Data;
import dac.data.Database;
import dac.data.Key;
import dac.data.KeyNode;
import dac.data.PdsHeader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * An Indexed Sequential Access Method (ISAM) type file implementation.
 * Keys are kept sorted after a 512 byte header and located by binary search.
 */
public class Ads implements Database {
	final public static String VERSION = "ADS 1.0.0";
	/**
	 * Bulk moves of nodes are done through a buffer of this size, so larger moves run in several
	 * passes.
	 */
	private final static int DATA_CHUNK = (1024 * 256);
	private final static String CBC = ".cbc";
	
	private RandomAccessFile keyFile = null;
	private File keyFilename;

	private Class<? extends Key> keyType;
	private PdsHeader header;

	/**
	 * Reused for every node read or written, so after a call it holds the last node touched.
	 */
	private KeyNode keyNode;
	private int keyNodeLength;
	
	public Ads(String path, String filename, Class<? extends Key> keyType) {
		this(path, filename, keyType, CBC);
	}
	
	public Ads(String path, String filename, Class<? extends Key> keyType, String extension) {
		init(path, filename, keyType, extension);
	}
	
	public Ads(String path, String filename, Class<? extends Key> keyType, String version, int keyVersion) {
		init(path, filename, keyType, version, keyVersion, CBC);
	}
	
	/**
	 * Creates a throwaway key only to learn its default version, then delegates; keyType needs a
	 * no-argument constructor.
	 */
	private void init(String path, String filename, Class<? extends Key> keyType, String extension) {
		try {
			init(path, filename, keyType, VERSION, keyType.getDeclaredConstructor().newInstance().getVersion(), extension);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The key's version is set before its length is read, so the header and the node stride
	 * reflect that version.
	 */
	private void init(String path, String filename, Class<? extends Key> keyType, String version, int keyVersion, String extension) {
		try {
			this.keyType = keyType;
			Key key = keyType.getDeclaredConstructor().newInstance();
			key.setVersion(keyVersion);
			// The extension is appended to the file name as given, dot included.
			this.keyFilename = new File(path, filename+extension);
			this.header = new PdsHeader(version, key.length(), 0, keyVersion, 0);
			this.keyNode = new KeyNode(key);
			this.keyNodeLength = keyNode.nodeLength();
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Clears keyFile after closing, so isOpen reports false and open may be called again.
	 */
	public void close() throws IOException {
		keyFile.close();
		keyFile = null;
	}
	
	/**
	 * Writes a freshly initialised header at offset 0; it returns false if the file is already
	 * open, or if it exists and force is false.
	 */
	public boolean create(boolean force) {
		boolean ret = false;
		
		if (!isOpen()) {
			
			if (!force && exists()) {
				return ret;
			}
			try {
				keyFile = new RandomAccessFile(keyFilename, "rw");
				header.init();
	            keyFile.seek(0);
	            keyFile.write(header.getBytes());
	            ret = true;
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
		}
	    return ret;
	}

	/**
	 * Runs the shared binary search with action 2; the resulting offset is handed to
	 * deleteRecords.
	 */
	public long delete(Key keyData) {
		return search(keyData, null, 2);
	}
	
	/**
	 * Moves nodes from recordNumber to the end down to node 0 and sets the count to records minus
	 * recordNumber; e.g. 5 nodes with recordNumber 2 copy nodes 2 to 4 into slots 0 to 2 and leave
	 * a count of 3. It returns false for 0 or negative values and for an empty file.
	 */
	private boolean deleteRecords(long recordNumber) {
		if (recordNumber <= 0) {
			return false;
		}
		try {
			long records = header.getRecordCount();
			if (records == 0)
				return false;
	    	long count = keyNodeLength*(records - recordNumber);
			long offset = 512 + keyNodeLength*recordNumber;
			long destOffset = 0;
			byte[] recs = new byte[DATA_CHUNK];
			while (count > 0) {
				int recLength = (int) Math.min(recs.length, count);
				keyFile.seek(offset);
				keyFile.read(recs, 0, recLength);
				keyFile.seek(512 + destOffset);
				keyFile.write(recs, 0, recLength);
				count -= recLength;
				offset += recLength;
				destOffset += recLength;
			}
			header.setRecordCount(records - recordNumber);
            keyFile.seek(0);
            keyFile.write(header.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public boolean exists() {
		return keyFilename.exists();
	}

	/**
	 * Always checks the default extension, whatever extension an instance was built with.
	 */
	public static boolean exists(final String path, final String name) {
		File fname = new File(path, name+Ads.CBC);
		return fname.exists();
	}

	/**
	 * Returns the zero-based offset of an exact key match and reloads keyData from that node, or
	 * -1 when nothing matches.
	 */
	public long find(Key keyData, Data data, boolean add) {
		return search(keyData, data, 3);
	}

	/**
	 * Reads node 0; false on an empty file.
	 */
	public boolean first(Key key, Data contents) {
		return next(key, contents, 0);
	}

	/**
	 * An out-of-range offset returns silently and leaves key unchanged.
	 */
	private void readRecordKey(long offset, Key key) throws IOException {
        if (header.getRecordCount() < 1 || offset < 0 || offset >= header.getRecordCount())
        	return;
		ByteBuffer buffer = ByteBuffer.allocate(keyNodeLength);
		keyFile.seek(512 + keyNodeLength*offset);  // seeks the beginning of a node
		buffer.clear();
		keyFile.read(buffer.array());
		keyNode.setBytes(buffer);
		keyNode.readKey(key);
	}

	/**
	 * Finds the first key strictly greater than key, writes it into key and returns its zero-based
	 * offset, or -1 when no later node exists.
	 */
	public long getNext(Key key, Data data) {
		return search(key, data, 6);
	}
	
	public long getRecordCount() {
		return header.getRecordCount();
	}

	public String getVersion() {
		return header.getVersion();
	}

	/**
	 * Places the key at the binary search's insertion point; an equal key already stored is found,
	 * so the new node goes at that offset, ahead of it. The return is the node count after adding,
	 * not the node's position.
	 */
	public long insert(Key keyData, Data data) {
		long low;
		long high;
		long offset = 0;
		long maxRecord;
		long recordNumber;
		boolean found = false;
		maxRecord = header.getRecordCount();
		recordNumber = maxRecord;
		try {
			Key tmpKey = keyType.getDeclaredConstructor().newInstance();
			if (maxRecord > 0) {
				low = 0;
				high = maxRecord - 1;
				while (high >= low) {
					offset = (low + high) / 2;
					readRecordKey(offset, tmpKey);
					if (keyData.isGreaterThan(tmpKey)) {
						low = offset + 1;
					} else if (keyData.isLessThan(tmpKey)) {
						high = offset - 1;
					} else {
						found = true;
						break;
					}
				}
				// Lifts offset to the first node greater than keyData; e.g. inserting 15 into 10,
				// 20, 30 ends with offset 0 and high 0, so it becomes 1.
				if ((!found) && (offset == high)) {
					offset += 1;
				}
			}
			if (addRecord(keyData, offset)) {
				recordNumber = header.getRecordCount();
			} else {
				recordNumber = -1;
			}
		} catch (Exception e) {
			recordNumber = -1;
			e.printStackTrace();
		}
		return recordNumber;
	}

	public boolean isOpen() {
		return keyFile != null;
	}

	/**
	 * Reads the final node's key and returns the node count, which is one more than that node's
	 * zero-based offset.
	 */
	public long last(Key key) {
		if (header.getRecordCount() < 1)
        	return -1;
		long maxRecord = header.getRecordCount();
		try {
			ByteBuffer buffer = ByteBuffer.allocate(keyNodeLength);
			keyFile.seek(512 + keyNodeLength*(maxRecord-1));  // seeks the beginning of a node
			buffer.clear();
			keyFile.read(buffer.array());
			keyNode.setBytes(buffer);
			keyNode.readKey(key);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
		return maxRecord;
	}

	public long next(Key key, Data contents) {
		throw new UnsupportedOperationException("next(Key k, Data d) has been deprecated");
	}

	/**
	 * Bounds are checked before seeking, so reading past the end returns false without touching
	 * key.
	 */
	public boolean next(Key key, Data contents, long offset) {
        if (header.getRecordCount() < 1 || offset < 0 || offset >= header.getRecordCount())
        	return false;
        try {
            ByteBuffer buffer = ByteBuffer.allocate(keyNodeLength);
            keyFile.seek(512 + keyNodeLength*offset);  // seeks the beginning of a node
            buffer.clear();
            keyFile.read(buffer.array());
    		keyNode.setBytes(buffer);
    		keyNode.readKey(key);
        } catch (IOException e) {
        	e.printStackTrace();
        	return false;
        }
        return true;
	}

	/**
	 * Loads the 512-byte header into memory; the file must already exist and not be open.
	 */
	public boolean open() {
		if (!isOpen() && exists()) {
	        try {
	        	// Fixed size header
	        	byte[] hdr = new byte[512];
	            keyFile = new RandomAccessFile(keyFilename, "rw");
	            keyFile.seek(0);
	            keyFile.read(hdr);
	            header.setBytes(hdr);
	            return true;
            } catch (Exception e) {
            	e.printStackTrace();
            }
		}
		return false;
	}
	
    // action: 2 = delete, 3 = find, 6 = get next
    private long search(Key keyData, Data contents, int action) {
		long low;
		long high;
		long offset = 0;
		long records = 0;
		long recordNumber;
		boolean found = false;

		try {
			Key tmpKey = keyType.getDeclaredConstructor().newInstance();			
			recordNumber = -1;
			records = header.getRecordCount();
	        if (records > 0) {
	        	low = 0;
				high = records - 1;
				while (high >= low) {
					offset = (low + high) / 2;
					readRecordKey(offset, tmpKey);
					if (keyData.isGreaterThan(tmpKey)) {
						low = offset + 1;
					} else if (keyData.isLessThan(tmpKey)) {
						high = offset - 1;
					} else {
						found = true;
						break;
					}
				}
				// Searching 25 in 10, 20, 30 ends with offset 2 and high 1, so it stays at 2;
				// searching 35 ends with offset 2 and high 2 and moves to 3, one past the end.
				if ((!found) && (offset == high)) {
					offset += 1;
				}
	        }
	        boolean success;
	        switch (action) {
	        	case 3:
	        		// Only an exact match counts; offset is otherwise an insertion point, not a
	        		// stored key.
	        		success = (found) ? (next(keyData, contents, offset)) : false;
					recordNumber = (success ? offset : -1);
					break;
				case 6:
                    // Skips past an equal key, so repeated getNext calls walk the nodes in order.
                    if (found) 
                    	offset += 1;
					success = (next(keyData, contents, offset));
					recordNumber = (success ? offset : -1);
					break;
				case 2:
					// deleteRecords receives the match or insertion offset and returns success for
					// any positive value.
					success = deleteRecords(offset);
					recordNumber = (success ? offset : -1);
					break;
	        }
		} catch (Exception e) {
			recordNumber = -1;
			e.printStackTrace();
		}
		return recordNumber;
	}

	/**
	 * Returns the zero-based offset when the key exists; otherwise it adds a node and returns the
	 * new node count.
	 */
	public long write(Key keyData, Data contents) {
		long low;
		long high;
		long offset = 0;
		long recordSize;
		long recordNumber = -1;
		boolean found = false;

		try {
			Key tmpKey = keyType.getDeclaredConstructor().newInstance();
			recordSize = header.getRecordCount();
			if (recordSize > 0) {
				low = 0;
				high = recordSize - 1;
				while (high >= low) {
					offset = (low + high) / 2;
					readRecordKey(offset, tmpKey);
					if (keyData.isGreaterThan(tmpKey)) {
						low = offset + 1;
					} else if (keyData.isLessThan(tmpKey)) {
						high = offset - 1;
					} else {
						found = true;
						break;
					}
				}
				if ((!found) && (offset == high)) {
					offset += 1;
				}
			}
			if (found) {
	            ByteBuffer buffer = ByteBuffer.allocate(keyNodeLength);
	            keyFile.seek(512 + keyNodeLength*offset);  // seeks the beginning of a node
	            buffer.clear();
	            keyFile.read(buffer.array());
	    		keyNode.setBytes(buffer);
	    		recordNumber = offset;
			} else {
	        	if (addRecord(keyData, offset)) {
					recordNumber = header.getRecordCount();
				} else {
					recordNumber = -1;
				}
			}
		} catch (Exception e) {
			recordNumber = -1;
			e.printStackTrace();
		}
		return recordNumber;
	}

	/**
	 * Moves nodes offset to count-1 up by one slot; e.g. a 16-byte node, 3 nodes and offset 1 read
	 * bytes 528 to 560 and write them at 544.
	 */
	private boolean slipDown(long offset) {
		try {
			long recordCount = header.getRecordCount();
			long count = keyNodeLength * (recordCount - offset);
			long position = 512 + keyNodeLength*recordCount;
			byte[] recs = new byte[DATA_CHUNK];
			while (count > 0) {
				int recLength = (int) Math.min(recs.length, count);
				// Copying from the end backwards means each chunk is read before the overlapping
				// write that follows it can overwrite it.
				keyFile.seek(position-recLength);
	            keyFile.read(recs, 0, recLength);
	            keyFile.seek(position-recLength+(keyNodeLength));
	            keyFile.write(recs, 0, recLength);
				count -= recLength;
				position -= recLength;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Opens a gap at offset unless offset is the end, then writes the node; a failed shift leaves
	 * the count unchanged.
	 */
	private boolean addRecord(Key keyData, long offset) {
		try {
			long recordCount = header.getRecordCount();
			keyNode.setKey(keyData);
			
			if (offset != recordCount) {
				if (!slipDown(offset)) {
					System.out.println("Slip failure");
					return false;
				}
			}
			keyFile.seek(512 + offset*keyNodeLength);
			keyFile.write(keyNode.getBytes().array());
			// The count is raised only after the node is written, and the header is rewritten so a
			// later open sees it.
			header.setRecordCount(++recordCount);
            keyFile.seek(0);
            keyFile.write(header.getBytes());

        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
        }
        return true;
	}
}
