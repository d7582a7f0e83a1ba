/*
 * Shows one media item full screen and lets the user play it, if it is a video, or drag it down to
 * select it. The photo loads through Universal Image Loader, with the item's thumbnail shown until
 * the full image is ready. For videos, a VideoView, toolbar and seek bar lie over the photo, and a
 * static Handler polls the play position once a second. A one-finger vertical drag on the unzoomed
 * photo scrubs an animation of the activity's shared drag image; on release the item is either
 * posted as selected or animated back. The fragment talks to its DetailActivity host through Otto
 * events and the activity's drag flag. Lifecycle order matters: onCreate reads the item,
 * onViewCreated captures the root height, and onActivityCreated builds the image options before it
 * wires up the photo and video views.
 */
package com.linecorp.toss.ui.detail;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.linecorp.toss.R;
import com.linecorp.toss.core.api.OBSApiClient;
import com.linecorp.toss.core.api.TossDefaultResponse;
import com.linecorp.toss.core.imageloader.TossExtraImageType;
import com.linecorp.toss.core.imageloader.TossThumbnailUtils;
import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.DimensionUtils;
import com.linecorp.toss.support.util.PhotoUtils;
import com.linecorp.toss.ui.BaseFragment;
import com.linecorp.toss.ui.CompatibilitySupport;
import com.linecorp.toss.ui.activity.DetailActivity;
import com.linecorp.toss.ui.collage.CollageViewCheckedItemManager;
import com.linecorp.toss.ui.collage.CollageViewTossMediaItem;
import com.linecorp.toss.ui.common.CheckedItemManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.widget.ExpandedAnimationView;
import com.linecorp.toss.ui.common.widget.TossTextView;
import com.linecorp.toss.ui.common.widget.TouchImageView;
import com.linecorp.toss.ui.detail.DetailViewEvent.EventType;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DetailViewFragment extends BaseFragment {
    private static final String LOG_TAG = "DetailViewFragment";

    /**
     * Keys for arguments bundle
     */
    private static final String ITEM_KEY = "localTossItem";

    /**
     * Displayer
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions displayImageOptions;
    private TouchImageView photoView;

    /**
     * VideoView
     */
    private VideoView videoView;
    private View videoToolbar;
    private ImageView playIcon;
    private ImageView playIconOnImage;
    private SeekBar playbackSeekBar;
    private TossTextView currentPlayTime;
    /**
     * Total video length in milliseconds, copied from the MediaPlayer in onPrepared. It stays 0
     * until then, and CheckPlayTimeRunnable treats 0 as unknown and keeps polling.
     */
    private int duration;


    /**
     * Drag
     */
    private float heightOfRootView;
    /**
     * Height of the bottom panel (81dp converted to pixels). A drag must travel farther than this
     * to count as a selection, and the animation ends this far above the bottom.
     */
    private float heightOfBottomPanel;
    /**
     * Minimum vertical travel (5dp in pixels) before a move is treated as a drag rather than a
     * tap.
     */
    private float minDragOffset;
    /**
     * Last values written by the forward drag animator, so the reverse animator can start from the
     * current pose rather than jump.
     */
    private float animatedRotation;
    private float animatedScaleX;
    private float animatedScaleY;
    private float animatedTranslateY;

    /**
     * model
     */
    private TossMediaItem item;

    /**
     * Static, so one Handler is shared by every instance of this fragment.
     * removeCallbacksAndMessages(null) on it drops the pending play-time polls of all pages, not
     * only this one.
     */
    private static Handler currentPlayTimeChecker = new Handler();
    /**
     * Milliseconds at which resumeVideo seeks. Zero means the next play tap starts fresh through
     * playVideo, while any value above zero resumes from here.
     */
    private int currentPlayPosition = 0;

    /**
     * Fragments must be built through this factory, because onCreate reads the item from the
     * arguments bundle that only this method fills.
     */
    public static DetailViewFragment newInstance(TossMediaItem item) {
        DetailViewFragment fragment = new DetailViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ITEM_KEY, item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageLoader = ImageLoader.getInstance();
        item = getArguments().getParcelable(ITEM_KEY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.detail_item, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root's height is 0 until layout has run, so it is read in a layout callback. The
        // listener removes itself after the first call, which fixes the height at its first
        // measured value.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                heightOfRootView = view.getHeight();
                CompatibilitySupport.removeOnGlobalLayoutListener(view.getViewTreeObserver(), this);
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a DetailActivity; the cast throws otherwise. The image type it reports
        // is passed to the downloader as an extra.
        DetailActivity activity = (DetailActivity) getActivity();
        displayImageOptions = createDisplayImageOptions(activity.getImageType());

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        heightOfBottomPanel = DimensionUtils.dipToPixel(displayMetrics, 81);
        minDragOffset = DimensionUtils.dipToPixel(displayMetrics, 5);

        // Must run after displayImageOptions is set above, since initPhotoView starts the image
        // load with it. initVideoView does nothing for non-video items.
        initPhotoView(getView());
        initVideoView(getView());
    }

    @Override
    public void onDestroyView() {
        // Stops the polling chain so no CheckPlayTimeRunnable touches this fragment's seek bar or
        // label after its views are gone.
        currentPlayTimeChecker.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }

    @Subscribe
    public void processDetailViewEvent(DetailViewEvent detailViewEvent) {
        // callerId is only logged here; each event type is handled the same way whatever its
        // caller.
        int callerId = detailViewEvent.getCallerId();
        EventType eventType = detailViewEvent.getEventType();
        TossLog.d(LOG_TAG, "processDetailViewEvent: callerId = " + callerId + ", eventType = " + eventType);
        // Leaving the page stops playback and asks for the activity toolbar to be shown (true),
        // matching the state used when no video is playing.
        if (EventType.PAGE_SCROLLED == eventType) {
            stopVideo();
            EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.TOGGLE_TOOLBAR, true));

        } else if (EventType.CURRENT_POSITION == eventType) {
            // The page became current, so zoom is reset to minimum and the photo is shown again.
            // The null check covers events that arrive before onActivityCreated has bound the
            // view.
            if(photoView != null) {
                photoView.setZoom(photoView.getMinZoom());
                showPhotoView();
            }

        } else if (EventType.STOP_VIDEO == eventType) {
            stopVideo();
            EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.TOGGLE_TOOLBAR, true));
        }
    }

    private void initPhotoView(View rootView) {
        photoView = (TouchImageView) rootView.findViewById(R.id.detail_item_image);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.TOGGLE_TOOLBAR, null));
                // For videos, a tap also flips the video toolbar along with the activity toolbar
                // toggle posted above.
                if (item.isVideo()) {
                    toggleVideoToolbar();
                }
            }
        });

        photoView.setOnTouchListener(new OnDragTouchListener());
        String uri;
        switch (ImageDownloader.Scheme.ofUri(item.getDataUri())) {
            case HTTP:
            case HTTPS:
                uri = item.getDataUri();
                break;
            default:
                uri = ImageDownloader.Scheme.FILE.wrap(item.getDataUri());
        }
        imageLoader.displayImage(uri, photoView, displayImageOptions, new ImageLoadingListener() {
            private PhotoUtils.RotationAndFlipHorizontal rotationAndFlipHorizontal;

            @Override
            public void onLoadingStarted(String imageUri, View view) {
                TouchImageView photoView = (TouchImageView)view;
                // The cached thumbnail serves as a placeholder until the full bitmap arrives.
                photoView.setImageBitmap(TossThumbnailUtils.findThumbnail(item));

                TossLog.d(LOG_TAG, "current width : " + photoView.getWidth());
                TossLog.d(LOG_TAG, "current height : " + photoView.getHeight());

                // The EXIF orientation is read from the original URI, not the wrapped one. Below
                // it only decides whether the new view size is logged.
                rotationAndFlipHorizontal = PhotoUtils.defineExifOrientation(item.getDataUri());
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) { }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Relies on onLoadingStarted having already set this field. photoView here is the
                // fragment field, not the view parameter.
                if (rotationAndFlipHorizontal.isNeedRotationOrFlip()) {
                    TossLog.d(LOG_TAG, "new width : " + photoView.getWidth());
                    TossLog.d(LOG_TAG, "new height : " + photoView.getHeight());
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) { }
        });
    }

    private void initVideoView(final View rootView) {
        // For non-video items every video field stays null, so every caller of the video helpers
        // checks item.isVideo() first or only runs on video pages.
        if (item.isVideo()) {
            videoView = (VideoView) rootView.findViewById(R.id.detail_item_video);
            videoToolbar = rootView.findViewById(R.id.detail_item_video_toolbar);
            playIconOnImage = (ImageView) rootView.findViewById(R.id.detail_item_image_play_icn);
            playIcon = (ImageView) rootView.findViewById(R.id.detail_item_video_play_icn);
            playbackSeekBar = (SeekBar) rootView.findViewById(R.id.detail_item_video_seekbar);
            currentPlayTime = (TossTextView) rootView.findViewById(R.id.detail_item_video_current_time);

            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    // Each ACTION_DOWN flips the video toolbar. When no video is playing it also
                    // toggles the activity toolbar. Returning true consumes the whole gesture, so
                    // VideoView's own touch handling never runs.
                    if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (videoView.isPlaying()) {
                            toggleVideoToolbar();
                        } else {
                            toggleVideoToolbar();
                            EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.TOGGLE_TOOLBAR, null));
                        }
                    }
                    return true;
                }
            });
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // setVideoPath in playVideo starts async preparation; playback actually begins
                    // here once the player is ready.
                    videoView.start();
                    // The view stays black while the surface starts, and the background is cleared
                    // 500 ms later. The play icon is refreshed at that point too, after playback
                    // has begun.
                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(videoView != null) {
                                videoView.setBackgroundColor(Color.TRANSPARENT);
                                updatePlayIcon();
                            }
                        }
                    }, 500);

                    // The seek bar's max is set in milliseconds, so the positions written by
                    // CheckPlayTimeRunnable map onto it directly.
                    duration = mp.getDuration();
                    playbackSeekBar.setMax(duration);

                    TossTextView totalPlayTime = (TossTextView) rootView.findViewById(R.id.detail_item_video_total_time);
                    totalPlayTime.setText(toFormattedPlayTime(duration));
                }
            });
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Polling stops first so a late tick cannot overwrite the final values set
                    // next.
                    currentPlayTimeChecker.removeCallbacksAndMessages(null);

                    // Both the bar and the label are pinned to the full length. After 200 ms the
                    // page returns to its photo state, and the position is reset so the next tap
                    // prepares the video again.
                    playbackSeekBar.setProgress(duration);
                    currentPlayTime.setText(toFormattedPlayTime(duration));
                    playbackSeekBar.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showPhotoView();
                            hideVideoToolbar();
                            videoView.setVisibility(View.GONE);
                            EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.TOGGLE_TOOLBAR, true));
                            updatePlayIcon();
                            currentPlayPosition = 0;
                        }
                    }, 200);
                }
            });

            // One listener serves both the overlay icon on the photo and the toolbar icon, so they
            // behave the same.
            OnPlayIconClickListener onPlayIconClickListener = new OnPlayIconClickListener();
            playIconOnImage.setOnClickListener(onPlayIconClickListener);
            playIcon.setOnClickListener(onPlayIconClickListener);

            playbackSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Tracks only user-driven progress. The setProgress calls from
                // CheckPlayTimeRunnable report fromUser as false and so leave it alone.
                private int currentPostion = 0;

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        currentPostion = progress;
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The target is stored on release. If the video is playing, resumeVideo seeks
                    // there now; if it is paused, the next play tap resumes from it because it is
                    // above zero.
                    currentPlayPosition = currentPostion;
                    if (videoView.isPlaying()) {
                        resumeVideo();
                    }
                }
            });

            // The overlay play icon is the entry point for a video page before anything has
            // played.
            playIconOnImage.setVisibility(View.VISIBLE);
        }

    }

    private void showDragImage() {
        // Uses the activity's shared overlay view, filled with the thumbnail, so the dragged image
        // can move outside this fragment's bounds.
        ExpandedAnimationView dragImageView = ((DetailActivity) getActivity()).getDragImageView();
        dragImageView.setVisibility(View.VISIBLE);
        dragImageView.getImageView().setImageBitmap(TossThumbnailUtils.findThumbnail(item));
    }

    /**
     * Null-safe because it also runs from the reverse animator's end callback, which may fire
     * after the fragment has been detached.
     */
    private void hideDragImage() {
        DetailActivity activity = (DetailActivity) getActivity();
        if (activity != null) {
            ExpandedAnimationView dragImageView = activity.getDragImageView();
            if(dragImageView != null) {
                dragImageView.setVisibility(View.GONE);
                dragImageView.getImageView().setImageBitmap(null);
            }
        }
    }

    private void hidePhotoView() {
        photoView.setVisibility(View.GONE);
        if (item.isVideo()) {
            playIconOnImage.setVisibility(View.GONE);
        }
    }

    private void showPhotoView() {
        photoView.setVisibility(View.VISIBLE);
        if (item.isVideo()) {
            playIconOnImage.setVisibility(View.VISIBLE);
        }
    }

    private void toggleVideoToolbar() {
        // Only GONE counts as hidden; any other visibility is treated as shown and leads to
        // hiding.
        if (videoToolbar.getVisibility() == View.GONE) {
            showVideoToolbar();
        } else {
            hideVideoToolbar();
        }
    }

    private void showVideoToolbar() {
        videoToolbar.setVisibility(View.VISIBLE);
        // The toolbar and the overlay play icon are kept mutually exclusive, and hideVideoToolbar
        // reverses this.
        playIconOnImage.setVisibility(View.GONE);
    }

    private void hideVideoToolbar() {
        videoToolbar.setVisibility(View.GONE);
        playIconOnImage.setVisibility(View.VISIBLE);
    }

    private void updatePlayIcon() {
        if (videoView.isPlaying()) {
            playIcon.setImageResource(R.drawable.video_icon_pause);
        } else {
            playIcon.setImageResource(R.drawable.video_icon_play);
        }
    }

    private void playVideo() {
        // Black background hides the empty surface until onPrepared clears it. Polling starts a
        // second later, and the activity toolbar is told to hide (false) while the video plays.
        videoView.setBackgroundColor(Color.BLACK);
        videoView.setVideoPath(item.getDataUri());
        currentPlayTimeChecker.postDelayed(new CheckPlayTimeRunnable(videoView), 1000);
        videoView.setVisibility(View.VISIBLE);
        hidePhotoView();
        hideVideoToolbar();
        updatePlayIcon();

        EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.TOGGLE_TOOLBAR, false));
    }

    private void pauseVideo() {
        videoView.pause();
        // The position is read after pausing so resumeVideo can seek back to the exact frame.
        currentPlayPosition = videoView.getCurrentPosition();
        currentPlayTimeChecker.removeCallbacksAndMessages(null);
        updatePlayIcon();
    }

    private void resumeVideo() {
        // Seeks before starting, then begins a new one-second polling chain, since pauseVideo
        // removed the old one.
        videoView.seekTo(currentPlayPosition);
        videoView.start();
        currentPlayTimeChecker.postDelayed(new CheckPlayTimeRunnable(videoView), 1000);
        updatePlayIcon();
    }

    /**
     * Returns a video page to its photo state. The position is reset to 0 so the next play tap
     * goes through playVideo and, for remote items, the encoding status check.
     */
    private void stopVideo() {
        if (item.isVideo()) {
            if (videoView != null && videoView.isPlaying()) {
                videoView.stopPlayback();
            }
            currentPlayTimeChecker.removeCallbacksAndMessages(null);
            showPhotoView();
            videoView.setVisibility(View.GONE);
            updatePlayIcon();
            currentPlayPosition = 0;
        }
    }


    private DisplayImageOptions createDisplayImageOptions(TossExtraImageType imageType) {
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        // Decodes at an integer downsampling factor into 2-byte-per-pixel RGB_565 and applies EXIF
        // rotation. The image type goes to the downloader as an extra, and the bitmap is kept in
        // neither the memory nor the disk cache.
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .considerExifParams(true)
                .extraForDownloader(imageType)
                .cacheInMemory(false)
                .cacheOnDisk(false);
        return builder.build();
    }

    private String toFormattedPlayTime(int milliseconds) {
        // Integer division truncates. For example, 125400 ms gives 125 s, which is 2 min with 5 s
        // left, so "02:05". Minutes are not capped at 59, so 3725000 ms gives "62:05". Locale.US
        // keeps the digits ASCII.
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        seconds = seconds - (minutes * 60);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Each run updates the seek bar and label, then posts a new instance one second later. The
     * chain ends once the position reaches duration, or when the shared Handler's callbacks are
     * removed.
     */
    private class CheckPlayTimeRunnable implements Runnable {
        private VideoView videoView;

        public CheckPlayTimeRunnable(VideoView videoView) {
            this.videoView = videoView;
        }

        @Override
        public void run() {
            int currentPosition = videoView.getCurrentPosition();
            playbackSeekBar.setProgress(currentPosition);
            currentPlayTime.setText(toFormattedPlayTime(currentPosition));
            if (currentPosition < duration || duration == 0) {
                currentPlayTimeChecker.postDelayed(new CheckPlayTimeRunnable(videoView), 1000);
            }
        }
    }

    /**************************************************************************************************************
     * Drag
     **************************************************************************************************************/
    private ObjectAnimator createDragAnimator(float endTranslateY) {
        // Builds a one-second animator from the upright full-size pose to a 40-degree rotation at
        // 20% scale, pivoting on the top center. The drag never starts it; it only scrubs it with
        // setCurrentPlayTime.
        ExpandedAnimationView dragImageView = ((DetailActivity)getActivity()).getDragImageView();
        dragImageView.setPivotX(dragImageView.getWidth()/2f);
        dragImageView.setPivotY(0);

        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, 0f, 40f);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.2f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.2f);
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f, endTranslateY);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(dragImageView, rotation, scaleX, scaleY, translateY);
        objectAnimator.setDuration(1000);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Records every property on each frame so createDragReverseAnimator begins exactly
                // where the scrubbed pose stopped.
                animatedRotation = (Float) animation.getAnimatedValue(View.ROTATION.getName());
                animatedScaleX = (Float) animation.getAnimatedValue(View.SCALE_X.getName());
                animatedScaleY = (Float) animation.getAnimatedValue(View.SCALE_Y.getName());
                animatedTranslateY = (Float) animation.getAnimatedValue(View.TRANSLATION_Y.getName());
            }
        });
        return objectAnimator;
    }

    private ObjectAnimator createDragReverseAnimator() {
        // Animates for 300 ms from the recorded pose back to identity. On end it restores the
        // photo, hides the overlay and clears the activity's drag flag.
        ExpandedAnimationView dragImageView = ((DetailActivity)getActivity()).getDragImageView();
        dragImageView.setPivotX(dragImageView.getWidth()/2f);
        dragImageView.setPivotY(0);

        PropertyValuesHolder rotation = PropertyValuesHolder.ofFloat(View.ROTATION, animatedRotation, 0);
        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, animatedScaleX, 1f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, animatedScaleY, 1f);
        PropertyValuesHolder translateY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, animatedTranslateY, 0);

        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(dragImageView, rotation, scaleX, scaleY, translateY);
        objectAnimator.setDuration(300);
        objectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showPhotoView();
                hideDragImage();
                setDragAnimated(false);
            }
        });
        return objectAnimator;
    }

    public boolean isDragAnimated() {
        // The drag flag lives in the activity, so a drag on one page blocks new drags and play
        // taps on every page until it is cleared.
        return ((DetailActivity)getActivity()).isDraggingDown();
    }

    private void setDragAnimated(boolean isDragAnimated) {
        DetailActivity activity = (DetailActivity) getActivity();
        if(activity != null) {
            activity.setDraggingDown(isDragAnimated);
        }
    }

    private boolean isItemChecked(TossMediaItem item) {
        // Callers with id 3 keep their checked items in the collage manager. Such items must be
        // CollageViewTossMediaItem instances or the cast throws.
        int callerId = ((DetailActivity) getActivity()).getCallerId();

        // caller id 3 is the collage view
        if (3 == callerId) {
            return CollageViewCheckedItemManager.getInstance().isItemChecked((CollageViewTossMediaItem)item);
        } else {
            return CheckedItemManager.getInstance().isItemChecked(item);
        }

    }

    @SuppressWarnings("FieldCanBeLocal")
    private class OnDragTouchListener implements View.OnTouchListener {

        private float startX = 0;
        private float startY = 0;
        private boolean isUp = false;
        private float prevY = 0;

        private ObjectAnimator currentAnimator;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Multi-touch events are declined, so the view's own onTouchEvent handles them, for
            // example a pinch zoom on the TouchImageView.
            if (event.getPointerCount() != 1) {
                return false;
            }

            boolean result = false;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A drag can only start when the photo is at minimum zoom and no other drag or
                    // reverse animation is running. The start point uses raw screen coordinates.
                    if (!photoView.isZoomed()) {
                        if (!isDragAnimated()) {
                            startX = event.getRawX();
                            startY = event.getRawY();
                            isUp = false;
                            result = true;
                        }
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (!photoView.isZoomed()) {
                        float xDistance = Math.abs(startX - event.getRawX());
                        float yDistance = Math.abs(startY - event.getRawY());

                        // Drag only starts after at least minDragOffset of vertical travel, and
                        // only while vertical travel is not smaller than horizontal travel.
                        if (yDistance < minDragOffset || xDistance > yDistance) {
                            break;
                        }

                        // Fixed pixel offset subtracted from the animation's end translation, so
                        // the image stops 200 px short of animationEndY.
                        float topMargin = 200f;
                        setDragAnimated(true);
                        showDragImage();
                        hidePhotoView();

                        float animationEndY = heightOfRootView - heightOfBottomPanel;
                        isUp = (event.getRawY() - startY) > heightOfBottomPanel;
                        // Also requires the latest move to go down since the previous event. On
                        // the first move prevY is still 0.
                        isUp = isUp && (event.getRawY() - (float) prevY) > 0;
                        // Maps finger travel to a point in the one-second animator. For example,
                        // with a root of 1920 and a panel of 162, animationEndY is 1758. With
                        // startY 400 and rawY 800, the position is 400 / 1358 * 1000, about 294
                        // ms. isUp is true here because 400 > 162.
                        long animationPosition = (long) ((event.getRawY() - startY ) / (animationEndY - startY) * 1000);
                        // A fresh animator is built on every move and only positioned, never
                        // started, so the image follows the finger both ways.
                        currentAnimator = createDragAnimator(animationEndY - topMargin);
                        currentAnimator.setCurrentPlayTime(animationPosition);


                        // Posted on each qualifying move so listeners know a drag is in progress.
                        EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.DRAG_ITEM, true));
                        prevY = event.getRawY();
                        result = true;
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                    // On cancel, the photo is restored at once with no reverse animation.
                    setDragAnimated(false);
                    showPhotoView();
                    hideDragImage();
                    result = true;
                    break;

                case MotionEvent.ACTION_UP:
                    // The start and previous coordinates are cleared so the next gesture measures
                    // from its own ACTION_DOWN.
                    startX = 0;
                    startY = 0;

                    prevY = 0;

                    // isUp reflects the last move: past the panel height and still moving down. An
                    // unchecked item is posted as selected; this branch does not restore the photo
                    // view or clear the drag flag.
                    if(isUp) {
                        if (!isItemChecked(item)) {
                            EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.SELECTED_ITEM, item));
                            currentAnimator = null;
                        } else {
                            // An item that is already checked cannot be selected again, so the
                            // image animates back.
                            createDragReverseAnimator().start();
                        }
                        EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.TOGGLE_TOOLBAR, true));
                    }
                    else {
                        // A drag that ended short reports the drag as finished and animates the
                        // image back.
                        EventBusProvider.getInstance().post(new DetailViewEvent(0, EventType.DRAG_ITEM, false));
                        createDragReverseAnimator().start();
                    }

                    result = true;
                    break;

            }
            return result;
        }
    }

    /**************************************************************************************************************
     * play videos
     **************************************************************************************************************/
    private void showEncodingErrorDialog(int status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // 202 Accepted is shown as encoding still in progress; any other non-200 status is shown
        // as an encoding error.
        if (status == HttpURLConnection.HTTP_ACCEPTED) {
            builder.setTitle(R.string.error_encoding_progress).setMessage(R.string.encoding_progress_description);
        } else {
            builder.setTitle(R.string.error_encoding).setMessage(R.string.error_encoding_description);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void showEncodingErrorDialog() {
        // Variant without a status, used when the request itself fails or throws before a response
        // exists.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.error_encoding).setMessage(R.string.error_encoding_description);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private class OnPlayIconClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Ignored while a drag is active or animating back.
            if (!isDragAnimated()) {
                if (!videoView.isPlaying()) {
                    // A position above zero means a paused video or a seek made while paused, so
                    // playback resumes without preparing again.
                    if (currentPlayPosition > 0) {
                        toggleVideoToolbar();
                        resumeVideo();
                    } else {
                        // Remote videos need a server-side encoding check before playing; local
                        // ones play at once.
                        if (ImageDownloader.Scheme.ofUri(item.getDataUri()) == ImageDownloader.Scheme.HTTP ||
                                ImageDownloader.Scheme.ofUri(item.getDataUri()) == ImageDownloader.Scheme.HTTPS) {
                            try {
                                // check encoding status
                                DetailActivity activity = (DetailActivity) getActivity();
                                OBSApiClient obsApiClient = activity.createOrGetObsClient();
                                obsApiClient.requestEncodeStatus(item.getOid(), new Callback<TossDefaultResponse>() {
                                    @Override
                                    public void success(TossDefaultResponse tossEncodeStatusResponse, Response response) {
                                        // Only 200 starts playback. Any other status reaching
                                        // success, such as 202, shows a dialog instead.
                                        int status = response.getStatus();
                                        // check HTTP Status first
                                        // Play video
                                        if (status == HttpURLConnection.HTTP_OK) {
                                            playVideo();
                                        } else {
                                            showEncodingErrorDialog(status);
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError retrofitError) {
                                        TossLog.e(LOG_TAG, retrofitError.getLocalizedMessage(), retrofitError);
                                        // show error dialog
                                        showEncodingErrorDialog();
                                    }
                                });

                            } catch (Exception e) {
                                // Catches failures that occur while setting up the request
                                // synchronously; network errors arrive through failure() above.
                                TossLog.e(LOG_TAG, e.getLocalizedMessage(), e);
                                // show error dialog
                                showEncodingErrorDialog();
                            }
                        } else {
                            playVideo();
                        }
                    }
                } else {
                    // A tap while the video is playing pauses it and saves the position for the
                    // next resume.
                    pauseVideo();
                }
            }
        }
    }
}
