package dac.reports;

import dac.remote.CachedReport;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RdbII extends Rdb {
	public RdbII(CachedReport report) {
		super(report.getDir(), report.getFileName(), report.getKeyType());
	}

	/**
	 * This routine scans the file for duplicate reports and condenses them.
	 * <p>
	 * Consecutive records with the same name are merged into the first one, which
	 * receives the sum of the first value after the name, the earliest start time
	 * and the latest stop time, and the file is compacted.
	 */
	public void scanForDuplicates() {
		// Same run-and-compact pass as the parent. The usage at offset 80 is summed, and the
		// start and stop times after the 120 parent bytes are merged as minimum and maximum.
		final int startAt = new RdbReportKey().length();
		long runner = 0;
		int writeIndex = 0;
		int dupCount = 0;
		int runCount = 0;
		ByteBuffer first = ByteBuffer.allocate(keyNodeLength);
		ByteBuffer second = ByteBuffer.allocate(keyNodeLength);

		try {
			keyFile.seek(headerLength);
			keyFile.read(first.array());

			while (runner < recordCount) {
				// Start the metrics from this new master key
				long masterSum = first.getLong(RdbReportKey.MAX_NAME);
				// Each run starts from the first record's own values, so a run of one is written
				// back unchanged.
				long masterMin = first.getLong(startAt);
				long masterMax = first.getLong(startAt + Long.BYTES);

				runCount = 1;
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
					// Keep the earliest start time
					long tempLong = second.getLong(startAt);
					if (tempLong < masterMin) {
						masterMin = tempLong;
					}
					// Keep the latest stop time
					tempLong = second.getLong(startAt + Long.BYTES);
					if (tempLong > masterMax) {
						masterMax = tempLong;
					}
				}

				// We've counted up the duplicates, let's stuff the last metrics into the sum's place
				first.putLong(RdbReportKey.MAX_NAME, masterSum);
				first.putLong(startAt, masterMin);
				first.putLong(startAt + Long.BYTES, masterMax);
				// Now we write it out to file
				keyFile.seek(headerLength + writeIndex * keyNodeLength);
				keyFile.write(first.array());

				// and update our pointers
				runner += runCount;
				keyFile.seek(headerLength + (runner) * keyNodeLength);
				first.clear();
				keyFile.read(first.array());
				writeIndex++;
			}
		} catch (IOException e) {
			System.err.println("(RdbII:scanForDups): ");
			e.printStackTrace();
		} finally {
          try {
              // Only a finished pass shrinks the count. After an I/O error partway the count stays,
              // so the records not yet compacted are still read.
              if (runner >= recordCount) {
                  recordCount -= dupCount;
                  writeHeader();
              }
          } catch (IOException e) {
              System.err.println("(RdbII:scanForDups:Exception)");
              e.printStackTrace();
          }
        }
	}
}
