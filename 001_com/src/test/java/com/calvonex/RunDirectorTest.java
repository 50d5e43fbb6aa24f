/*
 * Tests RunDirector, which installs and removes Eclipse through the p2 director. Unit tests call
 * allIUs, allUpgradeIUs and mangleURI directly, with proxies from proxy; ActionsTest reuses that
 * helper. End-to-end tests build a resource folder holding the director zip from the stubs module
 * and a small update site. They then run the action through Host.run in install or uninstall mode
 * and check the exit status and the installed-ius profile file the director writes.
 */
package com.calvonex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.installer.Host;

public class RunDirectorTest
{
    /** Built by the stubs module: the stand-in director, packaged as RunDirector expects it. */
    static final File STUBS = new File("../stubs/target").getAbsoluteFile();
    static final File LAUNCHER_JAR =
        new File(STUBS, "director/p2-director/plugins/org.eclipse.equinox.launcher_1.0.0.jar");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final RunDirector director = new RunDirector();

    /**
     * Each argument is split at its first '=', so a value may itself hold '='. A later duplicate
     * name replaces an earlier one. An argument with no '=' makes substring throw, since indexOf
     * gives -1.
     */
    static InstallerProxy proxy(String... nameValues)
    {
        Map<String, Object> variables = new HashMap<String, Object>();
        for (String nameValue : nameValues)
            variables.put(nameValue.substring(0, nameValue.indexOf('=')),
                          nameValue.substring(nameValue.indexOf('=') + 1));
        return new InstallerProxy(variables);
    }

    private static String resourceName(String constant) throws Exception
    {
        // Reads a private static constant of RunDirector by reflection, so the tests name the
        // resource files exactly as the action looks them up.
        Field field = RunDirector.class.getDeclaredField(constant);
        field.setAccessible(true);
        return (String) field.get(null);
    }

    @Test
    public void allIUsJoinsFeatureAddonsAndComponents()
    {
        String feature = director.allIUs(proxy(), "arm", "arm-linux");
        // The feature group id is built from the Eclipse target, arm-linux here, and it always
        // comes first.
        assertTrue(feature, feature.startsWith("com.calvonex.arm-linux.") && feature.endsWith(".feature.group"));
        // Add-on IUs from ECLIPSE_ADDON_IUS_<target> follow the feature, then the
        // ECLIPSE_IU_COUNT_<target> component IUs numbered from 0, all joined with commas.
        assertEquals(feature + ",a1,a2,c0,c1",
                     director.allIUs(proxy("ECLIPSE_ADDON_IUS_arm=a1,a2", "ECLIPSE_IU_COUNT_arm=2",
                                           "ECLIPSE_IU_0_arm=c0", "ECLIPSE_IU_1_arm=c1"), "arm", "arm-linux"));
        assertEquals(feature + ",c0", director.allIUs(proxy("ECLIPSE_IU_COUNT_arm=1", "ECLIPSE_IU_0_arm=c0"),
                                                      "arm", "arm-linux"));
    }

    @Test
    public void allUpgradeIUsReadsThePropertiesAndTheAddonRegistry() throws Exception
    {
        File install = tmp.newFolder("install");
        File properties = new File(install, "upgrade.properties");
        InstallerProxy ip = proxy("UNINSTALL_PROPERTIES=" + properties, "USER_INSTALL_DIR=" + install);
        // With no upgrade properties file there is nothing to upgrade, so the answer is null.
        assertNull(director.allUpgradeIUs(ip, "arm", "arm-linux"));

        // The file holds both the untargeted ECLIPSE_ADDON_IUS and the targeted one, plus a count
        // of 3 whose middle entry is empty.
        Files.write(properties.toPath(), ("ECLIPSE_ADDON_IUS=old\nECLIPSE_ADDON_IUS_arm=addon\n"
            + "ECLIPSE_IU_COUNT_arm=3\nECLIPSE_IU_0_arm=c0\nECLIPSE_IU_1_arm=\nECLIPSE_IU_2_arm=c2\n").getBytes());
        File registry = new File(install, "uninstall/registry-arm-linux.properties");
        registry.getParentFile().mkdirs();
        Files.write(registry.toPath(), "zeta=iu.z\nalpha=iu.a\n".getBytes());
        String feature = director.allIUs(proxy(), "arm", "arm-linux");
        // The result is the feature, old, addon, c0 and c2, with the empty component skipped. Then
        // come the registry's IUs in key order: alpha's iu.a before zeta's iu.z, even though the
        // file lists zeta first.
        assertEquals(feature + ",old,addon,c0,c2,iu.a,iu.z", director.allUpgradeIUs(ip, "arm", "arm-linux"));
    }

