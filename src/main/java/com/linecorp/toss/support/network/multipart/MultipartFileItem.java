package com.linecorp.toss.support.network.multipart;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * a MultipartItem implementation for a local file
 * 
 *  멀티파트 업로드시 아래와 같이 파일을 가변하기 위한 래핑 클래스입니다.
 *  이 클래스는 파일 하나를 지정하며, 파일의 현재 사이즈와 이전 사이즈를 확인하여,(이전 사이즈 이후 부터) 읽어 들이고,
 *  가변된 스트림을 전송하도록 전달하는 역할을 수행합니다.
 */
public class MultipartFileItem implements MultipartItem {

    private final String name;
    private final String mimeType;

    private final File file;

    /**
     *  파일 가변을 위해 서버 파일 사이즈를 보유하고 있습니다.
     */
    private final long serverFileSize;

    /**
     * @param name 
     *            the form input name
     * @param file
     *            the File object that will be uploaded
     * @param mimeType
     *            the mime type of this item
     */
    public MultipartFileItem(String name, File file, String mimeType, long serverSideFileSize) {
        this.name = name;
        this.mimeType = mimeType;
        this.file = file;
        this.serverFileSize = serverSideFileSize;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String fileName() {
        return file.getName();
    }

    @Override
    public String mimeType() {
        return mimeType;
    }

    /**
     * file 사이즈를 서버의 파일 사이즈 만큼 감소한 파일을 읽기 위해 사이즈 <br/>
     * 가변 코드를 기존 멀티파트 코드와 사이즈가 일치하기 위해 추가합니다.
     */
    @Override
    public long length() {
        // Only the bytes after serverFileSize are sent. For example, a 10,000-byte file with
        // serverFileSize 4,000 reports 6,000. When serverFileSize is not below file.length(), the
        // result is zero or negative, and MimePart.size() then counts no data bytes for this part.
        return file.length() - serverFileSize;
    }

    /**
     * 서버 사이즈만큼 스킵한 후에 writeTo를 호출하기 위해 스킵 메소드를 추가합니다.
     */
    @Override
    public void writeTo(OutputStream out) throws IOException {
        // The bytes written here must equal length(), since the request's Content-Length was
        // computed from it.
        FileInputStream in = new FileInputStream(file);
        in.skip(this.serverFileSize);
        IOUtils.copy(in, out);
        IOUtils.closeQuietly(in);
    }
    
    public File getFile() {
        return file;
    }
}
