/*
 * Contract for the security-key layer: reporting its limits, registering certificates, polling
 * presence and admitting blenders.
 */
package dac.servers;

import dac.data.DongleInfo;

interface Dongle {

    DongleInfo getDongleInfo();

    int registerCertificate(String certificate);

    boolean checkDongle();

    void blenderWentOffLine(int address);

    boolean getSettings(int address, G2Socket g2debug);

    boolean ping(int address, G2Socket g2debug);
}
