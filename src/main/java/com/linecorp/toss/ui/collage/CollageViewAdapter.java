/*
 * Adapts the shared CollageViewDataManager item list into rows of one to three thumbnails for an
 * AdapterView. Each getCount or getItem call regroups the flat item list into rows with
 * CollageViewRowItem.valueOf. getView picks a row layout type, inflates or reuses a view with a
 * RowItemViewHolder, then loads thumbnails, mirrors the shared CollageViewCheckedItemManager
 * selection, binds click handlers and shows or hides checkboxes by the hosting activity's mode.
 * Tapping an image opens DetailActivity, and toggling a checkbox updates the shared selection,
 * posts a count event and redraws the list.
 */
package com.linecorp.toss.ui.collage;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ToggleButton;

import com.linecorp.toss.R;
import com.linecorp.toss.core.imageloader.TossExtraImageType;
import com.linecorp.toss.core.share.ShareAlbumType;
import com.linecorp.toss.support.TossLog;
import com.linecorp.toss.support.util.DeviceUtils;
import com.linecorp.toss.ui.activity.CollageViewActivity;
import com.linecorp.toss.ui.activity.DetailActivity;
import com.linecorp.toss.ui.common.EventBusProvider;
import com.linecorp.toss.ui.common.UIEvent;
import com.nhncorp.nstatlog.ace.Ace;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollageViewAdapter extends BaseAdapter {

	private static final String TAG = CollageViewAdapter.class.getSimpleName();
	private final ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Image clicks cast this to CollageViewActivity without a check, so opening the detail screen
	 * needs that activity as the context; the mode-dependent steps simply return for other
	 * contexts.
	 */
	private Context context;
	private final DisplayImageOptions collageViewImageOptions;
	private final DisplayImageOptions listViewImageOptions;
	/**
	 * Rebuilt on every getCount and getItem call, so it always reflects the data manager's current
	 * items rather than a snapshot.
	 */
	private List<CollageViewRowItem> collageViewRowItemList;
	private CollageViewCheckedItemManager checkedItemManager;
	/**
	 * Maps a media item id to the row position where it was last drawn. It is filled only by
	 * showImage and entries are never removed, so items not yet drawn have no entry.
	 */
	private Map<Long, Integer> tossMediaIdToViewPosition;
	
	private CollageViewDataManager collageViewDataManager;
	
	private ShareAlbumType shareAlbumType;
	private String shareId;
	private String shareTitle;
	
	/**
	 * shareAlbumType, shareId and shareTitle are only passed on to DetailActivity; shareAlbumType
	 * must be non-null because the click path calls getType on it.
	 */
	public CollageViewAdapter(Context context, ShareAlbumType shareAlbumType, String shareId, String shareTitle) {
		this.context = context;
		collageViewImageOptions = createCollageViewImageOptions();
		listViewImageOptions = createListViewImageOptions();
		checkedItemManager = CollageViewCheckedItemManager.getInstance();
		tossMediaIdToViewPosition = new HashMap<Long, Integer>();
		
		this.collageViewDataManager = CollageViewDataManager.getInstance();

		this.shareAlbumType = shareAlbumType;
		this.shareId = shareId;
		this.shareTitle = shareTitle;
	}

	@Override
	public int getCount() {
		// Counts rows, not items; returns 0 while the data manager has no list.
		int count = 0;
		if(collageViewDataManager.getItems() != null){
			collageViewRowItemList = CollageViewRowItem.valueOf(collageViewDataManager.getItems()); //row count
			count = collageViewRowItemList.size();
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		Object object = null;
		
		// Returns null while the data manager has no list; a position past the last row makes
		// List.get throw.
		if(collageViewDataManager.getItems() != null){
			collageViewRowItemList = CollageViewRowItem.valueOf(collageViewDataManager.getItems()); //row count
			object = collageViewRowItemList.get(position);
		}
		
		return object;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so row ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		
		/* 동적으로 Row 에 있는 이미지 개수 결정 (1장~3장) 별 ViewType */
		CollageViewRowItem rowItem = (CollageViewRowItem) getItem(position);
		CollageViewRowItem.CollageViewItemType collageViewItemType;
		
		// with fewer than 4 items the row type is looked up with -1
		if((collageViewDataManager.getItems().size() < 4)){
			collageViewItemType = CollageViewRowItem.findCollageViewItemType(-1);
		}
		else{
			collageViewItemType = CollageViewRowItem.findCollageViewItemType(position);
		}
		
		RowItemViewHolder viewHolder;
		// A fresh view is also inflated for the last row unless it is TYPE3. The last row may hold
		// fewer items than its layout has slots, and RowItemViewHolder.valueOf hides unused slots
		// only when it builds a holder, so a recycled view would keep its old slot visibility.
		if ((view == null) || ((collageViewItemType != CollageViewRowItem.CollageViewItemType.TYPE3) && (position == getCount() - 1))) {
			view = inflateView(collageViewItemType, parent);
			viewHolder = RowItemViewHolder.valueOf(view, rowItem, collageViewItemType);
			view.setTag(viewHolder);
		} else {
			viewHolder = (RowItemViewHolder) view.getTag();
			viewHolder.position = position;
		}

		// The order matters: changeViewByMode runs last, so its checkbox visibility wins over what
		// changeItemChecked set.
		showImage(viewHolder, position, rowItem, collageViewItemType);
		
		changeItemChecked(viewHolder, rowItem);
		bindEvent(viewHolder, rowItem);
		changeViewByMode(viewHolder, rowItem);
		
		return view;
	}

	private void showImage(final RowItemViewHolder viewHolder, int position, CollageViewRowItem rowItem,
			final CollageViewRowItem.CollageViewItemType collageViewItemType) {
	    List<CollageViewTossMediaItem> rowItems = rowItem.getItems();
	    int rowItemCount = rowItems.size();
		
        DisplayImageOptions options = null;
        String uri = "";
        
        try {
            // Both option sets are built with the same settings, so the choice here only separates
            // the single-image layout from the multi-image layouts.
            if (collageViewItemType.getLayoutResourceId() == R.layout.collage_view_item_image_type3) {
                options = listViewImageOptions;
            } else {
                options = collageViewImageOptions;
            }
            
            // Holder arrays have three slots, so a row with more items throws inside this loop;
            // the catch below logs it and the row's remaining items are skipped.
            for (int index = 0; index < rowItemCount; index++) {
            	final CollageViewTossMediaItem item = rowItems.get(index);

            	uri = item.createTossThumbnailUri();
                
            	final int imageIndex = index;
				final ImageView videoMarker = viewHolder.videoMarkers[index];

				// Images in a TYPE3 row are sized before loading so the full screen width keeps
				// the item's aspect ratio. For example, a 540 by 800 item on a 1080 wide screen
				// gives ratio 2.0 and a height of 1600.
				if ((collageViewItemType == CollageViewRowItem.CollageViewItemType.TYPE3) && item.isImage()) {
					float screenWidth = DeviceUtils.getScreenWidth(context);
					float imageRatio = screenWidth / item.getWidth();

					float imageHeight = item.getHeight() * imageRatio;
					FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) imageHeight);
					lp.setMargins(0, 0, 0, 0);
					viewHolder.image[imageIndex].setLayoutParams(lp);
					viewHolder.image[imageIndex].setPadding(0, 0, 0, 0);
					viewHolder.image[imageIndex].invalidate();
					viewHolder.image[imageIndex].requestLayout();
				}

				displayImage(uri, viewHolder.image[index], options, new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
	                    videoMarker.setVisibility(View.GONE);
	                    
	                    TossLog.i(TAG, "CollageView ShowImage Error onLoadingFailed imageUri:" + imageUri);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						
						// Videos in a TYPE3 row are sized only after loading, from the decoded
						// bitmap, using the smaller of the width and height scales so the frame
						// fits the screen. On a 1080 by 1920 screen, a 480 by 360 bitmap gives
						// scales 2.25 and about 5.33, so it takes 2.25 and a height of 810.
						if (collageViewItemType == CollageViewRowItem.CollageViewItemType.TYPE3 && item.isVideo()) {
							float screenWidth = DeviceUtils.getScreenWidth(context);
							float screenHeight = DeviceUtils.getScreenHeight(context);
							float imageRatio = ( screenWidth / loadedImage.getWidth() ) >
												( screenHeight / loadedImage.getHeight() ) ?
												( screenHeight / loadedImage.getHeight())
												: ( screenWidth / loadedImage.getWidth() );

							float fitImageHeight = (loadedImage.getHeight() * imageRatio);
							FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) fitImageHeight );
							lp.setMargins(0, 0, 0, 0);
							viewHolder.image[imageIndex].setLayoutParams(lp);
							viewHolder.image[imageIndex].setPadding(0, 0, 0, 0);
							viewHolder.image[imageIndex].invalidate();
							viewHolder.image[imageIndex].requestLayout();
						}

						// The video marker becomes visible only once a video's thumbnail has
						// loaded; failed or cancelled loads hide it.
						if (item.isVideo()) {
							videoMarker.setVisibility(View.VISIBLE);
	                    } else {
	                        videoMarker.setVisibility(View.GONE);
	                    }
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						videoMarker.setVisibility(View.GONE);
					}
				});

				// save into cache
				tossMediaIdToViewPosition.put(item.getId(), position);
			}
		} catch (Exception e) {
			// uri holds the last item attempted, which is the one that failed when the exception
			// came from a load.
			TossLog.e(TAG, "CollageView ShowImage Error ImageUrl:" + uri , e);
		}
	}

	private void displayImage(String uri, final ImageView imgView, DisplayImageOptions options, ImageLoadingListener imageLoadingListener) {
		// A row slot without an image view, or missing options, is skipped without loading.
		if ((imgView == null) || (options == null)) {
			return;
		}
		
		imageLoader.displayImage(uri, imgView, options, imageLoadingListener);
	}

    /**
     * attachToRoot is false because the AdapterView adds the returned row itself.
     */
    private View inflateView(CollageViewRowItem.CollageViewItemType collageViewItemType, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(collageViewItemType.getLayoutResourceId(), parent, false);
    }
    
    /**
     * position here indexes the flat item list, not a row. It returns 0 when there are no rows,
     * which also covers a null list.
     */
    public long getTossMediaItemIdFrom(int position) {
		if (getCount() == 0) {
			return 0;
		}
		CollageViewTossMediaItem item = (CollageViewTossMediaItem) collageViewDataManager.getItems().get(position);
		return item.getId();
	}
    
    /**
     * Converts a flat item index into the row that last showed it. For example, if the item at
     * index 7 has id 42 and was drawn in row 3, this returns 3; it returns -1 if the item was
     * never drawn.
     */
    public int getViewPositionFrom(int position) {
    	long itemId = getTossMediaItemIdFrom(position);
    	Integer viewPosition = tossMediaIdToViewPosition.get(itemId);
    	if (viewPosition == null)
    		return -1;
    	return viewPosition;
    }
    
    /**
     * Passes the item id, the zoom start rect, the share details, the activity's paging and
     * select-all state, and the whole item list as a parcelable list.
     */
    private void startDetailActivity(long itemId, Rect startRect) {
		Intent intent = new Intent(context, DetailActivity.class);
		intent.putExtra("filemedia_id", itemId);
		intent.putExtra("detail_view_for_caller_id", 3);
		intent.putExtra("detail_view_zoom_in_start_rect", startRect);
		intent.putExtra("detail_view_my_toss_share_type", shareAlbumType.getType());
		intent.putExtra("detail_view_item_type", TossExtraImageType.SERVER);
		
		intent.putExtra("intent_collage_view_re_share_id", shareId);
		intent.putExtra("intent_collage_view_share_info", shareTitle);
		
		intent.putExtra("intent_collage_view_total_file_cnt", ((CollageViewActivity)context).getTotalFileCnt());
		intent.putExtra("intent_collage_view_is_load_more", ((CollageViewActivity)context).isLoadMore());
		intent.putExtra("intent_collage_view_is_selected_all_btn", ((CollageViewActivity)context).isSelectedAllBtn());
		
		intent.putParcelableArrayListExtra("collage_items", collageViewDataManager.getItems());
		
		context.startActivity(intent);
	}

	/**
	 * Shows the no_image drawable while loading, for an empty uri and on failure, caches in memory
	 * and on disk, and applies EXIF orientation.
	 */
	private DisplayImageOptions createListViewImageOptions() {
		DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();

		imageOptionsBuilder.showImageOnLoading(R.drawable.no_image).showImageForEmptyUri(R.drawable.no_image).showImageOnFail(R.drawable.no_image)
				.extraForDownloader(TossExtraImageType.SERVER).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true);

		return imageOptionsBuilder.build();
	}
	
	private DisplayImageOptions createCollageViewImageOptions() {
		DisplayImageOptions.Builder imageOptionsBuilder = new DisplayImageOptions.Builder();

		imageOptionsBuilder.showImageOnLoading(R.drawable.no_image).showImageForEmptyUri(R.drawable.no_image)
		.showImageOnFail(R.drawable.no_image).extraForDownloader(TossExtraImageType.SERVER).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true);

		return imageOptionsBuilder.build();
	}
	
	/**
	 * Applies only in RE_SHARE and SAVE modes. For each filled slot it shows the checkbox and sets
	 * both its checked state and the selection overlay from the shared checked set; empty slots
	 * are left untouched.
	 */
	private void changeItemChecked(RowItemViewHolder viewHolder, CollageViewRowItem rowItem) {
        if (context == null || !(context instanceof CollageViewActivity)) {
            return;
        }
        
        final CollageViewMode collageViewMode = ((CollageViewActivity)context).getCollageViewMode();
		if (CollageViewMode.RE_SHARE == collageViewMode || CollageViewMode.SAVE == collageViewMode) {
			int rowItemCount = rowItem.getItemCount();
			List<CollageViewTossMediaItem> rowItems = rowItem.getItems();

			for (int imageIndex = 0; imageIndex < rowItemCount; ++imageIndex) {
				viewHolder.imageCheckBox[imageIndex].setVisibility(View.VISIBLE);
				
				if (checkedItemManager.isItemChecked(rowItems.get(imageIndex))) {
					viewHolder.imageCheckBox[imageIndex].setChecked(true);
					viewHolder.selectedImage[imageIndex].setVisibility(View.VISIBLE);
				} else {
					viewHolder.imageCheckBox[imageIndex].setChecked(false);
					viewHolder.selectedImage[imageIndex].setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * While the data manager is loading items, both listeners are cleared so taps do nothing. This
	 * check sits inside the image-view null test, so a slot without an image view still gets its
	 * toggle listener.
	 */
	private void bindEventEachImage(final ImageView imgView, ToggleButton toggleButton, final CollageViewTossMediaItem item) {
		if (imgView != null) {
			if(collageViewDataManager.isExecuteLoadItems() == true){
				imgView.setOnClickListener(null);
				if (toggleButton != null) {
					toggleButton.setOnClickListener(null);
				}
				return;
			}
			
			imgView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Sends a click statistic through Ace before the detail screen opens.
					Ace.client().nClick("mytoss", "myt*c", "myt*c.thumb", "");

					Rect startRect = new Rect();
					Point globalOffset = new Point();
					imgView.getGlobalVisibleRect(startRect, globalOffset);

					// An offset above the visible top means the view is partly cut off. The rect's
					// top is moved to the true top, and the bottom is set from the full view height.
					// For example, with height 600 and offset -200 the rect becomes -200 to 400
					// instead of the visible 0 to 400.
					if (globalOffset.y < startRect.top) {
						startRect.top = globalOffset.y;
					}
					startRect.bottom = startRect.top + imgView.getHeight();
					
					startDetailActivity(item.getId(), startRect);
				}
			});
		}
		
		if (toggleButton != null) {
			toggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The toggle is applied first so the posted count is current, then
					// notifyDataSetChanged redraws the overlays from the updated set.
					checkedItemManager.toggleItemChecked(item);
					postItemSelectedEvent();
					notifyDataSetChanged();
				}
			});
		}
	}
	
	/**
	 * Posts the current number of checked items on the shared event bus.
	 */
	private void postItemSelectedEvent() {
		EventBusProvider.getInstance().post(
				new UIEvent(UIEvent.EventType.COLLAGE_VIEW_ITEM_SELECTED, checkedItemManager.findCheckedItemCount()));
	}

	/**
	 * Listeners are rebound on every draw because recycled views would otherwise keep handlers
	 * tied to the items they showed before.
	 */
	private void bindEvent(RowItemViewHolder viewHolder, CollageViewRowItem rowItem) {
        List<CollageViewTossMediaItem> rowItems = rowItem.getItems();
        int rowItemCount = rowItems.size();
        
        for (int index = 0; index < rowItemCount; index++) {
        	bindEventEachImage(viewHolder.image[index], viewHolder.imageCheckBox[index], rowItems.get(index));
        }
	}
	
	private void changeViewByMode(RowItemViewHolder viewHolder, CollageViewRowItem rowItem) {
		if (context instanceof CollageViewActivity) {
			final CollageViewMode collageViewMode = ((CollageViewActivity)context).getCollageViewMode();

			List<CollageViewTossMediaItem> rowItems = rowItem.getItems();
			int rowItemCount = rowItems.size();

			// Outside RE_SHARE and SAVE modes the checkbox and the selection overlay are both
			// hidden; the null check on the checkbox lets slots without one pass.
			if (CollageViewMode.RE_SHARE == collageViewMode || CollageViewMode.SAVE == collageViewMode) {
				for (int index = 0; index < rowItemCount; index++) {
					if (viewHolder.imageCheckBox[index] != null) {
						viewHolder.imageCheckBox[index].setVisibility(View.VISIBLE);
					}
				}
			} else {
				for (int index = 0; index < rowItemCount; index++) {
					if (viewHolder.imageCheckBox[index] != null) {
						viewHolder.imageCheckBox[index].setVisibility(View.GONE);
						viewHolder.selectedImage[index].setVisibility(View.GONE);
					}
				}
			}
		}
	}

    /**
     * Caches the views of up to three slots per row. Each array is indexed by slot, parallel to
     * the resource id arrays below.
     */
    public static class RowItemViewHolder {
        private final static int[] layoutResourceIds = {
        	R.id.collage_view_item_layout1,
        	R.id.collage_view_item_layout2,
        	R.id.collage_view_item_layout3
        };
        private final static int[] imageResourceIds = {
            R.id.collage_view_item_image1,
            R.id.collage_view_item_image2,
            R.id.collage_view_item_image3
        };
        private final static int[] imageCheckBoxResourceIds = {
            R.id.collage_view_check_toggleBtn1,
            R.id.collage_view_check_toggleBtn2,
            R.id.collage_view_check_toggleBtn3
        };
        private final static int[] selectedImageResourceIds = {
        	R.id.collage_view_item_selected_image1,
        	R.id.collage_view_item_selected_image2,
        	R.id.collage_view_item_selected_image3
        };
        private final static int[] videoMarkerResourceIds = {
        	R.id.collage_view_image_view1_video_mark,
        	R.id.collage_view_image_view2_video_mark,
        	R.id.collage_view_image_view3_video_mark
        };
        
    	private static final int MAX_ITEM_COUNT = 3; 

        public ImageView [] image = new ImageView[MAX_ITEM_COUNT];
        public View[] selectedImage = new View[MAX_ITEM_COUNT];
        public ImageView [] videoMarkers = new ImageView[MAX_ITEM_COUNT];
        public ToggleButton [] imageCheckBox = new ToggleButton[MAX_ITEM_COUNT];
        public int position;

        public static RowItemViewHolder valueOf(View view, CollageViewRowItem rowItem,
        		CollageViewRowItem.CollageViewItemType collageViewItemType) {
            int rowItemCount = rowItem.getItemCount();
            RowItemViewHolder holder = new RowItemViewHolder();

            // TYPE3 layouts have a single slot, so only index 0 is looked up and the other entries
            // stay null.
            if (collageViewItemType == CollageViewRowItem.CollageViewItemType.TYPE3) {
                View parentView = view.findViewById(layoutResourceIds[0]);
                holder.image[0] = (ImageView) parentView.findViewById(imageResourceIds[0]);
                holder.imageCheckBox[0] = (ToggleButton) parentView.findViewById(imageCheckBoxResourceIds[0]);
                holder.selectedImage[0] = parentView.findViewById(selectedImageResourceIds[0]);
                holder.videoMarkers[0] = (ImageView) parentView.findViewById(videoMarkerResourceIds[0]);
            } else {
                for (int index = 0; index < MAX_ITEM_COUNT; ++index) {
                	View parentView = view.findViewById(layoutResourceIds[index]);
                    holder.image[index] = (ImageView) parentView.findViewById(imageResourceIds[index]);
                    holder.imageCheckBox[index] = (ToggleButton) parentView.findViewById(imageCheckBoxResourceIds[index]);
                    holder.selectedImage[index] = parentView.findViewById(selectedImageResourceIds[index]);
                    holder.videoMarkers[index] = (ImageView) parentView.findViewById(videoMarkerResourceIds[index]);
                    
                    // Slots beyond the row's item count hide their checkbox, overlay and video
                    // marker. For example, a row of 2 items hides slot 2. The image view itself is
                    // left as inflated.
                    if (rowItemCount <= index) {
                    	holder.imageCheckBox[index].setVisibility(View.GONE);
                    	holder.selectedImage[index].setVisibility(View.GONE);
                    	holder.videoMarkers[index].setVisibility(View.GONE);
                    }
                }
            }

            return holder;
        }
    }
    
	@Override
	public int getViewTypeCount() {
		// getItemViewType must return values from 0 up to this count minus one, so this must
		// exceed every type value CollageViewItemType gives.
		return 4;
	}

	@Override
	public int getItemViewType(int position) {
		// Uses the same type choice as getView, so a recycled view always has the layout its
		// holder expects.
		final CollageViewRowItem.CollageViewItemType collageViewItemType;
		
		// with fewer than 4 items the row type is looked up with -1
		if(collageViewDataManager.getItems().size() < 4){
			collageViewItemType = CollageViewRowItem.findCollageViewItemType(-1);
		}
		else{
			collageViewItemType = CollageViewRowItem.findCollageViewItemType(position);
		}
		return collageViewItemType.getItemViewType();
	}
}
