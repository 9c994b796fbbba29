/*
 * Tests LicenseManagerFactory and supplies helpers that build a manager the way Spring would, from
 * a temporary plain-text file that is no licence. The factory must accept such a file and expose a
 * manager with no licence info, and it must fail when no config location is set.
 */
package com.dalverio.security;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.springframework.core.io.FileSystemResource;

public class LicenseManagerFactoryTest {

    static File nonLicenceFile() throws IOException {
        // Deleted when the JVM exits, so repeated runs leave no files behind.
        File file = File.createTempFile("licence", ".lic");
        file.deleteOnExit();
        Files.write(file.toPath(), "this is no licence".getBytes("UTF-8"));
        return file;
    }

    /** The manager as Spring starts the factory with a file that is no licence. */
    static DalverioLicenseManager managerFromNonLicenceFile() throws IOException {
        LicenseManagerFactory factory = new LicenseManagerFactory();
        factory.setConfigLocation(new FileSystemResource(nonLicenceFile()));
        // Called before getObject, in the order Spring uses for a factory bean.
        factory.afterPropertiesSet();
        return (DalverioLicenseManager) factory.getObject();
    }

    @Test
    public void exposesManagerWithoutLicenceInfoForNonLicenceFile() throws IOException {
        DalverioLicenseManager manager = managerFromNonLicenceFile();
        assertNotNull(manager);
        assertNull(manager.getLicenseInfo());
    }

    @Test
    public void failsWithoutConfigLocation() {
        assertThrows(Exception.class, () -> new LicenseManagerFactory().afterPropertiesSet());
    }
}
