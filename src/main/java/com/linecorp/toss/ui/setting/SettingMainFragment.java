/*
 * Runs the main settings screen. It builds a column of menu rows and shows or hides the profile
 * section and rows depending on whether the user is logged in and whether the account is a guest
 * account. It fills in the on/off labels from shared preferences. Row clicks open sub-screens as
 * fragments added over this one under a single tag. For guest accounts, a bottom dialog starts the
 * camera or gallery; onActivityResult turns the returned Uri into a JPEG in the cache directory,
 * and ProfileUploadTask uploads it and updates the user info. Otto SettingEvent posts, including
 * one from the upload task, refresh the whole screen or single labels.
 */
package com.linecorp.toss.ui.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.delivery.UploadCallback;
import com.linecorp.toss.core.delivery.UploadTemplate;
import com.linecorp.toss.core.imageloader.TossThumbnailGenerator;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.multipart.MultiPartUploader;
import com.linecorp.toss.support.network.multipart.MultipartFileItem;
import com.linecorp.toss.support.network.multipart.MultipartStringItem;
import com.linecorp.toss.support.util.PhotoUtils;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.support.util.TossCameraUtils;
import com.linecorp.toss.ui.ObsUploadParameterCreator;
import com.linecorp.toss.ui.activity.LoginActivity;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.CircleProgressDialog;
import com.nhn.android.navernotice.NaverNoticeArchiveActivity;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SettingMainFragment extends SettingBaseFragment {

    private static final String TAG = SettingMainFragment.class.getSimpleName();

    /**
     * Bundle key for cameraFileUri. It is written in onSaveInstanceState and read back in
     * onCreate, so onActivityResult can still find the camera's output file after the fragment is
     * recreated.
     */
    private static final String CAMERA_FILE_URI_KEY = "cameraFileUri";

    /**
     * Request codes told apart in onActivityResult; the login screen uses the literal 1001
     * instead.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 2;

    /**
     * Target size handed to PhotoUtils.sampleAndScale for camera photos only; gallery images go
     * through TossThumbnailGenerator instead.
     */
    private static final int PROFILE_PHOTO_RESOLUTION = 500;
    /**
     * Every path in updateProfilePhoto writes to this same cache file, so each new pick overwrites
     * the last one. Its name also becomes the upload file name, taken after the last slash of the
     * path.
     */
    private static final String PROFILE_PHOTO_TEMP_FILE_NAME = "tmp_profile.jpg";

    /**
     * One tag shared by every sub-screen. Both addFragment methods check it, so a second tap while
     * a sub-screen is open adds nothing.
     */
    private static final String SUB_FRAGMENT_TAG = "SETTING_SUB_FRAGMENT_TAG";

    private TossHttpsApiClient apiClient;

    private View loginSection;
    private View notLoginSection;

    private LinearLayout itemContainer;
    private View noticeItem;
    private View accountItem;
    private View notificationItem;
    private View displayContactItem;
    private View photoLocationItem;
    private View aboutItem;

    /**
     * Local copy of the app-wide user info. loadMyProfile reads it, deleteProfilePhoto and
     * ProfileUploadTask replace it, and doInBackground takes the upload resource path from it.
     */
    private TossUserInfoResponse.TossUserInfoItem tossUserInfo;

    private DisplayImageOptions profileDisplayImageOptions;
    private ImageLoader imageLoader;

    /**
     * Output Uri given to the camera in startCamera and read back when CAMERA_REQUEST_CODE
     * returns, because the camera result is written to this Uri rather than delivered in the
     * Intent.
     */
    private Uri cameraFileUri;
    /**
     * Path of the prepared JPEG. updateProfilePhoto clears it and then sets it, doInBackground
     * reads it, and a successful delete nulls it.
     */
    private String profileFilePath;
    private ProfileUploadTask profileUploadTask;

    private ImageView profileImage;
    private TextView profileName;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.apiClient = TossApplication.getInstance().getApiClient();
        this.imageLoader = ImageLoader.getInstance();
        this.profileDisplayImageOptions = createProfileImageOptions();

        // A null bundle means a first start, so cameraFileUri stays null until startCamera sets
        // it.
        if (savedInstanceState != null) {
            this.cameraFileUri = savedInstanceState.getParcelable(CAMERA_FILE_URI_KEY);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting_main, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        loginSection = view.findViewById(R.id.setting_login_section);
        notLoginSection = view.findViewById(R.id.setting_not_login_section);

        // Container into which initView later appends one row per menu entry.
        itemContainer = (LinearLayout) view.findViewById(R.id.setting_item_container);
    }

    @Override
    protected String findNavigationTitle() {
        return getString(R.string.settings);
    }

    /**
     * 백버튼 에이스 이벤트는 bindBackButtonEvent에서 전송한다.
     */
    @Override
    protected void performAceEventBackNavigation() {
    }

    @Override
    protected void bindBackButtonEvent() {
        // Replaces the base back handling: the click is recorded here, which is why
        // performAceEventBackNavigation is empty. The whole activity is then finished.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Ace.client().nClick("setting", "set", "set.back", "");

                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 화면 초기화
        initView(savedInstanceState);

        // 이벤트 바인딩
        bindEvent();

        // Order matters: initView must run first because it creates the rows and profile views
        // that bindEvent and every later call dereference.
        changeVisibility();

        // 사용자 정보 조회
        loadMyProfile();

        // 계정 관련 화면 조회
        loadAccountInfo();

        // 설정 On/Off 여부 조회
        changeOnOff();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled login, camera or gallery leaves the screen
        // unchanged.
        if (Activity.RESULT_OK == resultCode) {
            // 1001: 로그인 화면 요청 코드
            if (requestCode == 1001 && isLogin()) {
                // Same full refresh as REFRESH_MAIN_ALL, now run with the logged-in state.
                changeVisibility();
                loadMyProfile();
                loadAccountInfo();
                changeOnOff();
            } else if (requestCode == CAMERA_REQUEST_CODE) {
                // The camera wrote its image to cameraFileUri through EXTRA_OUTPUT, so data is not
                // read here.
                updateProfilePhoto(cameraFileUri);
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                // The gallery returns the picked image as a content Uri in the result Intent.
                Uri selectedImage = data.getData();
                updateProfilePhoto(selectedImage);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(CAMERA_FILE_URI_KEY, cameraFileUri);
    }

    @Subscribe
    public void onSettingEvent(final SettingEvent settingEvent) {
        SettingEvent.EventType eventType = settingEvent.getEventType();
        if (SettingEvent.EventType.REFRESH_MAIN_ALL == eventType) {
            changeVisibility();
            loadMyProfile();
            loadAccountInfo();
            changeOnOff();
        } else if (SettingEvent.EventType.REFRESH_MAIN_PHOTO_LOCATIONS == eventType) {
            // The payload must be a Boolean for these three types, because the cast unboxes it to
            // a primitive.
            boolean isOn = (Boolean) settingEvent.getData();
            changeOnOff(photoLocationItem, isOn);
        } else if (SettingEvent.EventType.REFRESH_MAIN_NOTIFICATION == eventType) {
            boolean isOn = (Boolean) settingEvent.getData();
            changeOnOff(notificationItem, isOn);
        } else if (SettingEvent.EventType.REFRESH_MAIN_DISPLAY_CONTACT == eventType) {
            boolean isOn = (Boolean) settingEvent.getData();
            changeOnOff(displayContactItem, isOn);
        }
    }

    /**
     * 화면 초기화
     */
    private void initView(Bundle savedInstanceState) {
        // Rows are appended in call order, so this sequence is the top-to-bottom order on screen.
        noticeItem = addRow(savedInstanceState, itemContainer, SettingMenuUiResource.NOTICE);
        accountItem = addRow(savedInstanceState, itemContainer, SettingMenuUiResource.ACCOUNT);
        notificationItem = addRow(savedInstanceState, itemContainer, SettingMenuUiResource.NOTIFICATION);
        displayContactItem = addRow(savedInstanceState, itemContainer, SettingMenuUiResource.DISPLAY_CONTRACT);
        photoLocationItem = addRow(savedInstanceState, itemContainer, SettingMenuUiResource.PHOTO_LOCATION);
        aboutItem = addRow(savedInstanceState, itemContainer, SettingMenuUiResource.ABOUT);

        // The profile views live inside loginSection, so they exist even while that section is
        // hidden.
        profileImage = (ImageView) loginSection.findViewById(R.id.setting_profile);
        profileName = (TextView) loginSection.findViewById(R.id.setting_profile_name);
    }

    private void loadAccountInfo() {
        // The account row reuses the sub-info text view that other rows use for On/Off, here to
        // show the account type.
        TextView accountType = (TextView) accountItem.findViewById(R.id.setting_sub_info);

        // 서브텍스트를 결과에 따라 LINE 계정 또는 게스트 계정으로 표시
        if (isGuestLogin()) {
            accountType.setText(R.string.account_guest);
        } else {
            accountType.setText(R.string.setting_account_line);
        }
    }

    /**
     * 사진 위치정보, 알림, 연락처 표시 On/Off 표시정보 변경
     */
    private void changeOnOff() {
        // 사진 위치정보
        boolean isOn = SharedPreferenceUtils.getPreferenceBoolean(getActivity(), "use_location_info_flag");
        // Each row goes through the two-argument overload, the same one onSettingEvent uses for
        // single-row updates.
        changeOnOff(photoLocationItem, isOn);

        // 알림
        isOn = SharedPreferenceUtils.getPreferenceBoolean(getActivity(), "use_notification_flag");
        changeOnOff(notificationItem, isOn);

        // 연락처 표시
        isOn = SharedPreferenceUtils.getPreferenceBoolean(getActivity(), "use_location_flag");
        changeOnOff(displayContactItem, isOn);
    }

    /**
     * 각 메뉴별 On/Off 텍스트 표시
     *
     * @param item 설정 메뉴
     * @param isOn On 상태 여부
     */
    private void changeOnOff(View item, boolean isOn) {
        // Every row built by addRow from template_setting_item has this sub-info view, so any row
        // returned by addRow can be passed here.
        TextView locationOnOff = (TextView) item.findViewById(R.id.setting_sub_info);
        locationOnOff.setText(findOnOffResourceId(isOn));
    }

    /**
     * On/Off 문자열 얻기
     *
     * @param isOn On 여부
     * @return On/Off String ID
     */
    private int findOnOffResourceId(boolean isOn) {
        return isOn ? R.string.on : R.string.off;
    }

    /**
     * 로긴 여부 및 계정 종류에 따라 설정메뉴 표시여부 변경
     */
    private void changeVisibility() {
        // The contact row is shown only for a logged-in non-guest account. Notice and about rows
        // are never hidden here, so they stay visible in all states.
        if (isLogin()) {
            View editPhoto = loginSection.findViewById(R.id.setting_edit_photo);
            View editNickName = loginSection.findViewById(R.id.setting_profile_name_edit);

            // For a guest, the photo and nickname edit buttons are shown; bindEvent's listeners on
            // them check only isLogin, so this visibility is what limits editing to guests.
            if (isGuestLogin()) {
                // Guest 계정인 경우 닉네임 또는 사진을 변경할 수 있으므로 해당 항목들 표시
                displayContactItem.setVisibility(View.GONE);

                editPhoto.setVisibility(View.VISIBLE);
                editNickName.setVisibility(View.VISIBLE);
            } else {
                // LINE 계정인 경우 사진 또는 닉네임을 보여주지 않고 LINE 연락처 표시 항목 보여줌
                displayContactItem.setVisibility(View.VISIBLE);

                editPhoto.setVisibility(View.GONE);
                editNickName.setVisibility(View.GONE);
            }

            loginSection.setVisibility(View.VISIBLE);
            notLoginSection.setVisibility(View.GONE);

            accountItem.setVisibility(View.VISIBLE);
            photoLocationItem.setVisibility(View.VISIBLE);
            notificationItem.setVisibility(View.VISIBLE);

        } else {
            // Logged out: only the login prompt, notice and about remain visible.
            loginSection.setVisibility(View.GONE);
            notLoginSection.setVisibility(View.VISIBLE);

            accountItem.setVisibility(View.GONE);
            photoLocationItem.setVisibility(View.GONE);
            notificationItem.setVisibility(View.GONE);
            displayContactItem.setVisibility(View.GONE);
        }

    }

    private void startLoginActivity() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // 1001 is matched in onActivityResult to refresh the screen after a successful login.
        startActivityForResult(intent, 1001);
        // The transition is overridden right after starting, so the login screen slides up from
        // the bottom.
        getActivity().overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
    }

    /**
     * 프로파일 사진 변경
     * 카메라 또는 갤러리에서 선택된 이미지를 업데이트한다.
     *
     * @param uri 선택된 이미지의 URI
     */
    private void updateProfilePhoto(Uri uri) {
        // Null is possible when the camera was never given a target, for example after startCamera
        // failed.
        if (uri == null) {
            TossLog.e(TAG, "file uri is null");
            return;
        }

        TossLog.d(TAG, "uri = " + uri.toString());
        // Cleared first so a path left over from an earlier pick is not uploaded if this Uri
        // cannot be read.
        profileFilePath = null;

        final String uriScheme = uri.getScheme();
        // File Uris come from the camera target. The image is decoded and scaled to
        // PROFILE_PHOTO_RESOLUTION, rotated by its EXIF orientation, and written to the shared
        // cache file.
        if ("file".equals(uriScheme)) {
            // 카메라
            final String sourcePath = uri.getPath();
            final Bitmap samplingBitmap = PhotoUtils.sampleAndScale(sourcePath, PROFILE_PHOTO_RESOLUTION, false);
            final PhotoUtils.RotationAndFlipHorizontal exifInfo = PhotoUtils.defineExifOrientation(sourcePath);
            final Bitmap thumbBitamp = PhotoUtils.rotate(exifInfo, samplingBitmap);

            final File file = PhotoUtils.bitmapToFile(thumbBitamp, getActivity().getCacheDir() + "/" + PROFILE_PHOTO_TEMP_FILE_NAME);
            profileFilePath = file.toString();
        } else if ("content".equals(uriScheme)) {
            // 갤러리
            final String[] proj = { MediaStore.Images.Media.DATA };
            // loadInBackground is called directly, so the query runs on the current thread rather
            // than through a loader callback.
            CursorLoader cursorLoader = new CursorLoader(getActivity(), uri, proj, null, null, null);
            final Cursor cursor = cursorLoader.loadInBackground();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // getColumnIndexOrThrow and ContentUris.parseId throw when the column is
                    // missing or the uri does not end in a numeric id. The exception is logged and
                    // profileFilePath stays null.
                    try {
                        final String sourcePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        final long id = ContentUris.parseId(uri);

                        final Bitmap bitmap = new TossThumbnailGenerator(getActivity()).createImageThumbnail(id, sourcePath);
                        final File file = PhotoUtils.bitmapToFile(bitmap, getActivity().getCacheDir() + "/" + PROFILE_PHOTO_TEMP_FILE_NAME);
                        profileFilePath = file.toString();
                    } catch (Exception e) {
                        TossLog.e(TAG, "unknown content uri format: " + uri);
                    }
                }

                // The cursor is closed whether or not a row was found or an exception was caught.
                cursor.close();
            }
        }

        TossLog.d(TAG, "profileFilePath = " + profileFilePath);

        // Reached with an empty path for any other scheme, a null or empty cursor, or a caught
        // exception. ImageLoader then shows the image and, only on completion, saves the loaded
        // bitmap and starts the upload; failure or cancellation uploads nothing.
        if (TextUtils.isEmpty(profileFilePath)) {
            // 콘텐츠 프로바이더 조회하지 못한 경우 이미지로더로 받아오기 처리
            imageLoader.displayImage(uri.toString(), profileImage, profileDisplayImageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // do nothing
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // do nothing
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    TossLog.d(TAG, "imageUri = " + imageUri);
                    // Writes to the same cache file as the other branches, so doInBackground sees
                    // one consistent path.
                    File file = PhotoUtils.bitmapToFile(loadedImage, getActivity().getCacheDir() + "/" + PROFILE_PHOTO_TEMP_FILE_NAME);
                    profileFilePath = file.toString();

                    profileUploadTask = (ProfileUploadTask) new ProfileUploadTask().execute();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // do nothing
                }
            });
        } else {
            // A path was prepared synchronously above, so the upload starts immediately.
            profileUploadTask = (ProfileUploadTask) new ProfileUploadTask().execute();
        }
    }

    private void deleteProfilePhoto() {
        // 사용자 정보 갱신
        apiClient.requestUpdateUserInfo(null, null, "Y", new Callback<TossUserInfoResponse>() {
            @Override
            public void success(TossUserInfoResponse tossUserInfoResponse, Response response) {
                tossUserInfo = tossUserInfoResponse.getResult();
                TossApplication.getInstance().setTossUserInfo(tossUserInfo);

                // The placeholder and the cleared path are applied only after the server replies
                // with success; on failure the old photo stays.
                profileImage.setImageResource(R.drawable.setting_prfl_nopic);
                profileFilePath = null;
            }

            @Override
            public void failure(RetrofitError error) {
                TossLog.e(TAG, error.getLocalizedMessage(), error);
            }
        });
    }

    /**
     * 내 프로파일 정보 로딩
     */
    private void loadMyProfile() {
        // When not logged in, or when no user info is cached, the name and image views are left as
        // they were.
        if (isLogin()) {
            tossUserInfo = TossApplication.getInstance().getTossUserInfo();
            if (tossUserInfo != null) {
                String nickName = tossUserInfo.getNickName();
                String photoPath = tossUserInfo.getProfileImage();

                profileName.setText(nickName);
                // The display options show the no-picture drawable while loading, for an empty
                // path and on failure.
                imageLoader.displayImage(photoPath, profileImage, profileDisplayImageOptions);
            }
        }
    }

    /**
     * 화면에 필요한 각종 이벤트 바인딩 : onClick 등...
     */
    private void bindEvent() {
        // 로긴 페이지 이동
        View loginView = notLoginSection.findViewById(R.id.setting_login_text);
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("setting", "set", "set.login", "");

                startLoginActivity();
            }
        });

        //-------------- Profile ------------------
        // 닉네임 변경
        View editNickName = loginSection.findViewById(R.id.setting_profile_name_edit);
        editNickName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only login is checked here; the guest-only rule comes from changeVisibility
                // hiding this button for other accounts.
                if (SettingMainFragment.this.isLogin()) {
                    // 게스트 로긴만 닉네임 변경 가능
                    Ace.client().nClick("setting", "set*e", "set*e.nickname", "");

                    addFragmentWithBottomUpAnimation(SettingEditProfileFragment.newInstance(false));
                }
            }

        });

        // 사진 변경
        View editPhoto = loginSection.findViewById(R.id.setting_edit_photo);
        editPhoto.setOnClickListener(new View.OnClickListener() {
            // Kept in the listener so each click creates a fresh dialog and replaces the
            // reference.
            private ProfilePhotoDialog dialog;

            @Override
            public void onClick(View v) {
                if (SettingMainFragment.this.isLogin()) {
                    // 게스트 로긴만 사진을 변경할 수 있음
                    Ace.client().nClick("setting", "set*e", "set*e.photo", "");

                    // 프로파일 사진변경 다이얼로그 보여주기
                    dialog = new ProfilePhotoDialog(getActivity());
                    dialog.show();
                }
            }

            private void dismiss() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

        });

        //-------------- NOTICE ----------------------
        // 공지
        noticeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("setting", "set", "set.notice", "");

                // Starts the notice list as a separate activity rather than a sub-fragment, so
                // SUB_FRAGMENT_TAG is not involved.
                Intent intent = new Intent(getActivity(), NaverNoticeArchiveActivity.class);
                startActivity(intent);
            }
        });

        //-------------- Photo location ------------------
        photoLocationItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("setting", "set", "set.location", "");
                addFragmentWithRightInAnimation(new SettingPhotoLocationFragment());
            }
        });

        //-------------- Account ------------------
        accountItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("setting", "set", "set.account", "");
                addFragmentWithRightInAnimation(new SettingAccountFragment());
            }
        });

        //-------------- Notification -----------------
        // 알림
        notificationItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("setting", "set", "set.notification", "");
                addFragmentWithRightInAnimation(new SettingNotificationFragment());
            }
        });

        //-------------- Display contract ---------------
        // LINE 연락처 표시
        displayContactItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("setting", "set", "set.contact", "");
                addFragmentWithRightInAnimation(new SettingDisplayContactFragment());
            }
        });

        //-------------- About --------------------
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ace.client().nClick("setting", "set", "set.about", "");
                addFragmentWithRightInAnimation(new SettingAboutFragment());
            }
        });
    }

    /**
     * 화면에 오른쪽에서 왼쪽으로 이전화면을 밀어내는 애니메이션 표시
     */
    private void addFragmentWithRightInAnimation(Fragment newFragment) {
        // Hides this fragment instead of removing it, so its views and fields survive. Popping the
        // back stack reverses the transaction and shows it again with the pop animations. The four
        // animations are enter, exit, pop-enter and pop-exit.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(SUB_FRAGMENT_TAG);
        // A sub-screen already attached under the tag makes the call do nothing.
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.right_in, R.anim.scale_down_and_fadeout, R.anim.scale_up_and_fadein, R.anim.left_out)
                    .hide(this)
                    .add(R.id.root_container, newFragment, SUB_FRAGMENT_TAG)
                    .addToBackStack(SUB_FRAGMENT_TAG)
                    .commit();
        }
    }

    /**
     * 화면 아래에서 위로 새 화면이 올라오는 애니메이션 표시
     */
    private void addFragmentWithBottomUpAnimation(Fragment newFragment) {
        // Same guarded transaction as addFragmentWithRightInAnimation, with vertical animations
        // for the profile editor.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(SUB_FRAGMENT_TAG);
        if (fragment == null) {
            fragmentManager.beginTransaction()
                    .setCustomAnimations(R.anim.bottom_up, R.anim.scale_down_and_fadeout, R.anim.scale_up_and_fadein, R.anim.top_down)
                    .hide(this)
                    .add(R.id.root_container, newFragment, SUB_FRAGMENT_TAG)
                    .addToBackStack(SUB_FRAGMENT_TAG)
                    .commit();
        }
    }

    private View addRow(final Bundle savedInstanceState, LinearLayout itemContainer, final SettingMenuUiResource uiResource) {
        // Inflated with attachToRoot false and added by hand, so the returned view is the row
        // itself rather than the container. Callers keep it to find the row's sub-info view later.
        View eachItem = getLayoutInflater(savedInstanceState).inflate(R.layout.template_setting_item, itemContainer, false);
        ImageView icon = (ImageView) eachItem.findViewById(R.id.setting_icon);
        icon.setImageResource(uiResource.getIconId());

        TextView name = (TextView) eachItem.findViewById(R.id.setting_name);
        name.setText(uiResource.getNameId());

        itemContainer.addView(eachItem);

        return eachItem;
    }

    private DisplayImageOptions createProfileImageOptions() {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Memory and disk caching are off, so every displayImage call reloads from the source
        // instead of showing an earlier copy. considerExifParams applies the EXIF rotation.
        builder.showImageOnLoading(R.drawable.setting_prfl_nopic)
                .showImageForEmptyUri(R.drawable.setting_prfl_nopic)
                .showImageOnFail(R.drawable.setting_prfl_nopic)
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .considerExifParams(true);

        return builder.build();
    }

    /**
     * Bottom sheet offering take photo, choose from gallery and delete. Each button runs its
     * action in the outer fragment and then dismisses the dialog.
     */
    private final class ProfilePhotoDialog extends Dialog {
        private View takePhotoBtn;
        private View fromGalleryBtn;
        private View deletePhotoBtn;

        public ProfilePhotoDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            // Must come before setContentView, since window features cannot be requested once
            // content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_setting_profile_photo);

            final Window window = getWindow();
            final WindowManager.LayoutParams attributes = window.getAttributes();
            // Assigning rather than OR-ing replaces any flags the theme set, leaving only
            // full-screen and dim-behind. With dimAmount 0.2, the screen behind is dimmed to 20%.
            attributes.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            attributes.dimAmount = 0.2f;
            attributes.gravity = Gravity.BOTTOM;
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

            setCanceledOnTouchOutside(true);
            setCancelable(true);

            initView();
        }

        private void initView() {
            takePhotoBtn = findViewById(R.id.dialog_btn_take_photo);
            fromGalleryBtn = findViewById(R.id.dialog_btn_from_gallery);
            deletePhotoBtn = findViewById(R.id.dialog_btn_delete_photo);

            // startCamera and startGallery only launch activities; their results come back through
            // onActivityResult.
            takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCamera();

                    ProfilePhotoDialog.this.dismiss();
                }
            });

            fromGalleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGallery();

                    ProfilePhotoDialog.this.dismiss();
                }
            });

            deletePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteProfilePhoto();

                    ProfilePhotoDialog.this.dismiss();
                }
            });
        }
    }

    /**
     * 카메라 촬영 화면 시작
     */
    private void startCamera() {
        // Any exception while building the target or launching is logged, and the camera is not
        // started.
        try {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // A null resolve means no app handles image capture, and the click does nothing.
            if(takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Stored in the field before launching, because onActivityResult reads it to find
                // the photo.
                cameraFileUri = TossCameraUtils.createTargetUri();
                if(cameraFileUri != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                    takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            TossLog.e(TAG, "start camera error", e);
        }
    }

    private void startGallery() {
        // Picks from the external image store, so a normal result is a content Uri handled by the
        // content branch of updateProfilePhoto.
        Intent galleryIntent = new Intent(Intent.ACTION_PICK);
        galleryIntent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if(galleryIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(galleryIntent, GALLERY_REQUEST_CODE);
        }
    }

    /**
     * 프로파일 사진 변경후 업로드를 위한 Task
     */
    private class ProfileUploadTask extends AsyncTask<Void, Integer, Integer> {
        /**
         * Task results. SUCCESS is also published as progress, and it equals the dialog's maximum
         * of 1.0. The helper's own failure code 3 is separate and is turned into ERROR in
         * doInBackground.
         */
        private static final int SUCCESS = 1;
        private static final int ERROR = 2;

        private CircleProgressDialog progressDialog;
        private UploadTemplate uploadTemplate;

        public ProfileUploadTask() {
            // Built on the calling thread, which uses getActivity, so the task must be created
            // while the fragment is attached.
            this.uploadTemplate = new UploadTemplate(getActivity());
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // ProgressDialog 생성
            progressDialog = new CircleProgressDialog(getActivity());
            progressDialog.setMaxProgress(1.0f);
            progressDialog.setProgressMessage(getString(R.string.photo_saving));
            progressDialog.setCompleteMessage(getString(R.string.photo_saved));
            progressDialog.setCancelListener(new CircleProgressDialog.CancelListener() {
                @Override
                public void cancel() {
                    // Cancelling with interruption leads to onCancelled instead of onPostExecute,
                    // which closes the dialog.
                    ProfileUploadTask.this.cancel(true);
                }
            });

            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The photo is uploaded only when both the file path and the server resource path are
            // non-empty. Otherwise uploadFileName stays null and only the nickname is sent. Any
            // exception returns ERROR.
            try {
                String profileResourcePath = null;
                if (tossUserInfo != null) {
                    profileResourcePath = tossUserInfo.getProfileResourcePath();
                }

                String uploadFileName = null;
                // Example: path /cache/tmp_profile.jpg with resource path abc gives uploadFileName
                // tmp_profile.jpg.
                if (StringUtils.isNotEmpty(profileFilePath) && StringUtils.isNotEmpty(profileResourcePath)) {
                    uploadFileName = StringUtils.substringAfterLast(profileFilePath, "/");
                    // 3: 업로드 실패
                    if (upload(profileFilePath, uploadFileName, profileResourcePath) == 3) {
                        return ERROR;
                    }
                }

                // The nickname sent is the text currently shown, so the update keeps the displayed
                // name.
                final String nickName = profileName.getText().toString();
                // Synchronous variant of requestUpdateUserInfo, run here on the background thread.
                // "N" is the opposite of the "Y" that deleteProfilePhoto sends.
                final TossUserInfoResponse tossUserInfoResponse = apiClient.requestUpdateUserInfo(uploadFileName, nickName, "N");

                // A null response keeps the old user info but still counts as success.
                if (tossUserInfoResponse != null) {
                    tossUserInfo = tossUserInfoResponse.getResult();
                    TossApplication.getInstance().setTossUserInfo(tossUserInfo);
                }

                // Publishes 1, which fills the progress circle up to its maximum.
                this.publishProgress(SUCCESS);
            } catch (Exception e) {
                return ERROR;
            }

            return SUCCESS;
        }

        /**
         * 프로파일 사진 업로드
         *
         * @return 성공 시 1, 실패 시 3
         */
        private int upload(final String profileFilePath, final String uploadFileName, final String profileResourcePath) {
            // uploadProfile runs the callback with a target file and its size, and its return
            // value is used as the result.
            final Integer result = uploadTemplate.uploadProfile(profileFilePath, new UploadCallback<Integer>() {
                @Override
                public Integer doTask(File targetFile, long fileSize) {
                    final MultiPartUploader multiPartUploader = new MultiPartUploader();

                    final String partName = "dummy";
                    final MultipartFileItem fileItem = new MultipartFileItem(partName, targetFile, "image/*", 0L);
                    final List<MultipartStringItem> stringItems = new ArrayList<MultipartStringItem>();

                    final ObsUploadParameterCreator parameterCreator = new ObsUploadParameterCreator();
                    // The remote path joins the resource path and file name with ":/", for example
                    // abc:/tmp_profile.jpg.
                    final ObsUploadParameterCreator.ObsUploadParameter parameter = new ObsUploadParameterCreator.ObsUploadParameter(ObsUploadParameterCreator.FileType.IMAGE, uploadFileName, 0L, fileSize, profileResourcePath + ":/" + uploadFileName, true, false);
                    final MultipartStringItem params = new MultipartStringItem("params", parameterCreator.createUploadParameter(parameter));
                    stringItems.add(params);

                    try {
                        final TossConfig tossConfig = TossApplication.getInstance().getCurrentTossConfig();
                        final URL url = new URL(tossConfig.getUploadUrl());
                        // The session token is sent wrapped in quotes as NEO_SES="token". A bad
                        // URL or a failed request lands in the catch and returns 3.
                        multiPartUploader.upload(url, "NEO_SES=\"" + NeoIdSdkManager.getToken() + "\"", fileItem, stringItems);
                    } catch (Exception e) {
                        TossLog.e(TAG, "Profile Upload fail", e);
                        return 3;
                    }

                    TossLog.d(TAG, "Profile Upload Success");
                    return 1;
                }
            });

            // A null from uploadProfile is treated as success (1), so only an explicit 3 stops the
            // user info update.
            return (result == null) ? 1 : result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // The dialog is only updated from doInBackground's single publish, whose value 1 marks
            // completion.
            progressDialog.setCurrentProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // On success, the dialog stays up for 500 ms. The bus then gets REFRESH_MAIN_ALL,
            // handled by onSettingEvent here, and MYTOSS_REFRESH, and the dialog is closed.
            if (result == SUCCESS) {
                final Activity activity = getActivity();
                if (activity != null) {
                    activity.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBusProvider.getInstance().post(new SettingEvent(SettingEvent.EventType.REFRESH_MAIN_ALL, null));
                            EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
                            dismissProgressDialog();
                        }
                    }, 500L);
                }
            } else if (result == ERROR) {
                // On error the dialog stays open in its error state at zero progress. Retry starts
                // a new task, because an AsyncTask instance can be executed only once.
                progressDialog.setError(true);
                progressDialog.setCurrentProgress(0.0f);
                progressDialog.setRetryListener(new CircleProgressDialog.RetryListener() {
                    @Override
                    public void retry() {
                        profileUploadTask = (ProfileUploadTask) new ProfileUploadTask().execute();
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            // Called after cancel(true) instead of onPostExecute, so the dialog is closed here.
            dismissProgressDialog();
        }

        private void dismissProgressDialog() {
            // Guards against a dialog that was never created or is already closed.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

}
