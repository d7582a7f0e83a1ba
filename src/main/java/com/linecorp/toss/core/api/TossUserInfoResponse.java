/*
 * Holds the reply to a user-info request: a code, a message, and a result with the user's id,
 * channel, profile path, profile image and nickname, each stored once and read through getters.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class TossUserInfoResponse extends ObjectSupport implements TossBaseResponse{
    private final String code;
    private final String message;
    private final TossUserInfoItem result;

    public TossUserInfoResponse(String code,
                                String message,
                                TossUserInfoItem result){
        this.code = code;
        this.message = message;
        this.result = result;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public TossUserInfoItem getResult() {
        return result;
    }

    /**
     * Non-static inner class; instances are created through an enclosing TossUserInfoResponse.
     */
    public class TossUserInfoItem extends ObjectSupport {
        private final String userId;
        private final String snsId;
        private final String profileResourcePath;
        private final String profileImage;
        private final String nickName;

        /**
         * Parameters and fields use different names: userChannel is kept as snsId and filePath as
         * profileResourcePath. Callers therefore pass values under the constructor's names and
         * read them back under the getters' names.
         */
        public TossUserInfoItem(String userId,
                                 String userChannel,
                                 String filePath,
                                 String profileImage,
                                 String nickName) {
            this.userId = userId;
            this.snsId = userChannel;
            this.profileResourcePath = filePath;
            this.profileImage = profileImage;
            this.nickName = nickName;
        }

        public String getUserId() {
            return userId;
        }

        public String getSnsId() {
            return snsId;
        }

        public String getProfileResourcePath() {
            return profileResourcePath;
        }

        public String getProfileImage() {
            return profileImage;
        }

        public String getNickName() {
            return nickName;
        }
    }
}
