/*
 * Customizes how NeoId API requests are built. Each header generator first passes the caller's
 * extra request data through genDefaultRequestDataList, which adds a session cookie and an
 * Accept-Language header while the SDK token state is OK. Each URL generator takes the URL built
 * by the SDK and passes it through MACManager.getEncryptUrl. If that call throws, the plain URL is
 * used instead. Headers and URLs are built independently, so the added headers never reach the URL
 * methods.
 */
package com.linecorp.toss.core.login;

import android.content.Context;
import android.text.TextUtils;

import com.linecorp.toss.support.TossLog;
import com.naver.api.security.client.MACManager;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.connection.gen.NeoIdApiQueryGenerator;
import com.nhn.android.neoid.data.NeoIdApiRequestData;
import com.nhn.android.neoid.data.NeoIdTokenState;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TossNeoIdQueryGenerator extends NeoIdApiQueryGenerator {

	private static final String LOG_TAG = TossNeoIdQueryGenerator.class.getSimpleName();
	
	
	/**
	 * Appends to the caller's list in place and returns it, so passing the same list twice adds
	 * the headers twice. A list is created for a null input only in the OK state; in any other
	 * state the input, including null, is returned untouched.
	 */
	private List<NeoIdApiRequestData> genDefaultRequestDataList(List<NeoIdApiRequestData> requestDataList) {

		if (NeoIdSdkManager.getState() == NeoIdTokenState.OK) {
			String neoIdToken = NeoIdSdkManager.getToken();

			if (requestDataList == null) requestDataList = new ArrayList<NeoIdApiRequestData>();

			if (!TextUtils.isEmpty(neoIdToken)) {	
				// The token is quoted inside the NEO_SES cookie value. An empty token skips the
				// cookie, but Accept-Language is still added below.
				NeoIdApiRequestData cookieHeader = new NeoIdApiRequestData("Cookie", "NEO_SES=\"" + neoIdToken + "\"", true);
				requestDataList.add(cookieHeader);		// 헤더에 쿠키값 추가.
			}

			// 로케일과 언어도 추가.
			NeoIdApiRequestData acceptLanguageHeader = new NeoIdApiRequestData("Accept-Language", Locale.getDefault().toString(), true);
			// Locale.toString gives the underscore form, e.g. "ko_KR" for Korean in Korea, not the
			// hyphenated "ko-KR".
			requestDataList.add(acceptLanguageHeader);


		}

		return requestDataList;
	}
	
	@Override
	public Map<String,String> generateTokenLoginRequestHeader(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
		
		// Every header override follows this same pattern: enrich the request data, then let the
		// superclass build the header map from it.
		return super.generateTokenLoginRequestHeader(context, clientId, genDefaultRequestDataList(requestDataList));
	}

	@Override
	public Map<String,String> generateCheckTokenRequestHeader(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
		
		return super.generateCheckTokenRequestHeader(context, clientId, genDefaultRequestDataList(requestDataList));
	}

	@Override
	public Map<String,String> generateRevokeTokenRequestHeader(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
		return super.generateRevokeTokenRequestHeader(context, clientId, genDefaultRequestDataList(requestDataList));
	}

	@Override
	public Map<String,String> generateGetProfileRequestHeader(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {

		return super.generateGetProfileRequestHeader(context, clientId, genDefaultRequestDataList(requestDataList));
	}

	@Override
	public Map<String,String> generateGuestLoginRequestHeader(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {

		return super.generateGuestLoginRequestHeader(context, clientId, genDefaultRequestDataList(requestDataList));
	}

	@Override
	public Map<String,String> generateMapTokenToGuestRequestHeader(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {

		return super.generateMapTokenToGuestRequestHeader(context, clientId, genDefaultRequestDataList(requestDataList));
	}

	@Override
	public String generateTokenLoginUrl(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
		// The URL methods receive the caller's original requestDataList, not the enriched one, so
		// the cookie and language values appear only in headers.
		String url = super.generateTokenLoginUrl(context, clientId, requestDataList);
		return encryptUrl(url);
	}

	@Override
	public String generateCheckTokenUrl(Context context, String clientId,
			List<NeoIdApiRequestData> requestDataList) {
		String url =  super.generateCheckTokenUrl(context, clientId, requestDataList);
		return encryptUrl(url);
	}

	@Override
	public String generateGetProfileUrl(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
		String url = super.generateGetProfileUrl(context, clientId, requestDataList);
		return encryptUrl(url);
	}

	@Override
	public String generateRevokeTokenUrl(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
		String url = super.generateRevokeTokenUrl(context, clientId, requestDataList);
		return encryptUrl(url);
	}

	@Override
	public String generateGuestLoginUrl(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
		String url = super.generateGuestLoginUrl(context, clientId, requestDataList);
		return encryptUrl(url);
	}

	@Override
	public String generateMapTokenToGuestUrl(Context context, String clientId, List<NeoIdApiRequestData> requestDataList) {
		String url = super.generateMapTokenToGuestUrl(context, clientId, requestDataList);
		return encryptUrl(url);
	}
	
	/**
	 * On any exception the error is logged and the URL from the superclass is returned unchanged,
	 * so the request still goes out without the MAC processing.
	 */
	private String encryptUrl(String url) {
		try {
			url = MACManager.getEncryptUrl(url);
		} catch (Exception e) {
			TossLog.e(LOG_TAG, "HMAC Encrypt Error", e);
		}
		
		return url;
	}

}
