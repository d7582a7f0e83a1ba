/*
 * Shows share-album recipients in a list: each row gets a profile image loaded by Universal Image
 * Loader, a nickname and a channel icon, and registered LINE users get either a group label or a
 * chat button. A LINE user key starting with "c" gets the group label; any other key gets the
 * button. Tapping the button opens the user's LINE profile popup when the LINE app is installed,
 * or else shows a bottom popup whose OK button sends the user to the Google Play listing through
 * LineAppDialogListener. Rows are recycled with a ViewHolder kept in each view's tag.
 */
package com.linecorp.toss.ui.collage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.linecorp.toss.R;
import com.linecorp.toss.TossApplication;
import com.linecorp.toss.core.api.TossShareAlbumGetUserList;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.GooglePlayUriUtils;
import com.linecorp.toss.ui.common.widget.TossBottomPopupDialog;
import com.linecorp.toss.ui.common.widget.TossTextView;
import com.navercorp.utilset.ui.ActivityUtils;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class RecipientListAdapter extends ArrayAdapter<TossShareAlbumGetUserList.TossShareAlbumGetUserListItem> {
    /**
     * Kept from the constructor; getView reads rows through getItem, which uses the list handed to
     * the ArrayAdapter superclass.
     */
    private final List<TossShareAlbumGetUserList.TossShareAlbumGetUserListItem> items;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        ViewHolder viewHolder;

        // A new row inflates its layout once and caches its child views; a recycled row takes them
        // back from its tag.
        if (view == null) {
            view = inflateView(parent);
            viewHolder = ViewHolder.valueOf(view);
            view.setTag(viewHolder);

        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final TossShareAlbumGetUserList.TossShareAlbumGetUserListItem item = getItem(position);

        // The options show the placeholder picture while loading, for an empty URI and on failure.
        imageLoader.displayImage(item.getProfileImage(), viewHolder.profileImage, profileImageOptions);
        viewHolder.nickNameText.setText(item.getNickName());

        String userChannel = item.getUserChannel();
        String userKey = item.getUserKey();

        // Channels compare ignoring case; any other channel leaves the icon as it already was.
        if (CHANNEL_LINE.equalsIgnoreCase(userChannel)) {
            viewHolder.userChannelImage.setImageResource(R.drawable.my_prfl_ic_line);
        } else if (CHANNEL_TOSS.equalsIgnoreCase(userChannel)) {
            viewHolder.userChannelImage.setImageResource(R.drawable.my_prfl_ic_toss);
        } else if (CHANNEL_CONTACT.equalsIgnoreCase(userChannel)) {
            viewHolder.userChannelImage.setImageResource(R.drawable.my_prfl_ic_sms);
        }

        // An unregistered user gets a fixed label in place of the nickname set above, with no chat
        // button and no group label.
        if (!item.isExist()) {
            viewHolder.groupTextView.setVisibility(View.GONE);
            viewHolder.lineChatButton.setVisibility(View.INVISIBLE);
            viewHolder.nickNameText.setText(TossApplication.getInstance().getApplicationContext().getString(R.string.unregistered_user));
        } else if (CHANNEL_LINE.equalsIgnoreCase(userChannel)) {

            // Registered LINE users whose key starts with "c" get the group label and no chat
            // button.
            if (userKey.startsWith("c")) {
                viewHolder.lineChatButton.setVisibility(View.INVISIBLE);
                viewHolder.groupTextView.setVisibility(View.VISIBLE);
            } else {

                viewHolder.lineChatButton.setVisibility(View.VISIBLE);
                viewHolder.groupTextView.setVisibility(View.GONE);

                // Each bind sets a new listener tied to this row's item, so a recycled view never
                // opens the profile of the row it showed before.
                viewHolder.lineChatButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Checks that the LINE app is installed before starting its URL; otherwise
                        // the install prompt is shown.
                        if (ActivityUtils.isPackageInstalled(context, LINE_PACKAGE_NAME)) {
                            // Records the chat-button click through Ace before opening LINE.
                            Ace.client().nClick("mytoss", "myt*r", "myt*linechat", "");
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            // The profile URL is the fixed prefix followed by the user key.
                            intent.setData(Uri.parse(LINE_PROFILE_POPUP_URL + item.getUserKey()));
                            context.startActivity(intent);
                        } else {
                            TossBottomPopupDialog lineAppDialog = new TossBottomPopupDialog(context);
                            lineAppDialog.setOkBtnText(context.getResources().getString(R.string.ok));
                            lineAppDialog.setCancelText(context.getResources().getString(R.string.cancel));
                            lineAppDialog.setMainTitle(context.getResources().getString(R.string.chat_uninstall));
                            lineAppDialog.setSubtitle(context.getResources().getString(R.string.chat_install));
                            lineAppDialog.setLayoutBackground(R.color.white);
                            lineAppDialog.setBottomPopupDialogListener(
                                    new LineAppDialogListener(lineAppDialog));
                            lineAppDialog.show();
                        }
                    }
                });
            }
        } else {
            // Registered users on other channels get neither the chat button nor the group label.
            viewHolder.groupTextView.setVisibility(View.GONE);
            viewHolder.lineChatButton.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    private View inflateView(final ViewGroup parent) {
        // Passes the parent only for layout params; attachToRoot is false because the ListView
        // adds the row itself.
        return LayoutInflater.from(getContext()).inflate(R.layout.recipient_listview_item, parent, false);
    }

    /**
     * Holds the row's child views so findViewById runs only once per inflated row.
     */
    private static class ViewHolder {
        public ImageView profileImage;
        public TextView nickNameText;
        public ImageView userChannelImage;
        public ImageView lineChatButton;
        public TossTextView groupTextView;

        public static ViewHolder valueOf(View v) {
            final ViewHolder result = new ViewHolder();

            result.profileImage = (ImageView) v.findViewById(R.id.recipient_list_profile_image);
            result.nickNameText = (TextView) v.findViewById(R.id.recipient_list_name);
            result.userChannelImage = (ImageView) v.findViewById(R.id.recipient_list_user_channel_image);
            result.lineChatButton = (ImageView) v.findViewById(R.id.recipient_list_line_btn);
            result.groupTextView = (TossTextView) v.findViewById(R.id.recipient_list_group_text);

            return result;
        }
    }

    /**
     * Handles the install prompt: OK records a click, opens Google Play for LINE and closes the
     * dialog; Cancel only closes it.
     */
    private class LineAppDialogListener implements TossBottomPopupDialog.BottomPopupDialogListener {
        private final String TAG = LineAppDialogListener.class.getSimpleName();

        private final TossBottomPopupDialog lineAppDialog;

        private LineAppDialogListener(final TossBottomPopupDialog lineAppDialog) {
            this.lineAppDialog = lineAppDialog;
        }

        /**
         * @see com.linecorp.toss.ui.common.widget.TossBottomPopupDialog.BottomPopupDialogListener#onClickOkBtn()
         */
        @Override
        public void onClickOkBtn() {
            Ace.client().nClick("mytoss", "myt*r", "myt*linedown", "");
            goGooglePlay(LINE_PACKAGE_NAME);
            lineAppDialog.dismiss();
        }

        /**
         * Tries the market URI first and falls back to the web URI when no app can handle it; any
         * other exception from the first attempt is only logged.
         */
        private void goGooglePlay(String appPackageName) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, GooglePlayUriUtils.createMarketUri(appPackageName)));
            } catch (ActivityNotFoundException e) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, GooglePlayUriUtils.createWebUri(appPackageName)));
            } catch (Exception e) {
                TossLog.e(TAG, "LineAppDialogListener ClickOkBtn ERROR", e);
            }
        }

        @Override
        public void onClickCancelBtn() {
            lineAppDialog.dismiss();
        }
    }

    /**
     * The Context passed to the constructor; it starts activities and builds the install dialog.
     */
    private Context context;

    private static String LINE_PACKAGE_NAME = "jp.naver.line.android";
    /**
     * Used as a prefix with the user key appended in getView.
     */
    private static String LINE_PROFILE_POPUP_URL = "line://nv/profilePopup/mid=";
    private static String CHANNEL_LINE = "line";
    private static String CHANNEL_TOSS = "toss";
    private static String CHANNEL_CONTACT = "contact";

    private final ImageLoader imageLoader;
    private final DisplayImageOptions profileImageOptions;

    public RecipientListAdapter(Context context, List<TossShareAlbumGetUserList.TossShareAlbumGetUserListItem> items) {
        // Layout resource 0 is passed because getView inflates its own row layout.
        super(context, 0, items);
        this.context = context;
        this.items = items;
        this.imageLoader = ImageLoader.getInstance();
        this.profileImageOptions = createProfileImageOption();
    }

    /**
     * Caches profile images in memory and on disk, and follows EXIF orientation when decoding.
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
}
