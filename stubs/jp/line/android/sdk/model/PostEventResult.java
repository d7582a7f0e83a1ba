/*
 * Stand-in for the LINE messenger SDK (jp.line.android.sdk), a sign-in and social service that
 * can't be had here. The result of posting an event: the mids it could not reach.
 */
package jp.line.android.sdk.model;

public class PostEventResult {

    public final String[] failedMids;

    public PostEventResult(String[] failedMids) {
        this.failedMids = failedMids;
    }
}
