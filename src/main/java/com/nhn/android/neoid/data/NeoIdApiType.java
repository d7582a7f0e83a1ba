/*
 * Lists the NeoId API calls, each with a numeric id that getUrl switches on to pick the endpoint
 * URL from NeoIdDefine. The ids are not in declaration order, so ordinal() differs from the id.
 */
package com.nhn.android.neoid.data;

public enum NeoIdApiType {
	
	// 아래 상수값이 변경되면 getUrl() 내부도 함께 변경해야 함!
	TOKEN_LOGIN(0), 
	GET_PROFILE(1)
    , CHECK_TOKEN(2)
    , REVOKE_TOKEN(3)
    , ID_LOGIN(4)
    , GUEST_LOGIN(6)
    , MAP_TOKEN_TO_GUEST(7)
    , CALL_FINISH_URL(5)
    ;

    int mTypeId;

    NeoIdApiType(int typeId) {
        mTypeId = typeId;
    }

    public String getUrl() {
        String url = "";
        // An id with no matching case, such as CALL_FINISH_URL's 5, returns the empty string. The
        // URLs are read from NeoIdDefine's non-final static fields on each call, so later
        // assignments to those fields are picked up.
        switch (mTypeId) {
            case 0 : url = NeoIdDefine.URL_TOKEN_LOGIN; break;
            case 1 : url = NeoIdDefine.URL_GET_PROFILE; break;
            case 2 : url = NeoIdDefine.URL_CHECK_TOKEN; break;
            case 3 : url = NeoIdDefine.URL_REVOKE_TOKEN; break;
            case 4 : url = NeoIdDefine.URL_ID_LOGIN; break;
            case 6 : url = NeoIdDefine.URL_GUEST_LOGIN; break;
            case 7 : url = NeoIdDefine.URL_MAP_TOKEN_TO_GUEST; break;
        }
        return url;
    }
}
