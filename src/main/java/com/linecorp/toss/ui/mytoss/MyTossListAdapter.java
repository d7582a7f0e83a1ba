/*
 * Binds a list of shared albums to list rows and handles the actions each row offers. For each
 * row, getView picks one of four layouts, then fills in member profile pictures, names and the
 * share name. It also shows whether the album is unshared and wires the swipe-out back view's
 * buttons. Thumbnails come from shareAlbumFileListMap when it is filled; otherwise a
 * DisplayImageTask fetches them on a thread pool, caches them, and draws them only if the row
 * still shows the same share. Confirming unshare updates the row at once through unsharedList and
 * unsharedDateMap and rolls back on failure, while delete removes the row only after the server
 * succeeds.
 */
package com.linecorp.toss.ui.mytoss;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossDefaultResponse;
import com.linecorp.toss.core.api.TossHttpsApiClient;
import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse;
import com.linecorp.toss.core.api.TossShareAlbumGetFileListResponse.TossShareAlbumGetFileListItem;
import com.linecorp.toss.core.api.TossShareAlbumListResponse;
import com.linecorp.toss.core.config.TossConfig;
import com.linecorp.toss.core.imageloader.TossExtraImageType;
import com.linecorp.toss.core.share.ShareAlbumType;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.network.filedownload.AutoLoadDataFileDownloadTask;
import com.linecorp.toss.support.util.AsyncTaskEx;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.support.util.NetworkUtils;
import com.linecorp.toss.support.util.ServerErrorUtil;
import com.linecorp.toss.ui.activity.CollageViewActivity;
import com.linecorp.toss.ui.activity.RecipientListActivity;
import com.linecorp.toss.ui.activity.ShareActivity;
import com.linecorp.toss.ui.collage.CollageViewCheckedItemManager;
import com.linecorp.toss.ui.collage.CollageViewDataManager;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.TossDateFormatter;
import com.linecorp.toss.ui.common.UIEvent;
import com.linecorp.toss.ui.common.widget.CircleCompleteDialog;
import com.linecorp.toss.ui.common.widget.TossBottomPopupDialog;
import com.linecorp.toss.ui.common.widget.TossBottomPopupDialog.BottomPopupDialogListener;
import com.linecorp.toss.ui.mytoss.MyTossRowItem.MyTossItemType;
import com.linecorp.toss.ui.share.ShareMode;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The backing list passed to the constructor is handed to ArrayAdapter too, so removing an item
 * from myTossShareAlbumList changes getCount and what getItem returns.
 */
public class MyTossListAdapter extends ArrayAdapter<MyTossRowItem> {

    private static final String TAG = MyTossListAdapter.class.getSimpleName();

    /**
     * An extra-file count above this value is replaced by a fixed string from resources instead of
     * "+n". For example, 1000 hidden files show the string, and 999 show "+999".
     */
    private static final int FILE_COUNT_DISPLAY_MAX_NUM = 999;

    /**
     * Thumbnail options show no_image while loading, for empty URIs and on failure. Profile images
     * use their own placeholder through profileImageOptions.
     */
    private final DisplayImageOptions imageOptions;

    private final DisplayImageOptions profileImageOptions;

    /**
     * The context is cast to Activity when starting the recipient list and collage screens, so the
     * adapter must be created with an Activity.
     */
    private Context context;

    private ImageLoader imageLoader;

    private TossHttpsApiClient httpsApiClient;

    /**
     * Rebuilt on every getView call, with one entry per share user. A user without a profile image
     * gets a null entry, so index i still matches shareUserList.get(i).
     */
    private List<String> profileImageUrlList = null;

    /**
     * The same instance that ArrayAdapter holds; the delete listener removes rows from it
     * directly.
     */
    private List<MyTossRowItem> myTossShareAlbumList;

    /**
     * Tracks which rows have their back view open. getView and the button handlers query and
     * change it by position.
     */
    private MyTossListViewManager myTossListViewManager;

    /**
     * Share ids unshared from this adapter whose request has been sent. An id stays here after
     * success and is removed when the server refuses or the call fails. getView and the click
     * guards treat ids here the same as albums the server reports as cancelled.
     */
    private List<Long> unsharedList;

    /**
     * Time in milliseconds at which each local unshare was confirmed. It is written together with
     * unsharedList, so every id in that list has an entry here when getView formats it.
     */
    private Map<Long, Long> unsharedDateMap;

    /**
     * Holds the most recent dialog from showNoConnectionDialog and is null until the first one is
     * shown. Each call replaces it with a new dialog.
     */
    private AlertDialog noConnectionDialog;

    /**
     * Holds the last save download started from a row; each save click replaces it with a new
     * task.
     */
    private AutoLoadDataFileDownloadTask autoLoadDataFileDownloadTask;

    // file lists already fetched, keyed by share id
    private Map<Long, List<TossShareAlbumGetFileListItem>> shareAlbumFileListMap;

    /**
     * Builds both image option sets once and creates the empty local unshare state. The file-list
     * cache is wrapped as a synchronized map because DisplayImageTask writes to it from pool
     * threads while getView reads it on the UI thread.
     */
    public MyTossListAdapter(Context context, List<MyTossRowItem> myTossShareAlbumList,
            MyTossListViewManager myTossListViewManager) {
        super(context, 0, myTossShareAlbumList);
        this.context = context;
        imageOptions = createImageOptions();
        profileImageOptions = createProfileImageOption();
        imageLoader = ImageLoader.getInstance();
        this.httpsApiClient = TossApplication.getInstance().getApiClient();
        this.myTossShareAlbumList = myTossShareAlbumList;
        this.myTossListViewManager = myTossListViewManager;
        unsharedList = new ArrayList<>();
        unsharedDateMap = new HashMap<>();
        shareAlbumFileListMap = Collections.synchronizedMap(new HashMap<Long, List<TossShareAlbumGetFileListItem>>());
    }

    public AlertDialog getNoConnectionDialog() {
        return noConnectionDialog;
    }

