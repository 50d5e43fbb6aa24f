/*
 * Installer custom action that starts the IDE: it resolves the launcher path and working directory
 * from installer variables and runs the launcher as a separate process without waiting for it.
 */
package com.calvonex;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.NonfatalInstallException;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;

/**
 * Launch Eclipse.
 */
public class LaunchEclipse extends CustomCodeAction
{
    /** Eclipse launcher. */
    private static final String PROP_EXECUTABLE = "$ECLIPSE_LAUNCHER$";

    /** Directory to launch from. */
    private static final String PROP_LAUNCH_DIRECTORY = "$LAUNCH_DIRECTORY$";

    @Override
    public String getInstallStatusMessage()
    {
        return "Starting the Sourcery CodeBench IDE...";
    }

    @Override
    public String getUninstallStatusMessage()
    {
        return "";
    }

    @Override
    public void install(InstallerProxy ip) throws InstallException
    {
        // A one-element array runs the launcher path as given, so spaces in it are not split into
        // arguments.
        String[] cmd = new String[] {ip.substitute(PROP_EXECUTABLE)};
        String dir = ip.substitute(PROP_LAUNCH_DIRECTORY);

        try {
            // A null environment makes the new process inherit the installer's environment.
            Runtime.getRuntime().exec(cmd, null, new File(dir));
        } catch (IOException e) {
            // A failed launch is reported as nonfatal, carrying the exception text.
            throw new NonfatalInstallException(e.toString());
        }
    }

    @Override
    public void uninstall(UninstallerProxy up) throws InstallException
    {
    }
}
