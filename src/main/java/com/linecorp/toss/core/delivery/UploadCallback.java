/*
 * Receives a prepared upload file and its size in bytes, and returns the caller's result.
 */
package com.linecorp.toss.core.delivery;

import java.io.File;

public interface UploadCallback<T> {
    T doTask(File file, long length);
}
