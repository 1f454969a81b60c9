package com.zalvavio.nirvana.server.store.tempChannels;

import java.util.ArrayList;

public class nLocalTempChannelsManager extends nTempChannelManager{

    @Override
    protected void onAutoDelSchedule(ArrayList<Long> localChannelReadyList)
    {
        // The marker means nothing is tracked. Otherwise every ready ID is deleted with no cluster
        // coordination.
        if(isNoTempChannelsList(localChannelReadyList))
            return;
        
        // we have some channels to delete
        for(Long cid:localChannelReadyList)
            doDeleteChannel(cid);
    }
    
    
    @Override
    protected boolean managerActive()
    {
        // for local manager always active
        return true;
    }
   

}
