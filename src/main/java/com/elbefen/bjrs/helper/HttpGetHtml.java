/*
 * Fetches a page with an HttpURLConnection POST and wraps the final URL, the body text and the
 * charset in a WebDataContent. The one-argument overload decodes line by line using the charset
 * from the response Content-Type, with gb2312 as the fallback. The Context overload sends a
 * version header, reads raw bytes and decodes them as UTF-8. Both return null for a null URL, a
 * non-200 status or any exception. synCookies stores a cookie string for a URL in the WebView
 * cookie store and returns what the store then holds for that URL.
 */
package com.elbefen.bjrs.helper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elbefen.bjrs.newslist.WebDataContent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpGetHtml
{

	
	public static WebDataContent getCookieHtmlData(String urladdress){
		WebDataContent htmldata = null;
		if (urladdress == null)
		{
			return null;
		}

		try
		{
			
			URL url = new URL(urladdress);
			java.net.HttpURLConnection httpConn = (java.net.HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(true);
			// The method has to be set here, before getContentType opens the connection, because
			// HttpURLConnection rejects a method change once connected.
			httpConn.setRequestMethod("POST");

			// 从Content-Type中取出字符集，取不到时默认gb2312
			String contenttype = "";
			try{
				contenttype = httpConn.getContentType().toLowerCase();
				if(contenttype.length() == 0)
				{
					contenttype = "gb2312";
				}else{
					int pos = contenttype.indexOf("charset=");
					if(pos != -1){
						// Keeps everything after "charset=", so "text/html; charset=utf-8" gives
						// "utf-8".
						contenttype = contenttype.substring(pos+8);
					}else{
						contenttype = "gb2312";
					}
				}
			}catch(Exception ex){
				contenttype = "gb2312";
			}
				
			
			int responseCode = httpConn.getResponseCode();
			String httpUrl = httpConn.getURL().toString().toLowerCase();
			if (java.net.HttpURLConnection.HTTP_OK == responseCode)
			{
				StringBuffer sb = new StringBuffer();
				try (InputStream inputStream = httpConn.getInputStream())
				{
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream,contenttype);
					BufferedReader reader = new BufferedReader(inputStreamReader);
					String tempString = null;
					while ((tempString = reader.readLine()) != null)
					{
						// readLine strips line terminators, so each line is rejoined with "\n"
						// whatever its original ending was.
						sb.append(tempString).append("\n");
					}
					reader.close();
				}

				htmldata = new WebDataContent(httpUrl,sb.toString(),contenttype);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return htmldata;
	}
	
	
	public static WebDataContent getCookieHtmlData(Context context,String urladdress){
		WebDataContent htmldata = null;
		if (urladdress == null)
		{
			return null;
		}
		

		try
		{
			
			URL url = new URL(urladdress);
			java.net.HttpURLConnection httpConn = (java.net.HttpURLConnection) url.openConnection();
			httpConn.setDoOutput(true);
			httpConn.setDoInput(true);
			httpConn.setUseCaches(true);
			
			PackageManager pm = context.getPackageManager();
			int version = -1;
			try
			{
				version = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
			} catch (Exception e)
			{

			}
			// If the package lookup fails, the header is "Elbefen/-1".
			httpConn.setRequestProperty("ELBEFEN", "Elbefen/" + version);
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			

			httpConn.setRequestMethod("POST");

			String contenttype ="UTF-8";
			
			int responseCode = httpConn.getResponseCode();
			String httpUrl = httpConn.getURL().toString().toLowerCase();
			if (java.net.HttpURLConnection.HTTP_OK == responseCode)
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] b = new byte[1024];
				int length;
				// The whole body is buffered in 1024-byte chunks before decoding, so a multi-byte
				// UTF-8 character split across two chunks still decodes correctly.
				try (InputStream inputStream = httpConn.getInputStream())
				{
					while ((length = inputStream.read(b)) != -1)
					{
						baos.write(b, 0, length);
					}
				}

				String resultstr = new String(baos.toByteArray(), contenttype);

				htmldata = new WebDataContent(httpUrl,resultstr,contenttype);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return htmldata;
	}
	
	private static String getCharSet(String content)
	{
		String charset = "";
		try
		{
			final String regex = ".*charset=([^;]*).*";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(content);
			if (matcher.find())
			{
				charset = matcher.group(1);

				if (charset.charAt(0) == '"')
				{
					charset = charset.substring(1, 25);
				}

				for (int i = 0; i < charset.length(); i++)
				{
					if (charset.charAt(i) == '"')
					{
						return charset.substring(0, i);
					}
				}
				return "";
			}
		} catch (Exception e)
		{
			charset = "";
		}

		return charset;
	}
	
	
	public static String synCookies(Context context, String url, String cookies) {



		// createInstance must run before CookieSyncManager.getInstance, which throws if no
		// instance exists.
		CookieSyncManager.createInstance(context);



		CookieManager cookieManager = CookieManager.getInstance();



		cookieManager.setAcceptCookie(true);

		cookieManager.setCookie(url, cookies);



		// sync writes the in-memory cookies to persistent storage, so the cookie outlives the
		// process.
		CookieSyncManager.getInstance().sync();

		return cookieManager.getCookie(url);

	}
	
	
	
	
	
}
