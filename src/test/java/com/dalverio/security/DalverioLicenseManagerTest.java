/*
 * Tests DalverioLicenseManager's install and validate checks and its MAC address matching.
 * trialContent builds content that passes validate. Each refusal case starts from a fresh copy and
 * breaks exactly one field, so a refusal can be traced to that field. The manager comes from the
 * factory given a file that is no licence, so no licence is installed beforehand.
 */
package com.dalverio.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseContentException;

import java.io.File;
import java.io.IOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

import org.junit.Before;
import org.junit.Test;

public class DalverioLicenseManagerTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private DalverioLicenseManager manager;

    @Before
    public void setUp() throws IOException {
        manager = LicenseManagerFactoryTest.managerFromNonLicenceFile();
    }

    /** Content that validate accepts; each test breaks one part of it. */
    private static LicenseContent trialContent() {
        // Subject, holder, issuer, issue date and consumer type are each required; notBefore and
        // notAfter stay unset, and validate accepts that.
        LicenseContent content = new LicenseContent();
        content.setSubject(DalverioLicense.SUBJECT);
        content.setHolder(new X500Principal("CN=Holder"));
        content.setIssuer(new X500Principal("CN=Issuer"));
        content.setIssued(new Date());
        content.setConsumerType("Trial");
        return content;
    }

    private void assertRefused(LicenseContent content) {
        assertThrows(LicenseContentException.class, () -> manager.validate(content));
    }

    @Test
    public void installRefusesNonLicenceAndMissingFile() throws IOException {
        File file = LicenseManagerFactoryTest.nonLicenceFile();
        assertThrows(LicenseContentException.class, () -> manager.install(file));
        // A path that does not exist is refused with the same exception type as unreadable
        // content.
        assertThrows(LicenseContentException.class, () -> manager.install(new File(file.getPath() + ".missing")));
    }

    @Test
    public void validateAcceptsTrialAndRecordsType() throws LicenseContentException {
        manager.validate(trialContent());
        // validate keeps the consumer type of the content it accepts, readable afterwards through
        // getConsumerType.
        assertEquals("Trial", manager.getConsumerType());
    }

    @Test
    public void validateRefusesIncompleteOrOutdatedContent() {
        LicenseContent content = trialContent();
        content.setSubject("another product");
        assertRefused(content);
        content = trialContent();
        content.setHolder(null);
        assertRefused(content);
        content = trialContent();
        content.setIssuer(null);
        assertRefused(content);
        content = trialContent();
        content.setIssued(null);
        assertRefused(content);
        content = trialContent();
        // A start date a day ahead and an end date a day past are both outside the valid period at
        // the time of the call.
        content.setNotBefore(new Date(System.currentTimeMillis() + DAY));
        assertRefused(content);
        content = trialContent();
        content.setNotAfter(new Date(System.currentTimeMillis() - DAY));
        assertRefused(content);
        content = trialContent();
        content.setConsumerType(null);
        assertRefused(content);
    }

    @Test
    public void validateRefusesUserOffThisMachineAndUnsupportedType() {
        LicenseContent content = trialContent();
        // A User licence is refused both without an extra field and with an address no interface
        // can have, since %02X never yields the letter Z.
        content.setConsumerType("User");
        assertRefused(content);
        content.setExtra("ZZ-ZZ-ZZ-ZZ-ZZ-ZZ");
        assertRefused(content);
        // Floating is not a consumer type validate supports.
        content.setConsumerType("Floating");
        assertRefused(content);
    }

    @Test
    public void checkMACAddressMatchesOnlyThisMachinesInterfaces() throws SocketException {
        assertFalse(manager.checkMACAddress("ZZ-ZZ-ZZ-ZZ-ZZ-ZZ"));
        // Each non-loopback interface with a hardware address is formatted as upper-case hex pairs
        // joined by hyphens, so bytes 0x00 0x1A 0x2B 0x3C 0x4D 0x5E give 00-1A-2B-3C-4D-5E, and
        // that string must match. With no such interface, only the negative check runs.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] mac = ni.getHardwareAddress();
            if (ni.isLoopback() || mac == null)
                continue;
            StringBuilder address = new StringBuilder();
            for (byte b : mac)
                address.append(address.length() > 0 ? "-" : "").append(String.format("%02X", b));
            assertTrue(manager.checkMACAddress(address.toString()));
        }
    }
}
