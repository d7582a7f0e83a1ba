/*
 * Lets the user set or edit a profile nickname and, while registering, a profile photo, then saves
 * them to the server. The fragment builds a small upload file from a camera shot or gallery pick
 * and keeps its path in profileFilePath. Pressing save either starts ProfileUploadTask directly
 * or, when not logged in, first runs a guest login and a user-info fetch that then start the task.
 * The task uploads the file if there is one, updates the user info with the trimmed nickname, and
 * posts refresh events. It then closes the screen by finishing the activity when registering, or
 * by popping the back stack otherwise. tossUserInfo and profileFilePath are shared between the UI
 * thread and the task's background thread.
 */
package com.linecorp.toss.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossDefaultResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossPushMessageResponse;
import com.linecorp.toss.core.api.TossUserInfoResponse;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.delivery.UploadCallback;
import com.linecorp.toss.core.delivery.UploadTemplate;
import com.linecorp.toss.core.imageloader.TossThumbnailGenerator;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.multipart.MultiPartUploader;
import com.linecorp.toss.support.network.multipart.MultipartFileItem;
import com.linecorp.toss.support.network.multipart.MultipartStringItem;
import com.linecorp.toss.support.util.DimensionUtils;
import com.linecorp.toss.support.util.PhotoUtils;
import com.linecorp.toss.support.util.SharedPreferenceUtils;
import com.linecorp.toss.support.util.TossCameraUtils;
import com.linecorp.toss.ui.ObsUploadParameterCreator;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.CircleProgressDialog;
import com.nhn.android.neoid.NeoIdHandler;
import com.nhn.android.neoid.NeoIdSdkManager;
import com.nhn.android.neoid.data.NeoIdApiRequestData;
import com.nhn.android.neoid.data.NeoIdApiResponse;
import com.nhn.android.neoid.data.NeoIdErrorCode;
import com.nhn.android.neoid.data.NeoIdTokenState;
import com.nhncorp.nelo2.android.NeloLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Runs in one of two modes picked by the isRegistering argument. Registering mode shows the photo
 * area and finishes the hosting activity when done. Edit mode hides the photo area, pre-fills the
 * current nickname and pops the back stack when done.
 */
public class SettingEditProfileFragment extends SettingBaseFragment {
    private static final String TAG = SettingEditProfileFragment.class.getSimpleName();

    /**
     * Argument key read in onCreate. When it is absent, the fragment defaults to registering mode.
     */
    public static final String EXTRA_IS_REGISTERING = "extra_reqi";

    /**
     * Request codes that onActivityResult uses to tell a camera result from a gallery result. They
     * must stay distinct.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int GALLERY_REQUEST_CODE = 2;

    /**
     * Target size passed to PhotoUtils.sampleAndScale when a file-scheme photo is shrunk before
     * upload.
     */
    private static final int PROFILE_PHOTO_RESOLUTION = 500;
    /**
     * Every chosen photo is written to this one name in the cache directory, so each new pick
     * overwrites the last. The upload's file name is taken from this path.
     */
    private static final String PROFILE_PHOTO_TEMP_FILE_NAME = "tmp_profile.jpg";

    /**
     * Saved-state key for cameraFileUri, so the capture target survives the fragment being
     * recreated while the camera app is in front.
     */
    private static final String CAMERA_FILE_URI_KEY = "cameraFileUri";

    /**
     * Defaults to true and is overwritten from the arguments in onCreate. It decides the title,
     * photo-area visibility, back-button behaviour and how the task closes the screen.
     */
    private boolean isRegistering = true;

    /**
     * Output location handed to the camera app. onActivityResult reads it back because the camera
     * result itself carries no data for an EXTRA_OUTPUT capture.
     */
    private Uri cameraFileUri;

    private ImageLoader imageLoader;
    private TossHttpsApiClient apiClient;
    /**
     * Shared by the UI thread and the task's background thread. It supplies the profile resource
     * path for uploads and is replaced by the server's response after an update or a user-info
     * fetch.
     */
    private TossUserInfoResponse.TossUserInfoItem tossUserInfo;

    private TextView profileTitle;
    private View profilePhotoArea;
    private ImageView profileImage;
    private View profilePhotoEditBtn;
    private EditText profileName;
    private TextView profileNameLength;
    private View profileSaveBtn;