    @Test
    public void mangleURIUnescapesOnlyWhenAsked()
    {
        EclipseUtils utils = new EclipseUtils();
        utils.initVariables(proxy());
        // Until ECLIPSE_MANGLE_URIS is 1, the URI passes through unchanged.
        assertEquals("jar:file:/tmp/a%20b/x.zip!/", RunDirector.mangleURI(utils, "jar:file:/tmp/a%20b/x.zip!/"));
        utils.initVariables(proxy("ECLIPSE_MANGLE_URIS=1"));
        // With mangling on, percent escapes are decoded, so %20 becomes a space; a string with no
        // scheme comes back as given.
        assertEquals("jar:file:/tmp/a b/x.zip!/", RunDirector.mangleURI(utils, "jar:file:/tmp/a%20b/x.zip!/"));
        assertEquals("no scheme", RunDirector.mangleURI(utils, "no scheme"));
    }

    /** The resource folder for target arm: the stand-in director and an update site. */
    private File resources(boolean withIni) throws Exception
    {
        File resources = tmp.newFolder();
        // The zip resources carry the target as a prefix, "arm-", which is how the action finds
        // them for TARGETS=arm.
        Files.copy(new File(STUBS, "p2-director.zip").toPath(),
                   new File(resources, "arm-" + resourceName("DIRECTOR_ZIP_RESOURCE")).toPath());
        try (ZipOutputStream site = new ZipOutputStream(new FileOutputStream(
                 new File(resources, "arm-" + resourceName("UPDATE_SITE_RESOURCE"))))) {
            // Leaving out eclipse.ini gives a site that lacks a file the install needs;
            // installIsFatalWhenTheDirectorFailsOrFilesAreMissing uses this to force a failure.
            if (withIni)
                add(site, "eclipse.ini", "-startup\nplugins/org.eclipse.equinox.launcher_1.0.0.jar\n".getBytes());
            add(site, "eclipse", "#!/bin/sh\n".getBytes());
            add(site, "plugins/" + LAUNCHER_JAR.getName(), Files.readAllBytes(LAUNCHER_JAR.toPath()));
        }
        return resources;
    }

    private static void add(ZipOutputStream zip, String name, byte[] content) throws IOException
    {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    private static int host(File install, File resources, String mode) throws Exception
    {
        // The name=value arguments seed installer variables; the last three give the resource
        // folder, the mode and the action class.
        return Host.run(new String[] {"TARGETS=arm", "ECLIPSE_TARGETS=arm-linux", "USER_INSTALL_DIR=" + install,
                                      "ECLIPSE_ADDON_IUS_arm=com.calvonex.addon", resources.getPath(), mode,
                                      RunDirector.class.getName()});
    }

    @Test
    public void installsThenUninstallsThroughTheDirector() throws Exception
    {
        File install = tmp.newFolder("install");
        File resources = resources(true);
        File profile = new File(install, "eclipse/p2/installed-ius");
        String feature = director.allIUs(proxy(), "arm", "arm-linux");

        // A first install unpacks the site and has the director record the feature and the add-on
        // in the profile, one IU per line.
        assertEquals(0, host(install, resources, "install"));
        assertTrue(new File(install, "eclipse/eclipse.ini").exists());
        assertEquals(feature + "\ncom.calvonex.addon\n", new String(Files.readAllBytes(profile.toPath())));
        // Installing again runs the verify pass against the installation there.
        assertEquals(0, host(install, resources, "install"));

        assertEquals(0, host(install, resources, "uninstall"));
        // Uninstall removes every IU, which leaves the profile file empty but still present.
        assertEquals("", new String(Files.readAllBytes(profile.toPath())));
    }

    @Test
    public void installIsFatalWhenTheDirectorFailsOrFilesAreMissing() throws Exception
    {
        File resources = resources(false);
        File install = tmp.newFolder("install");
        // Status 1 is the fatal exit, and no eclipse.ini is left behind.
        assertEquals(1, host(install, resources, "install"));
        assertFalse(new File(install, "eclipse/eclipse.ini").exists());

        // An update site that isn't a zip also fails; a fresh install folder keeps the earlier
        // attempt from mattering.
        Files.write(new File(resources, "arm-" + resourceName("UPDATE_SITE_RESOURCE")).toPath(), "not a zip".getBytes());
        assertEquals(1, host(tmp.newFolder(), resources, "install"));
    }
}
