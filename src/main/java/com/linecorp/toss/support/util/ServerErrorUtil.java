/*
 * Decides whether a LINE SDK call or an app server response failed, and reacts to it. The is*
 * checks treat an unavailable network as an error first, then look at a future's cause or a
 * nonzero response code. Authentication failures delete the NeoId token, log out of the LINE SDK
 * and post a MYTOSS_REFRESH UIEvent. Other server codes become a ServerErrorInfo posted on the
 * event bus for subscribers to show. TossServerErrorType holds the numeric codes the server
 * returns, and TossServerErrorID records which request failed.
 */
package com.linecorp.toss.support.util;

import android.content.Context;
import android.content.Intent;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossBaseResponse;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.ui.activity.ServerMaintenanceActivity;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.nhn.android.neoid.NeoIdSdkManager;

import jp.line.android.sdk.LineSdkContext;
import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.api.ApiRequestFuture;
import jp.line.android.sdk.exception.LineSdkApiError;
import jp.line.android.sdk.exception.LineSdkApiException;
import jp.line.android.sdk.exception.LineSdkApiServerError;
import jp.line.android.sdk.exception.LineSdkLoginError;
import jp.line.android.sdk.exception.LineSdkLoginException;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;

import org.apache.commons.lang3.math.NumberUtils;

import retrofit.android.MainThreadExecutor;

public class ServerErrorUtil {

   public static final String TAG = ServerErrorUtil.class.getSimpleName();

    /**
     * Immutable event payload posted on the event bus; the handlers here always pass an empty or
     * fixed title and a null data.
     */
    public static final class ServerErrorInfo {
        private final TossServerErrorType errorType;
        private final String subtitle;
        private final String title;
        private final TossServerErrorID id;
        private final Object data;

        public ServerErrorInfo(TossServerErrorID id, TossServerErrorType errorType, String title, String subtitle, Object data) {
            this.errorType = errorType;
            this.subtitle = subtitle;
            this.title = title;
            this.id = id;
            this.data = data;
        }

        public Object getData() {
            return data;
        }

        public TossServerErrorID getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public TossServerErrorType getErrorType() {
            return errorType;
        }
    }

    /**
     * Each value carries the numeric code that tossServerErrorHandler compares with the response
     * code. Only AUTHENTICATION_FAIL, INVALID_SHARE, NOT_PERMITTED_SHARE and
     * SHARE_CANCEL_PARTIALLY_FAILED are matched there, and every other code is reported as
     * INTERNAL_SERVER_ERROR.
     */
    public enum TossServerErrorType {
        // common
        INTERNAL_SERVER_ERROR(1000),
        INVALID_PARAMETERS(1001),
        SERVICE_NOT_AVAILABLE(1002),
        // 2000-series error
        AUTHENTICATION_FAIL(2001),
        ACCESS_DENIED(2002),
        // 3000-series error
        INVALID_SHARE(3001),
        SHARE_CANCEL_PARTIALLY_FAILED(3003),
        NOT_PERMITTED_SHARE(3004),
        INVALID_TOSS_USER(3005),
        // 4000 - neoid 에러
        NEOID_COMMUNITAION_ERROR(4000),
        // 5000 - storage error
        NOT_EXIST_RESOURCE(5001),
        DUPLICATED_RESOURCE(5002),
        LOCKED_RESOURCE(5003),
        NOT_EXIST_PARENT(5004),
        INTERNET_NO_CONNECTION(10001);

        private int type;

        private TossServerErrorType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
    /**
     * Tags the request that failed; it travels inside ServerErrorInfo so subscribers can tell
     * which call an error belongs to.
     */
    public enum TossServerErrorID {
        CREATE_SHARE,
        RESHARE,
        ACCEPT_SHARE,
        SHARE_ALBUM_LIST,
        SHARE_ALBUM_GET_FILE_LIST,
        SHARE_ALBUM_GET_INFO,
        SHARE_USER_ADD,
        DELETE_HISTORY,
        SHARE_CANCEL,
        GET_USER_LIST,
        FILE_GET_STATUS,
        SET_SNS_TOKEN,
        DEVICE_CREATE,
        DEVICE_RENEWAL,
        RETROFIT_GSON_CONVERTER,
        SET_PUSH_MESSAGE,
        GET_USER_INFO
    }

    /**
     * Network unavailability counts as a login error before the future is looked at; with the
     * network up, a null future or one with no cause means no error.
     */
    public static boolean isLoginError(Context context, LineLoginFuture loginFuture) {
        boolean ret = NetworkUtils.isNotAvailableNetwork(context);
        if (ret) {
            return ret;
        } else {
            return loginFuture != null && loginFuture.getCause() != null;
        }
    }

    /**
     * Same rule as isLoginError, applied to a LINE API request future.
     */
    public static boolean isCannelApiError(Context context, ApiRequestFuture<?> cancelFuture) {
        boolean ret = NetworkUtils.isNotAvailableNetwork(context);
        if (ret) {
            return ret;
        } else {
            return cancelFuture != null && cancelFuture.getCause() != null;
        }
    }

