package com.linecorp.toss.support.network.multipart;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * a MultipartItem implementation for a plain form value. It has no file name; its data are the
 * value's UTF-8 bytes.
 */
public class MultipartStringItem implements MultipartItem {

    private static final String CHARSET = "UTF-8";

    private final String name;
    private final byte[] valueBytes;

    /**
     * @param name
     *            the form input name
     * @param value
     *            the form value
     */
    public MultipartStringItem(String name, String value) {
        this.name = name;
        try {
            this.valueBytes = value.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String fileName() {
        return null;
    }

    @Override
    public String mimeType() {
        return "text/plain; charset=" + CHARSET;
    }

    @Override
    public long length() {
        return valueBytes.length;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(valueBytes);
    }
}