    /**
     * Must match the number of layout types, because ListView only recycles a convertView into a
     * row with the same view type.
     */
    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes from the row's layout type, so it must lie in the range 0 to 3
        // declared by getViewTypeCount.
        return myTossShareAlbumList.get(position).findLayoutType().getItemViewType();
    }

    /**
     * Clears state left over from the row this recycled holder showed before. Listeners are
     * removed, the extra count is hidden, thumbnails go back to no_image, video marks are hidden
     * and profiles go back to the default picture, so stale images do not flash while new data
     * loads. Any exception is logged and binding continues.
     */
    private void initViewHolder(MyTossViewHolder viewHolder) {
        try {
            viewHolder.shareBackViewUnshareBtn.setOnClickListener(null);
            viewHolder.shareBackViewDeleteBtn.setOnClickListener(null);
            viewHolder.shareBackViewShareBtn.setOnClickListener(null);
            viewHolder.shareBackViewLayout.setOnClickListener(null);

            viewHolder.sharedBackViewLayout.setOnClickListener(null);
            viewHolder.sharedBackViewSaveBtn.setOnClickListener(null);
            viewHolder.sharedBackViewDeleteBtn.setOnClickListener(null);
            viewHolder.sharedBackViewShareBtn.setOnClickListener(null);

            viewHolder.backView.setOnClickListener(null);
            viewHolder.frontView.setOnClickListener(null);
            viewHolder.menuBtn.setOnClickListener(null);

            viewHolder.shareInfoLayout.setOnClickListener(null);

            // Only the type3 layout binds the count view, so it is null for the other layouts.
            if( null != viewHolder.mytossImageCount ){
                viewHolder.mytossImageCount.setText("");
                viewHolder.mytossImageCount.setVisibility(View.GONE);
            }

            // Each array has four slots, but valueOf fills only the slots that the layout type
            // has, so the unused entries are null and are skipped.
            for( int i = 0; i < viewHolder.mainImages.length; ++i){
                if( null != viewHolder.mainImages[i] ){
                    viewHolder.mainImages[i].setImageResource(R.drawable.no_image);
                }
                if( null != viewHolder.videoMarkIamges[i] ){
                    viewHolder.videoMarkIamges[i].setVisibility(View.GONE);
                }
            }

            for ( int i = 0; i < viewHolder.profileImages.length; ++i){
                if( null != viewHolder.profileImages[i] ){
                    viewHolder.profileImages[i].setImageResource(R.drawable.frnd_prfl_nopic);
                }
            }
        } catch (Exception e) {
            TossLog.e(TAG, "initViewHolder ERROR", e);
        }
    }

    /**
     * Binds one row. It reuses or inflates the view, gets thumbnails from the cache or starts a
     * fetch, and lays out the profile slots. It then sets the unshared and open state and fills in
     * names and counts, and finally attaches fresh click handlers. If any step throws, the
     * exception is logged and the partly bound view is still returned.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = convertView;

        try {

            // With an empty backing list, convertView is returned unchanged, which may be null.
            if (myTossShareAlbumList.size() == 0) {
                return view;
            }

            MyTossRowItem myTossRowItem = getItem(position);
            final TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem albumItem = myTossRowItem.getAlbumItem();
            List<TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem.ShareUserListItem> shareUserList = albumItem.getShareUserList();

            MyTossItemType myTossItemType = MyTossItemType.TYPE0;
            final MyTossViewHolder viewHolder;
            final MyTossViewHolder holder;
            // A null or empty user list counts as zero members, so the switch below falls into the
            // one-slot case.
            int memberCount = CollectionUtils.isNotEmpty(shareUserList) ? shareUserList.size() : 0;

            // A new row inflates the layout for its view type and stores its holder as the view
            // tag. A recycled row has the same view type, so its holder's slots match this layout.
            if (view == null) {

                // A view type outside 0 to 3 leaves the default TYPE0.
                int viewType = getItemViewType(position);

                if (viewType == 0) {
                    myTossItemType = MyTossItemType.TYPE0;
                } else if (viewType == 1) {
                    myTossItemType = MyTossItemType.TYPE1;
                } else if (viewType == 2) {
                    myTossItemType = MyTossItemType.TYPE2;
                } else if (viewType == 3) {
                    myTossItemType = MyTossItemType.TYPE3;
                }

                view = inflateView(myTossItemType);

                viewHolder = MyTossViewHolder.valueOf(view, myTossItemType, albumItem.getShareId());
                holder = viewHolder;
                view.setTag(viewHolder);
            } else {
                viewHolder = (MyTossViewHolder) view.getTag();
                holder = viewHolder;
                // Updating shareId is what lets a DisplayImageTask started for this holder's
                // previous album see that the holder has moved on and skip drawing.
                viewHolder.shareId = albumItem.getShareId();

                initViewHolder(viewHolder);
            }

            List<TossShareAlbumGetFileListItem> shareAlbumGetFileListItemList;
            // The cache can map an id to null, because DisplayImageTask stores null when a fetch
            // returns nothing. containsKey can therefore be true while the list is still null.
            if( shareAlbumFileListMap.containsKey(albumItem.getShareId()) ){
                shareAlbumGetFileListItemList = shareAlbumFileListMap.get(albumItem.getShareId());
            } else {
               shareAlbumGetFileListItemList = null;
            }

            // With no cached list, a fetch runs on the shared thread pool so several rows can load
            // at once. A cached list is drawn straight away. An album cached as null starts a new
            // fetch each time it is bound.
            if( CollectionUtils.isEmpty(shareAlbumGetFileListItemList)){
                new DisplayImageTask(viewHolder, myTossRowItem, shareAlbumGetFileListItemList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                showImage(viewHolder, shareAlbumGetFileListItemList, myTossRowItem.findLayoutType());
            }

            // One profile slot is shown per member, up to four. With 0 members the first slot
            // still shows its placeholder. More than four members reaches default and shows all
            // four slots, as with four members.
            switch (memberCount) {
                case 0:
                case 1:
                    viewHolder.profileLeftGroup.setVisibility(View.VISIBLE);
                    viewHolder.profileImages[0].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[1].setVisibility(View.GONE);
                    viewHolder.profileImages[2].setVisibility(View.GONE);
                    viewHolder.profileImages[3].setVisibility(View.GONE);
                    viewHolder.profileRightGroup.setVisibility(View.GONE);
                    viewHolder.verticalDivider.setVisibility(View.GONE);
                    viewHolder.horizontalDividerLeftGroup.setVisibility(View.GONE);
                    viewHolder.horizontalDividerRightGroup.setVisibility(View.GONE);
                    break;

                case 2:
                    viewHolder.profileLeftGroup.setVisibility(View.VISIBLE);
                    viewHolder.profileImages[0].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[1].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[2].setVisibility(View.GONE);
                    viewHolder.profileImages[3].setVisibility(View.GONE);
                    viewHolder.profileRightGroup.setVisibility(View.VISIBLE);
                    viewHolder.verticalDivider.setVisibility(View.VISIBLE);
                    viewHolder.horizontalDividerLeftGroup.setVisibility(View.GONE);
                    viewHolder.horizontalDividerRightGroup.setVisibility(View.GONE);
                    break;

                case 3:
                    viewHolder.profileLeftGroup.setVisibility(View.VISIBLE);
                    viewHolder.profileImages[0].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[1].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[2].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[3].setVisibility(View.GONE);
                    viewHolder.profileRightGroup.setVisibility(View.VISIBLE);
                    viewHolder.verticalDivider.setVisibility(View.VISIBLE);
                    viewHolder.horizontalDividerLeftGroup.setVisibility(View.VISIBLE);
                    viewHolder.horizontalDividerRightGroup.setVisibility(View.GONE);
                    break;

                case 4:
                default:
                    viewHolder.profileLeftGroup.setVisibility(View.VISIBLE);
                    viewHolder.profileImages[0].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[1].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[2].setVisibility(View.VISIBLE);
                    viewHolder.profileImages[3].setVisibility(View.VISIBLE);
                    viewHolder.profileRightGroup.setVisibility(View.VISIBLE);
                    viewHolder.verticalDivider.setVisibility(View.VISIBLE);
                    viewHolder.horizontalDividerLeftGroup.setVisibility(View.VISIBLE);
                    viewHolder.horizontalDividerRightGroup.setVisibility(View.VISIBLE);
                    break;

            }

            // Both dialogs are built on every bind, so each one's listener holds this row's album
            // item and holder.
            final TossBottomPopupDialog deleteDialog = new TossBottomPopupDialog(context);
            deleteDialog.setOkBtnText(context.getResources().getString(R.string.delete));
            deleteDialog.setCancelText(context.getResources().getString(R.string.cancel));
            deleteDialog.setMainTitle(context.getResources().getString(R.string.delete_this_album));
            deleteDialog.setSubtitle(context.getResources().getString(R.string.delete_album_description));
            deleteDialog.setLayoutBackground(R.color.white);
            deleteDialog.setBottomPopupDialogListener(new MytossBottomPopupDialogListener(albumItem, myTossRowItem, deleteDialog));

            final TossBottomPopupDialog unsharedDialog = new TossBottomPopupDialog(context);
            unsharedDialog.setOkBtnText(context.getResources().getString(R.string.unshare));
            unsharedDialog.setCancelText(context.getResources().getString(R.string.cancel));
            unsharedDialog.setMainTitle(context.getResources().getString(R.string.unshare_this_album));
            unsharedDialog.setSubtitle(context.getResources().getString(R.string.unshare_album_description));
            unsharedDialog.setLayoutBackground(R.color.white);
            // The unshare listener gets the holder so it can switch this row to the unshared state
            // without waiting for a rebind.
            unsharedDialog.setBottomPopupDialogListener(new MytossUnshareDialogListener(albumItem.getShareId(), unsharedDialog, viewHolder));

            // Closes any open back view before showing the delete dialog. Unlike the back-view
            // buttons, this path does not check the network first.
            viewHolder.trashCanImageBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    myTossListViewManager.closeOpenedItems(true);
                    deleteDialog.show();
                }
            });

            // unsharedList holds shares unshared from this adapter that the server data may not
            // reflect yet. Either source puts the row in the unshared state: trash can shown, menu
            // hidden. Only a server-cancelled album has a cancel date here; the local case shows the
            // time recorded when the unshare was confirmed.
            if (albumItem.getIsCancelled() || unsharedList.contains(albumItem.getShareId())) {
                viewHolder.trashCanImageBtn.setVisibility(View.VISIBLE);
                viewHolder.unshareView.setVisibility(View.VISIBLE);
                viewHolder.menuBtn.setVisibility(View.GONE);

                if (albumItem.getIsCancelled()) {
                    viewHolder.unsharedDateTextView.setText(formatCancelDate(albumItem.getCancelDate()));
                } else {
                    // The local case reads the time written when the unshare was confirmed; both
                    // sources are formatted the same way.
                    viewHolder.unsharedDateTextView.setText(formatCancelDate(unsharedDateMap.get(albumItem.getShareId())));
                }
            } else {
                viewHolder.trashCanImageBtn.setVisibility(View.GONE);
                viewHolder.unshareView.setVisibility(View.GONE);
                viewHolder.menuBtn.setVisibility(View.VISIBLE);
            }

            // Sets backView visibility from the manager's state for index position + 1 and clears
            // that index's swipe animation when it is closed. The visibility is set again further
            // down from isOpened(position), and that later value is the one that stays.
            if (myTossListViewManager != null) {
                if (myTossListViewManager.isOpened(position + 1)) {
                    viewHolder.backView.setVisibility(View.VISIBLE);
                } else {
                    myTossListViewManager.clearSwipeAnimation(position + 1);
                    viewHolder.backView.setVisibility(View.GONE);
                }
            }

            // A fresh list is built per bind so its indexes line up with this row's shareUserList.
            profileImageUrlList = new ArrayList<>();

            for (TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem.ShareUserListItem item : shareUserList) {
                String profileImage = item.getProfileImage();
                if (StringUtils.isNotEmpty(profileImage)) {
                    profileImageUrlList.add(profileImage);
                } else {
                    profileImageUrlList.add(null);
                }
            }

            // Four thumbnails are shown, so the badge counts the files beyond them. For example,
            // fileCnt 10 gives "+6", fileCnt 1004 gives 1000, which shows the max string, and
            // fileCnt 4 or fewer leaves the badge hidden.
            if (null != viewHolder.mytossImageCount && null != albumItem) {
                long imageCount = albumItem.getFileCnt() - 4;

                // The padding is in pixels and is set on every bind before the text is chosen.
                viewHolder.mytossImageCount.setPadding(5, 0, 5, 0);

                if( imageCount > FILE_COUNT_DISPLAY_MAX_NUM ){
                    String imageCountText = context.getString(R.string.mytoss_max_image_count_text);
                    viewHolder.mytossImageCount.setText(imageCountText);
                    viewHolder.mytossImageCount.setVisibility(View.VISIBLE);
                } else if (imageCount > 0) {
                    String imageCountText = "+" + String.valueOf(imageCount);
                    viewHolder.mytossImageCount.setText(imageCountText);
                    viewHolder.mytossImageCount.setVisibility(View.VISIBLE);
                }
            }

            int totalFriendCount = 0;

            if (null != albumItem) {
                // This is the server's user count for the share, which is shown as the total and
                // may differ from the size of shareUserList.
                totalFriendCount = albumItem.getShareUserCount();
            }

            String tossFriendName = "";

            if (CollectionUtils.isNotEmpty(profileImageUrlList)) {

                // No more profiles are drawn than there are slots. For example, 6 users with URLs
                // fill slots 0 to 3 only.
                int size = Math.min(profileImageUrlList.size(), viewHolder.profileImages.length);

                for (int i = 0; i < size; i++) {
                    if (null != viewHolder.profileImages[i]) {
                        // A user without an image gets a local placeholder instead of a load. The
                        // group placeholder is used only when the channel equals "line" ignoring
                        // case and the user key starts with "c". Every other case falls through to
                        // the default picture.
                        if (null == profileImageUrlList.get(i)) {

                            String userChannel = shareUserList.get(i).getUserChannel();
                            String userKey = shareUserList.get(i).getUserKey();

                            if (userChannel != null && userChannel.equalsIgnoreCase("line")) {

                                boolean isUserKeyNotNull = (userKey != null);
                                boolean isUserKeyMatchRegex = isUserKeyNotNull && userKey.startsWith("c");

                                if (isUserKeyNotNull & isUserKeyMatchRegex) {
                                    viewHolder.profileImages[i].setImageResource(R.drawable.my_prfl_nopic_group);
                                    // continue skips the default placeholder set below for this
                                    // slot.
                                    continue;
                                }
                            }
                            viewHolder.profileImages[i].setImageResource(R.drawable.my_prfl_nopic);

                        } else {
                            // Loads the URL with the profile options, which show the default
                            // profile picture while loading or on failure.
                            displayImage(profileImageUrlList.get(i), viewHolder.profileImages[i], profileImageOptions);
                        }
                    }
                }
            }

            // Joins display names with ", ", using a resource string for users marked as not
            // existing. For example, users A, B and C give "A, B, C".
            if (CollectionUtils.isNotEmpty(shareUserList)) {
                for (TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem.ShareUserListItem item : shareUserList) {
                    if (item.isExist()) {
                        tossFriendName += item.getNickName();
                    } else {
                        tossFriendName +=
                                context.getApplicationContext().getString(R.string.unregistered_user);
                    }

                    //다른 닉네임과 in between
                    if (shareUserList.indexOf(item) != shareUserList.size() - 1) {
                        tossFriendName += ", ";
                    }
                }
            }

            viewHolder.friendName.setText(tossFriendName);

            // The total badge appears only for more than one user. The "A" branch below hides it
            // again for received albums.
            if (totalFriendCount > 1) {
                viewHolder.mytossFriendTotalCount.setText(String.valueOf(totalFriendCount));
                viewHolder.mytossFriendTotalCount.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mytossFriendTotalCount.setVisibility(View.GONE);
            }

            viewHolder.friendInfo.setText(albumItem.getShareName());

            // This sets backView from the open state at position itself and overrides the value
            // set earlier in this method.
            if (myTossListViewManager.isOpened(position)) {
                viewHolder.backView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.backView.setVisibility(View.GONE);
            }

            // Share type "S" shows the sent icon and the unshare, delete and share back view. "A"
            // shows the received icon and the save, delete and share back view. Any other type
            // shows neither icon nor back-view layout changes here.
            if ("S".equalsIgnoreCase(albumItem.getShareType())) {
                viewHolder.shareTypeImageView.setImageResource(R.drawable.my_icon_snd);
                viewHolder.shareBackViewLayout.setVisibility(View.VISIBLE);
                viewHolder.sharedBackViewLayout.setVisibility(View.GONE);

                viewHolder.shareBackViewUnshareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each back-view action checks the network first and shows the
                        // no-connection dialog instead of acting when none is available.
                        if (NetworkUtils.isAvailableNetwork(context)) {
                            Ace.client().nClick("mytoss", "myt*l", "myt*l.share", "");
                            myTossListViewManager.closeOpenedItems(true);
                            unsharedDialog.show();
                        } else {
                            showNoConnectionDialog();
                        }
                    }
                });

                viewHolder.shareBackViewDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isAvailableNetwork(context)) {
                            Ace.client().nClick("mytoss", "myt*l", "myt*l.del", "");
                            myTossListViewManager.closeOpenedItems(true);
                            deleteDialog.show();
                        } else {
                            showNoConnectionDialog();
                        }
                    }
                });

                viewHolder.shareBackViewShareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isAvailableNetwork(context)) {
                            myTossListViewManager.closeOpenedItems(false);

                            // The collage selection and data singletons are cleared before the
                            // share screen starts, so no earlier selection carries over.
                            CollageViewCheckedItemManager.getInstance().uncheckAllItems();
                            CollageViewDataManager.getInstance().resetItems();

                            startShareActivity(holder, albumItem);
                        } else {
                            showNoConnectionDialog();
                        }
                    }
                });
            } else if ("A".equalsIgnoreCase(albumItem.getShareType())) {
                viewHolder.shareTypeImageView.setImageResource(R.drawable.my_icon_rcv);
                viewHolder.shareBackViewLayout.setVisibility(View.GONE);
                viewHolder.sharedBackViewLayout.setVisibility(View.VISIBLE);
                viewHolder.mytossFriendTotalCount.setVisibility(View.GONE);

                viewHolder.sharedBackViewSaveBtn.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {

                        if (NetworkUtils.isAvailableNetwork(context)) {
                            CollageViewCheckedItemManager.getInstance().uncheckAllItems();
                            CollageViewDataManager.getInstance().resetItems();

                            myTossListViewManager.closeOpenedItems(true);

                            // The share id is passed as a string together with the album's file
                            // count and a true flag. The task reference replaces any earlier one.
                            autoLoadDataFileDownloadTask = new AutoLoadDataFileDownloadTask(context, String.valueOf(albumItem.getShareId()), albumItem.getFileCnt(), true);
                            autoLoadDataFileDownloadTask.execute();
                        } else {
                            showNoConnectionDialog();
                        }
                    }
                });

                viewHolder.sharedBackViewDeleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isAvailableNetwork(context)) {
                            Ace.client().nClick("mytoss", "myt*l", "myt*l.del", "");
                            myTossListViewManager.closeOpenedItems(true);
                            deleteDialog.show();
                        } else {
                            showNoConnectionDialog();
                        }
                    }
                });

                viewHolder.sharedBackViewShareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isAvailableNetwork(context)) {
                            Ace.client().nClick("mytoss", "myt*l", "myt*l.save", "");
                            // Disables the share-side back-view layout of this holder, which is
                            // hidden for received albums, before starting the re-share screen.
                            holder.shareBackViewLayout.setEnabled(false);
                            myTossListViewManager.closeOpenedItems(false);
                            CollageViewCheckedItemManager.getInstance().uncheckAllItems();
                            CollageViewDataManager.getInstance().resetItems();

                            startShareActivity(holder, albumItem);
                        } else {
                            showNoConnectionDialog();
                        }
                    }
                });
            }

            // The recipient list opens even for unshared albums, since this handler has no
            // unshared check.
            viewHolder.shareInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {

                    Long shareId = albumItem.getShareId();
                    startRecipientListActivity(shareId, albumItem.getShareType());
                }
            });

            viewHolder.frontView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {

                    // Unshared rows, whether cancelled by the server or only locally, ignore taps
                    // instead of opening the collage.
                    if (albumItem.getIsCancelled() || unsharedList.contains(albumItem.getShareId())) {
                        return;
                    }
                    Ace.client().nClick("mytoss", "myt*l", "myt*l.thumb", "");
                    startCollageViewActivity(holder, albumItem);
                }
            });

            viewHolder.profileImageLayout.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {

                    if (albumItem.getIsCancelled() || unsharedList.contains(albumItem.getShareId())) {
                        return;
                    }

                    startCollageViewActivity(holder, albumItem);
                }
            });

            viewHolder.menuBtn.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Ace.client().nClick("mytoss", "myt*l", "myt*l.function", "");

                    // Toggles this row: an open row is closed, and otherwise other open rows are
                    // closed first so only this one opens.
                    if (myTossListViewManager.isOpened(position)) {
                        myTossListViewManager.closeAnimate(position);
                    } else {
                        myTossListViewManager.closeOpenedItems(true);
                        myTossListViewManager.openAnimate(position);
                    }
                }
            });

        } catch (Exception e) {
            TossLog.e(TAG, "MyTossListAdapter getView ERROR", e);
        }

        return view;
    }

    /**
     * Opens the recipient list for one share. Type "S" maps to SHARE_ALBUM and any other value
     * maps to SHARED_ALBUM. CLEAR_TOP with SINGLE_TOP reuses an existing instance on the back
     * stack instead of stacking a new one. The transition override needs the context to be an
     * Activity.
     */
    private void startRecipientListActivity(Long shareId, String shareType) {

        Intent intent = new Intent(context, RecipientListActivity.class);
        intent.putExtra("intent_share_id", shareId);

        if (shareType.equalsIgnoreCase("S")) {
            intent.putExtra("intent_share_type", ShareAlbumType.SHARE_ALBUM);
        } else {
            intent.putExtra("intent_share_type", ShareAlbumType.SHARED_ALBUM);
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.bottom_up, R.anim.scale_down_and_fadeout);
    }

    /**
     * Starts the share screen in RE_SHARE mode with both total and selected counts set to the
     * album's file count. It passes the share id as a string and uses the row's share name text as
     * the hint, so the holder must already be bound.
     */
    private void startShareActivity(MyTossViewHolder viewHolder, final TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem albumItem) {
        Intent intent = new Intent(context, ShareActivity.class);
        intent.putExtra("intent_total_album_count", albumItem.getFileCnt());
        intent.putExtra("intent_selected_album_count", albumItem.getFileCnt());
        intent.putExtra("share_mode", ShareMode.RE_SHARE);
        intent.putExtra("re_share_id", String.valueOf(albumItem.getShareId()));
        intent.putExtra("share_hint_text", viewHolder.friendInfo.getText());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /**
     * Builds a new non-cancelable dialog on each call. Its OK button cancels whatever
     * noConnectionDialog holds when tapped, which is the latest dialog created.
     */
    private void showNoConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.error_no_internet_description))
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                noConnectionDialog.cancel();
                            }
                        });
        noConnectionDialog = builder.create();
        noConnectionDialog.show();
    }

    /**
     * Copies name, share name and friend count from the holder's text views into extras, so it
     * relies on getView having filled them. The count text is passed even when its view is hidden.
     * The type mapping matches startRecipientListActivity.
     */
    private void startCollageViewActivity(MyTossViewHolder viewHolder, final TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem albumItem) {

        Intent intent = new Intent(context, CollageViewActivity.class);
        intent.putExtra("collage_view_share_id", albumItem.getShareId());

        if (albumItem.getShareType().equalsIgnoreCase("S")) {
            intent.putExtra("share_album_type", ShareAlbumType.SHARE_ALBUM);
        } else {
            intent.putExtra("share_album_type", ShareAlbumType.SHARED_ALBUM);
        }

        String friendNameText = viewHolder.friendName.getText().toString();
        intent.putExtra("share_friend_name", friendNameText);

        String friendInfoText = viewHolder.friendInfo.getText().toString();
        intent.putExtra("share_album_friend_info", friendInfoText);

        if( null != viewHolder.mytossFriendTotalCount ){
            String friendCountText = viewHolder.mytossFriendTotalCount.getText().toString();
            intent.putExtra("share_friend_count", friendCountText);
        }

        context.startActivity(intent);

        ((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.scale_down_and_fadeout);
    }

    /**
     * Draws thumbnails for as many slots as the layout has. The cases fall through on purpose:
     * type3 draws slot 3, then 2, 1 and 0. Type0 draws only slot 0. A list shorter than the
     * layout's slot count throws at get, and the catch logs it, leaving any higher slots already
     * drawn.
     */
    private void showImage(MyTossViewHolder viewHolder, List<TossShareAlbumGetFileListItem> shareAlbumGetFileListItemList, MyTossItemType myTossItemType) {
        try {

            ImageView image1 = viewHolder.mainImages[0];
            ImageView image2 = viewHolder.mainImages[1];
            ImageView image3 = viewHolder.mainImages[2];
            ImageView image4 = viewHolder.mainImages[3];

            // With no layout type or no files, the holder stays as initViewHolder reset it.
            if (myTossItemType == null || CollectionUtils.isEmpty(shareAlbumGetFileListItemList)) {
                return;
            }

            // Each thumbnail URL comes from the current config using the W176 size type for the
            // given file item.
            TossConfig tossConfig = TossApplication.getInstance().getCurrentTossConfig();
            String imageUrl;

            switch (myTossItemType.getLayoutResourceId()) {
                case R.layout.mytoss_view_item_image_type3:
                    imageUrl = tossConfig.getImageDownloadUrl(TossConfig.ImageUrlType.W176, shareAlbumGetFileListItemList.get(3));
                    displayImage(imageUrl, image4, imageOptions);

                    // The video mark is shown when the file type equals "video" ignoring case and
                    // hidden otherwise, so a recycled mark is always updated.
                    if (shareAlbumGetFileListItemList.get(3).getFileType().equalsIgnoreCase("video")) {
                        viewHolder.videoMarkIamges[3].setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.videoMarkIamges[3].setVisibility(View.GONE);
                    }

                case R.layout.mytoss_view_item_image_type2:
                    imageUrl = tossConfig.getImageDownloadUrl(TossConfig.ImageUrlType.W176, shareAlbumGetFileListItemList.get(2));
                    displayImage(imageUrl, image3, imageOptions);

                    if (shareAlbumGetFileListItemList.get(2).getFileType().equalsIgnoreCase("video")) {
                        viewHolder.videoMarkIamges[2].setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.videoMarkIamges[2].setVisibility(View.GONE);
                    }
                case R.layout.mytoss_view_item_image_type1:
                    imageUrl = tossConfig.getImageDownloadUrl(TossConfig.ImageUrlType.W176, shareAlbumGetFileListItemList.get(1));
                    displayImage(imageUrl, image2, imageOptions);
                    if (shareAlbumGetFileListItemList.get(1).getFileType().equalsIgnoreCase("video")) {
                        viewHolder.videoMarkIamges[1].setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.videoMarkIamges[1].setVisibility(View.GONE);
                    }

                case R.layout.mytoss_view_item_image_type0:
                    imageUrl = tossConfig.getImageDownloadUrl(TossConfig.ImageUrlType.W176, shareAlbumGetFileListItemList.get(0));
                    displayImage(imageUrl, image1, imageOptions);

                    if (shareAlbumGetFileListItemList.get(0).getFileType().equalsIgnoreCase("video")) {
                        viewHolder.videoMarkIamges[0].setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.videoMarkIamges[0].setVisibility(View.GONE);
                    }

                    // The only break, reached after slot 0 is drawn for every layout type.
                    break;

                default:
                    break;
            }

        } catch (Exception e) {
            TossLog.e(TAG, "showImage ERROR", e);
        }
    }

    /**
     * Null views are skipped because layouts with fewer slots leave array entries null.
     */
    private void displayImage(String imageUrl, ImageView imageView, DisplayImageOptions options) {
        if (null != imageView) {
            imageLoader.displayImage(imageUrl, imageView, options);
        }
    }

    /**
     * Inflates with no parent, so the root view's layout parameters from XML are not resolved
     * against the list here.
     */
    private View inflateView(MyTossItemType myTossItemType) {
        LayoutInflater li = LayoutInflater.from(getContext());
        return li.inflate(myTossItemType.getLayoutResourceId(), null);
    }

    /**
     * Caches the row's view lookups so recycled rows skip findViewById. It also records which
     * share the row currently shows.
     */
    public static class MyTossViewHolder {
        ImageView[] mainImages = new ImageView[4];
        ImageView[] profileImages = new ImageView[4];
        /**
         * A video mark entry is non-null only where the layout has the matching thumbnail slot.
         */
        ImageView[] videoMarkIamges = new ImageView[4];
        RelativeLayout profileImageLayout;
        LinearLayout shareInfoLayout;
        FrameLayout trashCanImageBtn;
        LinearLayout unshareView;
        TextView unsharedDateTextView;
        LinearLayout profileLeftGroup;
        LinearLayout profileRightGroup;
        View verticalDivider;
        View horizontalDividerLeftGroup;
        View horizontalDividerRightGroup;
        TextView mytossImageCount;
        TextView mytossFriendTotalCount;

        TextView friendName;
        TextView friendInfo;
        RelativeLayout backView;
        LinearLayout frontView;
        ImageView shareTypeImageView;
        FrameLayout menuBtn;

        LinearLayout shareBackViewDeleteBtn;
        LinearLayout shareBackViewUnshareBtn;
        LinearLayout shareBackViewShareBtn;
        LinearLayout shareBackViewLayout;

        LinearLayout sharedBackViewLayout;
        LinearLayout sharedBackViewSaveBtn;
        LinearLayout sharedBackViewDeleteBtn;
        LinearLayout sharedBackViewShareBtn;

        View friendLayoutDummyView;

        /**
         * Compared by DisplayImageTask.onPostExecute to skip results for an album the row no
         * longer shows.
         */
        private long shareId;

        /**
         * Binds slot views by falling through from the highest layout type: type3 binds the count
         * and slots 3 to 0, type2 binds slots 2 to 0, type1 binds 1 and 0, and type0 binds slot 0.
         * All other views are looked up for every layout, and findViewById yields null for any id
         * a layout lacks.
         */
        public static MyTossViewHolder valueOf(View view, final MyTossItemType myTossItemType, long shareId) {
            MyTossViewHolder result = new MyTossViewHolder();

            switch (myTossItemType.getLayoutResourceId()) {
                case R.layout.mytoss_view_item_image_type3:
                    {
                        result.mytossImageCount = (TextView) view.findViewById(R.id.mytoss_image_count);
                        result.mainImages[3] = (ImageView) view.findViewById(R.id.mytoss_image_view4);
                        result.videoMarkIamges[3] = (ImageView) view.findViewById(R.id.mytoss_image_view4_video_mark);
                    }
                case R.layout.mytoss_view_item_image_type2:
                    {
                        result.mainImages[2] = (ImageView) view.findViewById(R.id.mytoss_image_view3);
                        result.videoMarkIamges[2] = (ImageView) view.findViewById(R.id.mytoss_image_view3_video_mark);
                    }
                case R.layout.mytoss_view_item_image_type1:
                    {
                        result.mainImages[1] = (ImageView) view.findViewById(R.id.mytoss_image_view2);
                        result.videoMarkIamges[1] = (ImageView) view.findViewById(R.id.mytoss_image_view2_video_mark);
                    }
                case R.layout.mytoss_view_item_image_type0:
                    result.mainImages[0] = (ImageView) view.findViewById(R.id.mytoss_image_view1);
                    result.videoMarkIamges[0] = (ImageView) view.findViewById(R.id.mytoss_image_view1_video_mark);
                    break;

                default:
                    break;
            }

            result.profileImageLayout = (RelativeLayout)view.findViewById(R.id.mytoss_profile_image);
            result.shareInfoLayout = (LinearLayout)view.findViewById(R.id.mytoss_share_info_layout);
            result.trashCanImageBtn = (FrameLayout)view.findViewById(R.id.mytoss_trash_can_image_btn);
            result.unshareView = (LinearLayout)view.findViewById(R.id.mytoss_unshare_view);
            result.unsharedDateTextView = (TextView)view.findViewById(R.id.mytoss_unshared_date);
            result.profileImages[0] = (ImageView) view.findViewById(R.id.mytoss_profile_image1);
            result.profileImages[1] = (ImageView) view.findViewById(R.id.mytoss_profile_image2);
            result.profileImages[2] = (ImageView) view.findViewById(R.id.mytoss_profile_image3);
            result.profileImages[3] = (ImageView) view.findViewById(R.id.mytoss_profile_image4);
            result.verticalDivider = view.findViewById(R.id.mytoss_profile_vertical_divider);
            result.horizontalDividerLeftGroup = view.findViewById(R.id.mytoss_profile_horizontal_devider_left_group);
            result.horizontalDividerRightGroup = view.findViewById(R.id.mytoss_profile_horizontal_devider_right_group);
            result.profileLeftGroup = (LinearLayout)view.findViewById(R.id.mytoss_profile_left_group);
            result.profileRightGroup = (LinearLayout)view.findViewById(R.id.mytoss_profile_right_group);

            result.mytossFriendTotalCount = (TextView) view.findViewById(R.id.mytoss_view_friend_totla_count);
            result.friendName = (TextView) view.findViewById(R.id.mytoss_friend_name);
            result.friendInfo = (TextView) view.findViewById(R.id.mytoss_friend_info);
            result.backView = (RelativeLayout) view.findViewById(R.id.mytoss_backview);
            result.frontView = (LinearLayout) view.findViewById(R.id.mytoss_frontview);
            result.shareTypeImageView = (ImageView) view.findViewById(R.id.mytoss_type_image);
            result.menuBtn = (FrameLayout) view.findViewById(R.id.mytoss_item_menu_image_btn);
            result.shareBackViewDeleteBtn = (LinearLayout) view.findViewById(R.id.mytoss_backview_share_layout_delete_btn);
            result.shareBackViewUnshareBtn = (LinearLayout) view.findViewById(R.id.mytoss_backview_share_layout_unshare_btn);
            result.shareBackViewShareBtn = (LinearLayout) view.findViewById(R.id.mytoss_backview_share_layout_share_btn);
            result.shareBackViewLayout = (LinearLayout) view.findViewById(R.id.mytoss_backview_share_layout);
            result.sharedBackViewLayout = (LinearLayout) view.findViewById(R.id.mytoss_backview_shared_layout);
            result.sharedBackViewSaveBtn = (LinearLayout) view.findViewById(R.id.mytoss_backview_shared_layout_save_btn);
            result.sharedBackViewDeleteBtn = (LinearLayout) view.findViewById(R.id.mytoss_backview_shared_layout_delete_btn);
            result.sharedBackViewShareBtn = (LinearLayout) view.findViewById(R.id.mytoss_backview_shared_layout_share_btn);
            result.friendLayoutDummyView = view.findViewById(R.id.mytoss_friend_layout_dummy_view);
            result.shareId = shareId;

            return result;
        }
    }

    /**
     * Options for album thumbnails. The SERVER extra is handed to the loader's downloader, and
     * images are cached in memory and on disk with EXIF orientation applied.
     */
    private DisplayImageOptions createImageOptions() {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.no_image)
                .showImageForEmptyUri(R.drawable.no_image)
                .showImageOnFail(R.drawable.no_image)
                .extraForDownloader(TossExtraImageType.SERVER)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
        return builder.build();
    }

    /**
     * Options for profile pictures, with the same caching but the profile placeholder and no
     * downloader extra.
     */
    private DisplayImageOptions createProfileImageOption() {
        final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
        builder.showImageOnLoading(R.drawable.my_prfl_nopic)
                .showImageForEmptyUri(R.drawable.my_prfl_nopic)
                .showImageOnFail(R.drawable.my_prfl_nopic)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true);
        return builder.build();
    }

    /**
     * Handles the unshare confirmation for one share id and updates the given holder directly.
     */
    private class MytossUnshareDialogListener implements BottomPopupDialogListener {

        private final long shareId;
        private final TossBottomPopupDialog tossBottomPopupDialog;
        private final MyTossViewHolder viewHolder;

        private MytossUnshareDialogListener(long shareId, TossBottomPopupDialog tossBottomPopupDialog, MyTossViewHolder viewHolder) {
            this.shareId = shareId;
            this.tossBottomPopupDialog = tossBottomPopupDialog;
            this.viewHolder = viewHolder;
        }

        @Override
        public void onClickOkBtn() {
            try {

                Ace.client().nClick("mytoss", "myt*l", "myt*l.unshare", "");

                httpsApiClient.requestShareCancel(String.valueOf(shareId), new retrofit.Callback<TossDefaultResponse>() {
                    @Override public void success(TossDefaultResponse tossShareCancelResponse, Response response) {
                        if (ServerErrorUtil.isTossServerError(tossShareCancelResponse)) {
                            TossLog.e(TAG, "requestShareCancel failure: code = " + tossShareCancelResponse.getCode());
                            // Boxing to Long selects remove(Object), so the id is removed by value
                            // rather than treated as an index.
                            unsharedList.remove(Long.valueOf(shareId));
                            notifyDataSetChanged();
                        }
                    }

                    @Override public void failure(RetrofitError error) {
                        TossLog.e(TAG, "requestShareCancel failure", error);
                        unsharedList.remove(Long.valueOf(shareId));
                        notifyDataSetChanged();
                    }
                });

                // The id is recorded and the row switched to the unshared state at once, without
                // waiting for the request. A failed or refused request removes the id again and the
                // rows are rebound.
                unsharedList.add(shareId);
                // The confirmation time is what getView later shows for this share until the
                // server reports a cancel date.
                unsharedDateMap.put(shareId, System.currentTimeMillis());

                viewHolder.trashCanImageBtn.setVisibility(View.VISIBLE);
                viewHolder.unshareView.setVisibility(View.VISIBLE);
                // Clearing the listener stops the collage from opening before the next rebind,
                // after which getView's guard handles it.
                viewHolder.frontView.setOnClickListener(null);
                viewHolder.unsharedDateTextView.setText(formatCancelDate(unsharedDateMap.get(shareId)));
                viewHolder.menuBtn.setVisibility(View.GONE);
                tossBottomPopupDialog.dismiss();

                final CircleCompleteDialog circleCompleteDialog = new CircleCompleteDialog(context);
                circleCompleteDialog.setCircleBackgroundColor(context.getResources().getColor(R.color.mytoss_delete_album_circle_complete_dialog_background_color));
                circleCompleteDialog.setCompleteMessage(context.getString(R.string.album_unshared));
                circleCompleteDialog.show();

                // The Handler is created on the calling thread and closes the completion dialog
                // after 2000 ms if it is still showing.
                Handler handler = new Handler();
                int delay = 2000;

                handler.postDelayed(new Runnable() {

                    @Override public void run() {
                        if (null != circleCompleteDialog && circleCompleteDialog.isShowing()) {
                            circleCompleteDialog.dismiss();
                        }
                    }

                }, delay);

            } catch (Exception e) {
                TossLog.e(TAG, "MytossUnshareDialogListener ERROR", e);
            }
        }

        @Override
        public void onClickCancelBtn() {
            tossBottomPopupDialog.dismiss();
        }
    }

    /**
     * Handles the delete confirmation for one row. The row is removed only when the server call
     * succeeds; a failed call leaves the list as it is. The bottom dialog is dismissed right after
     * the request is sent, whatever its outcome.
     */
    private class MytossBottomPopupDialogListener implements BottomPopupDialogListener {

        private TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem albumItem;
        private final MyTossRowItem myTossRowItem;
        private final TossBottomPopupDialog tossBottomPopupDialog;

        private MytossBottomPopupDialogListener(TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem albumItem, MyTossRowItem myTossRowItem, TossBottomPopupDialog tossBottomPopupDialog) {
            this.albumItem = albumItem;
            this.myTossRowItem = myTossRowItem;
            this.tossBottomPopupDialog = tossBottomPopupDialog;
        }

        @Override
        public void onClickOkBtn() {
            try {
                httpsApiClient.requestShareAlbumDeleteHistory(String.valueOf(albumItem.getShareId()),
                        new retrofit.Callback<TossDefaultResponse>() {
                            @Override
                            public void success(TossDefaultResponse tossShareAlbumDeleteHistoryResponse,
                                    Response response) {

                                final CircleCompleteDialog circleCompleteDialog = new CircleCompleteDialog(context);
                                circleCompleteDialog.setCircleBackgroundColor(context.getResources().getColor(R.color.mytoss_delete_album_circle_complete_dialog_background_color));
                                circleCompleteDialog.setCompleteMessage(context.getString(R.string.album_deleted));

                                if( null != circleCompleteDialog ) {
                                    circleCompleteDialog.show();
                                }

                                Handler handler = new Handler();
                                final int delay = 2000;

                                handler.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if( null != circleCompleteDialog && circleCompleteDialog.isShowing()) {
                                            circleCompleteDialog.dismiss();
                                        }
                                    }
                                }, delay);

                                // Removes the item from the shared backing list, so getCount
                                // reflects the deletion before the empty check below.
                                myTossShareAlbumList.remove(myTossRowItem);

                                // When the last row has been deleted, an empty-view event is
                                // posted so the list can be replaced.
                                if (MyTossListAdapter.this.getCount() == 0) {
                                    EventBusProvider.getInstance().post(new UIEvent(UIEvent.EventType.MYTOSS_EMPTY_VIEW, null));
                                }

                                notifyDataSetChanged();
                            }

                            @Override
                            public void failure(RetrofitError error) {}
                        });

                tossBottomPopupDialog.dismiss();

            } catch (Exception e) {
                TossLog.e(TAG, "MytossBottomPopupDialogListener ERROR", e);
            }
        }

        @Override
        public void onClickCancelBtn() {
            tossBottomPopupDialog.dismiss();
        }
    }

    /**
     * The Long values passed in are unboxed to this long parameter, and the style constant 4 is
     * passed through to TossDateFormatter unchanged.
     */
    private String formatCancelDate(long timeInMs) {
        return TossDateFormatter.formatDateTime(timeInMs, 4);
    }

    /**
     * Fetches a share's thumbnail file list off the UI thread, caches it by share id, and draws it
     * if the holder still shows that share.
     */
    private class DisplayImageTask extends AsyncTaskEx<Void, Integer, Bundle> {

        private MyTossViewHolder viewHolder;
        private TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem albumItem;
        private List<TossShareAlbumGetFileListItem> tossShareAlbumGetFileListItemList;
        private final MyTossItemType type;

        private DisplayImageTask(MyTossViewHolder viewHolder, MyTossRowItem myTossRowItem, List<TossShareAlbumGetFileListItem> tossShareAlbumGetFileListItemList) {
            this.albumItem = myTossRowItem.getAlbumItem();
            this.viewHolder = viewHolder;
            this.tossShareAlbumGetFileListItemList = tossShareAlbumGetFileListItemList;
            this.type = myTossRowItem.findLayoutType();
        }

        @Override
        protected Bundle doInBackground(Void... params) {

            try {

                // getView starts this task only when the cached list is empty, so this early
                // return is not taken on that path.
                if( CollectionUtils.isNotEmpty(tossShareAlbumGetFileListItemList)){
                    return null;
                }

                // A blocking request with arguments 0 and 4, which is why it runs in
                // doInBackground and not on the UI thread.
                TossShareAlbumGetFileListResponse tossShareAlbumGetFileListResponse = httpsApiClient.requestSyncShareAlbumGetFileList(String.valueOf(albumItem.getShareId()), 0, 4);

                if( null != tossShareAlbumGetFileListResponse ){
                    tossShareAlbumGetFileListItemList = tossShareAlbumGetFileListResponse.getResult();
                } else {
                    tossShareAlbumGetFileListItemList = null;
                }

                // An empty result is stored as null so all empty outcomes look the same in the
                // cache. An exception skips the put and leaves no entry.
                if( CollectionUtils.isEmpty(tossShareAlbumGetFileListItemList)){
                    tossShareAlbumGetFileListItemList = null;
                }

                // Written from a pool thread, which is why the map was wrapped as synchronized in
                // the constructor.
                shareAlbumFileListMap.put(albumItem.getShareId(), tossShareAlbumGetFileListItemList);

            } catch (Exception e){
                TossLog.e(TAG, "DisplayImageTask doInBackground ERROR", e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bundle params) {
            try {

                // Draws only if the holder still shows this share. For example, if a task for
                // share 10 finishes after the row was recycled to share 12, the ids differ and
                // nothing is drawn. The list stays cached for the next bind of share 10.
                if (albumItem.getShareId().longValue() == viewHolder.shareId) {

                    if( !CollectionUtils.isEmpty(tossShareAlbumGetFileListItemList) ){
                        showImage(viewHolder, tossShareAlbumGetFileListItemList, type);
                    }
                }

            } catch (Exception e) {
                TossLog.e(TAG, "DisplayImageTask onPostExecute ERROR", e);
            }
        }
    }
}
