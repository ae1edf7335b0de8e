/*
 * Fixed limits without a key: three blenders, all options enabled, and presence never reported
 * lost.
 */
package dac.servers;

class DongleDemo extends DongleBase {

    DongleDemo() {
        super(MlanDac.getDeviceManager());
        maxBlenders = 3;
        extCtrl = 0xFF;
        AIMS = 0xFF;
        dnsCtrl = 0xFF;
    }

    @Override
    public boolean checkDongle() {
        return false;
    }
}
