/*
 * Holds one page of an album's file list as returned by the share album file list call: a code, a
 * message and a list of TossShareAlbumGetFileListItem. Each item carries a file's access key,
 * name, size, dimensions, type, oid and two flags, all final and set once. TossHttpsApiClient
 * returns null instead of this object when the code marks a server error, so a non-null instance
 * from that call has passed the check.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

import java.util.List;

/**
 * Album file list response
 */
public class TossShareAlbumGetFileListResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final List<TossShareAlbumGetFileListItem> result;

    public TossShareAlbumGetFileListResponse(String code, String message, List<TossShareAlbumGetFileListItem> result) {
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
    public List<TossShareAlbumGetFileListItem> getResult() {
        // The list is returned as stored, not copied, so a change made through it is seen by every
        // holder of this response.
        return result;
    }

    //==========================================================================================================
    // 파일 목록 상세 정보
    //==========================================================================================================
    public class TossShareAlbumGetFileListItem extends ObjectSupport {
        private final String accessKey;
        private final String fileName;
        /**
         * Size, width, height and both flags are boxed, so each may be null and must be checked
         * before unboxing into long, int or boolean.
         */
        private final Long fileSize;
        private final Integer width;
        private final Integer height;
        private final String fileType;
        private final String oid;
        private final Boolean cdn;
        private final Boolean isOriginalFile;

        public TossShareAlbumGetFileListItem(String accessKey, String fileName, Long fileSize, Integer width, Integer height, String fileType, String oid, Boolean isCdn, Boolean isOriginalFile) {
            this.accessKey = accessKey;
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.width = width;
            this.height = height;
            this.fileType = fileType;
            this.oid = oid;
            // The constructor parameter isCdn is stored in the field cdn and read back through
            // getCdn.
            this.cdn = isCdn;
            this.isOriginalFile = isOriginalFile;
        }

        public String getAccessKey() {
            return accessKey;
        }

        public String getFileName() {
            return fileName;
        }

        public Long getFileSize() {
            return fileSize;
        }

        public Integer getWidth() {
            return width;
        }

        public Integer getHeight() {
            return height;
        }

        public String getFileType() {
            return fileType;
        }

        public String getOid() {
            return oid;
        }

        public Boolean getCdn() {
            return cdn;
        }

        public Boolean getIsOriginalFile() {
            return isOriginalFile;
        }
    }
}
