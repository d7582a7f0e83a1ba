/*
 * Provides the NeoId login API calls as static methods over CommonConnection. Each public API
 * method asks the query generator from NeoIdSdkManager for a URL and a header map built from the
 * same context, client id and request data, then hands them to the private request method. That
 * method runs the GET on the shared client and turns the ResponseData into a NeoIdApiResponse. A
 * failed transfer becomes an error code; a successful one is parsed by the content parser
 * according to the API type. requestServiceApi and its deprecated alias instead run on an isolated
 * client and return the raw ResponseData.
 */
package com.nhn.android.neoid.connection;

import android.content.Context;
import android.util.Log;

import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.connection.ResponseData.ResponseDataStat;
import com.nhn.android.neoid.data.NeoIdApiRequestData;
import com.nhn.android.neoid.data.NeoIdApiResponse;
import com.nhn.android.neoid.data.NeoIdApiType;
import com.nhn.android.neoid.data.NeoIdDefine;
import com.nhn.android.neoid.data.NeoIdErrorCode;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 *
 * NeoId API 호춣용 클래스
 *
 */
public class NeoIdLoginConnection extends CommonConnection {

	private static final String TAG = "NeoIdSDK|NeoIdLoginConnection";

    /**
     * finish url 호출
     *
     * @param context
     * @param url
     * @return
     */
    public static NeoIdApiResponse callFinishUrl(Context context, String url) {
        // Passes no extra headers, so any stored cookie and the NEO_SES token are still added by
        // CommonConnection when cookie auth is enabled.
        return request(context, NeoIdApiType.CALL_FINISH_URL, url, null);
    }

    /**
     * 로그인 처리 
     *
     * @param context
     * @param clientId
     * @param requestDataList
     * @return
     */
    public static NeoIdApiResponse tokenLogin(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
        // The URL and the headers come from the same generator with the same arguments, so both
        // describe one token-login request.
        String url = NeoIdSdkManager.getQueryGenerator().generateTokenLoginUrl(context, clientId, requestDataList);
        Map<String, String> headerList = NeoIdSdkManager.getQueryGenerator().generateTokenLoginRequestHeader(context, clientId, requestDataList);

        return request(context, NeoIdApiType.TOKEN_LOGIN, url, headerList);
    }

    /**
     * 로그인 token 값 인증
     *
     * @param context
     * @param clientId
     * @param requestDataList
     * @return
     */
    public static NeoIdApiResponse checkToken(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
        // Same URL-plus-header pattern as tokenLogin; only the generator methods and the API type
        // passed on differ.
        String url = NeoIdSdkManager.getQueryGenerator().generateCheckTokenUrl(context, clientId, requestDataList);
        Map<String, String> headerList = NeoIdSdkManager.getQueryGenerator().generateCheckTokenRequestHeader(context, clientId, requestDataList);

        return request(context, NeoIdApiType.CHECK_TOKEN, url, headerList);
    }

    /**
     * token 삭제 처리 <br />
     * 로그아웃 처리
     *
     * @param context
     * @param clientId
     * @param requestDataList
     * @return
     */
    public static NeoIdApiResponse revokeToken(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
        // The API type REVOKE_TOKEN selects how the parser reads the reply; the response is
        // returned as is.
        String url = NeoIdSdkManager.getQueryGenerator().generateRevokeTokenUrl(context, clientId, requestDataList);
        Map<String, String> headerList = NeoIdSdkManager.getQueryGenerator().generateRevokeTokenRequestHeader(context, clientId, requestDataList);

        return request(context, NeoIdApiType.REVOKE_TOKEN, url, headerList);
    }

    /**
     * 게스트 로그인
     *
     * @param context
     * @param clientId
     * @param requestDataList
     * @return
     */
    public static NeoIdApiResponse guestLogin(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
        // Guest login follows the same pattern, with its own URL, headers and API type.
        String url = NeoIdSdkManager.getQueryGenerator().generateGuestLoginUrl(context, clientId, requestDataList);
        Map<String, String> headerList = NeoIdSdkManager.getQueryGenerator().generateGuestLoginRequestHeader(context, clientId, requestDataList);

        return request(context, NeoIdApiType.GUEST_LOGIN, url, headerList);
    }

    /**
     * Token to Guest From Token
     *
     * @param context
     * @param clientId
     * @param requestDataList
     * @return
     */
    public static NeoIdApiResponse mapTokenToGuest(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
        // The token-to-guest mapping follows the same pattern, with MAP_TOKEN_TO_GUEST selecting
        // how the reply is parsed.
        String url = NeoIdSdkManager.getQueryGenerator().generateMapTokenToGuestUrl(context, clientId, requestDataList);
        Map<String, String> headerList = NeoIdSdkManager.getQueryGenerator().generateMapTokenToGuestRequestHeader(context, clientId, requestDataList);

        return request(context, NeoIdApiType.MAP_TOKEN_TO_GUEST, url, headerList);
    }