    private DisplayImageOptions profileDisplayImageOptions;

    /**
     * Null when no new photo is pending. It is set only after a temp file has been written, and
     * read by the background task to decide whether to upload.
     */
    private String profileFilePath;

    /**
     * Kept in a field so the OK button can cancel it and onDestroyView can dismiss it if it is
     * still showing.
     */
    private AlertDialog failNeoIdLoginDialog;

    /**
     * One-shot save job: upload the photo if needed, update the user info, then report through a
     * CircleProgressDialog. AsyncTask instances cannot be executed twice, so every retry or save
     * creates a new one.
     */
    private class ProfileUploadTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Result codes. SUCCESS (1) also doubles as the progress value, matching the dialog's max
         * of 1. UPLOAD_FAIL only travels from upload() to doInBackground, which maps it to ERROR.
         */
        private static final int SUCCESS = 1;
        private static final int ERROR = 2;
        private static final int UPLOAD_FAIL = 3;

        private CircleProgressDialog progressDialog;

        /**
         * Created when the task object is constructed, so the task must be built while
         * getActivity() still returns the activity.
         */
        private UploadTemplate uploadTemplate = new UploadTemplate(getActivity());

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog goes from 0 to its maximum of 1 in one step, which
            // publishProgress(SUCCESS) delivers when the save completes.
            progressDialog = new CircleProgressDialog(getActivity());
            progressDialog.setMaxProgress(1);
            progressDialog.setProgressMessage(getString(R.string.photo_saving));
            progressDialog.setCompleteMessage(getString(R.string.photo_saved));
            // Dismissing the dialog through its cancel control cancels the task with interruption.
            // onCancelled then runs instead of onPostExecute.
            progressDialog.setCancelListener(new CircleProgressDialog.CancelListener() {
                @Override
                public void cancel() {
                    ProfileUploadTask.this.cancel(true);
                }
            });
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            try {
                String profileResourcePath = null;

                // Without cached user info, profileResourcePath stays null, and that skips the
                // upload below.
                if (tossUserInfo != null) {
                    profileResourcePath = tossUserInfo.getProfileResourcePath();
                }

                // 파일이 있으면 업로드
                String uploadFileName = null;
                // Both a pending file and a server resource path are required. If either is empty,
                // uploadFileName stays null and only the nickname update is sent.
                if (StringUtils.isNotEmpty(profileFilePath)
                        && StringUtils.isNotEmpty(profileResourcePath)) {

                    // Takes the last path segment. For example, a cache path ending in
                    // "/cache/tmp_profile.jpg" gives "tmp_profile.jpg".
                    uploadFileName = StringUtils.substringAfterLast(profileFilePath, "/");

                    // Only an explicit UPLOAD_FAIL aborts. The nickname update is then not
                    // attempted.
                    int result = upload(profileFilePath, uploadFileName, profileResourcePath);
                    if (result == UPLOAD_FAIL) {
                        return ERROR;
                    }
                }
                // 사용자 정보를 변경
                String nickName = profileName.getText().toString().trim();
                // Runs synchronously on the background thread. It sends the uploaded file name
                // (null when nothing was uploaded) and the trimmed nickname.
                TossUserInfoResponse response = apiClient.requestUpdateUserInfo(uploadFileName, nickName, "N");

                // A null response still counts as success. The cached user info is simply left
                // unchanged.
                if (response != null) {
                    tossUserInfo = response.getResult();
                    TossApplication.getInstance().setTossUserInfo(tossUserInfo);
                }

                // Fills the progress dialog before onPostExecute runs.
                publishProgress(SUCCESS);
                return SUCCESS;

            } catch (Exception e) {
                return ERROR;
            }
        }

        /**
         * Hands the file to UploadTemplate.uploadProfile, whose callback receives a File and its
         * size and performs the multipart POST. The callback's return value becomes this method's
         * result.
         */
        private int upload(String filePath, final String uploadFileName, final String resourcePath) {

            Integer result = uploadTemplate.uploadProfile(filePath, new UploadCallback<Integer>() {
                @Override
                public Integer doTask(File file, long fileSize) {
                    MultiPartUploader uploader = new MultiPartUploader();

                    // The part name and the 0L argument are passed as they stand. The actual
                    // target name travels in the "params" string item below.
                    MultipartFileItem file1 = new MultipartFileItem("dummy", file, "image/*", 0L);

                    // Upload Parameter 만들기
                    List<MultipartStringItem> items = new ArrayList<MultipartStringItem>();

                    ObsUploadParameterCreator parameterCreator = new ObsUploadParameterCreator();

                    // The storage path is built as resourcePath + ":/" + file name. For example, a
                    // resource path P and "tmp_profile.jpg" give "P:/tmp_profile.jpg".
                    ObsUploadParameterCreator.ObsUploadParameter parameter = new ObsUploadParameterCreator.ObsUploadParameter(
                            ObsUploadParameterCreator.FileType.IMAGE,
                            uploadFileName,
                            0L,
                            fileSize,
                            resourcePath + ":/" + uploadFileName,
                            true,
                            false);

                    MultipartStringItem stringItem1 =
                            new MultipartStringItem("params", parameterCreator.createUploadParameter(parameter));
                    items.add(stringItem1);

                    try {
                        TossConfig tossConfig = TossApplication.getInstance().getCurrentTossConfig();
                        URL url = new URL(tossConfig.getUploadUrl());
                        // The upload URL comes from the current config. The current NeoId token is
                        // sent as a quoted NEO_SES value in the second argument. Any exception
                        // here is logged and reported as UPLOAD_FAIL.
                        uploader.upload(url, "NEO_SES=\"" + NeoIdSdkManager.getToken() + "\"", file1, items);
                    } catch (Exception e) {
                        TossLog.e(TAG, "Profile Upload fail", e);
                        return UPLOAD_FAIL;
                    }

                    TossLog.d(TAG, "Profile Upload Success");
                    return SUCCESS;
                }
            });

            // A null result from uploadProfile is treated as SUCCESS, so only an explicit
            // UPLOAD_FAIL stops the save.
            return result == null ? SUCCESS : result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            progressDialog.setCurrentProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // doInBackground only returns SUCCESS or ERROR, so these two branches cover every
            // result that reaches here.
            if (result == SUCCESS) {
                final Activity activity = getActivity();
                if (activity != null) {
                    // The 500 ms delay lets the "saved" state show before the refresh events are
                    // posted and the dialog is dismissed. If the activity is already gone, nothing
                    // is posted and the dialog stays.
                    activity.getWindow().getDecorView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            EventBusProvider.getInstance().post(
                                    new SettingEvent(SettingEvent.EventType.REFRESH_MAIN_ALL, null));
                            EventBusProvider.getInstance().post(
                                    new UIEvent(UIEvent.EventType.MYTOSS_REFRESH, null));
                            dismissProgressDialog();
                        }
                    }, 500);
                }
            } else if (result == ERROR) {
                // The dialog stays open in an error state with progress reset to 0, and the user
                // can retry from it.
                progressDialog.setError(true);
                progressDialog.setCurrentProgress(0);
                progressDialog.setRetryListener(new CircleProgressDialog.RetryListener() {
                    @Override
                    public void retry() {
                        // A retry builds a fresh task because the failed one cannot be executed
                        // again. It also replaces the profileUploadTask field, so a later cancel
                        // targets the new task.
                        profileUploadTask = new ProfileUploadTask();
                        profileUploadTask.execute();
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task still closes the screen the same way a successful one does.
            dismissProgressDialog();
        }

        /**
         * The isShowing check makes this a no-op when the dialog is already gone, so the screen is
         * closed at most once per dialog.
         */
        private void dismissProgressDialog() {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

                // Registering mode ends the whole activity with RESULT_OK, which a caller using
                // startActivityForResult can observe.
                if (isRegistering) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                    }
                } else {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Edit mode waits one second, then pops through the overridden
                        // popBackStack, which also hides the keyboard.
                        activity.getWindow().getDecorView().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                popBackStack();
                            }
                        }, 1000);
                    }
                }
            }
        }
    }

    /**
     * Latest task started by save, a retry or the guest-login path. bindBackButtonEvent cancels
     * whatever task it holds.
     */
    private ProfileUploadTask profileUploadTask;

    /**
     * Factory storing the mode in the arguments so it survives recreation.
     */
    public static SettingEditProfileFragment newInstance(boolean isRegistering) {

        SettingEditProfileFragment fragment = new SettingEditProfileFragment();

        Bundle args = new Bundle();
        args.putBoolean(EXTRA_IS_REGISTERING, isRegistering);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TossApplication app = TossApplication.getInstance();
        apiClient = app.getApiClient();

        imageLoader = ImageLoader.getInstance();

        profileDisplayImageOptions = createProfileImageOptions();

        // Restores the camera target saved in onSaveInstanceState. This lets a camera result
        // arriving after recreation still find its file.
        if (savedInstanceState != null) {
            cameraFileUri = savedInstanceState.getParcelable(CAMERA_FILE_URI_KEY);
        }

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments keep the field default, which is also true.
            isRegistering = bundle.getBoolean(EXTRA_IS_REGISTERING, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_setting_edit_profile, container, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The value may be null when no capture has been started. getParcelable then returns null
        // on restore.
        outState.putParcelable(CAMERA_FILE_URI_KEY, cameraFileUri);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        profileSaveBtn = view.findViewById(R.id.setting_profile_save_btn);
        profileTitle = (TextView) view.findViewById(R.id.setting_profile_title);
        profilePhotoArea = view.findViewById(R.id.setting_profile_photo_area);
        profileImage = (ImageView) view.findViewById(R.id.setting_profile_photo);
        profilePhotoEditBtn = view.findViewById(R.id.setting_profile_photo_edit_btn);
        profileName = (EditText) view.findViewById(R.id.setting_profile_name_edit_text);
        profileNameLength = (TextView) view.findViewById(R.id.setting_profile_name_length);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The back button is a field of the base fragment and is assumed to be set up by the time
        // this runs.
        backButton.setBackgroundResource(R.drawable.picslct_icon_close);

        profileSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty or all-space name makes save do nothing at all. The nickname sent is
                // always trimmed.
                String editedName = profileName.getText().toString().trim();
                if (StringUtils.isNotEmpty(editedName)) {
                    // Without a login, the guest login runs first, and its callbacks start the
                    // upload task only after the user info has been fetched.
                    if (isLogin() == false) {
                        loginToGuest(editedName);
                    } else {
                        profileUploadTask = new ProfileUploadTask();
                        profileUploadTask.execute();
                    }
                }
            }
        });

        profilePhotoEditBtn.setOnClickListener(new View.OnClickListener() {

            private ProfilePhotoDialog dialog;

            @Override
            public void onClick(View v) {
                // A new dialog is built on each click. Its buttons start the camera or gallery, or
                // clear the photo.
                dialog = new ProfilePhotoDialog(getActivity());
                dialog.show();
            }
        });

        profileName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts as a clear button on the right-hand compound drawable. A release to the
                // right of width − right padding − drawable width empties the field. For example,
                // with width 600, padding 20 and a 40-pixel icon, a release past x = 540 clears
                // it.
                if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Index 2 of getCompoundDrawables is the right drawable. It is null when the
                    // field is empty, so the offset falls to 0.
                    Drawable d = profileName.getCompoundDrawables()[2];
                    int offset = (d != null)? d.getIntrinsicWidth() : 0;
                    if (event.getX() > (v.getWidth() - v.getPaddingRight() - offset)) {
                        profileName.setText("");
                    }
                }
                // Returning false lets the EditText keep its own touch handling, so focus and
                // cursor placement still work.
                return false;
            }
        });

        profileName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Counts the trimmed text. For example, "  ab " counts as 2. A positive count
                // switches the save icon, the counter colour and the clear icon to the active
                // state.
                int length = s.toString().trim().length();

                if (length > 0) {
                    profileSaveBtn.setBackgroundResource(R.drawable.picslct_icon);
                    profileNameLength.setTextColor(getResources().getColor(R.color.toss_color));
                    profileName.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.setting_edit_btn_delete), null);
                    profileName.invalidate();
                } else {
                    profileSaveBtn.setBackgroundResource(R.drawable.picnor_icon);
                    profileNameLength.setTextColor(getResources().getColor(R.color.gray_CC));
                    profileName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    profileName.invalidate();
                }
                // Only displays the trimmed length over 20. Nothing here limits input to 20
                // characters.
                profileNameLength.setText(length + "/20");
            }
        });

        // Edit mode pre-fills from the app's cached user info. A missing cache leaves the name
        // empty and the default placeholder image.
        if (isRegistering == false) {

            tossUserInfo = TossApplication.getInstance().getTossUserInfo();
            if (tossUserInfo != null) {
                String nickName = tossUserInfo.getNickName();
                if (TextUtils.isEmpty(nickName) == false) {
                    profileName.setText(nickName);
                }

                imageLoader.displayImage(tossUserInfo.getProfileImage(),
                        profileImage, profileDisplayImageOptions);
            }
        }

        // The keyboard is shown only if the name field actually took focus.
        if (profileName.requestFocus()) {
            showSoftKeyboard(getActivity(), profileName);
        }

        // Runs last, after the views from onViewCreated are bound.
        changeVisibility(isRegistering);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored and keep the current photo and file path.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == CAMERA_REQUEST_CODE) {
                updateProfilePhoto(cameraFileUri);
            } else if (requestCode == GALLERY_REQUEST_CODE) {
                // The gallery's ACTION_PICK result carries the chosen image's content URI in the
                // intent data.
                Uri selectedImage = data.getData();
                updateProfilePhoto(selectedImage);
            }
        }
    }

    @Override
    protected void performAceEventBackNavigation() {
        // ignore
    }

    @Override
    protected void bindBackButtonEvent() {

        // Registering mode closes the whole activity. Edit mode cancels any running task and falls
        // back to the base back-button handling.
        if (isRegistering == true) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performAceEventBackNavigation();
                    getActivity().finish();
                }
            });
        } else {
            if (profileUploadTask != null) {
                profileUploadTask.cancel(true);
            }
            super.bindBackButtonEvent();
        }
    }

    @Override
    protected String findNavigationTitle() {
        return null;
    }

    @Override
    protected void popBackStack() {
        // The keyboard is hidden before leaving so it does not stay up over the previous screen.
        hideSoftKeyboard(getActivity(), profileName);
        super.popBackStack();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismisses a still-visible login-failure dialog when the view is torn down, since it is
        // bound to this screen's activity.
        if (failNeoIdLoginDialog != null && failNeoIdLoginDialog.isShowing()) {
            failNeoIdLoginDialog.dismiss();
        }
    }

    /**
     * Creates a guest account named after the typed nickname and the default locale. On success it
     * registers the device and push settings, then fetches user info and starts the upload task.
     * On failure it shows an error dialog.
     */
    private void loginToGuest(String editedName){
        List<NeoIdApiRequestData> loginRequestDataItems = new ArrayList<NeoIdApiRequestData>();
        loginRequestDataItems.add(new NeoIdApiRequestData("nickName", editedName, false));
        loginRequestDataItems.add(new NeoIdApiRequestData("deviceLocale", Locale.getDefault().toString(), false));

        // Captured up front so the asynchronous callbacks can reach system settings and
        // preferences without depending on the fragment still having an activity.
        final Context applicationContext = getActivity().getApplicationContext();

        NeoIdSdkManager.guestLogin(getActivity(), loginRequestDataItems, new NeoIdHandler() {
            @Override
            public void run(NeoIdApiResponse res) {
                // Any error code other than NONE goes to the failure dialog branch. A NONE code
                // with a token state other than OK does nothing.
                final NeoIdErrorCode neoIdErrorCode = res.getErrorCode();

                if (neoIdErrorCode == NeoIdErrorCode.NONE) {
                    if (NeoIdTokenState.OK == NeoIdSdkManager.getState()) {

                        // NELO2 에서 사용자를 식별하기 위하여 NeoID 의 idNo 를 사용함
                        String idNo = NeoIdSdkManager.getIdNo();
                        // NeloLog's user id is set only when the SDK returned a non-empty idNo.
                        if (StringUtils.isNotEmpty(idNo)) {
                            NeloLog.setUserID(idNo);
                        }

                        String token = NeoIdSdkManager.getToken();
                        // All three follow-up requests need a token. They are started together,
                        // and only the user-info request leads to the upload.
                        if (StringUtils.isNotEmpty(token)) {

                            String theUUID = Settings.Secure.getString(applicationContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                            String deviceId = SharedPreferenceUtils.getPreferenceString(applicationContext, "REGISTRATION_ID");

                            // 로컬로그인 성공한 경우라면, 남아있는 내 계액에 대하여 갱신하되, 갱신하기 전에 UUID 와 GCM 등록아이디 정보가 있는지 체크함.
                            if (StringUtils.isNotEmpty(theUUID) && StringUtils.isNotEmpty(deviceId)) {
                                // The first two string arguments come from ANDROID_ID and the
                                // "REGISTRATION_ID" preference. Only a failure is acted on, and it
                                // is just logged.
                                apiClient.requestDeviceRenewal(theUUID,
                                        deviceId,
                                        "NNI",
                                        Locale.getDefault().toString(),
                                        Locale.getDefault().getLanguage(),
                                        new retrofit.Callback<TossDefaultResponse>() {
                                            @Override
                                            public void success(TossDefaultResponse tossDeviceRenewalResponse, Response response) {
                                            }

                                            @Override
                                            public void failure(RetrofitError error) {
                                                TossLog.e(TAG, "fail to register device info", error.getCause());
                                            }
                                        }
                                );
                            }

                            // Sent even when the ANDROID_ID above is empty.
                            apiClient.requestSetPushMessage(theUUID, "Y", new retrofit.Callback<TossPushMessageResponse>() {
                                @Override
                                public void success(TossPushMessageResponse tossPushMessageResponse, Response response) {
                                    String resultCode = tossPushMessageResponse.getCode();

                                    // Only code "0" counts as success, and it records the
                                    // "use_notification_flag" preference as true. Any other code
                                    // is only logged.
                                    if (!"0".equals(resultCode)) {
                                        TossLog.e(TAG, "fail to register notification: code = " + resultCode);
                                    } else {
                                        SharedPreferenceUtils.putPreferenceValue(applicationContext, "use_notification_flag", true);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    TossLog.e(TAG, "fail to register notification", error.getCause());
                                }
                            });

                            // The fetched info supplies the profile resource path that
                            // ProfileUploadTask needs before it will upload the photo.
                            apiClient.requestGetUserInfo(new retrofit.Callback<TossUserInfoResponse>() {
                                @Override
                                public void success(TossUserInfoResponse tossUserInfoResponse, Response response) {
                                    if (tossUserInfoResponse != null) {
                                        tossUserInfo = tossUserInfoResponse.getResult();

                                        if (tossUserInfo != null) {
                                            TossApplication.getInstance().setTossUserInfo(tossUserInfo);
                                            // The task is started only while the activity is alive
                                            // and not finishing, because the task and its dialog
                                            // need that activity.
                                            if (getActivity() != null && getActivity().isFinishing() == false) {
                                                profileUploadTask = new ProfileUploadTask();
                                                profileUploadTask.execute();
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    TossLog.e(TAG, "fail to load profile info", error);
                                }
                            });
                        }
                    }
                } else {
                    // The dialog is shown only on a live activity. It is not cancelable, so its OK
                    // button is the only way to close it.
                    if (getActivity() != null && getActivity().isFinishing() == false) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(getString(R.string.error_login_fail))
                                .setMessage(getString(R.string.error_Login_fail_description))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // Refers to the field, which is assigned before show(), so
                                        // it is set by the time the button can be pressed.
                                        failNeoIdLoginDialog.cancel();
                                    }
                                });
                        failNeoIdLoginDialog = builder.create();
                        failNeoIdLoginDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Registering mode shows the photo area with a 22.5 dp top margin. Edit mode hides it and uses
     * 60.5 dp, both converted by DimensionUtils and truncated to whole pixels.
     */
    private void changeVisibility(boolean isRegi) {
        int topMarginForTitle;

        if (isRegi) {
            profileTitle.setText(R.string.set_profile);
            profilePhotoArea.setVisibility(View.VISIBLE);
            topMarginForTitle = (int)DimensionUtils.dipToPixel(getResources().getDisplayMetrics(), 22.5f);
        } else {
            profileTitle.setText(R.string.edit_nickname);
            profilePhotoArea.setVisibility(View.GONE);
            topMarginForTitle = (int) DimensionUtils.dipToPixel(getResources().getDisplayMetrics(), 60.5f);
        }

        // Assumes the title sits in a parent whose layout params support margins. The cast fails
        // otherwise.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) profileTitle.getLayoutParams();
        layoutParams.setMargins(0, topMarginForTitle, 0, 0);
        profileTitle.setLayoutParams(layoutParams);
    }

    /**
     * The target URI is created only when a camera app can handle the intent. A null target means
     * no capture is started. Any exception is logged and the screen stays as it is.
     */
    private void startCamera() {
        try {
            Intent takePictureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                // Stored before launching because the result intent for an EXTRA_OUTPUT capture
                // does not say where the photo went.
                cameraFileUri = TossCameraUtils.createTargetUri();
                if (cameraFileUri != null) {
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraFileUri);
                    takePictureIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            TossLog.e(TAG, "start camera error", e);
        }
    }

    /**
     * Nothing happens when no app can handle picking from external images.
     */
    private void startGallery() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            startActivityForResult(intent, GALLERY_REQUEST_CODE);
        }
    }

    /**
     * Clears the displayed photo and the pending path, so the next save sends no file.
     */
    private void deleteProfilePhoto() {
        profileImage.setImageResource(R.drawable.setting_prfl_nopic);
        profileFilePath = null;
    }

    /**
     * Turns a picked or captured image into the shared temp JPEG and shows it. File URIs are
     * shrunk and rotated directly, content URIs go through the media DATA column and a thumbnail,
     * and any other case falls back to the image loader.
     */
    private void updateProfilePhoto(Uri uri) {
        if (uri == null) {
            TossLog.e(TAG, "file uri is null");
            return;
        }

        TossLog.d(TAG, "uri = " + uri.toString());
        // Reset first, so a failed conversion never leaves an earlier photo's path pending.
        profileFilePath = null;
        String uriScheme = uri.getScheme();

        if (ContentResolver.SCHEME_FILE.equals(uriScheme)) {
            // 축소한 뒤 EXIF 회전값에 맞춰 회전하여 임시 파일로 저장한다.
            String sourcePath = uri.getPath();
            // Shrinks to the 500 target and then rotates by the EXIF orientation, so the saved
            // file shows upright without relying on EXIF data.
            Bitmap sampledBitamp = PhotoUtils.sampleAndScale(sourcePath, PROFILE_PHOTO_RESOLUTION, false);
            PhotoUtils.RotationAndFlipHorizontal exifInfo = PhotoUtils.defineExifOrientation(sourcePath);
            Bitmap thumbBitamp = PhotoUtils.rotate(exifInfo, sampledBitamp);

            // Written to the same temp name each time. The stored path points to this new file.
            File imageCacheFile = PhotoUtils.bitmapToFile(thumbBitamp,
                    getActivity().getCacheDir() + "/" + PROFILE_PHOTO_TEMP_FILE_NAME);
            imageLoader.displayImage(Uri.fromFile(imageCacheFile).toString(), profileImage, profileDisplayImageOptions);

            profileFilePath = imageCacheFile.toString();
        } else if (ContentResolver.SCHEME_CONTENT.equals(uriScheme)) {
            // Asks the provider for the file-system path of the image behind the content URI.
            String[] proj = {MediaStore.Images.Media.DATA};
            CursorLoader loader = new CursorLoader(getActivity(), uri, proj, null, null, null);
            // loadInBackground runs the query synchronously on the calling thread, here the UI
            // thread.
            Cursor cursor = loader.loadInBackground();

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    try {
                        // Throws if the DATA column is missing. The catch then logs the URI and
                        // leaves the path null, which leads to the image-loader fallback.
                        String sourcePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));

                        // parseId throws when the last path segment is not a number; the catch
                        // below logs it and profileFilePath stays null.
                        long ID = ContentUris.parseId(uri);

                        TossThumbnailGenerator thumbnailGenerator = new TossThumbnailGenerator(getActivity());
                        // The thumbnail is built from the media id and the source path rather than
                        // by decoding the full image here.
                        Bitmap thumbBitamp = thumbnailGenerator.createImageThumbnail(ID, sourcePath);
                        File imageCacheFile = PhotoUtils.bitmapToFile(thumbBitamp,
                                getActivity().getCacheDir() + "/" + PROFILE_PHOTO_TEMP_FILE_NAME);
                        imageLoader.displayImage(Uri.fromFile(imageCacheFile).toString(), profileImage, profileDisplayImageOptions);

                        profileFilePath = imageCacheFile.toString();

                    } catch (Exception e) {
                        TossLog.e(TAG, "unknown content uri format: " + uri);
                    }
                }
                // The cursor is closed in both cases, whether or not it had a first row.
                cursor.close();
            }
        }

        TossLog.d(TAG, "profileFilePath = " + profileFilePath);

        // Reached for schemes other than file and content, and when the content branch found no
        // row or threw. The path is only filled in once loading completes, so saving earlier sends
        // no photo.
        if (TextUtils.isEmpty(profileFilePath)) {
            // This codes are trying to cache profile image file as a temp jpeg file.
            // If Uri doesn't have file path, we should use imageloader for showing current profile image
            // and should try to get file path here.

            imageLoader.displayImage(uri.toString(), profileImage, profileDisplayImageOptions, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    // do nothing.
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // do nothing.
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    TossLog.d(TAG, "imageUri = " + imageUri);
                    // Runs after the loader finishes decoding. It writes the decoded bitmap to the
                    // shared temp file and only then makes it the pending upload.
                    File imageCacheFile = PhotoUtils.bitmapToFile(loadedImage,
                            getActivity().getCacheDir() + "/" + PROFILE_PHOTO_TEMP_FILE_NAME);
                    profileFilePath = imageCacheFile.toString();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // do nothing.
                }
            });
        }
    }

    /**
     * The same placeholder is shown while loading, for an empty URI and on failure. Every pick
     * reuses the same temp file path, so memory and disk caching are off to make the loader read
     * the freshly written file instead of a cached image for that URI.
     */
    private DisplayImageOptions createProfileImageOptions() {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.setting_prfl_nopic).showImageForEmptyUri(R.drawable.setting_prfl_nopic)
                .showImageOnFail(R.drawable.setting_prfl_nopic).cacheInMemory(false).cacheOnDisk(false)
                .considerExifParams(true);
        return builder.build();
    }

    /**
     * Posts the request 100 ms later so it runs after the view is attached and focused. An
     * immediate call right after view creation may be ignored.
     */
    private void showSoftKeyboard(final Context context, final View view) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);
    }

    /**
     * Does nothing without a context. This matters when the call comes from a delayed pop after
     * the fragment may have lost its activity.
     */
    private void hideSoftKeyboard(Context context, View view) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Bottom sheet with three actions. Each button runs its action and then dismisses the sheet.
     */
    private final class ProfilePhotoDialog extends Dialog {
        private View takePhotoBtn;
        private View fromGalleryBtn;
        private View deletePhotoBtn;

        public ProfilePhotoDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.dialog_setting_profile_photo);

            Window window = getWindow();

            WindowManager.LayoutParams lpWindow = window.getAttributes();
            // This assignment replaces any flags already in the window attributes with exactly
            // fullscreen and dim-behind. The dim amount of 0.2 keeps the content behind it mostly
            // visible.
            lpWindow.flags =
                    WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lpWindow.dimAmount = 0.2f;
            lpWindow.gravity = Gravity.BOTTOM;
            lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
            lpWindow.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // Tapping outside the sheet or pressing back closes it without any action.
            setCanceledOnTouchOutside(true);
            setCancelable(true);

            initView();
        }

        /**
         * Must run after setContentView, because findViewById on the dialog only finds views in
         * the inflated layout.
         */
        private void initView() {
            takePhotoBtn = findViewById(R.id.dialog_btn_take_photo);
            fromGalleryBtn = findViewById(R.id.dialog_btn_from_gallery);
            deletePhotoBtn = findViewById(R.id.dialog_btn_delete_photo);

            // The camera is launched before dismissing. A camera start that fails only logs and
            // still closes the sheet.
            takePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startCamera();
                    dismiss();
                }
            });

            fromGalleryBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startGallery();
                    dismiss();
                }
            });

            deletePhotoBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteProfilePhoto();
                    dismiss();
                }
            });
        }
    }
}
