/*
 * Describes a single shared album as returned for a share id: code, message and a
 * TossShareAlbumGetInfoItem with the album's id, type, name, date, location, file count, access
 * key, member count and member list. Each member is a ShareUserListItem, an inner class of the
 * item, which is itself an inner class of the response. Building a member with new therefore needs
 * both an item and a response instance. Unlike most response classes here, the item and member
 * fields are not final, yet only their constructors assign them.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

import java.util.List;

public class TossShareAlbumGetInfoResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final TossShareAlbumGetInfoItem result;

    public TossShareAlbumGetInfoResponse(String code, String message, TossShareAlbumGetInfoItem result) {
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
    public TossShareAlbumGetInfoItem getResult() {
        return result;
    }

    //==========================================================================================================
    // 앨범 상세 정보
    //==========================================================================================================
    public class TossShareAlbumGetInfoItem extends ObjectSupport {
        /**
         * shareId is a Long here, while the client methods take a share id as a String, so callers
         * convert between the two forms.
         */
        private Long shareId;
        private String shareType;
        private String shareName;
        private String fileDate;
        private String fileLoc;
        private Long fileCnt;
        private String accessKey;
        /**
         * shareUserCount is a separate primitive value, not derived from shareUserList, so the two
         * can disagree and nothing here checks one against the other; fileCnt is boxed and may be
         * null.
         */
        private int shareUserCount;
        private List<ShareUserListItem> shareUserList;

        public TossShareAlbumGetInfoItem(Long shareId, String shareType, String shareName, String fileDate, String fileLoc, Long fileCnt, String accessKey, int shareUserCount, List<ShareUserListItem> shareUserList) {
            this.shareId = shareId;
            this.shareType = shareType;
            this.shareName = shareName;
            this.fileDate = fileDate;
            this.fileLoc = fileLoc;
            this.fileCnt = fileCnt;
            this.accessKey = accessKey;
            this.shareUserCount = shareUserCount;
            this.shareUserList = shareUserList;
        }

        public Long getShareId() {
            return shareId;
        }

        public String getShareType() {
            return shareType;
        }

        public String getShareName() {
            return shareName;
        }

        public String getFileDate() {
            return fileDate;
        }

        public String getFileLoc() {
            return fileLoc;
        }

        public Long getFileCnt() {
            return fileCnt;
        }

        public String getAccessKey() {
            return accessKey;
        }

        public int getShareUserCount() {
            return shareUserCount;
        }

        public List<ShareUserListItem> getShareUserList() {
            return shareUserList;
        }

        //==========================================================================================================
        // 멤버 상세 정보
        //==========================================================================================================
        public class ShareUserListItem extends ObjectSupport {

            private String userKey;
            private String userChannel;
            private String nickName;
            /**
             * profileImage is a Boolean here, while the member list response stores profileImage
             * as a String, so the two member types cannot be read the same way.
             */
            private Boolean profileImage;
            private Boolean isExist;

            public ShareUserListItem(String userKey, String userChannel, String nickName, Boolean profileImage, Boolean isExist) {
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

            public Boolean getProfileImage() {
                return profileImage;
            }

            /**
             * Returns a boxed Boolean; unboxing it in a condition throws NullPointerException when
             * the value is null.
             */
            public Boolean isExist() {
                return isExist;
            }
        }
    }
}
