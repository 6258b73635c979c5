/*
 * Mutable holder that pairs a string id and a string type with a JSON payload. The fields start as
 * empty strings and null, and the constructor stores whatever it is given, null included.
 */
package com.elbefen.bjrs.adapter;

import org.json.JSONObject;

public class MamsContent {
	private String id="";
	private JSONObject datacon=null;
	private String type="";
	public MamsContent(String id,JSONObject datacon,String type){
		this.id=id;
		this.datacon=datacon;
		this.type=type;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public JSONObject getDatacon() {
		return datacon;
	}
	public void setDatacon(JSONObject datacon) {
		this.datacon = datacon;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	
	

}
