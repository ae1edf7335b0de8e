/*
 * Holds one filter comparison: a field name, an operator code and a value whose runtime type
 * chooses how Filter compares it. The static methods convert between operator codes and their
 * symbols for display and parsing.
 */
package dac.reports;

import java.io.Serializable;

/**
 * Filter for reports.  This is in-line logical expression for a field and value
 * combination.
 */
public class LogicalNode implements Serializable {
    private static final long serialVersionUID = -4976268812139959578L;

    // field name, comparison operator and value to compare against
    public final String f;
    public final int c;
    public final Object v;

    /**
     * Package-private codes 1..5 that Filter.satisfies switches on.
     */
    static final int LESS             = 1;
    static final int LESS_OR_EQUAL    = 2;
    static final int EQUAL            = 3;
    static final int GREATER_OR_EQUAL = 4;
    static final int GREATER          = 5;

    public LogicalNode(String f, int c, Object v) { this.f = f; this.c = c; this.v = v; }

    /**
     * Any code outside 1..4, including an unknown one, is shown as ">".
     */
    public static String getComparisonName(int op) {
        switch(op) {
        case LESS:             return "<";
        case LESS_OR_EQUAL:    return "<=";
        case EQUAL:            return "=";
        case GREATER_OR_EQUAL: return ">=";
        case GREATER:
        default:               return ">";
        }
    }
    /**
     * Symbols must match exactly, with no spaces; anything else, such as "==", throws
     * IllegalArgumentException.
     */
    public static int getComparisonOp(String st) {
        switch(st) {
        case "<":  return LESS;
        case "<=": return LESS_OR_EQUAL;
        case "=":  return EQUAL;
        case ">=": return GREATER_OR_EQUAL;
        case ">":  return GREATER;
        default: throw new IllegalArgumentException("Invalid Filter comparison!");
        }
    }
}
