/*
 * Tests the installer's custom code actions by calling install on each one with an InstallerProxy
 * that RunDirectorTest.proxy builds from name=value pairs, over files in a temporary folder. The
 * tests check the effects on disk or in installer variables. expect checks that a failing action
 * throws exactly the named InstallException subclass. ExitInstaller runs through Host.run instead,
 * which answers the exit status. Several tests start real processes and need a Unix shell and
 * /bin/sleep, and they poll with time limits.
 */
package com.calvonex;

import static com.calvonex.RunDirectorTest.proxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.installer.Host;

public class ActionsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Exact classes are compared rather than instanceof, so a subclass such as
     * RethrownFatalInstallException would not count as FatalInstallException. fail throws an
     * AssertionError, which the catch does not take, so an action that returns normally fails the
     * test.
     */
    private static void expect(Class<? extends InstallException> expected, CustomCodeAction action,
                               InstallerProxy ip)
    {
        try {
            action.install(ip);
            fail("expected " + expected.getSimpleName());
        } catch (InstallException e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void deleteEclipseRemovesOnlyTheEclipseEntries() throws Exception
    {
        File install = tmp.newFolder("install");
        File eclipse = new File(install, "eclipse");
        for (String name : new String[] {"p2/a", "configuration/b", "features/c", "plugins/d", "dropins/e"})
            new File(eclipse, name).mkdirs();
        for (String name : new String[] {"eclipse.ini", "artifacts.xml", "plugins/d/x.jar", "mine.txt"})
            new File(eclipse, name).createNewFile();
        File upgrade = tmp.newFile("upgrade.properties");

        // While upgrade properties exist, DeleteEclipse leaves the directory as it is, so both
        // files are still there.
        new DeleteEclipse().install(proxy("USER_INSTALL_DIR=" + install, "UNINSTALL_PROPERTIES=" + upgrade));
        assertTrue(new File(eclipse, "eclipse.ini").exists() && new File(eclipse, "plugins/d/x.jar").exists());

        // Without upgrade properties it removes the Eclipse entries (p2, configuration, features,
        // plugins, dropins, eclipse.ini, artifacts.xml) and keeps a file it doesn't know, so only
        // mine.txt is left.
        new DeleteEclipse().install(proxy("USER_INSTALL_DIR=" + install));
        assertEquals(Arrays.asList("mine.txt"), Arrays.asList(eclipse.list()));
        new File(eclipse, "mine.txt").delete();
        // Once the directory is empty, another run removes the directory itself.
        new DeleteEclipse().install(proxy("USER_INSTALL_DIR=" + install));
        assertFalse(eclipse.exists());
    }

    @Test
    public void deleteUpgradePropertiesRemovesTheFile() throws Exception
    {
        File upgrade = tmp.newFile("upgrade.properties");
        new DeleteUpgradeProperties().install(proxy("UNINSTALL_PROPERTIES=" + upgrade));
        assertFalse(upgrade.exists());
    }

    @Test
    public void exitInstallerEndsWithStatusOne() throws Exception
    {
        // Host.run takes the resource folder, the mode and the action's class name, and answers
        // the status the installer exits with.
        assertEquals(1, Host.run(new String[] {tmp.getRoot().getPath(), "install", ExitInstaller.class.getName()}));
    }

    @Test
    public void launchEclipseStartsTheLauncherInItsDirectory() throws Exception
    {
        File dir = tmp.newFolder("launch");
        File launcher = tmp.newFile("eclipse");
        // The launcher script writes its working directory to a file named started, so the test
        // can see which directory LaunchEclipse started it in.
        Files.write(launcher.toPath(), "#!/bin/sh\npwd > started\n".getBytes());
        launcher.setExecutable(true);
        new LaunchEclipse().install(proxy("ECLIPSE_LAUNCHER=" + launcher, "LAUNCH_DIRECTORY=" + dir));
        File started = new File(dir, "started");
        // install returns without waiting for the launcher, so this polls up to 100 times at 100
        // ms, about ten seconds, until the file has content.
        for (int i = 0; i < 100 && started.length() == 0; i++)
            Thread.sleep(100);
        // The canonical path is the form the test expects pwd to print.
        assertEquals(dir.getCanonicalPath() + "\n", new String(Files.readAllBytes(started.toPath())));

        // A launcher file that doesn't exist is reported as nonfatal, so the install would go on.
        expect(NonfatalInstallException.class, new LaunchEclipse(),
               proxy("ECLIPSE_LAUNCHER=" + new File(dir, "missing"), "LAUNCH_DIRECTORY=" + dir));
    }

    @Test
    public void waitForFileRemovalReturnsOnceTheFileIsGone() throws Exception
    {
        final File file = tmp.newFile("busy");
        // A second thread deletes the file after 1.5 s, while install waits for it with a 10 s
        // limit.
        new Thread(() -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            file.delete();
        }).start();
        new WaitForFileRemoval().install(proxy("WFFR_FILE=" + file, "WFFR_TIMEOUT=10"));
        assertFalse(file.exists());
    }

    @Test
    public void waitForFileRemovalIsNonfatalOnTimeoutOrABadTimeout() throws Exception
    {
        File file = tmp.newFile("busy");
        // Both cases are nonfatal: a 1 s limit with no one deleting the file, and a timeout that
        // isn't a number.
        expect(NonfatalInstallException.class, new WaitForFileRemoval(), proxy("WFFR_FILE=" + file, "WFFR_TIMEOUT=1"));
        expect(NonfatalInstallException.class, new WaitForFileRemoval(), proxy("WFFR_FILE=" + file, "WFFR_TIMEOUT=x"));
    }

    private static InstallerProxy processProxy(String names, String timeout)
    {
        // WFPE_NAME lists process names separated by colons; IA_PROJECT_DIR points at the stubs
        // build.
        return proxy("IA_PROJECT_DIR=" + RunDirectorTest.STUBS, "WFPE_NAME=" + names, "WFPE_TIMEOUT=" + timeout);
    }

    @Test
    public void waitForProcessExitReportsTheSecondsWaited() throws Exception
    {
        // A copy of sleep under a name of its own, so that no other process matches.
        File sleeper = new File(tmp.getRoot(), "wfpe-" + ProcessHandle.current().pid());
        Files.copy(new File("/bin/sleep").toPath(), sleeper.toPath());
        sleeper.setExecutable(true);
        String names = "no-such-process:" + sleeper.getName();

        InstallerProxy ip = processProxy(names, "10");
        new WaitForProcessExit().install(ip);
        // With no matching process running, the action returns at once and reports 0 seconds
        // waited.
        assertEquals("0", ip.getVariable("WFPE_RESULT"));

        Process p = new ProcessBuilder(sleeper.getPath(), "2").start();
        ip = processProxy(names, "10");
        new WaitForProcessExit().install(ip);
        int waited = Integer.parseInt((String) ip.getVariable("WFPE_RESULT"));
        // The sleeper runs for 2 s, so the wait should be about 2; the range of 1 to 6 leaves room
        // for start-up and the polling steps.
        assertTrue("waited " + waited, waited >= 1 && waited <= 6);
        assertFalse(p.isAlive());

        p = new ProcessBuilder(sleeper.getPath(), "30").start();
        ip = processProxy(names, "1");
        new WaitForProcessExit().install(ip);
        // A 30 s sleeper against a 1 s limit gives TIMEOUT; destroy then ends the sleeper so that
        // it does not outlive the test.
        assertEquals("TIMEOUT", ip.getVariable("WFPE_RESULT"));
        p.destroy();

        ip = processProxy(names, "soon");
        // Unlike WaitForFileRemoval, a timeout that isn't a number is fatal here, and WFPE_RESULT
        // is set to ERROR before the throw.
        expect(FatalInstallException.class, new WaitForProcessExit(), ip);
        assertEquals("ERROR", ip.getVariable("WFPE_RESULT"));
    }
}
