package com.linecorp.toss.support.network.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Defines a part of a multipart form, the basic object to be added to the multipart form
 */
public interface MultipartItem {

    /**
     * The item name, used as the form's "name" field
     *
     * @return item name.
     */
    public String name();

    /**
     * The item file name, or null if this item has no file name
     *
     * @return file name, can be null
     */
    public String fileName();

    /**
     * The data's mime type - used for the field's Content-Type
     *
     * @return mime type
     */
    public String mimeType();

    /**
     * Returns the length of the data. If the length is unknown, returns -1
     *
     * @return data size
     */
    public long length();

    /**
     * Writes the data to the given OutputStream
     *
     * @param out
     * @throws IOException
     */
    public void writeTo(OutputStream out) throws IOException;
}
