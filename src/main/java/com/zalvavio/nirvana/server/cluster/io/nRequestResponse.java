package com.zalvavio.nirvana.server.cluster.io;

import com.zalvavio.foundation.base.fTimer;
import com.zalvavio.nirvana.nAdmin.events.nClusterEvent;
import com.zalvavio.nirvana.server.io.nConnection;

import java.util.ArrayList;

/**
 * used to keep track of pending requests
 */
public class nRequestResponse {

    private final nClusterEvent request;
    private final nRequestCompletionTask myCompletionTask;
    private final ArrayList<nConnection> myRealms;
    private final long time;
    /**
     * Stays null until setResponse is called.
     */
    private nClusterEvent response;
    /**
     * Stays null until setResponses is called. The realm list, by contrast, is held as the same
     * list object the constructor received.
     */
    private ArrayList<nClusterMemberResponse> myResponses;

    /**
     * Constructor takes the request, the completion task that will be used to notify when the response has arrived and a list of all the
     * connections it is expecting responses from
     * 
     * @param on the request
     * @param myCompletionTask the task to run on completion
     * @param clonedRealms the connections responses are expected from
     */
    public nRequestResponse(nClusterEvent on, nRequestCompletionTask myCompletionTask, ArrayList<nConnection> clonedRealms) {
        this.request = on;
        this.myCompletionTask = myCompletionTask;
        this.myRealms = clonedRealms;
        // Stores a deadline, not a creation time: a request made at tick 1000 expires at tick
        // 91000, and getTime returns that deadline.
        time = fTimer.getTicks() + 90000;
    }

    public nClusterEvent getRequest() {
        return request;
    }

    public nRequestCompletionTask getCompletionTask() {
        return myCompletionTask;
    }

    public ArrayList<nConnection> getRealms() {
        return myRealms;
    }

    public long getTime() {
        return time;
    }

    public nClusterEvent getResponse() {
        return response;
    }

    public void setResponse(nClusterEvent response) {
        this.response = response;
    }

    public ArrayList<nClusterMemberResponse> getResponses() {
        return myResponses;
    }

    public void setResponses(ArrayList<nClusterMemberResponse> respones) {
        this.myResponses = respones;
    }

}
