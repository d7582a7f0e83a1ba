/*
 * Performs HTTP GET requests to the authentication server and wraps each outcome in a
 * ResponseData. The two shorter request overloads funnel into the five-argument one. That method
 * either builds a private client or claims the shared static mHttpClient under a class lock, and
 * returns BUSY if another shared request already holds it. It then assembles headers from the
 * caller's map, stored cookies and the NEO_SES token, runs the GET, copies the response and its
 * cookies into ResponseData, and shuts the client down. The static mCancel flag, set by cancel(),
 * is checked last and turns the result into CANCEL; otherwise the response cookies are stored.
 */
package com.nhn.android.neoid.connection;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.connection.ResponseData.ResponseDataStat;
import com.nhn.android.neoid.data.NeoIdDefine;
import com.nhn.android.neoid.util.CookieUtil;
import com.nhn.android.neoid.util.DeviceAppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 인증 서버와 HTTP 통신을 하는 공용 클래스
 *
 */
public class CommonConnection {

    private static final String TAG = "NeoIdSDK|CommonConnection";
    /**
     * Shared client, non-null only while a non-isolated request is running; its presence is what
     * isBusy() reports and what makes other shared requests return BUSY.
     */
    protected static DefaultHttpClient mHttpClient = null;

    /**
     * Set by cancel() and cleared when each request claims a client; read at the very end of
     * request() for both shared and isolated clients.
     */
    protected static boolean mCancel;

    /**
     * 단순 request
     *
     * @param context
     * @param strRequestUrl
     * @param cookie
     * @param userAgent
     * @return
     * @see #request(Context, String, String, Map, boolean)
     */
    public static ResponseData request(Context context, String strRequestUrl, String cookie, String userAgent) {

        // The Cookie header is added only for a non-empty cookie, so a null or "" cookie leaves
        // the map empty and lets the stored-cookie lookup apply later.
        Map<String, String> headerList = new HashMap<String, String>();
        if(cookie != null && cookie.length() > 0)
            headerList.put("Cookie", cookie);

        // The cookie string travels inside headerList, so the user agent lands in the fourth
        // parameter of the map overload.
        return request(context,strRequestUrl,userAgent,headerList);
    }

    /**
     * 단순 request
     *
     * @param context
     * @param strRequestUrlString
     * @param userAgent
     * @param headerList
     * @return
     * @see #request(Context, String, String, Map, boolean)
     */
    public static ResponseData request(Context context, String strRequestUrlString, String userAgent, Map<String, String> headerList ) {
    	// Uses the shared client, so a second call while one is in flight gets BUSY instead of
    	// waiting.
    	return request(context, strRequestUrlString, userAgent, headerList, false);
	}

