/*
 * Picks the dongle implementation by class name, with demo mode taking precedence over lite mode
 * and the full key reader as the default. The class is loaded reflectively and built through its
 * no-argument constructor. Any loading or construction failure is rethrown as an unchecked
 * RuntimeException.
 */
package dac.servers;

import java.lang.reflect.InvocationTargetException;

final class DongleFactory {

    static Dongle create(MlanDac mlanDac) {
        String dongleClass = "dac.servers.DongleFull";
        if (mlanDac.getDemoMode()) {
            dongleClass = "dac.servers.DongleDemo";
        } else if (mlanDac.getLiteMode()) {
            dongleClass = "dac.servers.DongleLite";
        }
        Class<? extends Dongle> clazz = null;
        try {
            clazz = Class.forName(dongleClass).asSubclass(Dongle.class);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
