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
 * Rdb is a class that is capable of storing reports, but not the data used to build them.
 * It stores a DataSet heirarchically according to Agency->OrderType->Org (this is the reports key),
 * and also stores subtotals appropriate to the different levels as well as material usage.<br>
 *  ___________________________________________________________<br>
 * /|_____The_Header___The_Header___The_Header___The_Header_____|<br>
 * /|_key______key______key______key______key______key______key_|<br>
 * /|_key______key______key______key______key______key______key_|<br>
 * /|_key______key______key______key______key______key______key_|<br>
 * /|_key______key______key______key______key______key______key_|<br>
 *  ___________________________________________________________<br>
 *
 */
public class Rdb implements Database {
	/**
	 * Records start after this fixed header block, so record n begins at byte 512 + n *
	 * keyNodeLength. Every seek in this class uses that formula.
	 */
	static final int headerLength = 512;
	/**
	 * Percents are stored as rounded fractions of 1000. For example, 250 out of 1000 is stored as
	 * 250, meaning 25.0 percent.
	 */
	static final double PERCENTFACTOR = 1000.0;
	RandomAccessFile keyFile = null;
	private File keyFilename;
	private ByteBuffer headerBytes;
	/**
	 * This is the count held in memory. Appending raises it, but the file header changes only when
	 * writeHeader runs.
	 */
	protected long recordCount = 0;
	private PdsHeader header;
	// tools for your task while appending
	int keyNodeLength;
	private ByteBuffer keyNodeBuffer;
	private KeyNode keyNode;
	// a fresh key of the file's key type, copied wherever a working key is needed
	private Key emptyKey;
	// tools for searching and getting
	private KeyNode searchNode;
	private long cellPointer;
	// next record number used by next() and getNext()
	private long nextRecNo;

