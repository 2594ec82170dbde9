package at.ixtenia.hmc.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.Context;
import at.ixtenia.hmc.ContextManager;
import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.drivers.hopf_string.MainDevice;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.internals.CryptoServices;
import at.ixtenia.tools.dataclasses.IntData;
import at.ixtenia.tools.dataclasses.StringData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Builds the sample RS232 driver's device on a netcat connection to the device stand-in.
 * (Not in package hopf_string: MainDevice looks for driver.dtd beside the first classpath folder
 * holding that package, so a test class there would hide it.)
 */
public class MainDeviceTest {

    static final String DRIVER = "hopf0001_0100_RS232_v0001";

    /** the sample driver source of that id */
    public static String source(String id) throws Exception {
        // Walks up from the working directory to the folder holding "HMC Drivers", so tests must
        // run from inside that tree.
        File root = new File("").getAbsoluteFile();
        while (!new File(root, "HMC Drivers").exists())
            root = root.getParentFile();
        return new String(Files.readAllBytes(new File(root, "HMC Drivers/driver_source/" + id + ".xml").toPath()), "UTF-8");
    }

    /** a .drv file as CryptoServices writes a driver without classes: a zip holding "xml", encrypted */
    public static byte[] drv(String xml) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // The zip is closed before encrypting, so its entries and directory are complete in the
        // bytes.
        try (ZipOutputStream zipout = new ZipOutputStream(zip)) {
            zipout.putNextEntry(new ZipEntry("xml"));
            zipout.write(xml.getBytes("UTF-8"));
        }
        return CryptoServices.encryptToByteArray(zip.toByteArray());
    }

    /** writes the sample drivers of these ids into drivers/, where the program looks; the action returned takes away what was written */
    public static Runnable install(String... ids) throws Exception {
        File dir = new File("drivers");
        // False when drivers/ was there already; uninstall then leaves the folder in place.
        boolean made = dir.mkdir();
        List<File> written = new ArrayList<>();
        for (String id : ids) {
            File drv = new File(dir, id + ".drv");
            // Only files new to drivers/ are recorded, so uninstall deletes only what this call
            // added. An existing file of the same name is overwritten and kept.
            if (!drv.exists())
                written.add(drv);
            Files.write(drv.toPath(), drv(source(id)));
        }
        return () -> {
            written.forEach(File::delete);
            // Deleting a folder that still holds other files fails, and the folder stays.
            if (made)
                dir.delete();
        };
    }

    @Test
    void readsSetsAndReadsBack() throws Exception {
        Runnable uninstall = install(DRIVER);

        int port = StringConnectionTest.freePort();
        Process standin = StringConnectionTest.startStandin("--tcp", "" + port);
        SerialStringConnection conn = new SerialStringConnection("netcat://localhost:" + port);
        try {
            MainDevice device = MainDevice.create(new DeviceDescriptor(1.0, "", DRIVER, "netcat://localhost:" + port, false), conn);
            ContextManager conman = device.getContextManager();
            Context config = conman.getContext("general.config");
            config.refresh();
            IntData.Proxy number = (IntData.Proxy) conman.get("general.number").attconProxy.aquireDataProxy();
            StringData.Proxy name = (StringData.Proxy) conman.get("general.name").attconProxy.aquireDataProxy();
            assertEquals(42, number.getValue());
            assertEquals("Clock 1", name.getValue());
            assertEquals(2, ((IntData.Proxy) conman.get("general.mode").attconProxy.aquireDataProxy()).getValue());

            number.setValue(7);
            name.setValue("Hall");
            assertTrue(config.commit());
            // Overwrites the local value, so the 7 after refresh can only come from the device.
            number.setValue(0);
            config.refresh();
            assertEquals(7, number.getValue());
            assertEquals("Hall", name.getValue());
        } finally {
            conn.dispose();
            standin.destroy();
            uninstall.run();
        }
    }
}
