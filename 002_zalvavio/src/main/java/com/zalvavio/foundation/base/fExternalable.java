package com.zalvavio.foundation.base;

import com.zalvavio.foundation.io.fEventInputStream;
import com.zalvavio.foundation.io.fEventOutputStream;

import java.io.IOException;

/**
 * Base interface implemented by most classes in Foundation. Allows an object
 * that implements this to be written to and read from a stream.
 */
public interface fExternalable
{
    /**
     * Sizes in bytes that implementations use to work out how much space a field takes in the
     * stream.
     */
    public static final int sByteSize        = 1;

    public static final int sIntSize         = 4;

    public static final int sLongSize        = 8;

    public static final int sFloatSize       = 4;

    public static final int sDoubleSize      = 8;

    /**
     * String and byte-array headers take the same four bytes as an int.
     */
    public static final int sStringHeader    = sIntSize;

    public static final int sByteArrayHeader = sIntSize;

    public static final int sBooleanSize     = sByteSize;

    public void writeExternal( final fEventOutputStream out ) throws IOException;

    public void readExternal( final fEventInputStream in ) throws IOException;
}
