package dac.servers;

import com.peldalin.mlan.Mlan;

import java.io.IOException;
import java.util.List;

import javax.swing.SwingWorker;

/**
 * Ping test and test settings request to blender task
 */
@SuppressWarnings("WeakerAccess")
class PingTask extends SwingWorker<Void, PingTask> {
    private final G2Server g2;
    private final G2ComServer mlanServer;
    private final long sleepTime;
    final int blenderId;
    int tryTimes = 0;
    boolean result = false;
    /**
     * Number of times blender responded gracefully.
     */
    int successCount = 0;
    /**
     * Largest number of consecutive fails blender has had at one time.
     */
    int maxConsecutiveFailure = 0;
    /**
     * This counter is incremented for every ten consecutive failures.
     */
    int failureCount = 0;
    /**
     * Actual count of all non-answered pings
     */
    int microFailureCount = 0;
    /**
     * Times blender is non-responsive in a row. Reset to zero when blender gracefully responds.
     */
    int consecutiveFailure = 0;
    /**
     * Duration of the most recent ping
     */
    long runTime = 0;
    /**
     * Longest amount of time it takes blender to respond
     */
    long longestRTime = 0;
    /**
     * Total time that has elapsed while pinging
     */
    long totalRTime = 0;
    private final byte[] pingResponse;

    PingTask(G2Server g2, G2ComServer mlanServer, int blender, long sleepTime) {
        super();
        this.g2 = g2;
        this.mlanServer = mlanServer;
        this.blenderId = blender;
        this.sleepTime = sleepTime;
        // One response buffer is reused for every ping.
        pingResponse = new byte[Mlan.getResponseLength(Mlan.GET_SETTINGS)];
    }

    private boolean getTestSettings(int blender) {
        // Ids outside 0-255 fail without sending anything, and the loop counts them as failures.
        if (blender < 0 || blender > 255) {
            return false;
        }
        return sendCommand(blender, pingResponse) == 0;
    }

    @Override
    protected Void doInBackground() {
        System.out.println("Starting Ping Task");
        try {
            // initialize start condition
            result = getTestSettings(blenderId);
            // This first ping only seeds endResult and is not counted in any statistic.
            boolean endResult = result;

            while (!isCancelled()) {
                long startTime = System.currentTimeMillis();
                result = getTestSettings(blenderId);
                runTime = System.currentTimeMillis() - startTime;
                if (longestRTime < runTime) {
                    longestRTime = runTime;
                }
                totalRTime += runTime;

                if (result) {
                    ++successCount;
                    // Resets only on the step from failure to success. After a success it is
                    // already 0.
                    if (result != endResult) {
                        consecutiveFailure = 0;
                    }
                } else {
                    ++microFailureCount;
                    ++consecutiveFailure;
                    // Counts every tenth failure in a run: a run of 25 failures adds 2.
                    if (consecutiveFailure % 10 == 0) {
                        ++failureCount;
                    }
                    if (maxConsecutiveFailure < consecutiveFailure) {
                        maxConsecutiveFailure = consecutiveFailure;
                    }
                }
                endResult = result;

                tryTimes++;
                // publish passes this task itself, so process reads the counters as they are when
                // it runs. SwingWorker may also merge several publishes into one list that repeats
                // this object.
                publish(this);

                // Cancelling with interruption ends a sleep through the caught
                // InterruptedException.
                if (!isCancelled()) {
                    Thread.sleep(sleepTime);
                }
            }
        } catch (InterruptedException ignored) {
        }

        System.out.println("Ending Ping Task");
        System.out.println();
        return null;
    }

    @Override
    protected void process(List<PingTask> vals2Publish) {
        for (PingTask vals : vals2Publish) {
            g2.updatePingStats(vals);
        }
    }

    /**
     * Sends the test settings command to a particular blender.
     *
     * @param blender  blender unit number, 0 - 255
     * @param response response blender sent, if any
     * @return 0 for success, otherwise the error code of the exchange (3 if an I/O error occurred)
     */
    private int sendCommand(int blender, byte[] response) {
        // Byte 0 holds the unit and byte 1 the command. The last byte is the checksum of all bytes
        // before it, and any bytes in between stay zero.
        byte[] commandLine = new byte[Mlan.getCommandLength(Mlan.GET_SETTINGS)];
        commandLine[0] = (byte) (blender & 0xFF); // unit address/ID
        commandLine[1] = (byte) Mlan.GET_SETTINGS; // test command number
        commandLine[commandLine.length - 1] = Mlan.calcCheckSum(commandLine, 0, commandLine.length - 1);
        // Stays 3 when talk2ComServer throws IOException.
        int rc = 3;
        try {
            rc = mlanServer.talk2ComServer((short) 20, commandLine, response, 4);
        } catch (IOException ex) {
            G2Server.debug.println("PingTask:sendCommand");
            ex.printStackTrace(G2Server.debug);
        }
        return rc;
    }
}
