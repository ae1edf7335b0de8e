package dac.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dac.data.SpecialReportLineRecord;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.jupiter.api.Test;

/**
 * Reports > Special Report: the lines the server streams for "Load" (and the selection the client
 * sends back with "Begin Report") arrive with their blenders and work orders.
 */
class SpecialReportLineTest {
    @Test
    void lineWithWorkOrdersSurvivesTheStream() throws Exception {
        SpecialReportLineRecord line = new SpecialReportLineRecord();
        line.setTag("LINE1");
        line.addId((short) 30);
        line.addWorkOrder("WO100");
        line.addWorkOrder("WO200");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(line);
        }
        SpecialReportLineRecord read;
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            read = (SpecialReportLineRecord) in.readObject();
        }
        assertEquals("LINE1", read.getTag().trim());
        assertEquals(30, read.getId(0));
        assertEquals(2, read.getWorkOrderCount());
        assertEquals("WO200", read.getWorkOrder(1).trim());
    }
}
