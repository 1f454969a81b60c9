package com.zalvavio.nirvana.nAdminAPI;

import com.zalvavio.nirvana.client.nDataStream;

/**
 * A data stream (a consumer of data groups) as a node under the data group it belongs to.
 */
public class nDataStreamNode extends nNode
{
    private final nDataStream myStream;

    public nDataStreamNode(nDataStream aStream, nDataGroupNode aGroup)
    {
        super(aStream.getName(), aGroup);
        myStream = aStream;
    }

    public nDataStream getDataStream()
    {
        return myStream;
    }
}