    /**
     * HTTP GET method 통신 수행
     *
     * @param context
     * @param strRequestUrl
     * @param userAgent
     * @return ResponseData
     */
    public static ResponseData request(Context context, String strRequestUrl, final String userAgent, final Map<String, String> headerList ,boolean isolateHttpClient) {

        HttpResponse httpResponse = null;
        ResponseData res = new ResponseData(strRequestUrl);
        List<String> postCookies = new ArrayList<String>();
        DefaultHttpClient httpClient = null;
        // Claiming mHttpClient under the class lock makes check-and-set atomic: of two concurrent
        // shared calls, only the first creates a client and the second sees it non-null.
        synchronized(CommonConnection.class) {
        	// Isolated calls skip the busy check entirely and always get a new client of their
        	// own, so they can run alongside a shared request.
        	if( isolateHttpClient || mHttpClient == null ) {

        		if (NeoIdDefine.DEVELOPER_VERSION) {
        			Log.d(TAG, "request url : " + strRequestUrl);
        		}

        		// A null or empty URL returns URL_ERROR before any client is created, so there is
        		// nothing to shut down.
        		if (strRequestUrl != null && strRequestUrl.length() > 0) {
        			if(isolateHttpClient) {
        				if (userAgent != null && userAgent.length() > 0) {
        					httpClient = getDefaultHttpClient(userAgent);
        				} else {
        					httpClient = getDefaultHttpClient(context);
        				}
        			}
        			else {
        				// A non-empty caller user agent wins; otherwise the agent comes from
        				// DeviceAppInfo through the Context overload.
        				if (userAgent != null && userAgent.length() > 0) {
        					mHttpClient = getDefaultHttpClient(userAgent);
        				} else {
        					mHttpClient = getDefaultHttpClient(context);
        				}
        				httpClient = mHttpClient;
        			}
        			// Clearing the flag here means a cancel() issued before this point is
        			// forgotten, and only one arriving during the request takes effect.
        			mCancel = false;

        		} else {
        			res.setResultCode(ResponseDataStat.URL_ERROR, "strRequestUrl is null");
        			return res;
        		}
        	} else {
        		// The returned result carries only BUSY; mStatusCode stays -1.
        		res.setResultCode(ResponseDataStat.BUSY, "HttpClient already in use.");
        		return res;
        	}
        }

        try {

            HttpGet httpGet = new HttpGet(strRequestUrl);
            // Entries with an empty key or empty value are skipped; for the rest, removeHeaders
            // drops any earlier header of that name so each name ends up with a single value.
            if (headerList != null) {
                for (String key : headerList.keySet()) {
                    if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(headerList.get(key))) {
                        httpGet.removeHeaders(key);
                        httpGet.setHeader(key, headerList.get(key));
                        if (NeoIdDefine.DEVELOPER_VERSION) {
                            Log.d(TAG, "header:key=" + key + ",value=" + headerList.get(key));
                        }
                    }
                }
            }

            if (NeoIdDefine.USE_COOKIE_AUTH) {
                // The check ignores case, so a caller key such as "COOKIE" also counts and
                // suppresses the stored cookie.
                if (!isExistCookieHeader(headerList)) { // 쿠키 헤더가 입력 되지 않았으면
                    final String cookie = CookieUtil.getCookie(strRequestUrl);
                    if (!TextUtils.isEmpty(cookie)) {
                        httpGet.setHeader("Cookie", cookie);
                    }
                }

                // This runs after the stored cookie was set, so the scan sees both caller and
                // stored cookies; e.g. a stored "a=1" and token "T" give "a=1; NEO_SES=T".
                if (!isExistNeoSesCookieHeader(httpGet)) { // NEO_SES 쿠키가 없고 neoId token이 있으면 설정
                    final String token = NeoIdSdkManager.getToken();
                    if (!TextUtils.isEmpty(token)) {
                        final String neoSessionToken = "NEO_SES=" + token;
                        // When a token exists and no NEO_SES is present, NEO_SES is appended to
                        // any Cookie header already set above.
                        final Header existingCookie = httpGet.getFirstHeader("Cookie");
                        if (existingCookie != null && !TextUtils.isEmpty(existingCookie.getValue())) {
                            httpGet.setHeader("Cookie", existingCookie.getValue() + "; " + neoSessionToken);
                        } else {
                            httpGet.setHeader("Cookie", neoSessionToken);
                        }
                    }
                }
            }

            if(isolateHttpClient) {
            	httpResponse = httpClient.execute(httpGet);
            }
            else {
            	httpResponse = httpClient.execute(httpGet);
            }

        } catch (ConnectTimeoutException cte) {
            // Each failure path records its stat but falls through, so shutdown and the cancel
            // check below still run with httpResponse null.
            res.setResultCode(ResponseDataStat.CONNECTION_TIMEOUT, cte.getMessage());
            cte.printStackTrace();
        } catch (SSLPeerUnverifiedException esse) {
            res.setResultCode(ResponseDataStat.NO_PEER_CERTIFICATE, esse.getMessage());
            esse.printStackTrace();
        } catch (Exception e) {
            res.setResultCode(ResponseDataStat.CONNECTION_FAIL, e.getMessage());
            e.printStackTrace();
        }

        // Only a received response is read; its cookies are extracted first so the same list goes
        // into ResponseData and, later, into CookieUtil.setCookie.
        if (httpResponse != null) {
            try {
                // cookie
                postCookies = CookieUtil.getCookie(httpResponse);

                // content
                res.setResponseData(httpResponse, postCookies);
            } catch (Exception e) {
                res.setResultCode(ResponseDataStat.FAIL, "setResponseData() on request() failed :" + e.getMessage());
                e.printStackTrace();
            }
        }

