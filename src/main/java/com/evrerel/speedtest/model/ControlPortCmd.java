/*
 * Carries one control command as a cmd string with an optional ControlPortParam holding its
 * settings.
 */
package com.evrerel.speedtest.model;

public class ControlPortCmd {
	/**
	 * The four command words; setCmd stores any string and does not check it against these.
	 */
	public static final String CMD_CONFIG= "config";
	public static final String CMD_LOAD="load";
	public static final String CMD_RUN="run";
	public static final String CMD_STOP="stop";
	
	private String cmd;
	private ControlPortParam param;

	public String getCmd() {
		return cmd;
	}

	public void setCmd(String cmd) {
		this.cmd = cmd;
	}

	public ControlPortParam getParam() {
		return param;
	}

	public void setParam(ControlPortParam param) {
		this.param = param;
	}

}
