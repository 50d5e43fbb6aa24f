/*
 * Installer action that blocks until a watched file disappears. install reads the path from
 * $WFFR_FILE$ and a timeout from $WFFR_TIMEOUT$, then checks once per second. The timeout is the
 * number of one-second sleeps allowed, and running out raises a nonfatal install exception.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;

public class WaitForFileRemoval extends CustomCodeAction
{
    static final int sleep_1s = 1000;

    public String getInstallStatusMessage()
    {
        return "Waiting for file to be removed...";
    }

    public String getUninstallStatusMessage()
    {
        return "";
    }

    public void install(InstallerProxy ip) throws InstallException
    {
        String wffr_file = ip.substitute("$WFFR_FILE$");
        String wffr_timeout = ip.substitute("$WFFR_TIMEOUT$");

        File watchfile = new File(wffr_file);

        System.out.println("Watching: "+wffr_file);

        int iterations;

        try {
            // A non-numeric timeout aborts before any polling.
            iterations = Integer.parseInt(wffr_timeout);
        } catch (Exception e) {
            throw new NonfatalInstallException("Invalid timeout specified.");
        }

        System.out.println("Iterations: "+Integer.toString(iterations));

        // If the file is already absent, the loop is skipped and the action returns at once.
        while (watchfile.exists()) {
            try {
                Thread.sleep(sleep_1s);
            } catch (Exception e) {
                System.out.println("Exception: "+e);
            }
            
            iterations--;
            // Example: with a timeout of 3 and the file always present, the count goes 2, 1, 0 and
            // it throws after the third sleep. A timeout of 0 or less still sleeps once before
            // throwing.
            if (iterations <= 0) {
                throw new NonfatalInstallException("Timeout exceeded.");
            }
        }
        System.out.println("Exited with iterations = "+Integer.toString(iterations));
    }

    public void uninstall(UninstallerProxy  up) throws InstallException {}
}
