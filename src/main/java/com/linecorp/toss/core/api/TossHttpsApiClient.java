/*
 * Wraps the Retrofit proxy of TossHttpsApi, supplied by RetrofitClientSupport, with the transport,
 * headers and error handling used for the HTTPS API. The instance registers itself on the event
 * bus when it is built, and each GpopConfig posted there sends the config's linked SSL setting to
 * initApi, so later calls follow the latest config. The request interceptor built here adds
 * session cookie, user agent and language headers. The error handler built here may post a
 * fallback switch event on a network failure. Most blocking methods report a server error code and
 * return null, while several asynchronous methods wrap the callback to report errors yet still
 * forward every outcome to the caller.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.core.config.GpopConfig;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.retrofit.HmacOkClient;
import com.linecorp.toss.support.network.retrofit.RetrofitClientSupport;
import com.linecorp.toss.support.util.NetworkErrorCheckUtils;
import com.linecorp.toss.support.util.ServerErrorUtil;
import com.linecorp.toss.support.util.TossUserAgentUtils;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.squareup.otto.Subscribe;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RetrofitError;
import retrofit.client.Client;
import retrofit.client.Response;

/**
 * Keeps no state of its own besides the log tag; the api proxy every method calls is the inherited
 * field that gpopConfigChanged asks the base class to initialise again.
 */
public class TossHttpsApiClient extends RetrofitClientSupport<TossHttpsApi> {

    private static final String LOG_TAG = TossHttpsApiClient.class.getSimpleName();

    /**
     * Registering in the constructor lets the bus deliver GpopConfig events as soon as the object
     * exists; a posted GpopConfig reaches each registered instance, so every client built this way
     * reinitialises its own proxy.
     */
    public TossHttpsApiClient() {
        super();
        EventBusProvider.getInstance().register(this);
    }

    @Subscribe
    public void gpopConfigChanged(GpopConfig gpopConfig) {

        TossLog.d(LOG_TAG, "Toss HttpsApi Client Gpop config changed~~~~~");

        // Hands the interface type and the linked SSL setting of the new config to initApi in the
        // base class, so the api used by the methods below follows the most recent config event.
        initApi(TossHttpsApi.class, gpopConfig.getLinkedSsl());
    }

    @Override
    protected Client createClient() {
        // Calls made through this client are sent by an HmacOkClient rather than Retrofit's
        // default transport.
        return new HmacOkClient();
    }

    @Override
    protected RequestInterceptor createRequestInterceptor() {
        return new RequestInterceptor() {
            @Override
            public void intercept(RequestFacade request) {

                //COOKIE
                if (NeoIdSdkManager.getState() == NeoIdTokenState.OK &&
                        StringUtils.isNotEmpty(NeoIdSdkManager.getToken())) {
                    // The token is wrapped in double quotes, so token abc gives the header Cookie:
                    // NEO_SES="abc"; when the state is not OK or the token is empty no cookie is
                    // added and the request goes out without a session.
                    request.addHeader("Cookie", "NEO_SES=\"" + NeoIdSdkManager.getToken() + "\"");
                }

                //USER-AGENT
                request.addHeader("User-Agent", TossUserAgentUtils.findAgentIfNotExistCreate());


                // Locale.toString joins language and country with an underscore, so a device set
                // to Korean in Korea sends ko_KR rather than the hyphenated ko-KR form.
                request.addHeader("Accept-Language", Locale.getDefault().toString());
            }
        };
    }

