/*
 * Checks a photo share from end to end through the app's own network classes against the
 * in-process TossServer. The service info answer supplies the domains for a TossConfig, which then
 * gives the upload and download URLs. A share is created synchronously, a generated JPEG goes out
 * through UploadTemplate and MultiPartUploader, and Bob is added as a recipient. The file list,
 * the stored bytes and the bytes served back must all match what the upload callback captured in
 * `sent`. Only the service info call is asynchronous, so requestServiceInfo pumps the main looper
 * until it answers.
 */
package com.linecorp.toss;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.linecorp.toss.core.api.TossDefaultResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossServiceInfoResponse;
import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse;
import com.linecorp.toss.core.api.TossShareCreateResponse;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.delivery.UploadCallback;
import com.linecorp.toss.core.delivery.UploadTemplate;
import com.linecorp.toss.core.localmedia.LocalImage;
import com.linecorp.toss.support.network.multipart.MultiPartUploader;
import com.linecorp.toss.support.network.multipart.MultipartFileItem;
import com.linecorp.toss.support.network.multipart.MultipartStringItem;
import com.linecorp.toss.ui.ObsUploadParameterCreator;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.linecorp.toss.testsupport.TestSupport;
import com.linecorp.toss.testsupport.TestTossApplication;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import tossserver.TossServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's own TossHttpsApiClient and upload classes against the replacement server,
 * started in-process: service info, a new share, a photo upload, a recipient, the file list.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerApiTest {

    /**
     * Used for its base URL, to create Bob and to read back what was stored.
     */
    private final TossServer server = TestTossApplication.server();

    @Test
    public void sharedPhotoComesBackInTheAlbumFileList() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Each domain that service info returns is expected to equal this base address.
        String base = server.getBaseUrl();

        // Signed in as Alice; the API address comes from the GPOP_SSL setting.
        TestSupport.signInAsNewUser("Alice");
        TossHttpsApiClient client = TossApplication.getInstance().getApiClient();

        TossServiceInfoResponse.TossServiceInfoItem info = requestServiceInfo(client).getResult();
        assertEquals(base, info.getFileServerDomain());
        // Built from the answer's domains and video size limit; its getUploadUrl and
        // getImageDownloadUrl are used below.
        final TossConfig tossConfig = new TossConfig(info.getFileServerDomain(), info.getWebServerDomain(),
                info.getCdnDomain(), info.getUpload().getVideoMaxSize());

        TossShareCreateResponse.TossShareCreateItem share = client.requestSyncShareCreate("Trip", "", "").getResult();
        // The numeric share id as text, the form the add-user and file-list calls take.
        String shareId = String.valueOf(share.getShareId());

        File photo = new File(application.getFilesDir(), "IMG_0001.jpg");
        // A solid-colour 640x480 bitmap, written to the app's files folder as a JPEG at quality
        // 90.
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        FileOutputStream out = new FileOutputStream(photo);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // Closed before photo.length() is read below, so the length covers the whole written file.
        out.close();
        // Width and height 640 and 480 match the bitmap, and the file list is later expected to
        // report the same values.
        final LocalImage item = new LocalImage(1L, photo.getPath(), "IMG_0001", 0L, 0L, 0L, photo.length(),
                "image/jpeg", 640, 480, 0d, 0d, 0, 0);
        // The resource path is the share's access key, then ":/", then the item's file name; the
        // file list must return it as the entry's access key.
        final String resourcePath = share.getAccessKey() + ":/" + item.getFileName(true);
        // Holds the bytes of the file that the template passes to the callback; those bytes, not
        // the photo written above, are compared everywhere below.
        final AtomicReference<byte[]> sent = new AtomicReference<byte[]>();

        // As ShareActivity uploads: the template's JPEG, then a multipart request with the params.
        Integer uploaded = new UploadTemplate(application).upload(item, new UploadCallback<Integer>() {
            @Override
            public Integer doTask(File file, long length) {
                // An IOException makes the callback return 3 instead of 1, and the check after the
                // upload then fails.
                try {
                    sent.set(FileUtils.readFileToByteArray(file));
                    // The parameters carry the image type, the file name, the length the template
                    // reported and the resource path.
                    String params = new ObsUploadParameterCreator().createUploadParameter(
                            new ObsUploadParameterCreator.ObsUploadParameter(ObsUploadParameterCreator.FileType.IMAGE,
                                    item.getFileName(true), 0L, length, resourcePath, true, false));
                    List<MultipartStringItem> stringItems = Collections.singletonList(new MultipartStringItem("params", params));
                    new MultiPartUploader().upload(new URL(tossConfig.getUploadUrl()),
                            "NEO_SES=\"" + NeoIdSdkManager.getToken() + "\"",
                            new MultipartFileItem("dummy", file, "image/*", 0L), stringItems);
                    return 1;
                } catch (IOException e) {
                    return 3;
                }
            }
        });
        // A result of 1 means the callback got through both reading the file and uploading it.
        assertEquals(Integer.valueOf(1), uploaded);

        String bobToken = server.createUser("Bob", null);
        // Bob is addressed by his user id plus the @toss suffix, and the server's answer code must
        // be "0".
        TossDefaultResponse added = client.requestSyncShareUserAdd(shareId, "multi",
                new String[]{server.getUserId(bobToken) + "@toss"});
        assertEquals("0", added.getCode());

        // Asks for the first page, starting at 0 with up to 20 rows; the one uploaded photo must
        // be the only entry.
        List<TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem> files =
                client.requestSyncShareAlbumGetFileList(shareId, 0, 20).getResult();
        assertEquals(1, files.size());
        TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem file = files.get(0);
        assertEquals(resourcePath, file.getAccessKey());
        assertEquals("IMG_0001.jpg", file.getFileName());
        assertEquals("image", file.getFileType());
        // Size, width and height are checked against the sent bytes and the 640x480 bitmap.
        assertEquals(sent.get().length, file.getFileSize().longValue());
        assertEquals(Integer.valueOf(640), file.getWidth());
        assertEquals(Integer.valueOf(480), file.getHeight());
        // The stored bytes and the bytes fetched from the original-image URL must both equal what
        // was sent, byte for byte.
        assertArrayEquals(sent.get(), server.getStoredBytes(resourcePath));
        assertArrayEquals(sent.get(), IOUtils.toByteArray(
                new URL(tossConfig.getImageDownloadUrl(TossConfig.ImageUrlType.ORIGINAL, file))));

        // Bob, the recipient, finds it among his received albums.
        String bobAlbums = server.post(bobToken, "/linetoss/toss/shareAlbum_list", "startNum", "0", "PagingRow", "10");
        // Searches the raw JSON for the shareId followed by shareType A; on failure the whole
        // reply is shown as the message.
        assertTrue(bobAlbums, bobAlbums.contains("\"shareId\":" + shareId + ",\"shareType\":\"A\""));
    }

    /**
     * The async call answers on the main looper, which the test runs until the answer is there.
     */
    private TossServiceInfoResponse requestServiceInfo(TossHttpsApiClient client) throws InterruptedException {
        // Holds the response or the RetrofitError, whichever callback runs; null means no answer
        // yet.
        final AtomicReference<Object> answer = new AtomicReference<Object>();
        client.requestServiceInfo(new Callback<TossServiceInfoResponse>() {
            @Override
            public void success(TossServiceInfoResponse response, Response raw) {
                answer.set(response);
            }

            @Override
            public void failure(RetrofitError error) {
                answer.set(error);
            }
        });
        // Gives up after at most 1000 rounds of idle plus a 10 ms sleep, about 10 seconds.
        for (int i = 0; i < 1000 && answer.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no service_info answer", answer.get());
        // Rethrows a failure with the RetrofitError as its cause, so its message and stack show in
        // the test report.
        if (answer.get() instanceof RetrofitError) {
            throw new AssertionError("service_info failed", (RetrofitError) answer.get());
        }
        return (TossServiceInfoResponse) answer.get();
    }
}
