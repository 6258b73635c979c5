/*
 * Holds one fetched response: its lowercased URL, the body text and the charset used to decode it.
 */
package com.elbefen.bjrs.newslist;

public class WebDataContent
{
	public String url="";
	public String data="";
	public String encodetype="";
	public WebDataContent(String url,String data,String encodetype){
		this.url=url;
		this.data=data;
		this.encodetype=encodetype;
	}
}
