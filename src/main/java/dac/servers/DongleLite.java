/*
 * Fixed limits without a key: one blender, no options, and presence never reported lost.
 */
package dac.servers;

class DongleLite extends DongleBase {

    DongleLite() {
        super(MlanDac.getDeviceManager());
        maxBlenders = 1;
        extCtrl = 0;
        AIMS = 0;
        dnsCtrl = 0;
    }

    @Override
    public boolean checkDongle() {
        return false;
    }
}
