/*
 * Holds the outcome of one GET made by CommonConnection: URL, stat, status code, decoded body,
 * response cookies and an error detail. A new instance starts as SUCCESS with status -1 and empty
 * content, and failures are recorded by overwriting the stat and detail through setResultCode.
 * setResponseData reads the charset from the Content-Type headers, decodes the body with it, and
 * records the status code. Callers then read the public fields directly.
 */
package com.nhn.android.neoid.connection;

import android.text.TextUtils;
import android.util.Log;

import com.nhn.android.neoid.data.NeoIdDefine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * http 통신 결과 데이터 클래스
 *
 */
public class ResponseData {

    private final String TAG = "NeoIdSDK|ResponseData";

    /**
     * SUCCESS is the starting value, so the stat stays SUCCESS unless some step calls
     * setResultCode.
     */
    public ResponseDataStat mStat = ResponseDataStat.SUCCESS;
    /**
     * Remains -1 until a response is actually read, e.g. on timeouts, BUSY or CANCEL.
     */
    public int mStatusCode = -1;
    public String mUrl;
    public String mContent = "";
    public List<String> mCookieList = new ArrayList<String>();
    public String mErrorDetail = "";
    /**
     * Charset name used to decode the body; replaced by the value from the Content-Type header
     * when one is found.
     */
    public String mXmlEncoding = "utf-8";

    /**
     * ResultData를 생성하는 생성자
     * @param strRequestUrl
     */
	public ResponseData(String strRequestUrl) {
        // Resets every field to the same defaults as the initializers, so each instance starts as
        // an empty SUCCESS result for the URL.
        mUrl = strRequestUrl;
        mStat = ResponseDataStat.SUCCESS;
        mStatusCode = -1;
        mContent = "";
        mCookieList = new ArrayList<String>();
        mErrorDetail = "";
        mXmlEncoding = "utf-8";
    }

    /**
     * 통신 결과 상태 코드
     */
    public static enum ResponseDataStat {
        /**
         * The second constructor argument is ignored; getValue() returns the first, which equals
         * the constant's name.
         */
        SUCCESS("SUCCESS", null),
        BUSY ("BUSY", "BUSY"),
        CANCEL ("CANCEL", "CANCEL"),
        URL_ERROR("URL_ERROR", "URL_ERROR"),
        CONNECTION_TIMEOUT("CONNECTION_TIMEOUT", "CONNECTION_TIMEOUT"),
        CONNECTION_FAIL("CONNECTION_FAIL", "CONNECTION_FAIL"),
        EXCEPTION_FAIL("EXCEPTION_FAIL", "EXCEPTION_FAIL"),
        NO_PEER_CERTIFICATE("NO_PEER_CERTIFICATE", "NO_PEER_CERTIFICATE"),
        FAIL("FAIL", "FAIL");

        private String stat;

        private ResponseDataStat(String state, String errorString) {
            this.stat = state;
        }

        public String getValue(){
            return this.stat;
        }
    }

    /**
     * 통신결과 결과 상태 값 설정
     *
     * @param stat
     * @param stringMsg
     */
    public void setResultCode(ResponseDataStat stat, String stringMsg) {
        // The last call wins: both stat and detail are overwritten, so a later failure replaces an
        // earlier one.
        mStat = stat;
        mErrorDetail = stringMsg;
    }

