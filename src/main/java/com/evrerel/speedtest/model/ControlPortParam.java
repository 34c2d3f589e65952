/*
 * Holds a type string and a string-to-string config map for one command.
 */
package com.evrerel.speedtest.model;

import java.util.HashMap;
import java.util.Map;

public class ControlPortParam {
	/**
	 * Has no setter, so callers fill this map in place through getCfgMap.
	 */
	private Map<String, String> cfgMap = new HashMap<String, String>();

	public Map<String, String> getCfgMap() {
		return cfgMap;
	}

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

}
