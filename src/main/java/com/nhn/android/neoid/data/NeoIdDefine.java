package com.nhn.android.neoid.data;

/**
 * NeoIdSDK 전반에 적용되는 Def정보 설정 부분.
 */
public class NeoIdDefine {

    /**
     * This prefix is joined to each class name to form log tags, e.g. "NeoIdSDK|NeoIdApiResponse".
     */
    public static final String LOG_TAG = "NeoIdSDK|";

    /**
     * 커넥션 timeout 정보.
     */
    public static final int TIMEOUT = 10000;

    /**
     * NeoIdSDK 버전정보.
     */
    public static final String VERSION = "0.1.3";

    /**
     * 개발자 버전 여부
     */
    public static boolean DEVELOPER_VERSION = false;

    /** Neo ID 서버 API URL */
    public static String URL_TOKEN_LOGIN = "";
    /**
     * Like URL_TOKEN_LOGIN, these start empty and are assigned at run time. NeoIdApiType.getUrl
     * returns whatever value they hold at call time.
     */
    public static String URL_GET_PROFILE = "";
    public static String URL_CHECK_TOKEN = "";
    public static String URL_REVOKE_TOKEN = "";
    public static String URL_ID_LOGIN = "";
    public static String URL_GUEST_LOGIN = "";
    public static String URL_MAP_TOKEN_TO_GUEST = "";
    public static String URL_JOIN = "";
    public static String URLCOND_FINISH = "";
    public static String URLCOND_WEBVIEW_PERMITTED = "";

    

    /** cookie 인증 사용 여부**/
    public static boolean USE_COOKIE_AUTH = false;

    /**
     * NeoId client id.
     */
    public static String NEOID_CLIENT_ID = null;

    /**
     * NeoId API 통신 결과 에러코드 변환용.
     * */
    public static NeoIdCustomErrorCodeMapper mErrorCodeMapper = null;

}
