/*
 * Wraps one album item for a list row and chooses one of four row layouts from the item's file
 * count. Each enum constant pairs a view-type number with a layout resource.
 */
package com.linecorp.toss.ui.mytoss;

import com.linecorp.toss.R;
import com.linecorp.toss.core.api.TossShareAlbumListResponse.TossShareAlbumItem.AlbumItem;
import com.linecorp.toss.support.ObjectSupport;

public class MyTossRowItem extends ObjectSupport {

	/**
	 * itemViewType runs 0 to 3 in declaration order, matching each constant's layout.
	 */
	public static enum MyTossItemType {

		TYPE0(0, R.layout.mytoss_view_item_image_type0, "이미지1개"),
		TYPE1(1, R.layout.mytoss_view_item_image_type1, "이미지2개"),
		TYPE2(2, R.layout.mytoss_view_item_image_type2, "이미지3개"),
		TYPE3(3, R.layout.mytoss_view_item_image_type3, "이미지 4개 이하");

		private final int itemViewType;
		private final int layoutResourceId;
		private final String description;

		private MyTossItemType(int itemViewType, int layoutResourceId, String description) {
			this.itemViewType = itemViewType;
			this.layoutResourceId = layoutResourceId;

			this.description = description;
		}

		public int getItemViewType() {
			return this.itemViewType;
		}

		public int getLayoutResourceId() {
			return this.layoutResourceId;
		}

		public String getDescription() {
			return this.description;
		}

	}

	private final AlbumItem albumItem;

	public MyTossRowItem(final AlbumItem item) {

		this.albumItem = item;
	}

	public AlbumItem getAlbumItem() {
		return this.albumItem;
	}


	/**
	 * A count of 1 or less, including negatives, gives TYPE0; 2 gives TYPE1; 3 gives TYPE2; 4 or
	 * more gives TYPE3, so 7 files yields TYPE3. The branches cover every long value, so the throw
	 * is never reached.
	 */
	public MyTossItemType findLayoutType() {

		final long itemCount = this.albumItem.getFileCnt();
		MyTossRowItem.MyTossItemType rowItemType;
		if (itemCount <= 1) {
			rowItemType = MyTossRowItem.MyTossItemType.TYPE0;
		} else if (itemCount == 2) {
			rowItemType = MyTossRowItem.MyTossItemType.TYPE1;
		} else if (itemCount == 3) {
			rowItemType = MyTossRowItem.MyTossItemType.TYPE2;
		} else if (itemCount >= 4) {
			rowItemType = MyTossRowItem.MyTossItemType.TYPE3;
		} else {
			throw new IllegalStateException();
		}
		return rowItemType;
	}



}
