/*
 * Result holder: a success flag plus lists of parameter names and integer values.
 */
package dac.servers;

import java.util.List;

public class GetParams {

    public boolean result;
    public List<String> names;
    public List<Integer> values;
}
