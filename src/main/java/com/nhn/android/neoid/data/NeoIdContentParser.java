/*
 * Turns the raw body of a NeoId API reply into a NeoIdApiResponse. parseContent reads the body as
 * a JSON object and takes rtn_msg, rtn_cd and the nested rtn_data object. It passes them to the
 * NeoIdApiResponse constructor, which also updates the stored token state. A null response or an
 * empty body is reported as CLIENT_ERROR_SERVER_RESPONSE_NULL through the same constructor.
 */
package com.nhn.android.neoid.data;

import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.neoid.connection.ResponseData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Neo Id Api 호출 시, 반환되는 응답값을 파싱처리하기 위한 부분.
 */
public class NeoIdContentParser {
    private static final String TAG = NeoIdDefine.LOG_TAG + "NeoIdContentParser";

    /**
     * Malformed JSON in the body or in rtn_data is not caught and reaches the caller as a
     * JSONException. No response object is built in that case, so the stored tokens are left
     * unchanged.
     */
    public NeoIdApiResponse parseContent(NeoIdApiType apiType, ResponseData data) throws JSONException {
        NeoIdApiResponse response = null;
        
        // The null-response error is passed as a message string and a code string rather than as
        // the enum, so fromString maps getCode() back to CLIENT_ERROR_SERVER_RESPONSE_NULL; with
        // no custom mapper that code is "3100".
        if(data == null){
            response = new NeoIdApiResponse(apiType, "", ""
                    , NeoIdErrorCode.CLIENT_ERROR_SERVER_RESPONSE_NULL.getDesc()
                    , NeoIdErrorCode.CLIENT_ERROR_SERVER_RESPONSE_NULL.getCode()
                    , new HashMap<String, String>());            
        }
        else if(TextUtils.isEmpty(data.mContent) ){
            response = new NeoIdApiResponse(apiType, data.mUrl, data.mContent
                    , NeoIdErrorCode.CLIENT_ERROR_SERVER_RESPONSE_NULL.getDesc()
                    , NeoIdErrorCode.CLIENT_ERROR_SERVER_RESPONSE_NULL.getCode()
                    , new HashMap<String, String>());
        }
        else{
            JSONObject jsonObj = new JSONObject(data.mContent);

            if (NeoIdDefine.DEVELOPER_VERSION) {
                Log.d(TAG, "len :" + jsonObj.length());
                Log.d(TAG, "str :" + jsonObj.toString());
            }
            
            Iterator<String> it = jsonObj.keys();
            Map<String, String> ret = new HashMap<String, String>();
            while (it.hasNext()) {
                String key = it.next();
                String value = null;
                // A JSON null becomes a Java null rather than the string "null". Other values,
                // including nested objects, are stored in their string form, which is how rtn_data
                // is read back below.
                if (!jsonObj.isNull(key)) {
                    value = jsonObj.getString(key);                    
                }
                ret.put(key, value);
                if (NeoIdDefine.DEVELOPER_VERSION) Log.d(TAG, "key:" + key + ",value:" + value);
            }
            String rtnMsg = "";
            String rtnCd = "";
            String rtnValue = "";
            Map<String, String> rtnDataMap = new HashMap<String, String>();
            try {
                rtnMsg = ret.get("rtn_msg");
                rtnCd = ret.get("rtn_cd");
                rtnValue = ret.get("rtn_data");
            } catch (Exception e) {
                e.printStackTrace();
            }
    
            // A missing or empty rtn_data leaves the data map empty but non-null, so
            // NeoIdApiResponse still takes its map-based branches in saveReponseToPreference.
            if (!TextUtils.isEmpty(rtnValue)) {
                JSONObject rtnDataJson = new JSONObject(rtnValue);
                if (NeoIdDefine.DEVELOPER_VERSION) {
                    Log.d(TAG, "len :" + rtnDataJson.length());
                    Log.d(TAG, "str :" + rtnDataJson.toString());
                }
                it = rtnDataJson.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = rtnDataJson.getString(key);
                    rtnDataMap.put(key, value);
                    if (NeoIdDefine.DEVELOPER_VERSION) Log.d(TAG, "key:" + key + ",value:" + value);
                }
            }
            // When rtn_cd is absent, rtnCd is null here, which NeoIdApiResponse maps to NONE, so a
            // reply without a code is treated as success.
            response = new NeoIdApiResponse(apiType, data.mUrl, data.mContent, rtnMsg, rtnCd, rtnDataMap);
        }

        return response;
    }
}
