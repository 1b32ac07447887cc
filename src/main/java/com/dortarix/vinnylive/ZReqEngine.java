/*
 * Wraps the HTTP calls a webinar client makes to start, stop and watch a session and to look up
 * HLS playback addresses, and holds a socket.io connection helper. Every request method checks its
 * arguments, sends a URL-encoded form POST off the calling thread and parses the JSON reply. The
 * reply's "code" decides the outcome: OnSuccess of the caller's ReqCallback receives a payload
 * string, and OnFail receives the server's msg or an exception message. start, stop and watch sign
 * their forms with an MD5 over the sorted name/value pairs; the two HLS lookups send unsigned
 * forms. The methods share no state, so calls can overlap freely.
 */
package com.dortarix.vinnylive;

import android.text.TextUtils;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZReqEngine {

	/**
	 * These three endpoints take signed forms; the two HLS lookup URLs below take unsigned ones.
	 */
	private static final String start_url = "http://api.example/sdk/v1/webinar/start";
	private static final String stop_url = "http://api.example/sdk/v1/webinar/stop";
	private static final String watch_url = "http://api.example/sdk/v1/webinar/watch";
	
	private static final String watch_direct_hls_url = "http://config.example/config/watch-server";
	private static final String watch_playback_hls_url = "http://hls.example/api/hlsvod";
	
	/**
	 * Posts a signed "start" request and hands the reply's "data" object, serialized back to a
	 * JSON string, to OnSuccess.
	 */
	public static void start(final String id,final String app_key,final String app_secret_key,final String access_token, final ReqCallback callback){
		// Rejected input returns at once without touching the callback, so a caller waiting on
		// OnSuccess or OnFail would wait forever.
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(app_key) || TextUtils.isEmpty(app_key)){
			return;
		}
		// A new thread is started per call, and both callbacks fire on it, never on the caller's
		// thread.
		Thread thread = new Thread(){
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
	                HttpPost post = new HttpPost(start_url);
	                
	                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	                nvps.add(new BasicNameValuePair("id",id));
	                nvps.add(new BasicNameValuePair("app_key",app_key));
	                nvps.add(new BasicNameValuePair("access_token",access_token));
	                nvps.add(new BasicNameValuePair("app_secret_key",app_secret_key));
	                nvps.add(new BasicNameValuePair("api_name","start"));
	                
	                // sign = MD5 of the parameters concatenated as name+value in name order
	                String param = "access_token"+access_token+"api_name"+"start"+"app_key"+app_key+"app_secret_key"+app_secret_key+"id"+id;
	                // With access_token "t", app_key "k", app_secret_key "s" and id "7", the
	                // hashed text is "access_tokentapi_namestartapp_keykapp_secret_keysid7". A
	                // null value is concatenated as the text "null".
	                param = Md5Encode.getMD5(param);
	                nvps.add(new BasicNameValuePair("sign",param));
	                
	                post.setEntity(new UrlEncodedFormEntity(nvps));
	                
	                HttpResponse response = httpclient.execute(post);  
	                HttpEntity entity = response.getEntity();  
	                // With no entity in the response, neither callback is called.
	                if (entity!= null) {  
	                    InputStream instreams = entity.getContent();  
	                    String responseBody = convertStreamToString(instreams);
	                    JSONObject result = new JSONObject(responseBody);
		        		String msg = result.getString("msg");	
		        		String code = result.getString("code");
		        		// The code is compared as text against "200"; any other code forwards the
		        		// server's msg to OnFail.
		        		if (code.equals("200")){
		        			JSONObject dataobj = result.getJSONObject("data");
		        			callback.OnSuccess(dataobj.toString());
		        		}else {
		        			callback.OnFail(msg);
		        		}
	                }  
	            }catch (Exception e) {  
	            	// This catches network errors, malformed JSON, missing keys and exceptions
	            	// thrown by OnSuccess itself, so OnFail can follow an OnSuccess. The message
	            	// passed may be null.
	            	callback.OnFail(e.getMessage());
	                e.printStackTrace();  
	            }  
			};
		};thread.start();
	}
	
	/**
	 * Sends the same signed start form as start, but through OkHttp's asynchronous enqueue instead
	 * of a hand-made thread. A fresh client is built per call, and the callbacks run on OkHttp's
	 * worker thread.
	 */
	public static void start2(final String id,final String app_key,final String app_secret_key,final String access_token, final ReqCallback callback){
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(app_key) || TextUtils.isEmpty(app_key)){
			return;
		}
		OkHttpClient mOkHttpClient;
		mOkHttpClient = new OkHttpClient();
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("id",id);
		builder.add("app_key",app_key);
		builder.add("access_token",access_token);
		builder.add("app_secret_key",app_secret_key);
		builder.add("api_name","start");
		
		String param = "access_token"+access_token+"api_name"+"start"+"app_key"+app_key+"app_secret_key"+app_secret_key+"id"+id;
		param = Md5Encode.getMD5(param);
        builder.add("sign",param);
        
        Request request = new Request.Builder().url(start_url).post(builder.build()) .build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {
			
			@Override
			public void onResponse(Response response) throws IOException {
				 try {
					String resultStr = response.body().string();
					JSONObject result = new JSONObject(resultStr);
					String msg = result.getString("msg");	
	        		String code = result.getString("code");
	        		if (code.equals("200")){
	        			JSONObject dataobj = result.getJSONObject("data");
	        			callback.OnSuccess(dataobj.toString());
	        		}else {
	        			callback.OnFail(msg);
	        		}
				} catch (JSONException e) {
					callback.OnFail(e.getMessage());
					e.printStackTrace();
				}  
			}
			
			@Override
			public void onFailure(Request request, IOException exception) {
				callback.OnFail(exception.getMessage());
			}
		});
	}
	
	/**
	 * Same signing and flow as start, with api_name "stop" inside both the form and the signature.
	 */
	public static void stop(final String id,final String app_key,final String app_secret_key,final String access_token, final ReqCallback callback){
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(app_key) || TextUtils.isEmpty(app_key)){
			return;
		}
		Thread thread = new Thread(){
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
	                HttpPost post = new HttpPost(stop_url);
	                
	                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	                nvps.add(new BasicNameValuePair("id",id));
	                nvps.add(new BasicNameValuePair("app_key",app_key));
	                nvps.add(new BasicNameValuePair("access_token",access_token));
	                nvps.add(new BasicNameValuePair("app_secret_key",app_secret_key));
	                nvps.add(new BasicNameValuePair("api_name","stop"));
	                
	                String param = "access_token"+access_token+"api_name"+"stop"+"app_key"+app_key+"app_secret_key"+app_secret_key+"id"+id;
	                param = Md5Encode.getMD5(param);
	                nvps.add(new BasicNameValuePair("sign",param));
	                
	                post.setEntity(new UrlEncodedFormEntity(nvps));
	                
	                HttpResponse response = httpclient.execute(post);  
	                HttpEntity entity = response.getEntity();  
	                if (entity!= null) {  
	                    InputStream instreams = entity.getContent();  
	                    String responseBody = convertStreamToString(instreams);
	                    JSONObject result = new JSONObject(responseBody);
		        		String msg = result.getString("msg");	
		        		String code = result.getString("code");
		        		if (code.equals("200")){
		        			// Unlike start, success passes the server's msg rather than a data
		        			// object.
		        			callback.OnSuccess(msg);
		        		}else {
		        			callback.OnFail(msg);
		        		}
	                }  
	            }catch (Exception e) {  
	            	callback.OnFail(e.getMessage());
	                e.printStackTrace();  
	            }  
			};
		};thread.start();
	}
	
	/**
	 * Posts a signed "watch" request carrying the viewer's name, email and pass, and returns the
	 * reply's data object as a JSON string.
	 */
	public static void watch(final String id,final String app_key,final String app_secret_key,final String name,final String email,final String pass, final ReqCallback callback){
		if(TextUtils.isEmpty(id) || TextUtils.isEmpty(app_key) || TextUtils.isEmpty(app_key)){
			return;
		}
		Thread thread = new Thread(){
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
	                HttpPost post = new HttpPost(watch_url);
	                
	                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	                nvps.add(new BasicNameValuePair("id",id));
	                nvps.add(new BasicNameValuePair("app_key",app_key));
	                nvps.add(new BasicNameValuePair("app_secret_key",app_secret_key));
	                nvps.add(new BasicNameValuePair("name",name));
	                nvps.add(new BasicNameValuePair("email",email));
	                nvps.add(new BasicNameValuePair("pass",pass));
	                nvps.add(new BasicNameValuePair("api_name","watch"));
	                
	                // The pairs are again in name order (api_name, app_key, app_secret_key, email,
	                // id, name, pass). This form has no access_token, so it has no part in the
	                // signature.
	                String param = "api_name"+"watch"+"app_key"+app_key+"app_secret_key"+app_secret_key+"email"+email+"id"+id+"name"+name+"pass"+pass;
	                param = Md5Encode.getMD5(param);
	                nvps.add(new BasicNameValuePair("sign",param));
	                
	                post.setEntity(new UrlEncodedFormEntity(nvps));
	                
	                HttpResponse response = httpclient.execute(post);  
	                HttpEntity entity = response.getEntity();  
	                if (entity!= null) {  
	                    InputStream instreams = entity.getContent();  
	                    String responseBody = convertStreamToString(instreams);
	                    JSONObject result = new JSONObject(responseBody);
		        		String msg = result.getString("msg");	
		        		String code = result.getString("code");
		        		if (code.equals("200")){
		        			JSONObject dataobj = result.getJSONObject("data");
		        			callback.OnSuccess(dataobj.toString());
		        		}else {
		        			callback.OnFail(msg);
		        		}
	                }  
	            }catch (Exception e) {  
	            	callback.OnFail(e.getMessage());
	                e.printStackTrace();  
	            } 
			};
		};thread.start();
	}
	
	/**
	 * Reads the whole stream as text using the platform default charset and always closes the
	 * stream, even when reading fails.
	 */
	public static String convertStreamToString(InputStream is) {   
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));  
        StringBuilder sb = new StringBuilder();  
        String line = null;  
        try {  
            // readLine drops the line terminator, so each line gets "\n" back. For example,
            // "a\r\nb" becomes "a\nb\n".
            while ((line = reader.readLine()) != null) {  
                sb.append(line + "\n");  
            }  
        } catch (IOException e) {  
            e.printStackTrace();  
        } finally{
	        try {  
	            is.close();  
	        } catch (IOException e) {  
	            e.printStackTrace();  
	        }
        }   
        return sb.toString();  
    }  
	
	/**
	 * A non-static inner class, so it can only be constructed through an existing ZReqEngine
	 * instance. It manages one socket.io connection authenticated by a token.
	 */
	public class Attend{
		private String server;
		private String token;
		private Socket mSocket;
		public Attend(String server,String token){
			this.server = server;
			this.token = token;
		}
		
		public void attend(){
			// Silently does nothing when either the server or the token is empty.
			if(TextUtils.isEmpty(server) || TextUtils.isEmpty(token)) return;
			try {
				IO.Options options=new IO.Options();
				// The token travels in the connection query string. Websocket is tried before
				// polling.
				options.query="token="+this.token;
				options.transports=new String[]{ "websocket","polling"};
				// forceNew gives this socket its own manager rather than sharing one with other
				// sockets to the same server.
				options.forceNew=true;
				mSocket = IO.socket(this.server,options);
			} catch (URISyntaxException e) {
				e.printStackTrace();
				return;
			};
			mSocket.connect();
        }
		
		/**
		 * Clears mSocket after disconnecting, so repeated calls are harmless and a later attend
		 * starts from scratch.
		 */
		public void disAttend(){
			if(mSocket != null){
				mSocket.disconnect();
				mSocket = null;
			}
		}
		
        private Emitter.Listener onLogin = new Emitter.Listener() {

			@Override
			public void call(Object... arg0) {
				String data = (String)arg0[0];
			}
        };
	}
	/**
	 * Looks up the live HLS address for a room. The unsigned form carries only the room id, and
	 * the result is data.videourl.hls.
	 */
	public static void getDirectUrl(final String roomid, final ReqCallback callback){
		if(TextUtils.isEmpty(roomid)){
			return;
		}
		Thread thread = new Thread(){
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
	                HttpPost post = new HttpPost(watch_direct_hls_url);

	                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	                nvps.add(new BasicNameValuePair("id",roomid));
	                
	                post.setEntity(new UrlEncodedFormEntity(nvps));
	                
	                HttpResponse response = httpclient.execute(post);  
	                HttpEntity entity = response.getEntity();  
	                if (entity!= null) {  
	                    InputStream instreams = entity.getContent();  
	                    String responseBody = convertStreamToString(instreams);
	                    JSONObject result = new JSONObject(responseBody);
		        		String msg = result.getString("msg");	
		        		String code = result.getString("code");
		        		if (code.equals("200")){
		        			JSONObject dataobj = result.getJSONObject("data");
		        			JSONObject urlobj = dataobj.getJSONObject("videourl");
		        			// optString does not throw when "hls" is absent, so OnSuccess can
		        			// still run in that case.
		        			String hlsurl = urlobj.optString("hls");
		        			callback.OnSuccess(hlsurl);
		        		}else {
		        			callback.OnFail(msg);
		        		}
	                }  
	            }catch (Exception e) {  
	            	callback.OnFail(e.getMessage());
	                e.printStackTrace();  
	            }  
			};
		};thread.start();
	}
	
	/**
	 * Looks up a recorded-playback address for a room, using the "appvod" method on the HLS
	 * server.
	 */
	public static void getVideoUrl(final String roomid, final ReqCallback callback){
		if(TextUtils.isEmpty(roomid)){
			return;
		}
		Thread thread = new Thread(){
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
	                HttpPost post = new HttpPost(watch_playback_hls_url);
	                
	                List<NameValuePair> nvps = new ArrayList<NameValuePair>();
	                nvps.add(new BasicNameValuePair("method","appvod"));
	                nvps.add(new BasicNameValuePair("roomid",roomid));
	                
	                post.setEntity(new UrlEncodedFormEntity(nvps));
	                
	                HttpResponse response = httpclient.execute(post);  
	                HttpEntity entity = response.getEntity();  
	                if (entity!= null) {  
	                    InputStream instreams = entity.getContent();  
	                    String responseBody = convertStreamToString(instreams);
	                    JSONObject result = new JSONObject(responseBody);
		        		String msg = result.getString("msg");	
		        		String code = result.getString("code");
		        		// This server signals success with code "0", not "200" as in the other
		        		// requests.
		        		if (code.equals("0")){
		        			JSONArray dataArray = result.getJSONArray("data");
		        			// Only the first entry's url is used. An empty data array throws, and
		        			// the catch below reports it through OnFail.
		        			String url = dataArray.getJSONObject(0).getString("url");
		        			callback.OnSuccess(url);
		        		}else {
		        			callback.OnFail(msg);
		        		}
	                }  
	            }catch (Exception e) {  
	            	e.printStackTrace();
	            	callback.OnFail(e.getMessage());
	            }  
			};
		};thread.start();
	};
	
	/**
	 * Receives request outcomes on a background thread. Implementations must switch threads
	 * themselves before touching UI.
	 */
	public static interface ReqCallback {
		void OnSuccess(String message);

		void OnFail(String message);
	}

}
