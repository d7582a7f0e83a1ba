/*
 * Holds the parsed reply to a shared-album list request: a code and message, plus a result that
 * nests a total count and a list of albums, each with its own list of the users it is shared with.
 * All three nested types are non-static inner classes. So each TossShareAlbumItem is built through
 * a response instance, each AlbumItem through a TossShareAlbumItem, and each ShareUserListItem
 * through an AlbumItem. Every type only stores what its constructor gets and hands it back through
 * getters; nothing is checked, copied or derived.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

import java.util.List;

public class TossShareAlbumListResponse extends ObjectSupport implements TossBaseResponse{
    private final String code;
    private final String message;
    /**
     * Nothing here rejects null, so a reply built without a result leaves this null and callers
     * must check it before reading.
     */
    private final TossShareAlbumItem result;

    public TossShareAlbumListResponse(String code,
                                      String message,
                                      TossShareAlbumItem result){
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

    public TossShareAlbumItem getResult() {
        return result;
    }

    public class TossShareAlbumItem extends ObjectSupport{
        /**
         * Stored separately from list and never checked against the list's size.
         */
        private final int totalCnt;
        /**
         * Holds the caller's list by reference, so later changes to that list show through
         * getList.
         */
        private final List<AlbumItem> list;

        public TossShareAlbumItem(int totalCnt,
                                  List<AlbumItem> list){
            this.totalCnt = totalCnt;
            this.list = list;
        }

        public int getTotalCnt() {
            return totalCnt;
        }

        public List<AlbumItem> getList() {
            return list;
        }

        /**
         * Fields are not final, but only the constructor assigns them.
         */
        public class AlbumItem extends ObjectSupport{
            /**
             * Numbers and flags use wrapper types, so each may be null; unboxing a null isNew or
             * isCancelled into a boolean throws NullPointerException.
             */
            private Long shareId;
            private String shareType;
            private String shareName;
            private String fileDate;
            private String fileLoc;
            private Long fileCnt;
            private String accessKey;
            /**
             * Stored apart from shareUserList and not derived from that list's size.
             */
            private Integer shareUserCount;
            private Boolean isNew;
            private Boolean isCancelled;
            private Long cancelDate;
            private List<ShareUserListItem> shareUserList;

            /**
             * Takes the twelve values in field order and stores each as given, including nulls.
             */
            public AlbumItem(Long shareId,
                             String shareType,
                             String shareName,
                             String fileDate,
                             String fileLoc,
                             Long fileCnt,
                             String accessKey,
                             Integer shareUserCount,
                             Boolean isNew,
                             Boolean isCancelled,
                             Long cancelDate,
                             List<ShareUserListItem> shareUserList){
                this.shareId = shareId;
                this.shareType = shareType;
                this.shareName = shareName;
                this.fileDate = fileDate;
                this.fileLoc = fileLoc;
                this.fileCnt = fileCnt;
                this.accessKey = accessKey;
                this.shareUserCount = shareUserCount;
                this.isNew = isNew;
                this.isCancelled = isCancelled;
                this.cancelDate = cancelDate;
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

            public Integer getShareUserCount() {
                return shareUserCount;
            }

            public Boolean getIsNew() {
                return isNew;
            }

            public Boolean getIsCancelled() {
                return isCancelled;
            }

            public Long getCancelDate() {
                return cancelDate;
            }

            public List<ShareUserListItem> getShareUserList() {
                return shareUserList;
            }

            /**
             * Unlike the album's flags, isExist is a primitive boolean and so always holds a
             * value.
             */
            public class ShareUserListItem extends ObjectSupport{
                private String userKey;
                private String userChannel;
                private String nickName;
                private String profileImage;
                boolean isExist;

                public ShareUserListItem(String userKey,
                                         String UserChannel,
                                         String nickName,
                                         String profileImage,
                                         boolean isExist){
                    this.userKey = userKey;
                    this.userChannel = UserChannel;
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

                /**
                 * Returns the package-visible isExist field, which code in the same package can
                 * also read or write directly.
                 */
                public boolean isExist(){
                    return isExist;
                }
            }
        }
    }
}
