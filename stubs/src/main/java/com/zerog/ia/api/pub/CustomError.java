/* Stand-in for the installer host's API, which can't be had here: only the members the custom code calls. */
package com.zerog.ia.api.pub;

/** Writes its description, errors and messages to the host's log, which is stderr here. */
public class CustomError
{
    private String description = "";
    private final StringBuilder text = new StringBuilder();

    public void setLogDescription(String description)
    {
        this.description = description;
    }

    public void appendError(String error, int type)
    {
        text.append("[error ").append(type).append("] ").append(error).append('\n');
    }

    public void appendMessage(String message)
    {
        text.append(message).append('\n');
    }

    public void log()
    {
        System.err.print(description + text);
        text.setLength(0);
    }
}
