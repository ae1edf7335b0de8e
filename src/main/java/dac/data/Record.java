package dac.data;

import java.io.Serializable;

/**
 * Interface for Records.
 */

public interface Record extends Serializable {
}
