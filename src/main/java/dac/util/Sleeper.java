/*
 * Callback that AlarmClock runs on its scheduler thread each time a timer fires.
 */
package dac.util;

public interface Sleeper
{
    void alarm();
}
