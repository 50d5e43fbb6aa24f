package com.calvonex;

import com.calvonex.util.ProgramRunnerOutput;
import com.zerog.ia.api.pub.IAProxy;
import com.zerog.ia.api.pub.InstallerProxy;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Helpers for the actions that install, run and remove Eclipse: the upgrade properties, the
 * installer variables they read, and finding and running Java and the Eclipse launcher.
 */
public class EclipseUtils
{
    /** Written by an earlier install; RunDirector.allUpgradeIUs reads the IUs it recorded. */
    private static final String UNINSTALL_PROPERTIES = "$UNINSTALL_PROPERTIES$";
    /** "1" turns URI mangling on, as "1" turns on $RUN_DIRECTOR_VERIFY$. */
    private static final String ECLIPSE_MANGLE_URIS = "$ECLIPSE_MANGLE_URIS$";
    private static final String JAVA_EXECUTABLE = "$JAVA_EXECUTABLE$";
    private static final String LAUNCHER_PREFIX = "org.eclipse.equinox.launcher_";

    private boolean mangleURIs;

    /** True when an earlier install's upgrade properties exist. */
    public static boolean upgrading(InstallerProxy ip)
    {
        return new File(ip.substitute(UNINSTALL_PROPERTIES)).isFile();
    }

    public static void removeUpgradeProperties(InstallerProxy ip)
    {
        new File(ip.substitute(UNINSTALL_PROPERTIES)).delete();
    }

    public void initVariables(IAProxy ip)
    {
        mangleURIs = ip.substitute(ECLIPSE_MANGLE_URIS).equals("1");
    }

    public boolean shouldMangleURIs()
    {
        return mangleURIs;
    }

    /**
     * The java executable named by $JAVA_EXECUTABLE$ when that file exists, else the one of the
     * running JVM; null when neither exists.
     */
    public static String findJava(IAProxy ip)
    {
        File java = new File(ip.substitute(JAVA_EXECUTABLE));
        if (java.isFile())
            return java.getAbsolutePath();
        String name = System.getProperty("os.name").startsWith("Windows") ? "java.exe" : "java";
        java = new File(new File(System.getProperty("java.home"), "bin"), name);
        return java.isFile() ? java.getAbsolutePath() : null;
    }

    /** The newest plugins/org.eclipse.equinox.launcher_*.jar under eclipseDir, or null. */
    public static String findEclipseLauncher(String eclipseDir)
    {
        File[] jars = new File(eclipseDir, "plugins").listFiles(
            (dir, name) -> name.startsWith(LAUNCHER_PREFIX) && name.endsWith(".jar"));
        File newest = null;
        if (jars != null)
            for (File jar : jars)
                if (newest == null || jar.lastModified() > newest.lastModified())
                    newest = jar;
        return newest == null ? null : newest.getAbsolutePath();
    }

    /** The command that runs the launcher jar; callers append the application's arguments. */
    public Vector<String> eclipseCommand(String jvm, String launcherJar)
    {
        Vector<String> cmd = new Vector<String>();
        cmd.add(jvm);
        cmd.add("-jar");
        cmd.add(launcherJar);
        return cmd;
    }

    /**
     * Runs cmd to its end, or kills it after timeoutSeconds. A program that can't start, or is
     * killed, gives a nonzero exit code with the reason in its stderr lines.
     */
    public ProgramRunnerOutput runEclipse(String[] cmd, int timeoutSeconds)
    {
        List<String> stdout = Collections.synchronizedList(new ArrayList<String>());
        List<String> stderr = Collections.synchronizedList(new ArrayList<String>());
        int exitcode = -1;
        try {
            Process process = new ProcessBuilder(cmd).start();
            process.getOutputStream().close();
            Thread out = drain(process.getInputStream(), stdout);
            Thread err = drain(process.getErrorStream(), stderr);
            boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!finished)
                process.destroyForcibly().waitFor();
            out.join();
            err.join();
            if (finished)
                exitcode = process.exitValue();
            else
                stderr.add("Killed after " + timeoutSeconds + " seconds.");
        } catch (IOException e) {
            stderr.add("Could not run " + cmd[0] + ": " + e.getMessage());
        } catch (InterruptedException e) {
            stderr.add("Interrupted while running " + cmd[0] + ".");
        }
        return new ProgramRunnerOutput(stdout.toArray(new String[0]), stderr.toArray(new String[0]), exitcode);
    }

    /** Reads the stream's lines on a thread of their own, so neither stream blocks the other. */
    private static Thread drain(final InputStream in, final List<String> lines)
    {
        Thread thread = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
                String line;
                while ((line = reader.readLine()) != null)
                    lines.add(line);
            } catch (IOException e) {
                lines.add("Could not read the output: " + e.getMessage());
            }
        });
        thread.start();
        return thread;
    }
}
