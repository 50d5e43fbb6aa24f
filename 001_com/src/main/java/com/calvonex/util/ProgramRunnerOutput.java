/*
 * Holds the lines a finished program wrote to stdout and to stderr, plus its exit code, as
 * EclipseUtils.runEclipse builds it. The getters hand back the arrays as given, and toString joins
 * each array with newlines under its own heading.
 */
package com.calvonex.util;

/** What a finished program printed, line by line, and its exit code. */
public class ProgramRunnerOutput
{
    private final String[] stdout;
    private final String[] stderr;
    private final int exitcode;

    public ProgramRunnerOutput(String[] stdout, String[] stderr, int exitcode)
    {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitcode = exitcode;
    }

    public String[] get_stdout()
    {
        return stdout;
    }

    public String[] get_stderr()
    {
        return stderr;
    }

    public int get_exitcode()
    {
        return exitcode;
    }

    @Override
    public String toString()
    {
        return "exit code " + exitcode + "\nstdout:\n" + String.join("\n", stdout)
            + "\nstderr:\n" + String.join("\n", stderr);
    }
}
