/*
 * Formats the JSON-like text sent with a file upload. It fills a fixed template with protocol
 * version, file type, name, flags, resource path and a byte range built from how much the server
 * already holds.
 */
package com.linecorp.toss.ui;

import java.util.Locale;

public class ObsUploadParameterCreator {

    /**
     * Lines end with CRLF. Boolean fields are filled with %s, so they appear quoted as "true" or
     * "false".
     */
    private static final String PARAMETER_FORMAT =
            "{\r\n" +
                    "\"ver\":\"%s\",\r\n" +
                    "\"type\":\"%s\",\r\n" +
                    "\"name\":\"%s\",\r\n" +
                    "\"isOverWrite\":\"%s\",\r\n" +
                    "\"userId\":\"test\",\r\n" +
                    "\"serviceKey\":\"toss\",\r\n" +
                    "\"resourcePath\":\"%s\",\r\n" +
                    "\"isOriginalResource\":\"%s\",\r\n" +
                    "\"range\":\"%s\"\r\n" +
                    "}";

    /**
     * Reads as start-end/total, with the end index inclusive.
     */
    private static final String RANGE_FORMAT = "bytes %d-%d/%d";
    private static final String UPLOAD_PROTOCOL_VERSION = "2.0";

    public enum FileType {

        IMAGE("image"), VIDEO("video");

        private final String value;

        private FileType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * Immutable value holder. serverFileSize is the byte offset the upload resumes from, and
     * fileSize is the full length.
     */
    public static class ObsUploadParameter {

        private final FileType fileType;
        private final String uploadFileName;
        private final long serverFileSize;
        private final long fileSize;
        private final String resourcePath;
        private final boolean isOverWrite;
        private final boolean isOriginalResource;

        public ObsUploadParameter(final FileType fileType, final String uploadFileName, final long serverFileSize,
                                  final long fileSize, final String resourcePath, final boolean isOverWrite, final boolean isOriginalResource) {
            this.fileType = fileType;
            this.uploadFileName = uploadFileName;
            this.serverFileSize = serverFileSize;
            this.fileSize = fileSize;
            this.resourcePath = resourcePath;
            this.isOverWrite = isOverWrite;
            this.isOriginalResource = isOriginalResource;
        }

        public FileType getFileType() {
            return fileType;
        }

        public String getUploadFileName() {
            return uploadFileName;
        }

        public long getServerFileSize() {
            return serverFileSize;
        }

        public long getFileSize() {
            return fileSize;
        }

        public String getResourcePath() {
            return resourcePath;
        }

        public boolean isOverWrite() {
            return isOverWrite;
        }

        public boolean isOriginalResource() {
            return isOriginalResource;
        }

    }

    /**
     * A null parameter yields an empty string instead of a template.
     */
    public String createUploadParameter(ObsUploadParameter parameter) {
        if (parameter == null) {
            return "";
        } else {
            // Fixing the locale keeps digits in ASCII form whatever the device language is.
            Locale locale = Locale.US;
            long fileSize = parameter.getFileSize();
            // For example, 100 bytes already on the server and a 500-byte file give "bytes
            // 100-499/500".
            String range = String.format(locale, RANGE_FORMAT, parameter.getServerFileSize(), fileSize - 1, fileSize);

            return String.format(locale,
                    PARAMETER_FORMAT,
                    UPLOAD_PROTOCOL_VERSION,
                    parameter.getFileType().getValue(),
                    parameter.getUploadFileName(),
                    parameter.isOverWrite(),
                    parameter.getResourcePath(),
                    parameter.isOriginalResource(),
                    range);
        }
    }

}
