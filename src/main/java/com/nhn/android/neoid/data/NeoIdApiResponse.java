/*
 * Wraps the result of one NeoId API call (its type, URL, raw content, error code and description,
 * and the rtn_data map), and updates the stored access token, token type and guest ids as a side
 * effect of construction. Each of the three constructors fills the fields and then calls
 * saveReponseToPreference, which decides by API type and error code which stored values to clear
 * or overwrite. Every instance built therefore passes through that logic, even one that reports a
 * client-side error.
 */
package com.nhn.android.neoid.data;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.neoid.NeoIdSdkManager;

import java.util.HashMap;
import java.util.Map;

/**
 * API 통신 결과 정보를 정의한 객체.
 */
public class NeoIdApiResponse {
    private static final String TAG = NeoIdDefine.LOG_TAG + "NeoIdApiResponse";

    private String mContent;
    private NeoIdErrorCode mErrorCode;
    private String mErrorDescription;
    private NeoIdApiType mApiType;
    private String mUrl;
    /**
     * Starts empty so that the two constructors without response data still give a non-null map
     * from getResponse. The third constructor replaces it with the caller's map.
     */
    private Map<String, String> mRtnDataMap = new HashMap<String, String>();

    /**
     * Used when no response body was parsed. The description comes from errorCode.getDesc(), which
     * prefers a text set through setDesc, then the custom mapper's text, then the built-in one.
     */
    public NeoIdApiResponse(NeoIdApiType apiType, String url, String content, NeoIdErrorCode errorCode) {
        mApiType = apiType;
        mUrl = url;
        mContent = content;
        mErrorCode = errorCode;
        mErrorDescription = errorCode.getDesc();
        if (NeoIdDefine.DEVELOPER_VERSION) {
            Log.d(TAG, "NeoIdApiResponse no returndata, apitype:" + apiType);
            Log.d(TAG, "NeoIdApiResponse no returndata, errorCode:" + errorCode);
            Log.d(TAG, "NeoIdApiResponse no returndata, errorDescription:" + mErrorDescription);
        }
        // With a null data map, no token, token type or guest id is stored; only the clearing
        // steps can run.
        saveReponseToPreference(apiType, errorCode, null);
    }

    /**
     * Same as the constructor above, except that it keeps the given description instead of the
     * error code's.
     */
    public NeoIdApiResponse(NeoIdApiType apiType, String url, String content, NeoIdErrorCode errorCode,
            String errorDescription) {
        mApiType = apiType;
        mUrl = url;
        mContent = content;
        mErrorCode = errorCode;
        mErrorDescription = errorDescription;
        if (NeoIdDefine.DEVELOPER_VERSION) {
            Log.d(TAG, "NeoIdApiResponse no returndata with error desc, apitype:" + apiType);
            Log.d(TAG, "NeoIdApiResponse no returndata with error desc, errorCode:" + errorCode);
            Log.d(TAG, "NeoIdApiResponse no returndata with error desc, errorDescription:" + errorDescription);
        }
        saveReponseToPreference(apiType, errorCode, null);
    }

    /**
     * Used for a parsed server reply. A null or empty rtnCd gives NONE, so the success branches in
     * saveReponseToPreference run for a reply that carries no code.
     */
    public NeoIdApiResponse(NeoIdApiType apiType, String url, String content, String rtnMsg, String rtnCd,
            Map<String, String> rtnDataMap) {
        mApiType = apiType;
        mUrl = url;
        mContent = content;
        // When no mapper code is set for a value, fromString matches rtnCd case-insensitively
        // against either the numeric code or the enum name. For example, "920" and
        // "server_error_unauthorized" both give SERVER_ERROR_UNAUTHORIZED, and an unmatched code
        // gives ERROR_NO_CATAGORIZED.
        mErrorCode = NeoIdErrorCode.fromString(rtnCd);
        mErrorDescription = rtnMsg;
        mRtnDataMap = rtnDataMap;
        if (NeoIdDefine.DEVELOPER_VERSION) {
            Log.d(TAG, "NeoIdApiResponse apitype:" + apiType);
            Log.d(TAG, "NeoIdApiResponse errorCode:" + mErrorCode);
            Log.d(TAG, "NeoIdApiResponse errorDescription:" + mErrorDescription);
        }
        saveReponseToPreference(apiType, mErrorCode, mRtnDataMap);
    }

    @Override
    public String toString() {
        return "content:" + mContent;
    }

