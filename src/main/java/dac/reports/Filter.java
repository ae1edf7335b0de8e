/*
 * Decides whether one material-usage record passes a report filter held as a two-dimensional array
 * of LogicalNode comparisons, read as an OR of AND groups. satisfies wraps the key and data in a
 * MaterialUsageRecord, then for each node reads the named field through a reflective "get" + field
 * getter. The getter result is compared with the node's value according to that value's runtime
 * type, and the node's operator turns the sign of the result into true or false. Any exception
 * inside a comparison makes that node fail.
 */
package dac.reports;

import dac.data.MaterialUsageData;
import dac.data.MaterialUsageKey;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Filter for reports.  Functions as an "in-line expression"
 */
public class Filter implements Serializable {
    private static final long serialVersionUID = -4080658685198163651L;

    /**
     * Field name that is not read through reflection; it compares the record's start time as
     * minutes since midnight.
     */
    public static final String RETRIEVAL_TIME = "RetrievalTime";
    public static final String ID = "Id";
    public static final String TAG_VALUE = "TagValue";

    /**
     * Each row is one AND group and the rows are ORed together; null entries inside a row are
     * skipped.
     */
    private final LogicalNode nodes[][];
    
    public Filter(LogicalNode n[][]) { nodes = n; }

    /*
     * Necessary helper methods to compare values of supported type..
     */

    private int booleanCompareTo(MaterialUsageRecord r, String field, Boolean val) throws
            ReflectiveOperationException {
        // The getter is found by name, so field "Id" calls getId(); the cast throws if the getter
        // returns another type, and satisfies counts that as a failed node.
        boolean b = (boolean) r.getClass().getMethod("get" + field).invoke(r);
        // Gives only 0 on a match or -1 otherwise, so EQUAL, LESS and LESS_OR_EQUAL are the
        // operators that can tell the two cases apart.
        return val.booleanValue() == b ? 0 : -1;
    }

    private int integerCompareTo(MaterialUsageRecord r, String field, Integer val) throws
            ReflectiveOperationException {
        return Integer.compare((int) r.getClass().getMethod("get" + field).invoke(r), val);
    }

    private int shortCompareTo(MaterialUsageRecord r, String field, Short val) throws
            ReflectiveOperationException {
        return Short.compare((short) r.getClass().getMethod("get" + field).invoke(r), val);
    }

    private int longCompareTo(MaterialUsageRecord r, String field, Long val) throws
            ReflectiveOperationException {
        return Long.compare((long) r.getClass().getMethod("get" + field).invoke(r), val);
    }

    private int stringCompareTo(MaterialUsageRecord r, String field, String val) throws
            ReflectiveOperationException {
        // Both sides are trimmed first, so "A12 " equals " A12"; the order is String.compareTo's
        // lexicographic order.
        return ((String) r.getClass().getMethod("get" + field).invoke(r)).trim().compareTo(val.trim());
    }

    /**
     * val is a minute of the day, 0..1439, taken from the start time in the default time zone; a
     * start at 14:05 gives t = 14*60 + 5 = 845.
     */
    private int retrievalTimeCompareTo(MaterialUsageRecord r, Integer val) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(r.getStartTime());
        int t = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        return Integer.compare(t, val);
    }

    /*
     * Determine if record satisfies filter.
     */
    public boolean satisfies(MaterialUsageKey key, MaterialUsageData data) {
        MaterialUsageRecord rec = new MaterialUsageRecord(key, data);

        // Now do all the comparisons, ors of ands (disjunctive normal form)
        boolean result = false;
        // The outer loop stops at the first row that ends true; with no rows at all, the result
        // stays false.
        for (int i=0; i < nodes.length && !result; i++) {
            // A row starts true, so a row that is empty or all null passes.
            result = true;
            // The inner loop stops at the first node that fails, so later nodes in that row are
            // not evaluated.
            for (int j=0; j < nodes[i].length && result; j++) {
                LogicalNode node = nodes[i][j];
                // short-circuit if AND fails
                if (node != null) {
                    // If a comparison throws, result is set to false, so that node counts
                    // as failed.
                    try {
                        int r = 0;
                        // The RetrievalTime check comes first, so its value must be an Integer
                        // whatever other types are handled; otherwise the value's class picks the
                        // getter's expected type.
                        if (RETRIEVAL_TIME.equals(node.f))
                            r = retrievalTimeCompareTo(rec, (Integer) node.v);
                        else if (node.v instanceof Short)
                            r = shortCompareTo(rec, node.f, (Short) node.v);
                        else if (node.v instanceof Integer)
                            r = integerCompareTo(rec, node.f, (Integer) node.v);
                        else if (node.v instanceof Long)
                            r = longCompareTo(rec, node.f, (Long) node.v);
                        else if (node.v instanceof String)
                            r = stringCompareTo(rec, node.f, (String) node.v);
                        else if (node.v instanceof Boolean)
                            r = booleanCompareTo(rec, node.f, (Boolean) node.v);
                        // An operator code outside 1..5 matches no case, leaving result true for
                        // this node.
                        switch(node.c) {
                        case LogicalNode.LESS:
                            result = r < 0;
                            break;
                        case LogicalNode.LESS_OR_EQUAL:
                            result = r <= 0;
                            break;
                        case LogicalNode.EQUAL:
                            result = r == 0;
                            break;
                        case LogicalNode.GREATER_OR_EQUAL:
                            result = r >= 0;
                            break;
                        case LogicalNode.GREATER:
                            result = r > 0;
                            break;
                        }
                    } catch (Exception e) {
                        System.err.println("(Filter:satisfies)");
                        e.printStackTrace();
                        result = false;
                    }
                }
            }
        }
        // True only when some row had every non-null node succeed.
        return result;
    }

}
