/*
 * Calls a remote service at the base URL plus the method name plus ".action". It sends a fixed SDK
 * prefix and the caller's key-value pairs, either in the query string (GetData) or as a
 * form-encoded POST body (SubmitData). The caller sets the URL, then the method, then the
 * parameters, and afterwards reads issuccess, getMsgstr and getResponse from this instance.
 * Cookies from one response are kept and sent with the next request, so one instance acts as a
 * session. Each JSON body is parsed by PeldevikResponse.
 */
package com.peldevik.api;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class PeldevikClient {

	private HttpURLConnection connection;

	private PeldevikResponse Response;

	private String username;
	private String password;

	private String msgstr;

	private boolean success = false;


	private String Url;

	private String mbsn;

	private String Charsetstr;

	/**
	 * Cookie header value sent with every request; it starts empty and is replaced whenever a
	 * response carries Set-Cookie.
	 */
	private String cookie ="";

	private String Method;

	/**
	 * Parameters for the next request; setMethod empties this map, so parameters must be added
	 * after the method is chosen.
	 */
	private HashMap<String,String> RequestProperty= new HashMap<String,String>();

	private boolean connected=true;


	public PeldevikClient(){
		Response= new PeldevikResponse();
		Charsetstr = "UTF-8";
	}

	public void setRequestProperty(String pk,String pv){
		RequestProperty.put(pk,pv);
	}

	public void clearRequestProperty(){
		RequestProperty.clear();
	}

	public String getURL(){
		return Url;
	}

	public void setURL(String uRL){
		if(uRL.endsWith("/")){
			Url = uRL;
		}else{
			Url = uRL+"/";
		}

	}

	public String getMethod() {
		return Method;
	}

	public void setMethod(String method) {
		Method = method;
		clearRequestProperty();
	}



	/**
	 * Builds the urlencoded parameter string: the fixed prefix, then each pair as key=value, with
	 * "&" between pairs. Only values are encoded, always as UTF-8, and keys follow HashMap order,
	 * so pairs name="a b" and founder=71 give the prefix plus something like
	 * "name=a+b&founder=71". A null value throws NullPointerException at toString.
	 */
	private String GetContent() throws UnsupportedEncodingException{
		// every request starts with the SDK identification and auth key
		String result="AppType=peldevikSDK&API_AUTH_KEY=YOUR_API_AUTH_KEY&";
		String key;
		if(RequestProperty.size() >0){
			Set<String> set = RequestProperty.keySet();
			Iterator<String> it = set.iterator();
			while(it.hasNext()){
				if(!result.equals("AppType=peldevikSDK&API_AUTH_KEY=YOUR_API_AUTH_KEY&")){
					result=result+"&";
				}
				key=it.next();
				result=result+key+"="+URLEncoder.encode(RequestProperty.get(key).toString(),"UTF-8");
			}
		}
		return result;
	}

	public PeldevikResponse getResponse(){
		return Response;
	}

	public String getCharset() {
		return Charsetstr;
	}

	public void setCharset(String charset) {
		Charsetstr = charset;
	}


	public String getMsgstr(){
		return msgstr;
	}

	public boolean issuccess(){
		return success;
	}

	public boolean isconnected(){
		return connected;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setPassword(String password) {
		this.password = password;
	}




	/**
	 * Sends the parameters in the query string. Response is replaced first, so after a failure
	 * getResponse returns an empty response.
	 */
	private void GetURL(String Method){
		try{
			Response = new PeldevikResponse();
			URL getUrl;
			String content=GetContent();

			if(content.equals(""))
				getUrl = new URL(Url+Method+".action");
			else
				getUrl = new URL(Url+Method+".action?"+content);

			HttpURLConnection connection = (HttpURLConnection)getUrl.openConnection();
			connection.addRequestProperty("Cookie",this.cookie);
			connection.addRequestProperty("Accept-Charset", Charsetstr);
			connection.connect();

			// The body is always decoded as UTF-8; Charsetstr only goes out in the Accept-Charset
			// header.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
			// The name=value pairs of all Set-Cookie values replace the stored cookie, which is then
			// sent with the next request.
			if (connection.getHeaderFields().get("Set-Cookie")!=null){
				this.cookie="";
				for (  String  setCookie : connection.getHeaderFields().get("Set-Cookie") ){
					this.cookie += (this.cookie.equals("") ? "" : "; ") + setCookie.split(";")[0];
				} 
			}
			String line="";
			String body="";

			// The lines are joined, so a body spread over several lines is read whole.
			while ((line = reader.readLine()) != null) {
				body+=line;

			}
			// A body that does not start with "{" fails with a fixed message and never reaches the
			// JSON parser.
			if(body.startsWith("{")==false){
				success=false;
				msgstr="返回信息异常,请重新连接登录";
			}else{
				Response.setResultdata(body);
				success=true;
				msgstr=Response.getMsgstr();
			}
			reader.close();

		}catch(Exception e){
			success=false;
			// Keeps the exception message up to the first "URL", so "Server returned HTTP response
			// code: 500 for URL: ..." becomes "Server returned HTTP response code: 500 for ".
			msgstr=e.getMessage().substring(0,(e.getMessage().indexOf("URL")==-1)?e.getMessage().length():e.getMessage().indexOf("URL"));
		}

	}

	/**
	 * Sends the parameters as a POST body. success is set whenever the body is read and parsed,
	 * whatever its "success" says.
	 */
	private void PostURL(String Method){

		try{
			Response= new PeldevikResponse();

			URL serverUrl = new URL(Url+Method+".action");
			connection = (HttpURLConnection)serverUrl.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setInstanceFollowRedirects(true);
			connection.addRequestProperty("Accept-Charset", Charsetstr);
			connection.addRequestProperty("Cookie",this.cookie);

			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.addRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; zh-CN; rv:1.9.2.8) Firefox/3.6.8");

			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			String content = GetContent();
			out.writeBytes(content);
			out.flush();
			out.close();

			// Reading the header fields sends the request and waits for the response, so cookies
			// are captured before the body is read.
			if (connection.getHeaderFields().get("Set-Cookie")!=null){
				this.cookie="";
				for (  String  setCookie : connection.getHeaderFields().get("Set-Cookie") ){
					this.cookie += (this.cookie.equals("") ? "" : "; ") + setCookie.split(";")[0];
				} 
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF-8"));
			String line="";
			String body="";

			while ((line = reader.readLine()) != null) {

				body+=line;

			}
			// There is no leading "{" check here, so a body the parser rejects throws, and the
			// catch below turns that into success=false.
			Response.setResultdata(body);
			reader.close();
			success=true;
			msgstr=Response.getMsgstr();
		}catch (Exception e){
			success=false;
			msgstr=e.getMessage().substring(0,(e.getMessage().indexOf("URL")==-1)?e.getMessage().length():e.getMessage().indexOf("URL"));

		}

	}
	/**
	 * Both entry points return the success flag left by the request, which issuccess also returns
	 * afterwards.
	 */
	public boolean GetData(){
		if(connected)
			GetURL(Method);
		return success;
	}
	public boolean SubmitData(){
		if(connected)
			PostURL(Method);
		return success;

	}

	/**
	 * Example use: posts a group_create call with three parameters to the first argument's URL or
	 * a default address, then prints the raw body or the error message.
	 */
	public static void main(String[] args) throws Exception {


		PeldevikClient c=new PeldevikClient();

		c.setURL(args.length > 0 ? args[0] : "http://203.0.113.10:8066/ichat/cgi");
		System.out.print(c.getMsgstr());
		c.setMethod("group_create");
		c.setRequestProperty("summary", "通过接口生成的群信息");
		c.setRequestProperty("name", "接口测试");
		c.setRequestProperty("founder", "71");
		if(c.SubmitData()){
			System.out.print(c.getResponse().getResultString());
		} else{
			System.out.print(c.getMsgstr());
		}
	}


}