		// The connection manager is shut down after every request, so no client is reused; a new
		// one is built on the next call.
		try {
            if(isolateHttpClient) {
            	httpClient.getConnectionManager().shutdown();
            }
            else {
            	httpClient.getConnectionManager().shutdown();
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            // The field is cleared only if it still holds this client, because cancel() may
            // already have nulled it and another request may have installed its own.
            if(!isolateHttpClient) {
            	synchronized(CommonConnection.class) {
            		if(mHttpClient == httpClient) {
            			mHttpClient = null;
            		}
            	}
            }
		}
        
        // When cancel() was called during the request, the result is replaced by a fresh CANCEL
        // ResponseData, dropping content and status, and the response cookies are not stored.
        if(mCancel) {
        	res = new ResponseData(strRequestUrl);
        	res.setResultCode(ResponseDataStat.CANCEL, "User cancel");
        } else {
			if (NeoIdDefine.USE_COOKIE_AUTH) {
				try {
					// After a failed connection postCookies is still the empty list created at the
					// start.
					CookieUtil.setCookie(strRequestUrl, postCookies);
				} catch (InterruptedException e) {
					res.setResultCode(ResponseDataStat.FAIL, "setCookie() failed :" + e.getMessage());
					e.printStackTrace();
				}
			}
        }

        return res;
    }

    /**
     * request header에 쿠키 존재 유무 확인 (요청시 쿠기가 존재 하는 경우 이미 쿠키가 존재 하므로 중복 설정을 하지 않기 위함.)
     * @param headerList
     * @return
     */
    private static boolean isExistCookieHeader(Map<String, String> headerList) {
        // True only when the map has a cookie-named key, compared ignoring case, with a non-empty
        // value; a null map gives false through getCookieKeyName.
        boolean result = false;
        final String cookieKeyName = getCookieKeyName( headerList );
        if (!TextUtils.isEmpty(cookieKeyName)) {
            final String cookieKeyValue = headerList.get(cookieKeyName);
            if(!TextUtils.isEmpty(cookieKeyValue)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 쿠키 key값 가져오기
     * @param headerList
     * @return
     */
    private static String getCookieKeyName( Map<String,String> headerList ) {
        // Returns the first key that matches "cookie" ignoring case, so the caller can read the
        // value with the map's exact key; null or empty maps give null.
        if( headerList != null && !headerList.isEmpty() ) {
            for( String key : headerList.keySet() ) {
                if("cookie".equalsIgnoreCase(key)) {
                    return key;
                }
            }
        }
        return null;
    }

    /**
     * Request header에 NeoId의 access token (NEO_SES)쿠키가 존재 하는지 확인.
     * @param httpGet
     * @return
     */
    private static boolean isExistNeoSesCookieHeader(HttpGet httpGet) {

        boolean result = false;

        // Scans every header already on the request, so NEO_SES is found whether it came from the
        // caller's map or from the stored cookie.
        final Header[] header= httpGet.getAllHeaders();

        if( header != null ) {
            for(Header h : header) {
                final String key = h.getName();
                final String value = h.getValue();
                if( key.equalsIgnoreCase("cookie") && !TextUtils.isEmpty(value) && value.contains("NEO_SES=") ) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    public static DefaultHttpClient getDefaultHttpClient(final Context context) {
    	// The user agent comes from DeviceAppInfo for the given Context and is then applied like a
    	// caller-supplied one.
    	final String useragent = DeviceAppInfo.getBaseInstance().getUserAgent(context);

    	DefaultHttpClient httpClient = getDefaultHttpClient(useragent);
    	return httpClient;

	}

    protected static DefaultHttpClient getDefaultHttpClient(final String useragent) {
    	DefaultHttpClient httpClient = getDefaultHttpClient();

		// The agent is stored as a client parameter, so it applies to every request this client
		// executes.
		httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, useragent);

        if (NeoIdDefine.DEVELOPER_VERSION) {
            Log.d(TAG, "user-agent:" + useragent);
        }

		return httpClient;
	}

    //Connection Timeout Code
    private static DefaultHttpClient getDefaultHttpClient() {

        DefaultHttpClient httpClient = new DefaultHttpClient();

        HttpParams httpParams = httpClient.getParams();

        // 10000 ms, so ten seconds, is used for the connect timeout, the socket read timeout and
        // the wait for a connection from the manager.
        int timeout = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
        HttpConnectionParams.setSoTimeout(httpParams, timeout);
        ConnManagerParams.setTimeout(httpParams, timeout);

        return httpClient;
    }

    public static boolean isBusy() {
    	// Reflects only the shared client; isolated requests never make this true.
    	return mHttpClient != null;
    }

    public static void cancel() {
    	// The flag is set before the shutdown so that the interrupted request sees it at its final
    	// check and reports CANCEL rather than its connection error.
    	mCancel = true;
        if(mHttpClient != null) {
        	Log.e( TAG, "httpclient operation canceled (shutdown)");
        	mHttpClient.getConnectionManager().shutdown();
        	mHttpClient = null;
        }
    }
}
