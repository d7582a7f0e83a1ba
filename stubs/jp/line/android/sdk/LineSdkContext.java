/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. The SDK's context: one auth manager and one API client.
 */
package jp.line.android.sdk;

import android.content.Context;

import jp.line.android.sdk.api.ApiClient;
import jp.line.android.sdk.login.LineAuthManager;

public class LineSdkContext {

    private final LineAuthManager authManager;
    private final ApiClient apiClient;

    LineSdkContext(Context context) {
        this.authManager = new LineAuthManager(context);
        this.apiClient = new ApiClient(authManager);
    }

    public LineAuthManager getAuthManager() {
        return authManager;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }
}
