/*
 * Reply to a file-status query, holding the file name, size, object id and link and completion
 * flags. All values are fixed at construction.
 */
package com.linecorp.toss.core.api;

import com.linecorp.toss.support.ObjectSupport;

public class TossGetFileStatusResponse extends ObjectSupport implements TossBaseResponse {
    private final String code;
    private final String message;
    private final TossFileGetStatusItem result;

    public TossGetFileStatusResponse(String code, String message, TossFileGetStatusItem result) {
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

    public TossFileGetStatusItem getResult() {
        return this.result;
    }

    /**
     * A non-static inner class, so creating one with new needs an enclosing response instance.
     */
    public class TossFileGetStatusItem extends ObjectSupport {

        private final String fileName;
        /**
         * Kept as a string, so callers parse it before any arithmetic.
         */
        private final String fileSize;
        /**
         * The oid is the same kind of key the encode-status request takes in its path.
         */
        private final String oid;
        private final boolean isLink;
        private final boolean isCompleted;

        public TossFileGetStatusItem(String fileName, String fileSize, String oid, boolean isLink, boolean isCompleted) {
            this.fileName = fileName;
            this.fileSize = fileSize;
            this.oid = oid;
            this.isLink = isLink;
            this.isCompleted = isCompleted;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileSize() {
            return fileSize;
        }

        public String getOid() {
            return oid;
        }

        public boolean isLink() {
            return isLink;
        }

        /**
         * Primitive flag, false when not set.
         */
        public boolean isCompleted() {
            return isCompleted;
        }
    }
}
