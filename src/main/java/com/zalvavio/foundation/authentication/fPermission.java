package com.zalvavio.foundation.authentication;

/**
 * A named permission. Its id is the bit that grants it in the permission bit sets of users and
 * groups.
 */
public class fPermission
{
    protected int    myId;
    protected String myName;
    protected String myDescription;

    public fPermission(int id, String name)
    {
        this(id, name, name);
    }

    public fPermission(int id, String name, String description)
    {
        myId          = id;
        myName        = name;
        myDescription = description;
    }

    public int getId()
    {
        return myId;
    }

    public String getName()
    {
        return myName;
    }

    public String getDescription()
    {
        return myDescription;
    }

    public void setDescription(String d)
    {
        myDescription = d;
    }

    public String toString()
    {
        return myName + "(" + myId + ")";
    }
}