    /**
     * Runs two independent checks in order: first the unauthorized error clears the token and
     * guest ids for any API type, then one branch chosen by API type applies. For example, a
     * TOKEN_LOGIN reply with code 920 and an rtn_data token first clears everything and then
     * stores that token again.
     */
    private void saveReponseToPreference(NeoIdApiType apiType, NeoIdErrorCode errorCode, Map<String, String> retValueMap) {

        Context context = NeoIdSdkManager.getContext();
        NeoIdPreferenceManager pref = new NeoIdPreferenceManager(context);

        // 서버에서 권한 없음 에러를 반환한 경우, 보유 토큰을 삭제처리.
        if (NeoIdErrorCode.SERVER_ERROR_UNAUTHORIZED.equals(errorCode)) {
            pref.setNeoIdAccessToken("");
            pref.setGuestId("");
            pref.setGuestIdNo("");
            if (NeoIdDefine.DEVELOPER_VERSION) Log.d(TAG, "unauthorized / token deleted, "
                    + NeoIdSdkManager.getState());
        }

        // 토큰 해지(로그아웃) 처리 후, 보유 토큰 · guest id 정보 삭제.
        if (NeoIdApiType.REVOKE_TOKEN.equals(apiType)) {
            // Cleared whatever the error code is, so a failed revoke call also drops the local
            // token and guest ids.
            pref.setNeoIdAccessToken("");
            pref.setGuestId("");
            pref.setGuestIdNo("");
            if (NeoIdDefine.DEVELOPER_VERSION) Log.d(TAG, "revoke token / token deleted, " + NeoIdSdkManager.getState());
        }
        else if (NeoIdApiType.MAP_TOKEN_TO_GUEST.equals(apiType)) {
            // Error codes other than SERVER_ERROR_EXIST_USER and NONE leave the stored values
            // untouched before the token step below.
            if (NeoIdErrorCode.SERVER_ERROR_EXIST_USER.equals(errorCode)) {
                // 이미 가입된 사용자인 경우, 보유 토큰과 guest id를 함께 삭제처리함.
                pref.setNeoIdAccessToken("");
                pref.setGuestId("");
                pref.setGuestIdNo("");
                if (NeoIdDefine.DEVELOPER_VERSION) Log.d(TAG, "map token api fail(exist user)! / idno, token deleted, "
                        + NeoIdSdkManager.getState());
            } else if (NeoIdErrorCode.NONE.equals(errorCode)) { // 정상 처리 후, 기존에 사용중이던 guest id를 삭제처리.
                pref.setGuestIdNo("");
                pref.setGuestId("");
                if (NeoIdDefine.DEVELOPER_VERSION) Log.d(TAG, "map token api success! / idno deleted, "
                        + NeoIdSdkManager.getState());
            }
            if (retValueMap != null) { // map token api의 호출 응답값 중, 토큰 정보만 신규로 저장하는 과정.
                String typeType = retValueMap.get("token_type");
                String accessToken = retValueMap.get("access_token");
                // access_token이 없으면 token 값을 사용함.
                if(TextUtils.isEmpty(accessToken) ){
                	accessToken = retValueMap.get("token");
                }
                
                // Unlike the login branch, each value is written only when it is non-empty, so a
                // reply that lacks them keeps the previous token and token type.
                if(!TextUtils.isEmpty(accessToken) ) {
                    pref.setNeoIdAccessToken(accessToken);
                }
                if(!TextUtils.isEmpty(typeType) ) {
                    pref.setTokenType(typeType);
                }
            }
        }
        // 정상 로그인처리 후, guest id 정보를 삭제처리함.
        else if (NeoIdApiType.TOKEN_LOGIN.equals(apiType) || NeoIdApiType.ID_LOGIN.equals(apiType)
                || NeoIdApiType.CALL_FINISH_URL.equals(apiType)) {
            if (NeoIdErrorCode.NONE.equals(errorCode)) {
                pref.setGuestIdNo("");
                pref.setGuestId("");
                if (NeoIdDefine.DEVELOPER_VERSION) Log.d(TAG, "login success! / idno deleted, " + NeoIdSdkManager.getState());
            }
            if (retValueMap != null) { // 로그인처리 후, Access Token 정보만 신규 저장.
                String typeType = retValueMap.get("token_type");
                String accessToken = retValueMap.get("access_token");
                // access_token이 없으면 token 값을 사용함.
                if(TextUtils.isEmpty(accessToken) ){
                	accessToken = retValueMap.get("token");
                }
                
                // Written without an emptiness check: when neither access_token nor token is
                // present, the stored token becomes whatever the map returns for the absent key,
                // which is null for the parser's HashMap. The same holds for the token type.
                pref.setNeoIdAccessToken(accessToken);
                pref.setTokenType(typeType);
            }
        }
        // 게스트 로그인 인 경우, 반환된 id, idno정보 등을 저장함.
        else if (NeoIdApiType.GUEST_LOGIN.equals(apiType)) {
            // Runs whenever a data map is present, without checking the error code. Guest id, id
            // number, token and token type are all overwritten with whatever the map holds.
            if (retValueMap != null) {
                String idno = retValueMap.get("idNo");
                String id = retValueMap.get("id");
                String typeType = retValueMap.get("token_type");
                String accessToken = retValueMap.get("access_token");
                // access_token이 없으면 token 값을 사용함.
                if(TextUtils.isEmpty(accessToken) ){
                	accessToken = retValueMap.get("token");
                }
                pref.setGuestIdNo(idno);
                pref.setGuestId(id);
                pref.setNeoIdAccessToken(accessToken);
                pref.setTokenType(typeType);
            }
        }
    }

    public NeoIdErrorCode getErrorCode() {
        return mErrorCode;
    }

    public String getErrorDesc() {
        return mErrorDescription;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getContent() {
        return mContent;
    }

    /**
     * Returns the held map itself, so changes the caller makes to it show up in later calls.
     */
    public Map<String, String> getResponse() {
        return mRtnDataMap;
    }

    public NeoIdApiType getApiType() {
        return mApiType;
    }
}
