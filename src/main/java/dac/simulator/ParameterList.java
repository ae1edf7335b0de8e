/*
 * Holds named integer parameters as two parallel lists, where names.get(i) pairs with
 * values.get(i), and finds them by a linear name search. Subclasses fill the lists and encode them
 * as bytes, and create picks the subclass for software type 4 or 12.
 */
package dac.simulator;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

public abstract class ParameterList {
    List<String> names;
    List<Integer> values;
    ByteBuffer allParamsBuffer = null;

    ParameterList() {
    }

    boolean nameExists(final String name) {
        return names.indexOf(name) >= 0;
    }

    /**
     * Unknown names throw here, whereas write reports them by returning false and never adds a
     * name.
     */
    int read(final String name) {
        final int n = names.indexOf(name);
        if (n >= 0) {
            return values.get(n).intValue();
        } else {
            throw new IllegalArgumentException("Unknown parameter: " + name);
        }
    }

    boolean write(final String name, final int value) {
        final int n = names.indexOf(name);
        if (n >= 0) {
            values.set(n, value);
            return true;
        } else {
            return false;
        }
    }

    List<String> getNames() {
        return Collections.unmodifiableList(names);
    }

    public int size() {
        return names.size();
    }

    public abstract ByteBuffer asBytes();

    static ParameterList create(final int softwareType) {
        if (softwareType == 4) {
            return new ParameterListWSB4();
        } else if (softwareType == 12) {
            return new ParameterListWSB12();
        } else {
            throw new IllegalArgumentException();
        }
    }
}
