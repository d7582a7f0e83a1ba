package com.linecorp.toss.support.network.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Wrap a series of interesting MultipartItems into a single request body to construct the raw HTTP body bytes.
 * This class handles content boundaries and building the raw body.
 */
public class MultipartItemBuilder {

    private static final String CRLF = "\r\n";
    
    private final String boundary;
    private final byte[] footer;
    private final List<MimePart> items = new ArrayList<MimePart>();

    private long length;

    public MultipartItemBuilder() {
        // The boundary is a random UUID, so it is unlikely to occur inside any part's data.
        boundary = UUID.randomUUID().toString();
        footer = buildBoundary(boundary, false, true);
        // The length starts at the footer size because the footer is always written, even when
        // there are no items.
        length = footer.length;
    }

    /**
     * Adds interesting data to the Multipart request being constructed.
     *
     * @param part to add to the request
     */
    public void addItem(MultipartItem part) {
        // Only the first part omits the CRLF before its boundary. Every later boundary starts with
        // CRLF, which ends the previous part's data.
        MimePart mimePart = new MimePart(part, boundary, items.isEmpty());
        items.add(mimePart);
        length += mimePart.size();
    }

    /**
     * Returns the content type of this Multipart body. This will include the boundary for this body,
     * and should be used to set the content type of your HTTP request.
     */
    public String contentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    /**
     * Returns the content length of this Multipart request. This should be used to set the content length of your
     * HTTP request.
     */
    public long contentLength() {
        return length;
    }

    public int getPartCount() {
        return items.size();
    }

    /**
     * Writes the multipart request body to the given output stream
     *
     * @param out stream to write to
     * @throws IOException
     */
    public void writeTo(OutputStream out) throws IOException {
        for (MimePart part : items) {
            part.writeTo(out);
        }
        out.write(footer);
    }

    /**
     * A part is written as boundary line, headers, blank line, then the item data. Boundary and
     * header bytes are built lazily once and shared by size() and writeTo().
     */
    public static final class MimePart {

        private final String boundary;
        private final MultipartItem multipartItem;
        private final boolean isFirst;
        private byte[] partBoundary, partHeader;
        private boolean isBuilt;

        public MimePart(MultipartItem multipartItem, String boundary, boolean isFirst) {
            this.multipartItem = multipartItem;
            this.isFirst = isFirst;
            this.boundary = boundary;
        }

        public void writeTo(OutputStream out) throws IOException {
            build();
            out.write(partBoundary);
            out.write(partHeader);
            multipartItem.writeTo(out);
        }

        public long size() {
            build();
            // Boundary and headers are always written; an item length of 0 or less adds no data bytes.
            return partBoundary.length + partHeader.length + Math.max(multipartItem.length(), 0);
        }

        private void build() {
            if (!isBuilt) {
                partBoundary = buildBoundary(boundary, isFirst, false);
                partHeader = buildHeader(multipartItem);
                isBuilt = true;
            }
        }
    }

    /**
     * Example with boundary "b": a middle part gives "\r\n--b\r\n", the first part gives
     * "--b\r\n", and the footer gives "\r\n--b--\r\n".
     */
    private static byte[] buildBoundary(String boundary, boolean isFirst, boolean isLast) {
        StringBuilder sb = new StringBuilder();
        if (!isFirst) {
            sb.append(CRLF);
        }
        sb.append("--").append(boundary);
        if (isLast) {
            sb.append("--").append(CRLF);
        } else {
            sb.append(CRLF);
        }
        return toBytes(sb.toString());
    }

    private static byte[] buildHeader(MultipartItem multipartItem) {
        StringBuilder headers = new StringBuilder();

        appendContentDisposition(multipartItem, headers);

        // Only file items get Content-Type and Content-Length part headers. String parts carry
        // just Content-Disposition.
        if (multipartItem instanceof MultipartFileItem) {
            appendContentType(multipartItem, headers);
            appendContentLength(multipartItem, headers);
        }

        // This blank line ends the part headers, and the data follows directly after it.
        headers.append(CRLF);
        return toBytes(headers.toString());
    }

    private static void appendContentDisposition(MultipartItem multipartItem, StringBuilder headers) {
        headers.append("Content-Disposition: form-data; name=\"")
               .append(multipartItem.name());
        // The filename attribute is written only when fileName() is not null.
        if (multipartItem.fileName() != null) {
            headers.append("\"; filename=\"")
                   .append(multipartItem.fileName());
        }
        headers.append("\"").append(CRLF);
    }

    private static void appendContentType(MultipartItem multipartItem, StringBuilder headers) {
        headers.append("Content-Type: ")
               .append(multipartItem.mimeType())
               .append(CRLF);
    }

    private static void appendContentLength(MultipartItem multipartItem, StringBuilder headers) {
        if (multipartItem.length() != -1) {
            headers.append("Content-Length: ")
                   .append(multipartItem.length())
                   .append(CRLF);
        }
    }

    /**
     * UTF-8 support is guaranteed by the Java platform, so this exception is not expected in
     * practice.
     */
    private static byte[] toBytes(String string) {
        try {
            return string.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("multipart encoding error", e);
        }
    }
}
