/*
 * Installer action that waits until none of a colon-separated list of process names is running. On
 * first use, install extracts the resource named by substituting processlist.dll into the
 * installer temp directory and loads it, so the native inTaskList can check each name. It then
 * polls once per second, up to $WFPE_TIMEOUT$ times. The outcome goes into $WFPE_RESULT$ as ERROR,
 * TIMEOUT, or the number of sleeps taken.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.FatalInstallException;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;
import com.zerog.ia.customcode.util.fileutils.ExtractToFile;

import java.io.File;
import java.net.URL;

public class WaitForProcessExit extends CustomCodeAction
{
    private static final String    SOURCE_VAR_NAME = "processlist.dll";
    /**
     * A static flag shared by all instances, so later runs skip extraction. It is set to 1 only
     * after System.load succeeds, so a failed load is retried next time.
     */
    private static int libraryLoaded = 0;

    static final int sleep_1s = 1000;

    public String getInstallStatusMessage()
    {
        return "Waiting...";
    }

    public String getUninstallStatusMessage()
    {
        return "";
    }

    public static native int inTaskList(String name);

    /**
     * Returns -1 as soon as any name gets a negative native result, 1 if at least one name got a
     * positive result, and 0 otherwise. For example, "a:b" with native results 0 and 2 gives 1.
     */
    public int anyInTaskList(String wfpe_name)
    {
        String wfpe_names[] = wfpe_name.split(":");
        boolean any = false;

        for (String task: wfpe_names) {
            int ret = inTaskList(task);

            if (ret < 0)
                return -1;
            else if (ret > 0)
                any = true;
        }

        return any ? 1 : 0;
    }

    public void install(InstallerProxy ip) throws InstallException
    {
        int count = 0;
        String wfpe_name = ip.substitute("$WFPE_NAME$");
        String wfpe_timeout = ip.substitute("$WFPE_TIMEOUT$");
        int ret;

        System.out.println("Process list: "+wfpe_name);

        if (libraryLoaded == 0) {
            String source = ip.substitute(SOURCE_VAR_NAME);
            URL sourceURL = ip.getResource(source);

            try {
                File tempDir = ip.getTempDirectory();
                File libraryLocation = new File(tempDir, source);
                String destination = libraryLocation.getPath();

                ExtractToFile.extractResource(sourceURL, destination);

                System.load(destination);
                libraryLoaded = 1;
            } catch (Throwable e) {
                System.out.println(e.getMessage());
                // ERROR is stored before the fatal exception, so the variable reflects the
                // failure.
                ip.setVariable("$WFPE_RESULT$", "ERROR");
                throw new FatalInstallException("loading DLL failed: "+ e.getMessage());
            }
        }

        int iterations;

        try {
            iterations = Integer.parseInt(wfpe_timeout);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            ip.setVariable("$WFPE_RESULT$", "ERROR");
            throw new FatalInstallException("Converting $WFPE_TIMEOUT$ failed: "+ e.getMessage());
        }

        System.out.println("Iterations: "+Integer.toString(iterations));

        // The loop also exits on -1, which is why ret is checked after it.
        while ((ret = anyInTaskList(wfpe_name)) > 0) {
            try {
                Thread.sleep(sleep_1s);
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            count++;
            // Example: with a timeout of 2 and a process still running, it sleeps twice, count
            // reaches 2, and the result is TIMEOUT. A timeout of 0 or less still sleeps once.
            if (count >= iterations) {
                System.out.println("Timeout exceeded!");
                ip.setVariable("$WFPE_RESULT$", "TIMEOUT");
                return;
            }
        }
        System.out.println("Exited with iterations = "+Integer.toString(count));

        // On normal exit, count is below the timeout, and 0 means nothing was running at the first
        // check.
        if (ret == -1)
            ip.setVariable("$WFPE_RESULT$", "ERROR");
        else
            ip.setVariable("$WFPE_RESULT$", Integer.toString(count));
    }

    public void uninstall(UninstallerProxy up) throws InstallException {}
}
