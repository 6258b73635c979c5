/*
 * Plain record for one message: id, read flag, JSON content, type and an extra string, all public
 * and set by the constructor.
 */
package com.elbefen.bjrs.adapter;

import org.json.JSONObject;

public class NewsContent {
	public long newsid;   //消息id。     
	public int isread;   //是否已读取，   0：未读    1：已读 
	public JSONObject contentJO;   //消息Content内容中的json对象
	public int type;
	public String other;
	public NewsContent(long newsid,JSONObject contentJO,int isread,int type,String other){
		this.newsid=newsid;
		this.isread=isread;
		this.contentJO=contentJO;
		this.type=type;
		this.other=other;
	}
}