    /**
     * 통신 수행 결과 설정
     *
     * @param httpResponse
     * @param cookieList
     */
    @SuppressWarnings("deprecation")
    public void setResponseData(HttpResponse httpResponse, List<String> cookieList) {
        // A null list keeps the empty list from the constructor, so mCookieList is never null.
        if (cookieList != null) {
            mCookieList = cookieList;
        }

        if (httpResponse == null) {
            Log.e(TAG, "error : httpResponse is null !!");
            setResultCode(ResponseDataStat.FAIL, "setResponseData() - httpResponse is null");
        } else {
            try {
                // If getEntity() returns null the resulting exception is caught below and recorded
                // as EXCEPTION_FAIL, leaving status -1.
                InputStream responseContent = httpResponse.getEntity().getContent();

                mXmlEncoding = getEncodingFromResponse(httpResponse);
                if( NeoIdDefine.DEVELOPER_VERSION ) {
                    Log.d(TAG, "http-response charset : " + mXmlEncoding);
                }

                // getContent records read errors itself and still returns the partial text, so the
                // status code below is recorded even then.
                mContent = getContent(responseContent, mXmlEncoding);
                mStatusCode = httpResponse.getStatusLine().getStatusCode();
                
                if( NeoIdDefine.DEVELOPER_VERSION ) {
                    Log.d(TAG, "headers:"+httpResponse.getAllHeaders().toString());
                    Log.d(TAG, "status:"+httpResponse.getStatusLine().toString());
                }
            } catch (IllegalStateException e) {
                setResultCode(ResponseDataStat.EXCEPTION_FAIL, "setResponseData()-IllegalStateException:" + e.getMessage());
            } catch (Exception e) {
                setResultCode(ResponseDataStat.EXCEPTION_FAIL, "setResponseData()-Exception:" + e.getMessage());
            }
        }
    }

    /**
     * response의 encoding 형식을 추출
     * ex) Content-Type : text/html; charset=euc-kr
     * @param response
     * @return
     */
    private String getEncodingFromResponse(HttpResponse response) {

        // Example: "text/html; charset=euc-kr" splits on ";" into "text/html" and "
        // charset=euc-kr", then on "=" into " charset" and "euc-kr". That value is longer than two
        // characters, so it is used. Later matching headers override earlier ones, and values of
        // two characters or fewer are ignored.
        String rtn = "utf-8";

        Header[] headerArray = response.getHeaders("Content-Type");
        try {
            for (Header header : headerArray) {
                String value = header.getValue();
                String[] valueArray = value.split(";");

                if( valueArray != null ) {
                    for( String item : valueArray ) {
                        if( item.contains("charset") ) {
                            String[] items = item.split("=");

                            if( (items != null) && (items[1].length() > 2)) {
                                rtn = items[1];
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A charset part without "=" makes items[1] throw; scanning stops there and the value
            // found so far, or "utf-8", is returned.
            e.printStackTrace();
        }
        
        return rtn;
    }

    /**
     * 입력받은 stream에서 content를 추출
     *
     * @param stream
     * @param encodeType
     * @return
     */
    private String getContent(InputStream stream, String encodeType) {
        // The body is read in 1024-character chunks until read returns no characters.
        char readString[] = new char[1024];
        int len;

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, encodeType));
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name falls back to the platform default charset instead of
            // failing.
            reader = new BufferedReader(new InputStreamReader(stream));
        }

        StringBuilder buf = new StringBuilder();
        try {
            while (true) {
                len = reader.read(readString, 0, readString.length);

                if ( len > 0 )
                    buf.append(readString, 0, len);
                else
                    break;
            }
        } catch (IOException e) {
            // Read errors mark the result EXCEPTION_FAIL but do not discard what was already
            // appended.
            setResultCode(ResponseDataStat.EXCEPTION_FAIL, "getContent()-IOException:" + e.getMessage());
        } catch (RuntimeException e) {
            setResultCode(ResponseDataStat.EXCEPTION_FAIL, "getContent()-RuntimeException:" + e.getMessage());
        } finally {
            // The reader is closed whether reading ends normally or not.
            try {
                reader.close();
            } catch (IOException e) {
                // Nothing more to release; the content read so far is still returned.
            }
        }

        return buf.toString();
    }

    @Override
    public String toString() {
        // Cookies are joined with "|" so the whole result fits on one log line.
        return "Statuscode:" + mStatusCode + ", Content:" + mContent + ", Cookie:" +TextUtils.join("|",mCookieList) + ", ErrorDetail:" + mErrorDetail;
    }
}
