/*
 * Paged friend reply whose result wraps a total count and a list of friends. Each friend holds
 * ids, channel, nickname, profile image and an existence flag. All values are fixed at
 * construction.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

import java.util.List;

public class TossFriendResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final TossFriendItem result;

    public TossFriendResponse(String code, String message, TossFriendItem result) {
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

    public TossFriendItem getResult() {
        return this.result;
    }

    /**
     * userChannel and userKey are the values the shareUser_add request takes as its userChannel
     * and userKey fields.
     */
    public static class TossFriend extends ObjectSupport {
        private final String userId;
        private final String userKey;
        private final String userChannel;
        private final String nickName;
        private final String profileImage;
        /**
         * A primitive, so it reads false when not set, unlike the boxed flag in the all-friends
         * item.
         */
        private final boolean isExist;

        public TossFriend(String userId, String userKey, String userChannel, String nickName, String profileImage, boolean isExist) {
            this.userId = userId;
            this.userKey = userKey;
            this.userChannel = userChannel;
            this.nickName = nickName;
            this.profileImage = profileImage;
            this.isExist = isExist;
        }

        public String getUserId() {
            return userId;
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

    public static class TossFriendItem extends ObjectSupport {
        /**
         * Stored as given and not derived from list.size(), so it can differ from the number of
         * entries held, e.g. for one page fetched with startNum and pagingRow.
         */
        private final int totalCnt;
        private final List<TossFriend> list;

        public TossFriendItem(int totalCnt, List<TossFriend> list) {
            this.totalCnt = totalCnt;
            this.list = list;
        }

        public int getTotalCnt() {
            return totalCnt;
        }

        /**
         * Returned as stored, not copied, so changes made by the caller reach this object.
         */
        public List<TossFriend> getList() {
            return list;
        }
    }
}
