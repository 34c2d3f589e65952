package com.evrerel.speedtest.thread;

import com.evrerel.speedtest.model.TestServer;

/**
 * Worker that sends or receives traffic for up to runSeconds and must call testObj.finishThread
 * once on exit.
 */
public abstract class TestBaseThread extends Thread{
	protected TestBaseObject testObj;
    public final static int SUCCESS_CODE = 200;
    /**
     * Written by a different thread in stopThread while the worker reads it, hence volatile.
     */
    protected volatile boolean isStop = false;
    protected final int runSeconds = 15;
	protected TestServer testServer;

    public TestBaseThread(TestServer testServer, TestBaseObject testObj) {
    	   this.testServer = testServer;
           this.testObj = testObj;
    }
    public abstract String getPack();
 
    public void stopThread(){
    	isStop = true;
    }
}
