/*
 * Writes values in the quote-CSV format into one buffer and reads them back in order with
 * csvGetField, which takes each field off the front of the buffer until it is empty. The cases are
 * empty strings, embedded and lone quotes, a number, and a quoted value that ends in a comma.
 */
package dac.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Quote-CSV export then import (ImportData's field reader): empty strings come back empty.
 */
class CsvFieldTest {
    @Test
    void emptyQuotedFieldsReadBackEmpty() {
        StringBuilder sb = new StringBuilder();
        Util.exportString(Util.FORMAT_QUOTE_CSV, sb, "");
        Util.exportString(Util.FORMAT_QUOTE_CSV, sb, "a\"b");
        Util.exportString(Util.FORMAT_QUOTE_CSV, sb, "\"");
        Util.exportLong(Util.FORMAT_QUOTE_CSV, sb, 7);
        Util.exportString(Util.FORMAT_QUOTE_CSV, sb, "");
        List<String> fields = new ArrayList<>();
        // Each call must remove a field from the buffer; the loop ends once the last field has
        // been taken.
        while (sb.length() > 0)
            fields.add(Util.csvGetField(sb));
        assertEquals(List.of("", "a\"b", "\"", "7", ""), fields);
    }

    @Test
    void quotedFieldEndingInCommaKeepsTheFieldsAfterIt() {
        StringBuilder sb = new StringBuilder();
        // The trailing comma is inside the quotes, so the reader must not treat it as the
        // separator before the next field.
        Util.exportString(Util.FORMAT_QUOTE_CSV, sb, "red, blue,");
        Util.exportString(Util.FORMAT_QUOTE_CSV, sb, "second");
        assertEquals("red, blue,", Util.csvGetField(sb));
        assertEquals("second", Util.csvGetField(sb));
    }
}
