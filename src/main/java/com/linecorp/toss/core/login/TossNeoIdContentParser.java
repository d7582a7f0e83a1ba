/*
 * Turns a raw NeoId server response into a NeoIdApiResponse. A null response or empty content
 * yields a CLIENT_ERROR_SERVER_RESPONSE_NULL response with an empty data map. Otherwise the JSON
 * body is flattened into string values, and its "message" and "code" fields become the response
 * message and code. The "result" field, itself JSON text, is parsed a second time into the data
 * map, with token and tokenSecret renamed to access_token and access_token_secret.
 */
package com.linecorp.toss.core.login;

import android.text.TextUtils;

import com.linecorp.toss.support.TossLog;
import com.nhn.android.neoid.connection.ResponseData;
import com.nhn.android.neoid.data.NeoIdApiResponse;
import com.nhn.android.neoid.data.NeoIdApiType;
import com.nhn.android.neoid.data.NeoIdContentParser;
import com.nhn.android.neoid.data.NeoIdDefine;
import com.nhn.android.neoid.data.NeoIdErrorCode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TossNeoIdContentParser extends NeoIdContentParser {
	private static final String TAG = "TossNeoIdContentParser";
	
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_TOKEN_SECRET = "access_token_secret";
	private static final String KEY_TOKEN_IN_RESULT = "token";
	private static final String KEY_TOKEN_SECRET_IN_RESULT = "tokenSecret";
	private static final String KEY_CODE = "code";
	private static final String KEY_RESULT = "result";
	private static final String KEY_MESSAGE = "message";

	
	@Override
	public NeoIdApiResponse parseContent(NeoIdApiType apiType, ResponseData data) throws JSONException {
		if (data == null) { 																				// 예외처리, null
			// A null response has no URL or content, so empty strings stand in for both.
			return new NeoIdApiResponse(apiType, "", "", NeoIdErrorCode.CLIENT_ERROR_SERVER_RESPONSE_NULL.getDesc(), NeoIdErrorCode.CLIENT_ERROR_SERVER_RESPONSE_NULL.getCode(),  new HashMap<String, String>());
		} else if (TextUtils.isEmpty(data.mContent)) { 														// 예외처리2. mContent가 없는 경우
			return new NeoIdApiResponse(apiType, data.mUrl, data.mContent, NeoIdErrorCode.CLIENT_ERROR_SERVER_RESPONSE_NULL.getDesc(), NeoIdErrorCode.CLIENT_ERROR_SERVER_RESPONSE_NULL.getCode(),  new HashMap<String, String>());
		} 
		

		// 응답값 문자열 파싱하여 ret에 할당.
		JSONObject jsonObj = new JSONObject(data.mContent);
		
		TossLog.d(TAG , "len :" + jsonObj.length());

		Iterator<String> it = jsonObj.keys();
		Map<String, String> ret = new HashMap<String, String>();
		while(it.hasNext()) {
			String key = it.next(); 
			String value = null;
			// The isNull guard stores JSON null as a Java null in the map instead of reading it
			// through getString; numbers and other non-string values are kept as their text.
			if (!jsonObj.isNull(key)) value = jsonObj.getString(key); 	// 값 가져와서 저장
			ret.put(key, value); 										// ret에 put

			if (NeoIdDefine.DEVELOPER_VERSION) {
				TossLog.d(TAG, "key:" + key + ",value:" + value);
			}
		}
		
		
		// result Map에 담겨진 message, code, result로 각각 할당.
		String rtnMsg = "";
		String rtnCd = "";
		String rtnValue = "";
		Map<String, String> rtnDataMap = new HashMap<String, String>();
		
		try {
			rtnMsg = ret.get(KEY_MESSAGE);
			// A key missing from the body makes get return null, so these replace the "" defaults
			// with null rather than keeping them.
			rtnCd = ret.get(KEY_CODE);
			rtnValue = ret.get(KEY_RESULT);
		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The result text must be a JSON object; anything else makes the JSONObject constructor
		// throw JSONException, which reaches the caller because this method declares it.
		if (!TextUtils.isEmpty(rtnValue)) {
			// rtn 값 다시 파싱 
			JSONObject jsonObj1 = new JSONObject(rtnValue);

			TossLog.d(TAG , "len :" + jsonObj1.length());
		
			it = jsonObj1.keys();
			while(it.hasNext()) {
				String key = it.next(); 
				String value = jsonObj1.getString(key); 
				// The match ignores case, so "TOKEN" is renamed too. Example: result
				// {"token":"a","tokenSecret":"b"} gives the data map {access_token=a,
				// access_token_secret=b}.
				if (key.equalsIgnoreCase(KEY_TOKEN_IN_RESULT)) 			// token -> access_token 으로 대체
					key = KEY_TOKEN;
				if (key.equalsIgnoreCase(KEY_TOKEN_SECRET_IN_RESULT)) 	// tokenSecret -> access_token_secret으로 대체
					key = KEY_TOKEN_SECRET;
				
				rtnDataMap.put(key, value);
			}
		}
		
		// The URL and full raw content travel with the parsed message, code and data so callers
		// can still inspect the original body.
		NeoIdApiResponse response = new NeoIdApiResponse(apiType, data.mUrl, data.mContent, rtnMsg, rtnCd, rtnDataMap);

		return response;
		
	}	
}
