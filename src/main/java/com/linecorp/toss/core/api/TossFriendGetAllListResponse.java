/*
 * Reply listing all friends, each entry holding a user id, profile image, nickname and an
 * unregistered flag. getResult returns the stored list itself, not a copy.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

import java.util.List;

public class TossFriendGetAllListResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final List<TossFriendGetAllListItem> result;

    public TossFriendGetAllListResponse(String code, String message, List<TossFriendGetAllListItem> result) {
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public String getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    public List<TossFriendGetAllListItem> getResult() {
        return this.result;
    }

    /**
     * A non-static inner class, so creating an item with new needs an enclosing response instance.
     */
    public class TossFriendGetAllListItem extends ObjectSupport {
        private final String userId;
        private final String profileImage;
        private final String nickName;
        /**
         * Boxed Boolean, so it can be null when the value is absent; unboxing it then throws.
         */
        private final Boolean isUnregistered;

        public TossFriendGetAllListItem(String userId, String profileImage, String nickName, Boolean isUnregistered) {
            this.userId = userId;
            this.profileImage = profileImage;
            this.nickName = nickName;
            this.isUnregistered = isUnregistered;
        }

        public String getUserId() {
            return userId;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public String getNickName() {
            return nickName;
        }

        public Boolean getIsUnregistered() {
            return isUnregistered;
        }
    }
}
