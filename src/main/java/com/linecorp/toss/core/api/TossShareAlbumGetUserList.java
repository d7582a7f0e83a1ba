/*
 * Holds the member list of a shared album: code, message and a list of
 * TossShareAlbumGetUserListItem, each with a user key, channel, nickname, profile image string and
 * an existence flag. TossHttpsApiClient reports a server error code in this response but still
 * hands it to the caller, so callers check getCode before reading the list.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

import java.util.List;

public class TossShareAlbumGetUserList extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final List<TossShareAlbumGetUserListItem> result;

    public TossShareAlbumGetUserList(String code, String message, List<TossShareAlbumGetUserListItem> result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public List<TossShareAlbumGetUserListItem> getResult() {
        return result;
    }

    //==========================================================================================================
    // 멤버 상세 정보
    //==========================================================================================================
    public class TossShareAlbumGetUserListItem extends ObjectSupport {

        private final String userKey;
        private final String userChannel;
        private final String nickName;
        private final String profileImage;
        /**
         * isExist is the only non-final field and a primitive boolean, so it cannot be null,
         * unlike the Boolean isExist of the album info members.
         */
        private boolean isExist;

        /**
         * The item is an inner class, so new needs an enclosing TossShareAlbumGetUserList
         * instance.
         */
        public TossShareAlbumGetUserListItem(String userKey, String userChannel, String nickName, String profileImage, boolean isExist) {
            this.userKey = userKey;
            this.userChannel = userChannel;
            this.nickName = nickName;
            this.profileImage = profileImage;
            this.isExist = isExist;
        }

        public String getUserKey() {
            return userKey;
        }

        public String getUserChannel() {
            return userChannel;
        }

        public String getNickName() {
            return nickName;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public boolean isExist() {
            return isExist;
        }
    }
}