    /**
     * NumberUtils.toInt turns a null or non-numeric code into 0, so such a response counts as
     * success; any other value, including a negative one, is an error. A null response is never an
     * error.
     */
    public static boolean isTossServerError(TossBaseResponse tossBaseResponse) {
        if (tossBaseResponse != null) {
            try {
                int code = NumberUtils.toInt(tossBaseResponse.getCode());
                return code != 0;
            } catch (Exception e) {
                TossLog.e(TAG, "isTossServerError", e);
            }
            return false;
        } else {
            return false;
        }
    }

    public static void loginErrorHandler(Throwable e) {
        if (e instanceof LineSdkLoginException) {
            LineSdkLoginException exception = (LineSdkLoginException) e;
            LineSdkLoginError errorType = exception.error;

            switch (errorType) {
                default:
                    break;
            }
        }
    }

    /**
     * Only LineSdkApiException is acted on. The SDK context is fetched before that type check, so
     * it must be available even when another throwable arrives.
     */
    public static void channelApiErrorHandler(Throwable e) {
        LineSdkContext context = LineSdkContextManager.getSdkContext();
        LineAuthManager authManager = context.getAuthManager();
        if (e instanceof LineSdkApiException) {
            LineSdkApiException apiException = (LineSdkApiException) e;
            // LINE access token이 만료가 되면 accesstoken에 관련한 에러가 떨어지므로 별도로 해당 로직을 탄다.
            if (apiException.isAccessTokenExpired()){
                NeoIdSdkManager.deleteToken();
                authManager.logout();
                EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
                return;
            }
            LineSdkApiError errorType = apiException.apiError;
            int errorCode = apiException.httpStatusCode; // 4xx, 5xx 에러 등.

            switch (errorType) {
                case SERVER_ERROR:
                    LineSdkApiServerError serverError = apiException.serverError;
                    if (serverError != null) {
                        int statusCode = serverError.statusCode;
                        String message = serverError.statusMessage;
                    }
                    break;

                case NOT_FOUND_ACCESS_TOKEN:
                    NeoIdSdkManager.deleteToken();
                    authManager.logout();
                    EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * A null or non-numeric code becomes 0, which matches no branch and ends as a generic
     * INTERNAL_SERVER_ERROR event. For example, "3004" posts NOT_PERMITTED_SHARE with the
     * cannot_access_album text. The application context is used only to look up strings.
     */
    public static void tossServerErrorHandler(final TossServerErrorID id, final TossBaseResponse response) {
        final Context context = TossApplication.getInstance().getApplicationContext();
        int code = response == null ? 0 : NumberUtils.toInt(response.getCode());
        if (code == TossServerErrorType.AUTHENTICATION_FAIL.getType()) {
            // The logout is queued to the main thread, and the refresh event is posted after it
            // there, so subscribers see the user logged out.
            new MainThreadExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The NeoId token is deleted and the LINE session ended before the refresh
                    // event is posted.
                    NeoIdSdkManager.deleteToken();
                    LineSdkContext flContext = LineSdkContextManager.getSdkContext();
                    LineAuthManager authManager = flContext.getAuthManager();
                    authManager.logout();
                    EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
                }
            });
        } else if (code == TossServerErrorType.INVALID_SHARE.getType()) {
            // The title is left empty; the event only carries the localized subtitle.
            EventBusProvider.getInstance().post(new ServerErrorInfo(id, TossServerErrorType.INVALID_SHARE, "", 
                    context.getResources().getString(R.string.error_link_expired_description), null));
        } else if (code == TossServerErrorType.NOT_PERMITTED_SHARE.getType()) {
            EventBusProvider.getInstance().post(new ServerErrorInfo(id, TossServerErrorType.NOT_PERMITTED_SHARE, "", 
                    context.getResources().getString(R.string.cannot_access_album), null));
        } else if (code == TossServerErrorType.SHARE_CANCEL_PARTIALLY_FAILED.getType()) {
            // 공유멤버 삭제시.      일부 유저 삭제 실패  처리 
            EventBusProvider.getInstance().post(new ServerErrorInfo(id, TossServerErrorType.SHARE_CANCEL_PARTIALLY_FAILED, "", 
                    context.getString(R.string.error_link_expired_description), null));
        } else {
            EventBusProvider.getInstance().post(new ServerErrorInfo(id, TossServerErrorType.INTERNAL_SERVER_ERROR, "",
            		context.getString(R.string.server_error_description), null));
        }
    }
    private static void startServerMaintenanceActivity() {
        final Intent intent = new Intent(TossApplication.getInstance().getApplicationContext(), ServerMaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP); // activity에 대한 Context가 없으므로 추가해야 한다.
        TossApplication.getInstance().getApplicationContext().startActivity(intent);
    }

    public static void tossServerNetworkErrorHandler(final TossServerErrorID id, final String localizedMessage) {
        // Posts INTERNET_NO_CONNECTION with fixed English text in both the title and the subtitle
        // rather than string resources.
        EventBusProvider.getInstance().post(new ServerErrorInfo(id, TossServerErrorType.INTERNET_NO_CONNECTION, "network error",
                "network error", null));
    }
}
