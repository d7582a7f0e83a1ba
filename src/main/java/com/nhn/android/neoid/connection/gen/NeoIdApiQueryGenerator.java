/*
 * Builds the request URL and the header map for each NeoId API call from one list of key/value
 * entries. Each entry carries a flag that sends it either to the query string or to the headers.
 * The URL builders call getCommonParameter, which takes the non-header entries, adds the client id
 * and the device os, lang and mcc values, and hands that map to the inherited getQueryParameter;
 * the result is appended after the API's URL and a '?'. The header builders take only the
 * header-flagged entries. Calling the URL builder and the header builder of one API with the same
 * list places each entry in exactly one of the two.
 */
package com.nhn.android.neoid.connection.gen;

import android.content.Context;
import android.text.TextUtils;

import com.nhn.android.neoid.data.NeoIdApiRequestData;
import com.nhn.android.neoid.data.NeoIdApiType;
import com.nhn.android.neoid.data.NeoIdDefine;
import com.nhn.android.neoid.util.DeviceAppInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 각 NeoIdApi에 전달할 쿼리스트링/헤더를 생성하는 부분.
 */
public class NeoIdApiQueryGenerator extends CommonLoginQuery {
    private static final String TAG = NeoIdDefine.LOG_TAG + "NeoIdApiQueryGenerator";

    /**
     * Collects the entries whose header flag is false into a new map keyed by entry key. A null
     * list yields null rather than an empty map. When two entries share a key, the later one in
     * the list wins.
     */
    private Map<String, String> extractParameterMap(List<NeoIdApiRequestData> requestDataList){
        Map<String, String> paramMap = null;
        if (requestDataList == null) {
            paramMap = null;
        } else {
            paramMap = new HashMap<String, String>();
            for (NeoIdApiRequestData requestData : requestDataList) {
                 if(requestData.isPlacedInHeader()==false) {
                     paramMap.put(requestData.getKey(), requestData.getValue());
                 }
            }
        }
        return paramMap;
    }

    /**
     * Mirror of extractParameterMap for the header-flagged entries, with the same null and
     * duplicate-key behaviour, so each entry of a list lands in only one of the two maps.
     */
    private Map<String, String> extractHeaderMap(List<NeoIdApiRequestData> requestDataList){
        Map<String, String> headerMap = null;
        if (requestDataList == null) {
            headerMap = null;
        } else {
            headerMap = new HashMap<String, String>();
            for (NeoIdApiRequestData requestData : requestDataList) {
                 if(requestData.isPlacedInHeader()) {
                     headerMap.put(requestData.getKey(), requestData.getValue());
                 }
            }
        }
        return headerMap;
    }

    /**
     * Puts values in a fixed order so that later puts overwrite earlier ones: clientId first, then
     * the request entries, then os, lang and mcc. For example, a request entry keyed "clientId"
     * replaces the passed client id, while a request entry keyed "os" is itself replaced by the
     * device value.
     */
    private Map<String, String> getCommonParameter(Context context, String clientId, List<NeoIdApiRequestData> requestDataList){
        Map<String, String> paramArray = new HashMap<String, String>();
        // A null or empty client id adds no clientId key at all, rather than an empty value.
        if (!TextUtils.isEmpty(clientId)) {
            paramArray.put("clientId", clientId);
        }
        // A null request list gives a null map here, which is skipped, so the query then holds
        // only the client id and the device values.
        Map<String, String> parameterMap = extractParameterMap(requestDataList);
        if (parameterMap != null) {
            for (Map.Entry<String, String> entry : parameterMap.entrySet()) {
                paramArray.put(entry.getKey(), entry.getValue());
            }
        }
        paramArray.put("os", DeviceAppInfo.getBaseInstance().getOSString(context));
        paramArray.put("lang", DeviceAppInfo.getBaseInstance().getLocaleString(context));
        paramArray.put("mcc", DeviceAppInfo.getBaseInstance().getMccString(context));

        return paramArray;
    }

    /**
     * The five builders below differ from this one only in which NeoIdApiType URL they prefix. If
     * the chosen type's URL is empty, the result starts with '?'.
     */
    public String generateTokenLoginUrl(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> paramArray = getCommonParameter(context, clientId, requestDataList);
        return String.format("%s?%s", NeoIdApiType.TOKEN_LOGIN.getUrl(), getQueryParameter(paramArray));
    }

    public String generateCheckTokenUrl(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> paramArray = getCommonParameter(context, clientId, requestDataList);
        return String.format("%s?%s", NeoIdApiType.CHECK_TOKEN.getUrl(), getQueryParameter(paramArray));
    }

    public String generateGetProfileUrl(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> paramArray = getCommonParameter(context, clientId, requestDataList);
        return String.format("%s?%s", NeoIdApiType.GET_PROFILE.getUrl(), getQueryParameter(paramArray));
    }

    public String generateRevokeTokenUrl(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> paramArray = getCommonParameter(context, clientId, requestDataList);
        return String.format("%s?%s", NeoIdApiType.REVOKE_TOKEN.getUrl(), getQueryParameter(paramArray));
    }

    public String generateGuestLoginUrl(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> paramArray = getCommonParameter(context, clientId, requestDataList);
        return String.format("%s?%s", NeoIdApiType.GUEST_LOGIN.getUrl(), getQueryParameter(paramArray));
    }

    public String generateMapTokenToGuestUrl(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> paramArray = getCommonParameter(context, clientId, requestDataList);
        return String.format("%s?%s", NeoIdApiType.MAP_TOKEN_TO_GUEST.getUrl(), getQueryParameter(paramArray));
    }


    /**
     * Returns only the header-flagged entries. Context and clientId are not read, so unlike the
     * URL builders no client id or device values are added. The result is null for a null list and
     * an empty map when no entry is flagged.
     */
    public Map<String, String> generateTokenLoginRequestHeader(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> headerMap = extractHeaderMap(requestDataList);

        return headerMap;
    }

    public Map<String, String> generateCheckTokenRequestHeader(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> headerMap = extractHeaderMap(requestDataList);

        return headerMap;
    }

    public Map<String, String> generateRevokeTokenRequestHeader(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> headerMap = extractHeaderMap(requestDataList);

        return headerMap;
    }

    public Map<String, String> generateGetProfileRequestHeader(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> headerMap = extractHeaderMap(requestDataList);

        return headerMap;
    }


    public Map<String, String> generateGuestLoginRequestHeader(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> headerMap = extractHeaderMap(requestDataList);

        return headerMap;
    }


    /**
     * Like every header builder here, returns a map freshly built on each call, so a caller may
     * add entries to it without affecting later calls.
     */
    public Map<String, String> generateMapTokenToGuestRequestHeader(Context context, String clientId
            , List<NeoIdApiRequestData> requestDataList) {

        Map<String, String> headerMap = extractHeaderMap(requestDataList);

        return headerMap;
    }

}