    /**
     * 복호화된 로그인 프로파일 정보 획득
     *
     * @param context
     * @param clientId
     * @param requestDataList
     * @return
     */
    public static NeoIdApiResponse getProfile(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
        // The profile call follows the same pattern, with GET_PROFILE selecting how the reply is
        // parsed.
        String url = NeoIdSdkManager.getQueryGenerator().generateGetProfileUrl(context, clientId, requestDataList);
        Map<String, String> headerList = NeoIdSdkManager.getQueryGenerator().generateGetProfileRequestHeader(context, clientId, requestDataList);

        return request(context, NeoIdApiType.GET_PROFILE, url, headerList);
    }

    /**
     * protocl 수행 하여 NeoIdApiResposne를 생성 함
     *
     * @param context
     * @param apiType
     * @param url
     * @param headerList
     * @return
     */
    private static NeoIdApiResponse request(Context context, NeoIdApiType apiType, String url, Map<String, String> headerList) {
        NeoIdApiResponse res = null;
        
        // A null user agent makes CommonConnection use the Context's agent; the shared client is
        // used, so a concurrent login call can come back as BUSY.
        ResponseData responseData = CommonConnection.request(context, url, null, headerList);
        // The stat reflects only transfer and reading, not the HTTP status. A 500 reply whose body
        // was read keeps SUCCESS and goes to the parser; the 503 and 500 checks apply only once
        // the stat already failed.
        if (!responseData.mStat.equals(ResponseDataStat.SUCCESS)) {
            // The status codes are tested before the stat, so a failed stat with status 503 or 500
            // becomes a server error rather than a connection error.
            if( responseData.mStatusCode  == HttpURLConnection.HTTP_UNAVAILABLE ) {
                res  = new NeoIdApiResponse(apiType, responseData.mUrl, responseData.mContent, NeoIdErrorCode.SERVER_ERROR_TEMPORARILY_UNAVAILABLE );

            } else if( responseData.mStatusCode  == HttpURLConnection.HTTP_INTERNAL_ERROR ) {
                res  = new NeoIdApiResponse(apiType, responseData.mUrl, responseData.mContent, NeoIdErrorCode.SERVER_ERROR_SERVER_ERROR);

            } else if (responseData.mStat.equals(ResponseDataStat.CONNECTION_TIMEOUT) || responseData.mStat.equals(ResponseDataStat.CONNECTION_FAIL) ) {
                res = new NeoIdApiResponse(apiType, responseData.mUrl, responseData.mContent, NeoIdErrorCode.CLIENT_ERROR_CONNECTION_ERROR);

            } else if (responseData.mStat.equals(ResponseDataStat.NO_PEER_CERTIFICATE)) {
                res = new NeoIdApiResponse(apiType, responseData.mUrl, responseData.mContent, NeoIdErrorCode.CLIENT_ERROR_CERTIFICATION_ERROR);

            } else {
                // Remaining stats such as BUSY, CANCEL, URL_ERROR, FAIL and EXCEPTION_FAIL all end
                // here; CANCEL and BUSY results keep status -1 and empty content.
                res = new NeoIdApiResponse(apiType, responseData.mUrl, responseData.mContent, NeoIdErrorCode.ERROR_NO_CATAGORIZED);

            }

        } else {
            try {
                // The content parser decides the result for each API type from the ResponseData.
                res = NeoIdSdkManager.getContentParser().parseContent(apiType, responseData);

            } catch (JSONException e) {
                if (NeoIdDefine.DEVELOPER_VERSION) {
                    if (responseData != null) {
						Log.d(TAG, "content:" + responseData.mContent);
					}
                }
                
                e.printStackTrace();
                // The URL and raw content are kept so the caller can see the unparsable body with
                // CLIENT_ERROR_PARSING_FAIL.
                res = new NeoIdApiResponse(apiType, responseData.mUrl, responseData.mContent, NeoIdErrorCode.CLIENT_ERROR_PARSING_FAIL);
            }

        }

        return res;
    }

    /**
     * 인증 서버로 OAuth header에 대한 유효성 검증
     * {@link #requestServiceApi(Context, String, String, Map)}를 참고 하시길 권장함.
     *
     * @param url
     * @return
     * @deprecated {@link #requestServiceApi(Context, String, String, Map)} 사용.
     */
    @Deprecated
    public static ResponseData requestWithOAuthHeader(Context context, String url, String userAgent, Map<String, String> headerList) {
    	// Delegates with the same arguments, so behaviour is identical to requestServiceApi.
    	return requestServiceApi(context,url, userAgent,headerList);
    }

    /**
     * 인증 서버로 OAuth header에 대한 유효성 검증
     *
     * @param resource 서비스의 API할당된 URL
     * @param headerList resource로 추가될 http header.
     * @param userAgent 서비스에서 제공되는 user-ageng
     * @return
     */
    public static ResponseData requestServiceApi(Context context, String resource,final String userAgent, Map<String, String> headerList) {
    	// The isolated client is created per call, so this never returns BUSY and cancel() does
    	// not shut it down. The cancel flag is shared, though, so a cancel() during this call can
    	// still yield CANCEL.
    	ResponseData responseData = CommonConnection.request(context,resource,userAgent,headerList,true);
        return responseData;
    }

}
