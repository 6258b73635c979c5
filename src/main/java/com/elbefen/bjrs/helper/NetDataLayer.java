package com.elbefen.bjrs.helper;

import android.annotation.SuppressLint;
import android.util.Log;

import com.elbefen.bjrs.ApplicationApp;
import com.elbefen.mynciclib.lib.DLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class NetDataLayer
{


	/**
	 * typeid and lastid go in unencoded. word is URL-encoded as UTF-8 and added only when it is
	 * non-null and non-empty, so null and "" give the same body, e.g.
	 * clienttype=1&typeid=3&lastid=0.
	 */
	public static String http_get_articles(String typeid, String lastid,
			String word) throws UnsupportedEncodingException {
		Log.e("tag", "http_get_articles");
		String write_data = "clienttype=" + 1 + "&typeid=" + typeid + "&lastid=" + lastid ;
		if(word!=null&&word.length()>0)
		{
			write_data+="&word="+URLEncoder.encode(word, "UTF-8");
		}

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=get_articles", write_data);
	}

	/**
	 * Builds exactly the same body for the same get_articles action as http_get_articles; only the
	 * method name differs.
	 */
	public static String http_get_articles_question(String typeid, String lastid,
			String word) throws UnsupportedEncodingException {
		Log.e("tag", "http_get_articles");
		String write_data = "clienttype=" + 1 + "&typeid=" + typeid + "&lastid=" + lastid   ;
		if(word!=null&&word.length()>0)
		{
			write_data+="&word="+URLEncoder.encode(word, "UTF-8");
		}

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=get_articles", write_data);
	}

	public static String getapplist()
	{
		Log.e("tag", "http_getapplist");
		String write_data = "clienttype=" + 1 ;

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=getapplist", write_data);
	}

	/**
	 * Every argument is concatenated without URL encoding, so each value must already be safe
	 * inside a form body.
	 */
	public static String http_extend_login(String logintype,String nickname, String sex,
										   String headimg, String openid,String unionid,String apnscode) {
		DLog.e("tag", "http_extend_login");
		String write_data = "clienttype=" + 1 + "&logintype=" + logintype + "&nickname=" + nickname + "&headimg=" + headimg
				+ "&openid=" + openid+ "&unionid=" + unionid+ "&apnscode=" + apnscode+"&sex="+sex;

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=extend_login", write_data);
	}


/**
 * isPasswordLogin false appends dynamic=1. name and password are URL-encoded, but apnscode is sent
 * as given.
 */
public static String http_login( String name, String password,String apnscode,boolean isPasswordLogin) throws UnsupportedEncodingException
{
	Log.e("tag", "http_login");
	String write_data = "clienttype=" + 1 + "&name=" + URLEncoder.encode(name, "UTF-8") + "&pwd="+URLEncoder.encode(password, "UTF-8")+"&apnscode="+apnscode ;
	if(!isPasswordLogin)
	{
		write_data=write_data+"&dynamic=1";//1是动态密码
	}
	return get_Http_Post("http://" + ApplicationApp.ipAdd
			+ "/api.php?action=login", write_data);
}

	/**
	 * Gives the same body as the four-argument overload with isPasswordLogin true, so no dynamic
	 * field is sent.
	 */
	public static String http_login( String name, String password,String apnscode) throws UnsupportedEncodingException
	{
		Log.e("tag", "http_login");
		String write_data = "clienttype=" + 1 + "&name=" + URLEncoder.encode(name, "UTF-8") + "&pwd="+URLEncoder.encode(password, "UTF-8")+"&apnscode="+apnscode ;

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=login", write_data);
	}

	/**
	 * Posts an empty body, so the byte length is 0, to a path outside api.php.
	 */
	public static String http_globalparameter()
	{
		Log.e("tag", "http_globalparameter");
		String write_data = "" ;

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/cms/m/globalparameter.php", write_data);
	}

	/**
	 * Uses the same login action as http_login but sends clientapp=android and password in place
	 * of clienttype and pwd. stoken is sent unencoded.
	 */
	public static String http_app_login(String username,String password,String stoken,boolean isPasswordLogin) throws UnsupportedEncodingException
{
	DLog.e("tag", "http_app_login");
	String write_data="clientapp=android&name=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8") + "&stoken=" + stoken ;
	if(!isPasswordLogin)
	{
		write_data=write_data+"&dynamic=1";//1是动态密码
	}

	return get_Http_Post("http://" + ApplicationApp.ipAdd
			+ "/api.php?action=login", write_data);
}
	/**
	 * Takes the id and scode as arguments instead of reading UserHelper's fields.
	 */
	public static String http_getuserinfo(String userid,String scode)
	{
		Log.e("tag", "http_getuserinfo");
		String write_data = "clienttype=" + 1 + "&uid=" + userid + "&scode=" + scode ;
		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=getuserinfo", write_data);
	}


	/**
	 * Sends the file at loaclpath as part upfile, with its file name as part
	 * mobile_file_post_name. uid and scode ride in the query string rather than the body.
	 */
	public static String upload_user_face(String uid, String token, int clienttype,String loaclpath) {

		try {

			String upfileurl = "http://" + ApplicationApp.ipAdd
					+ "/api.php?action=uploadavatar&uid=" + uid + "&scode="+token+"&clienttype=" + 1;
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(upfileurl);
			try {
				CustomMultipartEntity multipartContent = new CustomMultipartEntity(
						new CustomMultipartEntity.ProgressListener() {
							@Override
							public void transferred(long num) {

							}
						});
				File file = new File(loaclpath);
				DLog.e("filename", "filename="+file.getName());
				multipartContent.addPart("upfile", new FileBody(file));
				multipartContent.addPart("mobile_file_post_name", new StringBody(file.getName()));
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(
						httpPost, httpContext);
				// The reply is turned into a string before the finally block shuts the connection
				// manager down.
				return EntityUtils.toString(response.getEntity());

			} catch (Exception e) {
				e.printStackTrace();

			} finally {
				httpClient.getConnectionManager().shutdown();
			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		// Reached only after a caught exception, so a failed upload yields "" rather than the null
		// that get_Http_Post gives.
		return "";
	}

	/**
	 * changedata is appended verbatim after clienttype=1, so it must start with & and be encoded
	 * already. For example, "&sex=1" gives uid=7&scode=abc&clienttype=1&sex=1. A failed post
	 * returns null rather than the initial "".
	 */
	public static String edit_user_info(String changedata)
	{
		 String write_data ="uid=" + UserHelper.userId + "&scode=" + UserHelper.token
				+ "&clienttype=" + 1+changedata;
		String result = "";
		try {
			result = get_Http_Post("http://" + ApplicationApp.ipAdd
					+ "/api.php?action=edituser", write_data);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * Each field is URL-encoded and added only when it is non-null and non-empty, so null or ""
	 * leaves that key out. With only phone set, the body ends in &clienttype=1&phone=....
	 */
	public static String http_edit_user(String phone,String code,String loginname,String password,
										String email,String description,String address,String sex) throws UnsupportedEncodingException {

		StringBuffer write_data = new StringBuffer("uid=" + UserHelper.userId + "&scode=" + UserHelper.token
				+ "&clienttype=" + 1);

		if(phone!=null&&phone.length()>0)
		{
			write_data.append("&phone="+URLEncoder.encode(phone, "UTF-8"));
		}

		if(code!=null&&code.length()>0)
		{
			write_data.append("&code="+URLEncoder.encode(code, "UTF-8"));
		}

		if(loginname!=null&&loginname.length()>0)
		{
			write_data.append("&loginname="+URLEncoder.encode(loginname, "UTF-8"));
		}

		if(password!=null&&password.length()>0)
		{
			write_data.append("&password="+URLEncoder.encode(password, "UTF-8"));
		}

		if(email!=null&&email.length()>0)
		{
			write_data.append("&email="+URLEncoder.encode(email, "UTF-8"));
		}
		if(description!=null&&description.length()>0)
		{
			write_data.append("&description="+URLEncoder.encode(description, "UTF-8"));
		}

		if(address!=null&&address.length()>0)
		{
			write_data.append("&address="+URLEncoder.encode(address, "UTF-8"));
		}
		if(sex!=null&&sex.length()>0)
		{
			write_data.append("&sex="+URLEncoder.encode(sex, "UTF-8"));
		}

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=edituser", write_data.toString());
	}


	@SuppressLint("DefaultLocale")
	public static String get_Http_Post(String urladdress, String write_data) {
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(urladdress);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);// 允许输出
			httpConn.setDoInput(true);// 允许输入
			httpConn.setUseCaches(true);
			httpConn.setRequestProperty("User-Agent", "Elbefen/1.0(seller)");
			httpConn.setRequestMethod("POST");
			// Only connecting is bounded, at 10,000 ms; no read timeout is set.
			httpConn.setConnectTimeout(1000 * 10);
			byte[] data_bytes = write_data.getBytes();
			httpConn.setRequestProperty("Content-Length",
					data_bytes.length + "");


			httpConn.setDoOutput(true);// 允许输出
			OutputStream os = httpConn.getOutputStream();
			os.write(data_bytes);
			os.close();

			int responseCode = httpConn.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {// 连接成功
				// 当正确响应时处理数据
				InputStream ins = httpConn.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];

				// Reads 1024-byte chunks until read returns -1, then decodes all bytes at once, so
				// a multi-byte UTF-8 character split across two chunks still decodes correctly.
				while (true) {
					int length = ins.read(b);
					if (length == -1) {
						break;
					}
					baos.write(b, 0, length);
				}
				ins.close();

				String s = new String(baos.toByteArray(), "UTF-8");
				httpConn.disconnect();
				return s;
			} else {
				httpConn.disconnect();
				// Any status other than 200, including other 2xx codes, gives null without reading
				// the body.
				return null;
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		// Reached after a caught exception, which callers see as the same null as a bad status.
		return null;

	}

	public static String http_sendsmscode( String telephone) {
		DLog.e("tag", "http_sendsmscode");
		// The telephone value is not URL-encoded, and the body uses clientapp=android instead of
		// clienttype.
		String write_data ="clientapp=android&telephone=" + telephone ;

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=sendsms", write_data);
	}
	/**
	 * Builds the same body as http_sendsmscode plus code, for the checksms action.
	 */
	public static String http_checksmscode( String telephone, String code) {
		DLog.e("tag", "http_checksmscode");
		String write_data ="clientapp=android&telephone=" + telephone + "&code="
				+ code ;

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=checksms", write_data);
	}
	public static String http_edit(String token, String change_info) {
		DLog.e("tag", "http_edit");
		// change_info follows the token directly, so it must begin with &.
		String write_data ="clientapp=android&token=" + token
				+ change_info ;
		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=edituser", write_data);
	}

	public static String http_advice(String content) {

		// content is appended without encoding, so the caller must encode any & or = it may hold.
		String write_data ="uid=" + UserHelper.userId + "&scode=" + UserHelper.token
				+ "&clienttype=" + 1+"&content="+content ;

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=feedback", write_data);
	}
	//获取各个数量
	public static String http_getcount() {

		// With no session loaded, both values are empty and the body is uid=&scode=&clienttype=1.
		String write_data ="uid=" + UserHelper.userId + "&scode=" + UserHelper.token
				+ "&clienttype=" + 1 ;

		return get_Http_Post("http://" + ApplicationApp.ipAdd
				+ "/api.php?action=getcount", write_data);
	}


}
