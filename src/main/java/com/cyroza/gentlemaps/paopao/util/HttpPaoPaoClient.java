/*
 * Sends POST requests to the audio-guide server to get tokens, download voice files with resume
 * support, verify purchases, check versions, manage replies and register coupons. Nearly every
 * public call first fetches a fresh token through getToken. Its request then goes through
 * request(String, List, boolean), which URL-encodes the parameters and passes them to
 * request(String, HttpEntity, boolean). That method rewrites the host through serverUrl and
 * executes the POST. With result checking on, it accepts only a 200 whose 'result' header is
 * 'success' or 'update'. Any other outcome becomes a PaoPaoException built from the 'error'
 * header, or a plain Exception with a localized message.
 */
package com.cyroza.gentlemaps.paopao.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.util.Log;

import com.cyroza.gentlemaps.paopao.R;
import com.cyroza.gentlemaps.paopao.data.PaoPao;
import com.cyroza.gentlemaps.paopao.data.Purchase;
import com.cyroza.gentlemaps.paopao.data.ReplyItem;
import com.cyroza.gentlemaps.paopao.data.SpotItem;
import com.cyroza.gentlemaps.paopao.data.VoiceData;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpPaoPaoClient
{
	private static final String TAG = "HttpPaoPaoClient";
	
	/**
	 * Supplies localized error strings and the context needed to build VoiceData paths.
	 */
	protected Context mContext;
	/**
	 * Holds purchase receipts keyed by lower-cased product id. It also holds values keyed by the
	 * receipt text itself, which download reads as os_info.
	 */
	protected SharedPreferences mPrefs;
	
	public HttpPaoPaoClient(Context context)
	{
		this.mContext=context;
		this.mPrefs=Utils.getSharedPreference(mContext);
	}
	
	protected String getLanguage()
	{
		return Utils.getLanguage(mContext,mPrefs);
	}
	
	
	/**
	 * Posts an empty form with result checking on, so a non-'success' reply throws before the body
	 * is read. Every double quote is stripped from the body, so a JSON string such as "abc"
	 * becomes abc. Returns null when the response has no entity. Each caller fetches its own
	 * token, so each such call makes two round trips.
	 */
	protected String getToken() throws PaoPaoException, ConnectException, Exception
	{
		String token_id=null;
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		HttpResponse httpResponse=request("http://apps.audioguide-server.example:8080/audioguide/auth/token",params,true);
		
		HttpEntity entity=httpResponse.getEntity();
		if(entity!=null)
		{
			token_id=EntityUtils.toString(entity).replaceAll("\"", "");	//remove ""
			Log.d(TAG, "token_id received");
		}
		
		return token_id;
	}
	
	
	/**
	 * A null stream is ignored and a close failure is only printed, so cleanup in a finally block
	 * never replaces the exception already in flight.
	 */
	protected void closeStream(Closeable stream)
	{
		if(stream!=null)
		{
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * Builds the VoiceData from the language, the spot's category code and the spot number, then
	 * delegates to the full overload.
	 */
	public boolean download(SpotItem spotItem,Downloader.DownloadListener listener,String lang) throws PaoPaoException, ConnectException, Exception
	{
		VoiceData voiceData=new VoiceData(mContext, lang, spotItem.cate01_code,spotItem.spot_no);
		return download(spotItem,voiceData,listener,lang);
	}
	
	/**
	 * Bytes go to a temp file, and the server is told through 'range' how many bytes are already
	 * on disk. Returns true if the final file already exists or the download reaches the full
	 * length. Returns false if the download is cut short by thread interruption or by an early end
	 * of stream.
	 */
	public boolean download(SpotItem spotItem,VoiceData voiceData,Downloader.DownloadListener listener,String lang) throws PaoPaoException, ConnectException, Exception
	{
		InputStream input = null;
	    RandomAccessFile output=null;
	    
	    try
	    {
	    	File voiceFile=new File(voiceData.getVoice());
	    	
	    	if(!voiceFile.getParentFile().exists())
	    		voiceFile.getParentFile().mkdirs();
	    	
    		// An existing final file counts as finished, so it is never fetched again and its
    		// contents are not rechecked.
    		if(voiceFile.exists())
    		{
    			Log.d(TAG, voiceData.getSpotNo()+": "+"File Exist.");
    			return true;
    		}
    		else
    		{
    			File tempFile=new File(voiceData.getVoiceTempFilePath());
    			if(!tempFile.exists())
    				tempFile.createNewFile();
    			
    			// Read-write mode does not truncate, so the bytes from an earlier interrupted
    			// attempt are kept.
    			output=new RandomAccessFile(tempFile, "rw");
    			
    			// resume writing after the already downloaded part
    			long fileSize=output.length();
    			Log.d(TAG, "File Size : "+fileSize);
    			
    			// Seeking to the end makes new bytes append. For example, with 4000 bytes on disk,
    			// range=4000 is sent and writing starts at offset 4000.
    			output.seek(fileSize);
    			
    			
    			List<NameValuePair> params=new ArrayList<NameValuePair>();
    			params.add(new BasicNameValuePair("spot_no", voiceData.getSpotNo()));
    			params.add(new BasicNameValuePair("cat_no", spotItem.getCate01_code()));
    			params.add(new BasicNameValuePair("lang", lang));
    			params.add(new BasicNameValuePair("token_id", getToken()));
    			params.add(new BasicNameValuePair("range", String.valueOf(fileSize)));
    			
    			// For type OPEN, the stored receipt for the category is sent. The preference keyed
    			// by that receipt text picks os_info, defaulting to 'aos'. Other types send only
    			// os_info 'aos'.
    			if(spotItem.type.equals("OPEN"))
    			{
    				String receipt=getReceipt(spotItem.cate01_code);
	    			String os_info=mPrefs.getString(receipt, "aos");
	    			
	    			params.add(new BasicNameValuePair("receipt", receipt));
	    			params.add(new BasicNameValuePair("os_info", os_info));
    			}
    			else
    				params.add(new BasicNameValuePair("os_info", "aos"));
    			
    			
    			HttpResponse httpResponse=request("http://apps.audioguide-server.example:8080/audioguide/download/audio", params,true);
    			
    			
    			//Http ret ok, File download start
    			long lengthOfFile=fileSize+httpResponse.getEntity().getContentLength();
    			Log.d(TAG, "lengthOfFile : "+lengthOfFile);
    			
    			if(lengthOfFile<=0)
    			{
    				Log.e(TAG, "Error : lengthOfFile <= 0");
    				throw new Exception(mContext.getString(R.string.err_msg_unexpected_problem));
    			}
    			
        		byte data[] = new byte[PaoPao.DOWN_BUFFER_SIZE];
        		
        		input = new BufferedInputStream(httpResponse.getEntity().getContent(),PaoPao.DOWN_BUFFER_SIZE);
    			
        		// The read loop is skipped when the file is already full length. It also stops
        		// when the thread is interrupted.
        		if(fileSize<lengthOfFile)
        		{
    				while (!Thread.currentThread().isInterrupted()) 
    				{
    					int count = input.read(data);
    					if(count == -1)
    						break;
    				
    					output.write(data, 0, count);
    					fileSize += count;
    				}
        		}
        		// an interrupted or short download stays in the temp file, to be resumed
        		if(fileSize<lengthOfFile)
        			return false;
        			
				voiceFile=new File(voiceData.getVoice());
				// The rename runs only after the full length has been written.
				tempFile.renameTo(voiceFile);
        		
			}
    	}
    	finally{
        	// Both streams are closed on every exit path, including the early return for an
        	// existing file and any thrown exception.
        	closeStream(input);
        	closeStream(output);
        }
	    return true;
	}
	
	
	/**
	 * 구매 유효성 검증
	 */
	public boolean verifyPurchase(Purchase purchase,String status) throws PaoPaoException, ConnectException, Exception
	{
		// Sends the purchase's original JSON, its signature and the given status for the category
		// derived from the product id. A rejection surfaces as an exception from request, so the
		// method returns true whenever it returns at all.
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("cat_no", getServerCat_no(purchase.getProductId())));//-1:전체구매
		params.add(new BasicNameValuePair("token_id", getToken()));
		params.add(new BasicNameValuePair("os_info", "aos"));
    	params.add(new BasicNameValuePair("receipt", purchase.getOriginalJson()));
    	params.add(new BasicNameValuePair("receiptEncodeData", purchase.getSignature()));
    	params.add(new BasicNameValuePair("status", status));
    	
    	request("http://apps.audioguide-server.example:8080/audioguide/purchase/audio",params,true);

		return true;
	}

	
	/**
	 * Version Control
	 */
	public HttpResponse versionCheck(String db_version) throws PaoPaoException, ConnectException, Exception
	{
		// Returns the whole response only when the 'result' header is 'update', so the caller can
		// read the new data from it. A 'success' result yields null. request has already rejected
		// any other result, so the header is present here.
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("ver", db_version));
		params.add(new BasicNameValuePair("token_id", getToken()));
		HttpResponse httpResponse=request("http://apps.audioguide-server.example:8080/audioguide/managent/version",params,true);
		
		String result=httpResponse.getFirstHeader("result").getValue();
		Log.d(TAG, "versionCheck:"+result+":"+result.equals("update"));
		
		return result.equals("update")?httpResponse:null;
	}

	
	/**
	 * Returns an empty list, never null, when the response has no entity.
	 */
	public ArrayList<ReplyItem> replyList(String spot_no) throws PaoPaoException, ConnectException, Exception
	{
		ArrayList<ReplyItem> list=new ArrayList<ReplyItem>();
		
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("spot_no", spot_no));
		params.add(new BasicNameValuePair("lang", getLanguage()));
    	
		HttpResponse httpResponse=request("http://apps.audioguide-server.example:8080/audioguide/reply/list",params,true);

		HttpEntity entity=httpResponse.getEntity();
		if(entity!=null)
		{
    		// Html.fromHtml decodes HTML entities in the body before JSON parsing. Every key read
    		// below must be present, or getString throws and no list is returned.
    		JSONArray jsonArr=new JSONArray(Html.fromHtml(EntityUtils.toString(entity)).toString());
    		
    		for(int i=0,len=jsonArr.length();i<len;i++)
    		{
    			JSONObject json=jsonArr.getJSONObject(i);
    			ReplyItem replyItem=new ReplyItem();
    			replyItem.reply_no=json.getString("reply_no");
    			replyItem.spot_no=json.getString("spot_no");
    			replyItem.user_id=json.getString("user_id");
    			replyItem.lang=json.getString("lang");
    			replyItem.os_info=json.getString("os_info");
    			replyItem.datetime=json.getString("datetime");
    			replyItem.userimg_link=json.getString("userimg_link");
    			replyItem.sns_type=json.getString("sns_type");
    			
    			Log.d(TAG,replyItem.toString());
    			list.add(replyItem);
    		}
		}
		
		return list;
	}

	public HttpResponse downloadReply(String reply_no) throws PaoPaoException, ConnectException, Exception
	{
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("reply_no", reply_no));
    	
		// Result checking is on, so the caller gets the raw response for streaming only after the
		// 'result' header has passed. The reply number is sent both in the URL path and as a form
		// field.
		return request("http://apps.audioguide-server.example:8080/audioguide/reply/download/"+reply_no,params,true);
	}

	/**
	 * 댓글 업로드
	 */
	public String uploadReply(String spot_no,String filepath,String[] snsInfo) throws PaoPaoException, ConnectException, Exception
	{
		// snsInfo must hold at least three entries in the order sns type, user id, image link, or
		// indexing throws. The recording at filepath is attached as 'record_file'.
		MultipartEntityBuilder builder=MultipartEntityBuilder.create();
		builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
		
		builder.addTextBody("spot_no", spot_no);
		builder.addTextBody("lang", getLanguage());
		builder.addTextBody("os_info", "aos");
		builder.addTextBody("token_id", getToken());
		builder.addTextBody("sns_type",snsInfo[0]);
		builder.addTextBody("user_id",snsInfo[1]);
		builder.addTextBody("userimg_link",snsInfo[2]);
		builder.addPart("record_file", new FileBody(new File(filepath)));
		
		// Calls the entity overload directly, so the parameter-name logging of the form overload
		// is skipped for this upload.
		HttpResponse httpResponse=request("http://apps.audioguide-server.example:8080/audioguide/reply/save",builder.build(),true);
		
		String reply_no=null;
		HttpEntity entity=httpResponse.getEntity();
		if(entity!=null)
		{
			JSONObject json=new JSONObject(Html.fromHtml(EntityUtils.toString(entity)).toString());
			reply_no=json.getString("reply_no");
		}
		
		// Null when the response had no entity; otherwise the 'reply_no' from the JSON body, which
		// must be present or getString throws.
		return reply_no;
	}
	
	public void deleteReply(String spot_no,String reply_no,String[] snsInfo) throws PaoPaoException, ConnectException, Exception
	{
		// Only the first two snsInfo entries are used. Success is signalled only by the absence of
		// an exception.
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token_id", getToken()));
		params.add(new BasicNameValuePair("lang", getLanguage()));
		params.add(new BasicNameValuePair("os_info", "aos"));
		params.add(new BasicNameValuePair("spot_no", spot_no));//spot_no
		params.add(new BasicNameValuePair("reply_no", reply_no));//REPLY INDEX no
		params.add(new BasicNameValuePair("sns_type", snsInfo[0]));
		params.add(new BasicNameValuePair("user_id", snsInfo[1]));
		
		request("http://apps.audioguide-server.example:8080/audioguide/reply/delete",params,true);
	}
	
	/**
	 * 쿠폰등록
	 */
	public String[] registCoupon(String c_key) throws PaoPaoException, ConnectException, Exception
	{
		// Sends the coupon key together with the device id. Returns {cat_no, device_id} from the
		// JSON body, or null when there is no entity.
		List<NameValuePair> params=new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("token_id", getToken()));
		params.add(new BasicNameValuePair("os_info", "aos"));
		params.add(new BasicNameValuePair("device_id", Utils.getDeviceId(mContext)));
		params.add(new BasicNameValuePair("c_key", c_key));
		
		HttpResponse httpResponse=request("http://apps.audioguide-server.example:8080/audioguide/register/coupon",params,true);
		
		String[] result=null;
		HttpEntity entity=httpResponse.getEntity();
		if(entity!=null)
		{
			JSONObject json=new JSONObject(Html.fromHtml(EntityUtils.toString(entity)).toString());

			Log.d(TAG, "registCoupon::"+json);
			
			// json->Result ret목록 [cat_no, device_id]
			result=new String[]{json.getString("cat_no"),json.getString("device_id")};
		}
		
		return result;
	}
	
	
	protected HttpResponse request(String host,List<NameValuePair> params,boolean bCheckResult) throws PaoPaoException, ConnectException, Exception
	{
		try {
			Log.d(TAG, "host :: "+host);
			// only parameter names are logged, values may hold tokens and receipts
			List<String> paramNames=new ArrayList<String>();
			for(NameValuePair param:params)
				paramNames.add(param.getName());
			// Only parameter names are logged, while the values are sent UTF-8 form-encoded. An
			// unknown host or a connect timeout is turned into the localized no-connection
			// message. Everything else propagates unchanged.
			Log.d(TAG, "params :: "+paramNames);
			return request(host,new UrlEncodedFormEntity(params,"UTF-8"),bCheckResult);
		} catch (UnknownHostException e) {
			throw new Exception(mContext.getString(R.string.wor_msg_no_internet_connection));
		} catch (ConnectTimeoutException e) {
			throw new Exception(mContext.getString(R.string.wor_msg_no_internet_connection));
		} catch (ConnectException e) {
			throw e;
		} catch (Exception e) {
			throw e;
		}
	}
	
	protected HttpResponse request(String host,HttpEntity entity,boolean bCheckResult) throws PaoPaoException, ConnectException, Exception
	{
		try {
			Log.d(TAG, "host :: "+host);
			Log.d(TAG, "entity :: "+entity);
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, PaoPao.CONNECTION_TIMEOUT_MILLISECONDS);
			HttpConnectionParams.setSoTimeout(params, PaoPao.CONNECTION_TIMEOUT_MILLISECONDS);
			// A fresh client is built on every call, with connect and read timeouts both set to
			// PaoPao.CONNECTION_TIMEOUT_MILLISECONDS, so no connection state is shared between
			// calls.
			HttpClient httpClient = new DefaultHttpClient(params);
			
			HttpPost httpPost = new HttpPost(serverUrl(host));
			httpPost.setHeader("User-Agent", "mobile");
			if(entity!=null)
				httpPost.setEntity(entity);
	        
	        
	        HttpResponse httpResponse=httpClient.execute(httpPost);
	 	        
	        String result = null;
	        String error = null;
	        
	        Log.d(TAG, "response status code :: "+httpResponse.getStatusLine().getStatusCode());
			// Any status other than 200 throws the generic unexpected-problem message before the
			// headers are inspected.
			if(httpResponse.getStatusLine().getStatusCode()==200)
			{
				if(bCheckResult)
				{
					// Header names match case-insensitively. When a header repeats, its last value
					// wins.
					Header[] headers=httpResponse.getAllHeaders();
		 			
					// GET ret "result"
					for(Header header:headers)
					{
			 			if(header.getName().equalsIgnoreCase("result"))
			 			{
			 				result=header.getValue();
			 			}
			 			else if(header.getName().equalsIgnoreCase("error"))
			 			{
			 				error=header.getValue();
			 			}
					}
					
					Log.d(TAG, "result :: "+result+", error :: "+error);

					// Only 'success' and 'update' pass, and 'update' passes so that versionCheck
					// can see it. A missing 'result' header fails like any other value.
					if((result!=null&&result.equals("success"))||(result!=null&&result.equals("update")))
					{
						// success GET
					}
					else
					{
						//Throw Exception
						if(error!=null)
						{
							// The server's error name goes to PaoPaoException, which looks up a
							// string resource of that name.
							throw new PaoPaoException(mContext,error);
						}
						else
							throw new Exception(mContext.getString(R.string.err_msg_unexpected_problem));
					}
				}
				
				return httpResponse;
			}
			else
				throw new Exception(mContext.getString(R.string.err_msg_unexpected_problem));
		}
		catch (UnknownHostException e) {
			// Unknown host, connect timeout, read timeout and socket errors all become the same
			// localized no-connection message. ConnectException and every other exception,
			// including PaoPaoException, pass through untouched.
			throw new Exception(mContext.getString(R.string.wor_msg_no_internet_connection));
		} catch (ConnectTimeoutException e) {
			throw new Exception(mContext.getString(R.string.wor_msg_no_internet_connection));
		} catch (ConnectException e) {
			throw e;
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			throw new Exception(mContext.getString(R.string.wor_msg_no_internet_connection));
		} catch (SocketException e) {
			e.printStackTrace();
			throw new Exception(mContext.getString(R.string.wor_msg_no_internet_connection));
		}catch (Exception e) {
			throw e;
		}
	}
	

	/**
	 * The system property "paopao.server" (e.g. http://127.0.0.1:PORT/audioguide) replaces the
	 * address before "/audioguide"; without it the code's address is used.
	 */
	private static String serverUrl(String url)
	{
		String base=System.getProperty("paopao.server");
		int path=url.indexOf("/audioguide/");
		return base==null||path<0?url:base+url.substring(path+"/audioguide".length());
	}

	protected String getServerCat_no(final String productId) 
	{
		// 'paopao_item_all' maps to "-1". Any other id keeps the text from its first 'co' and
		// upper-cases it, so paopao_item_co01 gives CO01. An id without 'co' makes indexOf return
		// -1, and substring then throws.
		return productId.equals("paopao_item_all")?
				"-1":
				productId.substring(productId.indexOf("co")).toUpperCase(); // co01 => CO01 Format
	}
	
	public String getReceipt(String cate01_code)
	{
		String key="";
		// An all-items purchase takes precedence: if 'paopao_item_all' is stored, its receipt is
		// returned even when a category receipt also exists.
		if(mPrefs.contains("paopao_item_all"))
			key="paopao_item_all";
		else
			key="paopao_item_"+cate01_code;
		
		// Lower-casing lets category code CO01 find paopao_item_co01. A missing key falls back to
		// the default passed to getString.
		key=key.toLowerCase();
		return mPrefs.getString(key, "");
	}
}
