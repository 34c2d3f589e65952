/*
 * Builds the JSON body of a port application: an "expire" value and a "ports" array holding
 * exactly one entry. That entry carries the port's name, driver, capability and start, plus an
 * "info" object with the device model and IMEI. setPort must be called before getString.
 */
package com.evrerel.speedtest.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApplyForPortRequest {
	
	private String expireTime;// 过期时间
	private PortObject port;

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	/**
	 * A null port throws when it is first read. A JSONException is printed and the partly built
	 * object is still returned. org.json drops any key whose value is null.
	 */
	public String getString(){
		JSONObject obj = new JSONObject();
		try{
			obj.put("expire", expireTime);
			JSONArray ports = new JSONArray();
			JSONObject portObject = new JSONObject();
			portObject.put("name", port.getName());
			portObject.put("driver", port.getDriver());
			portObject.put("capability", port.getCapability());
			portObject.put("start", port.getStart());
			
			JSONObject devObject = new JSONObject();
			devObject.put("deviceModel", port.getDeviceModel());
			devObject.put("deviceIMEI", port.getDeviceIMEI());
			
			portObject.put("info", devObject);
			ports.put(portObject);
			obj.put("ports", ports);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println(obj.toString());

		
		return obj.toString();
	}

	public PortObject getPort() {
		return port;
	}

	public void setPort(PortObject port) {
		this.port = port;
	}
	

}
