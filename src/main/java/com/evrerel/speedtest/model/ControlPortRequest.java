/*
 * Serializes the queued commands into a JSON array where each element is {"cmd", "param"}.
 * Commands are queued by adding them to the list that getCmdList returns. The key field is never
 * written by getString.
 */
package com.evrerel.speedtest.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ControlPortRequest {
	
	private String key;
	private List<ControlPortCmd> cmdList = new ArrayList<ControlPortCmd>();

	
	public String getString(){
		
		JSONArray obj = new JSONArray();
		try{
			
			for(ControlPortCmd cmd:cmdList){
				JSONObject cmdObj = new JSONObject();
				cmdObj.put("cmd", cmd.getCmd());
				JSONObject paramObj = new JSONObject();
				// A command without a param still gets an empty "param" object. Otherwise each cfg
				// map entry becomes its own object, for example type "t" with map {a=1} gives
				// {"type":"t","a":{"cfg":"1"}}.
				if(cmd.getParam()!=null){
					paramObj.put("type", cmd.getParam().getType());
					
					for(String key:cmd.getParam().getCfgMap().keySet()){
						JSONObject cfgObj = new JSONObject();
						cfgObj.put("cfg", cmd.getParam().getCfgMap().get(key));
						paramObj.put(key, cfgObj);
					}
				}
				cmdObj.put("param", paramObj);
				obj.put(cmdObj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		System.out.println(obj.toString());

		
		return obj.toString();
	}


	public String getKey() {
		return key;
	}


	public void setKey(String key) {
		this.key = key;
	}


	/**
	 * Returns the field's own list, so any additions made here are serialized.
	 */
	public List<ControlPortCmd> getCmdList() {
		return cmdList;
	}

	
	

}
