package com.zalvavio.nirvana.server.status;

/**
 * One value of the realm status log: the metric it belongs to and its value as printed.
 */
public class StatusLogEntry
{
    private final StatusLogAbbreviation key;
    private final String value;

    public StatusLogEntry(StatusLogAbbreviation key, String value)
    {
        this.key = key;
        this.value = value;
    }

    public StatusLogAbbreviation getKey()
    {
        return key;
    }

    public String getValue()
    {
        return value;
    }
}