    @Override
    protected ErrorHandler createErrorHandler() {
        return new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {

                // 네트워크 접속이 실패할때 전체 이벤트를 항상 체크 해서 실패한 API 가 있는 경우 Fall back 호스트로 강제 전환
                if (NetworkErrorCheckUtils.isFailOverError(cause)) {
                    TossLog.i(LOG_TAG, "GPOP Change to Fallback", cause);
                    // Posting the event is the only reaction here: the failed request is not
                    // retried, and the switch itself is left to whatever handles GpopChangeEvent.
                    EventBusProvider.getInstance().post(GpopChangeEvent.CHANGE_TO_FALLBACK);
                }

                // Returning the original cause unchanged means blocking callers still get this
                // RetrofitError thrown and asynchronous callers get it in failure, whether or not
                // the fallback event was posted.
                return cause;
            }
        };
    }

    //======================================================================================================
    // Synchronous Methods
    //======================================================================================================

    public TossShareAlbumGetFileListResponse requestSyncShareAlbumGetFileList(String shareId, Integer startNum, Integer pagingRow) {

        // Blocking call: a network failure comes out as the RetrofitError from the error handler,
        // while a response whose code marks a server error is reported under
        // SHARE_ALBUM_GET_FILE_LIST and replaced by null, so callers must test for null before
        // reading the list.
        TossShareAlbumGetFileListResponse result = api.requestSyncShareAlbumGetFileList(shareId, startNum, pagingRow);
        if (ServerErrorUtil.isTossServerError(result)) {
            ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.SHARE_ALBUM_GET_FILE_LIST, result);
            result = null;
        }
        return result;
    }

    /**
     * Get Google Map Signing Key
     */
    public void requestGoogleMapBusinessSigningKey(Callback<GoogleMapBusinessSigningKeyResponse> callback) {
        ((TossHttpsApi) api).requestGoogleMapBusinessSigningKey(callback);
    }

    /**
     * Get share album list
     */
    public TossShareAlbumListResponse requestSyncShareAlbumList(Integer startNum, Integer pagingRow) {

        // Same contract as the file list call: null means the server returned an error code that
        // has already been reported under SHARE_ALBUM_LIST.
        TossShareAlbumListResponse result = api.requestSyncShareAlbumList(startNum, pagingRow);
        if (ServerErrorUtil.isTossServerError(result)) {
            ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.SHARE_ALBUM_LIST, result);
            result = null;
        }
        return result;
    }

    /**
     * Get Share Info
     *
     * @param shareId
     * @return share info, or null on server error
     */
    public TossShareAlbumGetInfoResponse requestSyncShareAlbumGetInfo(String shareId) {

        TossShareAlbumGetInfoResponse result = api.requestSyncShareAlbumGetInfo(shareId);
        if (ServerErrorUtil.isTossServerError(result)) {
            // Uses "invalid parameter" as the log tag and the shareId as the message, so the id
            // that failed is in the log before the error is reported.
            TossLog.e("invalid parameter", shareId);
            ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.SHARE_ALBUM_GET_INFO, result);
            result = null;
        }
        return result;
    }

    /**
     * Get Share Info
     *
     * @param shareId
     * @param callback share info result
     */
    public void requestShareAlbumGetInfo(String shareId, Callback<TossShareAlbumGetInfoResponse> callback) {
        ((TossHttpsApi) api).requestShareAlbumGetInfo(shareId, callback);
    }

    /**
     * Set SNS access token
     *
     * @param snsCd          SNS code
     * @param snsAccessToken SNS access token
     * @param callback       set sns access token result
     */
    public void requestSetSnsAccessToken(String snsCd, String snsAccessToken, Callback<TossDefaultResponse> callback) {
        ((TossHttpsApi) api).requestSetSnsAccessToken(snsCd, snsAccessToken, new Callback<TossDefaultResponse>() {
            @Override
            public void success(TossDefaultResponse tossSetSnsAccessTokenResponse, Response response) {

                // 서버 에러가 있는 경우 처리해야 하므로 에러를 파싱한다
                if (ServerErrorUtil.isTossServerError(tossSetSnsAccessTokenResponse)) {
                    ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.SET_SNS_TOKEN, tossSetSnsAccessTokenResponse);
                }
                // The caller's success still runs after a server error is reported, so it receives
                // the response carrying the error code and must check that code itself.
                callback.success(tossSetSnsAccessTokenResponse, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // Reports the failing URL under SET_SNS_TOKEN before passing the same error on, so
                // both the shared handler and the caller see each network failure.
                ServerErrorUtil.tossServerNetworkErrorHandler(ServerErrorUtil.TossServerErrorID.SET_SNS_TOKEN, retrofitError.getUrl());
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Invite User (Share)
     *
     * @return User invitation result
     */
    public TossDefaultResponse requestSyncShareUserAdd(String shareId, String userChannel, String[] userKeyArray) {

        // Null again signals a server error already reported under SHARE_USER_ADD; userKeyArray is
        // sent as given, with no check for null or empty here.
        TossDefaultResponse result = api.requestSyncShareUserAdd(shareId, userChannel, userKeyArray);
        if (ServerErrorUtil.isTossServerError(result)) {
            ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.SHARE_USER_ADD, result);
            result = null;
        }
        return result;
    }

    /**
     * Create Share
     *
     * @return Creation result
     */
    public TossShareCreateResponse requestSyncShareCreate(String shareName, String location, String fileDate) {

        // The api method has no Sync in its name but returns a result, and with Retrofit a method
        // that returns a value runs on the calling thread, so this blocks like the other calls in
        // this section.
        TossShareCreateResponse result = api.requestShareCreate(shareName, location, fileDate);
        if (ServerErrorUtil.isTossServerError(result)) {
            ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.CREATE_SHARE, result);
            result = null;
        }
        return result;
    }

    /**
     * Add File to Album
     *
     * @param shareId          share id
     * @param shareName        share name
     * @param fileAccessKeyArr file access keys to add to share
     * @param mode             reshare mode
     * @return reshare result, or null on server error
     */
    public TossShareReshareResponse requestSyncShareReshare(String shareId, String shareName, String[] fileAccessKeyArr, String mode) {

        // mode is forwarded unchanged with no check here; a server error turns the result into
        // null after it is reported under RESHARE.
        TossShareReshareResponse result = api.requestShareReshare(shareId, shareName, fileAccessKeyArr, mode);
        if (ServerErrorUtil.isTossServerError(result)) {
            ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.RESHARE, result);
            result = null;
        }
        return result;
    }

    /**
     * Accept Share
     *
     * @return Accept result
     */
    public TossDefaultResponse requestSyncShareAccept(String shareId, String urlKey) {

        // Returns null after reporting under ACCEPT_SHARE when the code marks a server error;
        // urlKey is passed through untouched.
        TossDefaultResponse result = api.requestSyncShareAccept(shareId, urlKey);
        if (ServerErrorUtil.isTossServerError(result)) {
            ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.ACCEPT_SHARE, result);
            result = null;
        }
        return result;
    }


    //======================================================================================================
    // Asynchronous Methods
    //======================================================================================================

    /**
     * Registering Device
     *
     * @param deviceUniqueKey device unique key
     * @param deviceId        device id
     * @param deviceType      device type
     * @param appVersion      app version
     * @param pushMessageYn   push message Y/N
     * @param deviceLocale    device locale
     * @param deviceLanguage  device language
     * @param callback        tossDeviceCreateResponse
     */
    public void requestDeviceCreate(String deviceUniqueKey, String deviceId, String deviceType, String appVersion, String pushMessageYn, String deviceLocale, String deviceLanguage, Callback<TossDeviceCreateResponse> callback) {
        ((TossHttpsApi) api).requestDeviceCreate(deviceUniqueKey, deviceId, deviceType, appVersion, pushMessageYn, deviceLocale, deviceLanguage, callback);
    }

    /**
     * Delete Transfer History
     *
     * @param shareId  shareId
     * @param callback delete result
     */
    public void requestShareAlbumDeleteHistory(String shareId, Callback<TossDefaultResponse> callback) {
        ((TossHttpsApi) api).requestShareAlbumDeleteHistory(shareId, callback);
    }

    /**
     * Get invited member list
     *
     * @param callback member information for all members
     */
    public void requestShareAlbumGetUserList(String shareId, Callback<TossShareAlbumGetUserList> callback) {
        ((TossHttpsApi) api).requestShareAlbumGetUserList(shareId, new Callback<TossShareAlbumGetUserList>() {
            @Override
            public void success(TossShareAlbumGetUserList tossShareAlbumGetUserListResponse, Response response) {

                // 서버 에러가 있는 경우 처리해야 하므로 에러를 파싱한다
                if (ServerErrorUtil.isTossServerError(tossShareAlbumGetUserListResponse)) {
                    ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.GET_USER_LIST, tossShareAlbumGetUserListResponse);
                }
                // Same contract as requestSetSnsAccessToken: the error is reported under
                // GET_USER_LIST, yet the caller's success still gets the response and must test
                // its code.
                callback.success(tossShareAlbumGetUserListResponse, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                // The URL comes from the RetrofitError itself, so the report names the request
                // that failed before the caller's failure runs.
                ServerErrorUtil.tossServerNetworkErrorHandler(ServerErrorUtil.TossServerErrorID.GET_USER_LIST, retrofitError.getUrl());
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Cancel Share
     *
     * @param shareId
     * @param callback
     */
    public void requestShareCancel(String shareId, Callback<TossDefaultResponse> callback) {
        ((TossHttpsApi) api).requestShareCancel(shareId, callback);
    }

    /**
     * Get File Status
     *
     * @param fileAccessKey
     * @param callback      file status result
     */
    public void requestTossFileGetStatus(String fileAccessKey, Callback<TossGetFileStatusResponse> callback) {
        ((TossHttpsApi) api).requestFileGetStatus(fileAccessKey, callback);
    }

    /**
     * Get a service Info
     *
     * @param callback tossServiceInfoResponse
     */
    public void requestServiceInfo(Callback<TossServiceInfoResponse> callback) {
        ((TossHttpsApi) api).requestServiceInfo(new Callback<TossServiceInfoResponse>() {
            @Override
            public void success(TossServiceInfoResponse tossDeviceRenewalResponse, Response response) {

                if (ServerErrorUtil.isTossServerError(tossDeviceRenewalResponse)) {
                    ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.DEVICE_RENEWAL, tossDeviceRenewalResponse);
                }
                // Forwarded whether or not an error was reported, so consumers of the service info
                // must check the code before reading the domains.
                callback.success(tossDeviceRenewalResponse, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ServerErrorUtil.tossServerNetworkErrorHandler(ServerErrorUtil.TossServerErrorID.DEVICE_RENEWAL, retrofitError.getUrl());
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Renew device registration
     *
     * @param deviceUniqueKey device unique key
     * @param deviceId        device id
     * @param deviceType      device type
     * @param deviceLocale    device locale
     * @param deviceLanguage  device language
     * @param callback        tossDeviceRenewalResponse
     */
    public void requestDeviceRenewal(String deviceUniqueKey, String deviceId, String deviceType, String deviceLocale, String deviceLanguage, Callback<TossDefaultResponse> callback) {
        ((TossHttpsApi) api).requestDeviceRenewal(deviceUniqueKey, deviceId, deviceType, deviceLocale, deviceLanguage, new Callback<TossDefaultResponse>() {
            @Override
            public void success(TossDefaultResponse tossDeviceRenewalResponse, Response response) {

                if (ServerErrorUtil.isTossServerError(tossDeviceRenewalResponse)) {
                    ServerErrorUtil.tossServerErrorHandler(ServerErrorUtil.TossServerErrorID.DEVICE_RENEWAL, tossDeviceRenewalResponse);
                }
                // Forwarded after any report, so the caller sees a server error only through the
                // code of the TossDefaultResponse it receives.
                callback.success(tossDeviceRenewalResponse, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                ServerErrorUtil.tossServerNetworkErrorHandler(ServerErrorUtil.TossServerErrorID.DEVICE_RENEWAL, retrofitError.getUrl());
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Delete member
     */
    public void requestTossMemberDelete(Callback<TossDefaultResponse> callback) {
        ((TossHttpsApi) api).requestTossMemberDelete(new Callback<TossDefaultResponse>() {
            // Both outcomes are handed to the caller, which must check the response's code.
            @Override
            public void success(TossDefaultResponse tossDefaultResponse, Response response) {
                callback.success(tossDefaultResponse, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }

    /**
     * Get user information
     */
    public TossUserInfoResponse requestGetUserInfo() {
        // Unlike the share album blocking calls, the response is returned without a server error
        // check or report, so the caller gets the raw code and message and must judge them itself.
        return api.requestGetUserInfo();
    }

    /**
     * The callback goes straight to the proxy, so neither server nor network errors are reported
     * for this overload.
     */
    public void requestGetUserInfo(Callback<TossUserInfoResponse> callback) {
        ((TossHttpsApi) api).requestGetUserInfo(callback);
    }

    /**
     * Update user information
     *
     * @param profileFileName
     * @param nickName
     * @param deleteProfileYn
     */
    public TossUserInfoResponse requestUpdateUserInfo(String profileFileName, String nickName, String deleteProfileYn) {
        // Also returned without a server error check; deleteProfileYn is passed as a string, not a
        // boolean.
        return api.requestUpdateUserInfo(profileFileName, nickName, deleteProfileYn);
    }

    /**
     * Passes the callback through unwrapped, so error reporting is left entirely to the caller.
     */
    public void requestUpdateUserInfo(String profileFileName, String nickName, String deleteProfileYn, Callback<TossUserInfoResponse> callback) {
        ((TossHttpsApi) api).requestUpdateUserInfo(profileFileName, nickName, deleteProfileYn, callback);
    }

    /**
     * Set push message send and receive
     */
    public void requestSetPushMessage(String deviceUniqueKey, String pushMessageYn, Callback<TossPushMessageResponse> callback) {
        ((TossHttpsApi) api).requestSetPushMessage(deviceUniqueKey, pushMessageYn, callback);
    }

    /**
     * Get push message send and receive setting
     */
    public void requestGetPushMessage(String deviceUniqueKey, Callback<TossPushMessageResponse> callback) {
        ((TossHttpsApi) api).requestGetPushMessage(deviceUniqueKey, callback);
    }

    /**
     * Get friends list
     *
     * @param startNum
     * @param pagingRow
     * @param callback
     */
    public void requestTossFriends(int startNum, int pagingRow, Callback<TossFriendResponse> callback) {
        ((TossHttpsApi) api).requestTossFriends(startNum, pagingRow, callback);
    }
}
