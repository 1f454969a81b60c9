/*
 * Registers or removes a channel's interest set with a SelectorThread when run. It adds by
 * default, and setAdd(false) switches it to removal. An IOException from the selector is logged
 * rather than thrown.
 */
package com.zalvavio.foundation.drivers.nio;

import com.zalvavio.foundation.drivers.nio.io.SelectorThread;
import com.zalvavio.foundation.logger.fLogger;

import java.io.IOException;
import java.nio.channels.SelectableChannel;

public class fModChannel implements Runnable{
	private SelectableChannel myChannel;
	private int myInterest;
	private boolean myAdd;
	private SelectorThread mySelector;
	
	public fModChannel(SelectableChannel chan, int interst, SelectorThread sel){
		myChannel = chan;
		myInterest = interst;
		mySelector = sel;
		myAdd = true;
	}
	
	public void setAdd(boolean add){
		myAdd = add;
	}
	
	public void run(){
		try{
			if(myAdd){
				mySelector.RegisterImmediateChannelInterest(myChannel, myInterest);
			}else{
				mySelector.UnRegisterImmediateChannelInterest(myChannel, myInterest);
			}
		}catch(IOException e){
			fLogger.println(e);
		}
	}
}
