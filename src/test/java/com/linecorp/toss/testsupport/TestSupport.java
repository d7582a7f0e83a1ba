package com.linecorp.toss.testsupport;

import android.app.Activity;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.nhn.android.neoid.data.NeoIdPreferenceManager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Small helpers the job tests share: photos as a camera writes them, waiting for the app's
 * background work, screenshots, and a signed-in user on the replacement server.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Writes a small JPEG with the EXIF date and, when latitude is not null, the GPS position.
     */
    public static File writePhoto(File file, Date takenAt, Double latitude, Double longitude) throws IOException {
        BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        int seed = file.getName().hashCode();
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                image.setRGB(x, y, ((seed + x * 4) & 0xff) << 16 | ((y * 5) & 0xff) << 8 | 0x80);
            }
        }
        ImageIO.write(image, "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL,
                new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(takenAt));
        if (latitude != null) {
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(latitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(longitude));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0 ? "W" : "E");
        }
        exif.saveAttributes();
        return file;
    }

    private static String toRational(double degrees) {
        long microDegrees = Math.round(Math.abs(degrees) * 1000000);
        return microDegrees + "/1000000,0/1,0/1";
    }

    /**
     * Runs the main looper until the condition holds, for at most the given time.
     */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Draws the activity's window into target/screens/NAME.png and returns the file.
     */
    public static File screenshot(Activity activity, String name) throws IOException {
        View decor = activity.getWindow().getDecorView();
        shadowOf(Looper.getMainLooper()).idle();
        int width = decor.getWidth() > 0 ? decor.getWidth() : 480;
        int height = decor.getHeight() > 0 ? decor.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return file;
    }

    /**
     * Makes a user on the replacement server and keeps its access token as the app's NeoId login
     * does; returns the token.
     */
    public static String signInAsNewUser(String nickName) {
        String token = TestTossApplication.server().createUser(nickName, null);
        new NeoIdPreferenceManager(RuntimeEnvironment.getApplication()).setNeoIdAccessToken(token);
        return token;
    }

    /**
     * Registers a guest through the replacement login server and keeps the token, guest id and
     * number as the app's guest login does; returns the token.
     */
    public static String signInAsNewGuest(String nickName) throws IOException {
        URL url = new URL(TestTossApplication.server().getBaseUrl() + "/neoid/guestLogin?nickName="
                + URLEncoder.encode(nickName, "UTF-8"));
        InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8");
        Map<?, ?> result;
        try {
            result = (Map<?, ?>) new Gson().fromJson(in, Map.class).get("result");
        } finally {
            in.close();
        }
        NeoIdPreferenceManager preferences = new NeoIdPreferenceManager(RuntimeEnvironment.getApplication());
        preferences.setNeoIdAccessToken((String) result.get("token"));
        preferences.setGuestIdNo((String) result.get("idNo"));
        preferences.setGuestId((String) result.get("id"));
        return (String) result.get("token");
    }

    /**
     * The owner makes an album on the replacement server and adds the recipients as Toss users;
     * returns its shareId.
     */
    public static String shareAlbumWith(String ownerToken, String shareName, String... recipientTokens)
            throws IOException {
        Map<?, ?> answer = new Gson().fromJson(TestTossApplication.server().post(ownerToken,
                "/linetoss/toss/share_create", "shareName", shareName), Map.class);
        String shareId = String.valueOf(((Number) ((Map<?, ?>) answer.get("result")).get("shareId")).longValue());
        for (String recipient : recipientTokens) {
            TestTossApplication.server().post(ownerToken, "/linetoss/toss/shareUser_add", "shareId", shareId,
                    "userChannel", "multi", "userKey", TestTossApplication.server().getUserId(recipient) + "@toss");
        }
        return shareId;
    }

    /**
     * The owner uploads photos PREFIX0.jpg, PREFIX1.jpg, ... (written into the folder) to the album
     * as the app does, under "albumAccessKey:/fileName".
     */
    public static void uploadPhotos(String ownerToken, String shareId, File folder, String prefix, int count)
            throws IOException {
        Map<?, ?> answer = new Gson().fromJson(TestTossApplication.server().post(ownerToken,
                "/linetoss/toss/shareAlbum_getInfo", "shareId", shareId), Map.class);
        String accessKey = (String) ((Map<?, ?>) answer.get("result")).get("accessKey");
        for (int i = 0; i < count; i++) {
            File photo = writePhoto(new File(folder, prefix + i + ".jpg"), new Date(), null, null);
            TestTossApplication.server().upload(ownerToken, accessKey + ":/" + photo.getName(), photo.getName(),
                    "image", java.nio.file.Files.readAllBytes(photo.toPath()));
        }
    }

    /**
     * The file the app saved from an album under the name and handed to the media scanner, or
     * null; looked up in the media store (install it with Devices first), since the app's save
     * folder is fixed when its class loads.
     */
    public static File savedPhoto(String fileName) {
        android.database.Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{android.provider.MediaStore.Images.ImageColumns.DATA},
                android.provider.MediaStore.Images.ImageColumns.DATA + " LIKE ?", new String[]{"%/LINE Toss/" + fileName}, null);
        try {
            return cursor != null && cursor.moveToFirst() ? new File(cursor.getString(0)) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Lets an app on the device answer the intent, as a camera or gallery app would.
     */
    public static void answerIntent(android.content.Intent intent) {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.example.media";
        info.activityInfo.name = "com.example.media.MediaActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