	/**
	 * The key instance is built only to size the nodes and the header. The key class needs an
	 * accessible no-argument constructor, and reflection failures surface as RuntimeException.
	 */
	public Rdb(String dirName, String fileName, Class<? extends Key> keyClass) {
		try {
			Key key = keyClass.getDeclaredConstructor().newInstance();

			keyFilename = new File(dirName, fileName + ".key");

			emptyKey = key;
			keyNode = new KeyNode(key);
			searchNode = new KeyNode(key);
			keyNodeLength = keyNode.nodeLength();

			header = new PdsHeader("Rdb 1", key.length(), 0, key.getVersion(), 0);
			headerBytes = ByteBuffer.allocate(headerLength);

			keyNodeBuffer = ByteBuffer.allocate(keyNodeLength);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Write out a keyNode as one record at the end of the keyfile, given the keys value.
	 *
	 * @param key current key whose node is to be written
	 * @return true if the record was written
	 */
	public boolean append(RdbReportKey key) {
		try {
			keyNode.setKey(key);
			// Writes just past the last counted record, so anything already on disk at that slot
			// is overwritten.
			keyFile.seek(headerLength + recordCount * keyNodeLength);
			keyFile.write(keyNode.getBytes().array());
			recordCount++;

			return true;
		} catch (IOException e) {
			System.err.println("(Rdb:append)");
			e.printStackTrace();

			return false;
		}
	}

	/*
	 * This routine finds the record and the slot in the record where a key matches,
	 * or computes where it should be inserted.
	 */
	private boolean binarySearch(RdbReportKey key) {
		// Requires records sorted ascending by key. On return, cellPointer is the first record not
		// less than key, record 0 if none is less, or one past the last record if all are less.
		// The result says whether
		// that record matches.
		long low = 0;
		long high = recordCount - 1;
		RdbReportKey probe = key.copy();

		if (readRecordKey(low, probe) && !key.isGreaterThan(probe))
			cellPointer = low;
		else if (readRecordKey(high, probe) && key.isGreaterThan(probe))
			cellPointer = high + 1;
		else {
			// Invariant: key is greater than record low and not greater than record high, so once
			// they are adjacent, high is the insertion point.
			while ((high - low) > 1) {
				cellPointer = (low + high) / 2;
				readRecordKey(cellPointer, probe);

				if (key.isGreaterThan(probe))
					low = cellPointer;
				else
					high = cellPointer;
			}
			cellPointer = high;
		}

		if (cellPointer <= high && readRecordKey(cellPointer, probe))
			return key.matches(probe);
        return false;
	}

	/**
	 * Close the database.
	 */
	public void close() throws IOException {
		keyFile.close();
		keyFile = null;
	}

	/**
	 * Create an empty database with the internal data structure of this class and
	 * the provided file name
	 *
	 * @return true if the database was created successfully.
	 */
	public boolean create(boolean force) {
		// An open file is never reopened, and an existing file is replaced only when forced.
		if (keyFile != null) return false;
		if (!force && exists()) return false;

		try {
			// Mode rw keeps any bytes already in an existing file. Only the header is rewritten,
			// with its count taken from recordCount.
			keyFile = new RandomAccessFile(keyFilename, "rw");

			header.init();
			writeHeader();

			return true;
		} catch (Exception e) {
			System.err.println("(Rdb:create): ");
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Delete is not supported.
	 */
	public long delete(Key key) {
		return -1;
	}

	/**
	 * @return true if the database exists.
	 */
	public boolean exists() {
		return keyFilename.exists();
	}

	/**
	 * Attempt to find a record in the key file with the given key.
	 * <p>
	 * If found, return its record number.
	 *
	 * @param key current key to be found
	 * @param data  data that is associated with the key.
	 * @param write if true, write the key over the found record, otherwise read the record into the key.
	 *
	 * @return the record number of the record in the database if found,
	 *         otherwise -1
	 */
	public long find(Key key, Data data, boolean write) {
		try {
			RdbReportKey keyIn = (RdbReportKey) key;
			RdbReportKey keyOut = (RdbReportKey) emptyKey.copy();

			if (binarySearch(keyIn)) {
				keyFile.seek(headerLength + keyNodeLength * cellPointer);

				// With write set, the caller's key replaces the stored record. Otherwise the stored
				// record is copied back into the caller's key.
				if (write) {
				    keyOut.copyFrom(keyIn);
					keyNode.setKey(keyOut);
					keyFile.write(keyNode.getBytes().array());
				} else {
					keyNodeBuffer.rewind();
					keyFile.read(keyNodeBuffer.array());
					keyNode.setBytes(keyNodeBuffer);
					keyNode.readKey(keyOut);

					keyIn.copyFrom(keyOut);
				}

				return cellPointer;
			}
		} catch (IOException e) {
			System.err.println("(Rdb:find)");
			e.printStackTrace();
		}

		return -1;
	}

	public boolean first(Key key, Data data) {
		// Resets the cursor so the next read starts at record 0.
		nextRecNo = 0;
		return next(key, null, 0L);
	}

	/**
	 * Read and set the given key with the record number (recNo) record in the DB.
	 */
	private boolean readRecordKey(long recNo, Key key) {
		try {
			keyFile.seek(headerLength + recNo * keyNodeLength);
			keyFile.read(keyNodeBuffer.array());
			keyNodeBuffer.rewind();
			searchNode.setBytes(keyNodeBuffer);
			searchNode.readKey(key);

			return true;
		} catch (Exception e) {
			System.err.println("(Rdb:getKey): ");
			e.printStackTrace();

			return false;
		}
	}

	/**
	 * Get the record after the one matching the provided key, or the record at the
	 * position where the key would be if it does not match.
	 *
	 * @param key   current key to match next with
	 * @param data  the data stored
	 *
	 * @return -1 if no such record exists, otherwise the record number of the record read
	 */
	public long getNext(Key key, Data data) {
		// After a match, step past it. Otherwise cellPointer already points at the insertion
		// point, which is the next record.
		if (binarySearch((RdbReportKey)key)) {
			if (next(key, data, cellPointer + 1))
				return cellPointer + 1;
		} else if (next(key, data, cellPointer))
			return cellPointer;

		return -1;
	}

	/**
	 * @return the number of records stored in the header of this database.
	 */
	public long getRecordCount() {
		// This is the header's count, which lags behind recordCount after append until writeHeader
		// runs. previous and percentPass both rely on it.
		return header.getRecordCount();
	}

	/**
	 * @return the version of this database.
	 */
	public String getVersion() {
		return header.getVersion();
	}

	public long insert(Key key, Data data) {
		return -1;
	}

	/**
	 * Return true if this database is opened.
	 */
	public boolean isOpen() {
		return keyFile != null;
	}

	/**
	 * Read the record with the given record number into the key.
	 *
	 * @param key the key to fill
	 * @param data unused
	 * @param recNo number of the record to read
	 * @return true if the record was read
	 */
	public boolean next(Key key, Data data, long recNo) {
		nextRecNo = recNo;
		return next(key, data) != -1;
	}

	private long next(RdbReportKey key) {
		// An empty file or a cursor past the end ends the walk without touching the file.
		if (recordCount == 0 || nextRecNo >= recordCount) return -1;

		try {
			keyFile.seek(headerLength + nextRecNo * keyNodeLength);
			keyNodeBuffer.rewind();
			keyFile.read(keyNodeBuffer.array());
			keyNode.setBytes(keyNodeBuffer);
			keyNode.readKey(key);

			// Returns one past the record read; reading record 0 returns 1, so -1 is the only
			// failure value.
			return ++nextRecNo;
		} catch (IOException e) {
			System.err.println("(Rdb:next): ");
			e.printStackTrace();

			return -1;
		}
	}

	/**
	 * Read the record at the current position into the provided key.
	 *
	 * @param key   key to fill with the record read
	 * @param data  unused
	 *
	 * @return -1 if no record is left, otherwise the number of the record following
	 *         the one read
	 */
	public long next(Key key, Data data) {
		return next((RdbReportKey)key);
	}

	/**
	 * Open the database if it exists.
	 *
	 * @return true if the database is successfully opened.
	 */
	public boolean open() {
		// Opening twice is refused. The record count comes from the header, not from the file
		// length.
		if (keyFile == null && exists()) {
			try {
				keyFile = new RandomAccessFile(keyFilename, "rw");
				readHeader();

				return true;
			} catch (IOException e) {
				System.err.println("(Rdb:open): ");
				e.printStackTrace();
			}
		}

		return false;
	}

	/*
	 * Read the record with the given record number into the key.
	 * Returns the record number, or -1 if it could not be read.
	 */
	private long previous(RdbReportKey key, long recNo) {
		// Bounds come from the header count, not from recordCount.
		if (getRecordCount() < 0 || recNo < 0 || recNo >= getRecordCount()) return -1;

		try {
			keyFile.seek(headerLength + recNo * keyNodeLength);

			keyNodeBuffer.rewind();
			keyFile.read(keyNodeBuffer.array());
			keyNode.setBytes(keyNodeBuffer);
			keyNode.readKey(key);

			return recNo;
		} catch (IOException e) {
			System.err.println("(Rdb:previous): ");
			e.printStackTrace();

			return -1;
		}
	}

	/**
	 * Perform a quick sort on the key file.
	 */
	public void sort() {
		quickSort(0, recordCount - 1);
	}

	// quick sort algorithm, comparing the name bytes of the records
	private void quickSort(long first, long last) {
		// The pivot holds only the first MAX_NAME bytes of the middle record. It is copied before
		// any swap, so moving records cannot change it.
		byte[] partitionKey = new byte[RdbReportKey.MAX_NAME];
		byte[] firstKey = new byte[keyNodeLength];
		byte[] lastKey = new byte[keyNodeLength];
		long lowEnd;
		long highEnd;

		try {
			do {
				lowEnd = first;
				highEnd = last;

				keyFile.seek(headerLength + ((first + last) / 2) * keyNodeLength);
				keyFile.read(partitionKey);

				do {
					// move lowEnd up while its key is less than the partition key
					do {
						// Bytes are compared as signed Java bytes from the start of each record. A
						// record whose bytes all equal the pivot's stops the scan, so the pivot
						// record bounds both scans.
						keyFile.seek(headerLength + lowEnd * keyNodeLength);
						keyFile.read(firstKey, 0, partitionKey.length);
						int i = 0;

						while (i < partitionKey.length && firstKey[i] == partitionKey[i]) {
							++i;
						}
						if (i == partitionKey.length || firstKey[i] > partitionKey[i]) break;

						++lowEnd;
					} while (true);

					// move highEnd down while its key is greater than the partition key
					do {
						keyFile.seek(headerLength + highEnd * keyNodeLength);
						keyFile.read(lastKey, 0, partitionKey.length);
						int i = 0;

						while (i < partitionKey.length && lastKey[i] == partitionKey[i]) {
							++i;
						}
						if (i == partitionKey.length || lastKey[i] < partitionKey[i]) break;

						--highEnd;
					} while (true);

					// Swaps whole records, not just the compared name bytes.
					if (lowEnd <= highEnd) {
						long firstLocation = headerLength + lowEnd * keyNodeLength;
						keyFile.seek(firstLocation);
						keyFile.read(firstKey);
						long lastLocation = headerLength + highEnd * keyNodeLength;
						keyFile.seek(lastLocation);
						keyFile.read(lastKey);
						keyFile.seek(firstLocation);
						keyFile.write(lastKey);
						keyFile.seek(lastLocation);
						keyFile.write(firstKey);

						++lowEnd;
						--highEnd;
					}
				} while (lowEnd <= highEnd);

				// recurse into the smaller part, loop over the larger one
				if (highEnd - first < last - lowEnd) {
					// Recursing only into the smaller side keeps stack depth near log2 of the
					// record count. The larger side is handled by the outer loop.
					if (first < highEnd) quickSort(first, highEnd);
					first = lowEnd;
				} else {
					if (lowEnd < last) quickSort(lowEnd, last);
					last = highEnd;
				}
			} while (first < last);
		} catch (IOException e) {
			System.err.println("(Rdb:quickSort)");
			e.printStackTrace();
		}
	}

	/**
	 * Read the header of the file and load the record count from it.
	 */
	private void readHeader() throws IOException {
		// Must run before any record access, since recordCount is loaded from here.
		headerBytes.clear();
		keyFile.seek(0);
		keyFile.read(headerBytes.array());
		header.setBytes(headerBytes.array());
		recordCount = header.getRecordCount();

	}

	/**
	 * This routine scans the file for duplicate reports and condenses them.
	 * <p>
	 * Consecutive records with the same name are merged into the first one, which
	 * receives the sum of their values at the subtotal offset, and the file is compacted.
	 */
	public void scanForDuplicates() {
		// Requires sorted records so that duplicates are adjacent. Two records are duplicates when
		// their first MAX_NAME bytes are equal. The long right after those bytes is summed into
		// the surviving record, and all other fields of the duplicates are dropped.
		long runner = 0;
		// writeIndex never runs ahead of runner, so compaction only overwrites records that have
		// already been read.
		int writeIndex = 0;
		int dupCount = 0;
		int runCount = 0;
		ByteBuffer first = ByteBuffer.allocate(keyNodeLength);
		ByteBuffer second = ByteBuffer.allocate(keyNodeLength);

		try {
			keyFile.seek(headerLength);
			keyFile.read(first.array());

			while (runner < recordCount) {
			    // Keep running our subtotals sum only when stuff matches
                long masterSum = first.getLong(RdbReportKey.MAX_NAME);

                runCount=1;
				while ((runner + runCount) < recordCount) {
                    keyFile.seek(headerLength + (runner + runCount) * keyNodeLength);
                    second.clear();
                    keyFile.read(second.array());

                    // Look to see if this new key is the same or different
                    int firstNextDiff = 0;
                    while (firstNextDiff < RdbReportKey.MAX_NAME && second.get(firstNextDiff) == first.get(firstNextDiff)) {
                        firstNextDiff++;
                    }
                    // A unique key has been encountered
                    if (firstNextDiff < RdbReportKey.MAX_NAME) break;

                    // This key is a duplicate, let's throw it away
                    dupCount++;
                    runCount++;

                    // Add this duplicate's subtotal to the sum
                    masterSum += second.getLong(RdbReportKey.MAX_NAME);
                }

                // We've counted up the duplicates, let's stuff the last metrics into the sum's place
                first.putLong(RdbReportKey.MAX_NAME, masterSum);
                // Write it out to file
                keyFile.seek(headerLength + writeIndex * keyNodeLength);
                keyFile.write(first.array());

                // and update our pointers
                runner += runCount;
                // After the last run this reads past the counted records. The loop test stops
                // before that data is used.
                keyFile.seek(headerLength + (runner) * keyNodeLength);
                first.clear();
                keyFile.read(first.array());
                writeIndex++;
			}
		} catch (IOException e) {
			System.err.println("(Rdb:scanForDups): ");
			e.printStackTrace();
		} finally {
		    try {
                // Only a finished pass shrinks the count. After an I/O error partway the count
                // stays, so the records not yet compacted are still read.
                if (runner >= recordCount) {
                    recordCount -= dupCount;
                    writeHeader();
                }
            } catch (IOException e) {
                System.err.println("(Rdb:scanForDups:Exception)");
                e.printStackTrace();
            }
		}
	}

	/**
	 * This routine writes a value into the key corresponding to the subTotal column
	 * number from 0-2 that you wish to write
	 *
	 * @param col the column you want to update
	 * @param value the value you want stored in that column
     * @param lastRecord if true, write to the last record in the file, otherwise to the
     *                   record before the one last read
	 */
	public void writeSubTotal(int col, long value, boolean lastRecord) {
		long position;

		if (col < 0 || col >= 3) throw new IllegalArgumentException("Invalid subTotal column!");

		try {
			// nextRecNo - 2 is the record before the last one read, since next leaves nextRecNo
			// one past it. The offset skips the name bytes and one long. Example: column 2 of
			// record 3 with a 136-byte node is 512 + 408 + 80 + 8 + 16 = 1024.
			position = (headerLength + (lastRecord ? (recordCount - 1) : (nextRecNo - 2)) * keyNodeLength +
                        RdbReportKey.MAX_NAME + Long.BYTES + Long.BYTES * col);
			keyFile.seek(position);
			keyFile.writeLong(value);
		} catch (IOException e) {
			System.err.println("(Rdb:write)");
			e.printStackTrace();
		}
	}

	/**
	 * Writing records is not supported.
	 */
	public long write(Key key, Data data) {
		return -1;
	}

	/**
	 * Update the Rdb's header information stored during runtime into the file.
	 *
	 * @throws IOException If you can't write to the file.
	 */
	void writeHeader() throws IOException {
		// Syncs the in-memory count into the header. The header bytes must fit in the 512-byte
		// block.
		header.setRecordCount(recordCount);
		headerBytes.clear();
		headerBytes.put(header.getBytes());
		keyFile.seek(0);
		keyFile.write(headerBytes.array());
	}

	/**
	 * This routine overwrites the record at a known position in the file.
	 * <p>
	 * See also writeSubTotal
	 *
	 * @param key the key to write
	 * @param recNo number of the record to overwrite
	 */
	private void overWrite(Key key, long recNo) {
		try {
			keyNode.setKey(key);
			keyFile.seek(headerLength + (recNo * keyNodeLength));
			keyFile.write(keyNode.getBytes().array());
		} catch (IOException e) {
			System.err.println("(Rdb:overWrite)");
			e.printStackTrace();
		}
	}

	/**
	 * Calculates the percent totals according to the subtotals (column requested)
	 * and the material usage of each record, walking from the last record to the first.
	 * Subtotal levels are 0 (agency), 1 (order type) and 2 (org); percent 3 is the
	 * material usage.
	 *
	 * @param grandTotal Grand total the agency subtotals are measured against
	 */
	public void percentPass(long grandTotal) {
		// Walks backward, so a record's nonzero subtotals become the reference for the records
		// before it in the file. They stay in effect until a record with a nonzero subtotal at the
		// same or a higher level replaces them. Rounded percents must fit in a short.
		long grandSubTotal;
		long sonSubTotal;
		long granSubTotal;
		long curr;
		long back;
		long readRecNo;
		double percent;

		// Returning here avoids dividing by a zero grand total.
		if (grandTotal == 0) {
            return;
        }

		RdbReportKey key = (RdbReportKey) emptyKey.copy();

		curr = getRecordCount() - 1;
		back = curr - 1;
		// The last record seeds the running totals, and any of them may be zero.
		readRecNo = previous(key, curr);

		if (readRecNo == -1) {
		    return; // won't/can't go further
        }
        else {
			grandSubTotal = key.getSubTotal(0);
			if (grandSubTotal != 0) {
				percent = grandSubTotal * PERCENTFACTOR / grandTotal;
				key.setPercent(0, (short) Math.round(percent));
			}

			sonSubTotal = key.getSubTotal(1);
			if (sonSubTotal != 0) {
				percent = sonSubTotal * PERCENTFACTOR / grandSubTotal;
				key.setPercent(1, (short) Math.round(percent));
			}

			granSubTotal = key.getSubTotal(2);
			if (granSubTotal != 0) {
				if (sonSubTotal != 0)
				    percent = granSubTotal * PERCENTFACTOR / sonSubTotal;
				else
				    percent = granSubTotal * PERCENTFACTOR / grandSubTotal;

				key.setPercent(2, (short) Math.round(percent));
			}

			// Material usage is measured against the deepest nonzero total, falling back to the
			// grand total.
			if (granSubTotal != 0)
			    percent = key.getMaterialUsage() * PERCENTFACTOR / granSubTotal;
            else if (sonSubTotal != 0)
                percent = key.getMaterialUsage() * PERCENTFACTOR / sonSubTotal;
			else if (grandSubTotal != 0)
                percent = key.getMaterialUsage() * PERCENTFACTOR / grandSubTotal;
			else
                percent = key.getMaterialUsage() * PERCENTFACTOR / grandTotal;

			key.setPercent(3, (short) Math.round(percent));

			// Uses the header count, so records appended without writeHeader are not reached.
			overWrite(key, getRecordCount() - 1);
		}

		while (back > -1) {
			readRecNo = previous(key, back);
			if (readRecNo == -1) break;

			if (key.getSubTotal(0) != 0) {
				grandSubTotal = key.getSubTotal(0);
				percent = grandSubTotal * PERCENTFACTOR / grandTotal;
				key.setPercent(0, (short) Math.round(percent));
				// A new agency total clears the lower totals so they are not carried across
				// agencies.
				granSubTotal = sonSubTotal = 0;
			}

			if (key.getSubTotal(1) != 0) {
				sonSubTotal = key.getSubTotal(1);
				percent = sonSubTotal * PERCENTFACTOR / grandSubTotal;
				key.setPercent(1, (short) Math.round(percent));
				// A new order type total clears the org total.
				granSubTotal = 0;
			}

			if (key.getSubTotal(2) != 0) {
				granSubTotal = key.getSubTotal(2);
				if (sonSubTotal != 0)
				    percent = granSubTotal * PERCENTFACTOR / sonSubTotal;
				else {
                    percent = granSubTotal * PERCENTFACTOR / grandSubTotal;
                }

				key.setPercent(2, (short) Math.round(percent));
			}

			if (granSubTotal != 0)
			    percent = key.getMaterialUsage() * PERCENTFACTOR / granSubTotal;
			else if (sonSubTotal != 0)
			    percent = key.getMaterialUsage() * PERCENTFACTOR / sonSubTotal;
			else if (grandSubTotal != 0)
			    percent = key.getMaterialUsage() * PERCENTFACTOR / grandSubTotal;
			else
			    percent = key.getMaterialUsage() * PERCENTFACTOR / grandTotal;

			key.setPercent(3, (short) Math.round(percent));

			overWrite(key, back);
			back--;
		}//end While
	}//end percentPass
}
