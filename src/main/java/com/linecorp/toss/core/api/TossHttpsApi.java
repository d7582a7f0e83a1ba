/*
 * Retrofit interface for the main HTTPS service. Methods taking a Callback run asynchronously and
 * return void, while methods returning a response type block the calling thread until the reply
 * arrives. @FormUrlEncoded methods send their @Field arguments as form fields in the POST body.
 * Several endpoints appear in both forms so callers can pick either style.
 */
package com.linecorp.toss.core.api;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface TossHttpsApi {
    @POST("/linetoss/toss/map_key")
    void requestGoogleMapBusinessSigningKey(Callback<GoogleMapBusinessSigningKeyResponse> Callback);

    @POST("/linetoss/toss/service_info")
    void requestServiceInfo(Callback<TossServiceInfoResponse> cb);

    /**
     * Uses the /member path rather than the /linetoss/toss prefix shared by the other methods.
     */
    @FormUrlEncoded
    @POST("/member/setSnsAccessToken.json")
    void requestSetSnsAccessToken(@Field("snsCd") String snsCd, @Field("snsToken") String snsToken, Callback<TossDefaultResponse> cb);

    @POST("/linetoss/toss/member_getUserInfo")
    void requestGetUserInfo(Callback<TossUserInfoResponse> cb);

    /**
     * Same endpoint as the callback form above; the two overload by parameter list alone.
     */
    @POST("/linetoss/toss/member_getUserInfo")
    TossUserInfoResponse requestGetUserInfo();

    @POST("/linetoss/toss/member_logout")
    void requestTossMemberLogout(Callback<TossDefaultResponse> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/member_updateUserInfo")
    void requestUpdateUserInfo(@Field("profileFileName") String profileFileName
            , @Field("nickName") String nickName
            , @Field("deleteProfileYn") String deleteProfileYn
            , Callback<TossUserInfoResponse> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/member_updateUserInfo")
    TossUserInfoResponse requestUpdateUserInfo(@Field("profileFileName") String profileFileName
            , @Field("nickName") String nickName
            , @Field("deleteProfileYn") String deleteProfileYn);

    /**
     * Blocking, so it must not run on Android's main thread.
     */
    @FormUrlEncoded
    @POST("/linetoss/toss/share_create")
    TossShareCreateResponse requestShareCreate(@Field("shareName") String shareName
            , @Field("location") String location
            , @Field("fileDate") String fileDate);


    @FormUrlEncoded
    @POST("/linetoss/toss/share_cancel")
    void requestShareCancel(@Field("shareId") String shareId, Callback<TossDefaultResponse> cb);

    @POST("/linetoss/toss/member_deleteAccount")
    void requestTossMemberDelete(Callback<TossDefaultResponse> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/friend_list")
    void requestTossFriends(@Field("startNum") int startNum, @Field("pagingRow") int pagingRow, Callback<TossFriendResponse> cb);

    /**
     * With a String array, Retrofit adds one userKey form field for each element.
     */
    @FormUrlEncoded
    @POST("/linetoss/toss/shareUser_add")
    TossDefaultResponse requestSyncShareUserAdd(@Field("shareId") String shareId, @Field("userChannel") String userChannel, @Field("userKey") String[] userKey);

    @FormUrlEncoded
    @POST("/linetoss/toss/shareAlbum_getInfo")
    void requestShareAlbumGetInfo(@Field("shareId") String shareId, Callback<TossShareAlbumGetInfoResponse> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/shareAlbum_deleteHistory")
    void requestShareAlbumDeleteHistory(@Field("shareId") String shareId, Callback<TossDefaultResponse> cb);

    /**
     * Blocking form of the shareAlbum_getInfo call above.
     */
    @FormUrlEncoded
    @POST("/linetoss/toss/shareAlbum_getInfo")
    TossShareAlbumGetInfoResponse requestSyncShareAlbumGetInfo(@Field("shareId") String shareId);

    @FormUrlEncoded
    @POST("/linetoss/toss/shareAlbum_list")
    TossShareAlbumListResponse requestSyncShareAlbumList(@Field("startNum") Integer startNum, @Field("PagingRow") Integer pagingRow);

    @FormUrlEncoded
    @POST("/linetoss/toss/shareAlbum_getFileList")
    TossShareAlbumGetFileListResponse requestSyncShareAlbumGetFileList(@Field("shareId") String shareId, @Field("startNum") Integer startNum, @Field("pagingRow") Integer pagingRow);

    @FormUrlEncoded
    @POST("/linetoss/toss/shareAlbum_getUserList")
    void requestShareAlbumGetUserList(@Field("shareId") String shareId, Callback<TossShareAlbumGetUserList> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/share_accept")
    TossDefaultResponse requestSyncShareAccept(@Field("shareId") String shareId, @Field("urlKey") String urlKey);

    @FormUrlEncoded
    @POST("/linetoss/toss/device_create")
    void requestDeviceCreate( @Field("deviceUniqueKey") String deviceUniqueKey
            , @Field("deviceId") String deviceId
            , @Field("deviceType") String deviceType
            , @Field("appVersion") String appVersion
            , @Field("pushMessageYn") String pushMessageYn
            , @Field("deviceLocale") String deviceLocale
            , @Field("deviceLanguage") String deviceLanguage
            , Callback<TossDeviceCreateResponse> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/device_deviceRenewal")
    void requestDeviceRenewal(@Field("deviceUniqueKey") String deviceUniqueKey
            , @Field("deviceId") String deviceId
            , @Field("deviceType") String deviceType
            , @Field("deviceLocale") String deviceLocale
            , @Field("deviceLanguage") String deviceLanguage
            , Callback<TossDefaultResponse> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/device_setPushMessage")
    void requestSetPushMessage(@Field("deviceUniqueKey") String deviceUniqueKey, @Field("pushMessageYn") String pushMessageYn, Callback<TossPushMessageResponse> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/device_getPushMessage")
    void requestGetPushMessage(@Field("deviceUniqueKey") String deviceUniqueKey, Callback<TossPushMessageResponse> cb);

    @FormUrlEncoded
    @POST("/linetoss/toss/share_reshare")
    TossShareReshareResponse requestShareReshare(@Field("shareId") String shareId,
                                                 @Field("shareName") String shareName,
                                                 @Field("fileAccessKey") String[] fileAccessKey,
                                                 @Field("mode") String mode);

    @FormUrlEncoded
    @POST("/linetoss/toss/shareAlbum_getFileStatus")
    void requestFileGetStatus(@Field("fileAccessKey") String fileAccessKey, Callback<TossGetFileStatusResponse> cb);
}
