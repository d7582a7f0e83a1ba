/*
 * Keeps one process-wide set of checked media items, shared by the adapter and anything else that
 * calls getInstance. The LinkedHashSet drops duplicates by equals and hashCode and keeps check
 * order, which every list and array built from it follows. findCheckedItems returns the live set
 * itself, so callers see later changes.
 */
package com.linecorp.toss.ui.collage;

import com.linecorp.toss.core.localmedia.TossMediaItem;
import com.linecorp.toss.support.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CollageViewCheckedItemManager {

	private static CollageViewCheckedItemManager instance = new CollageViewCheckedItemManager();
	private Set<TossMediaItem> checkedItem;
	
	
	private CollageViewCheckedItemManager() {
		checkedItem = new LinkedHashSet<TossMediaItem>();
	}
	
	public static CollageViewCheckedItemManager getInstance() {
		return instance;
	}
	
	public void toggleItemChecked(TossMediaItem item) {
		if (checkedItem.contains(item)) {
			checkedItem.remove(item);
		} else {
			checkedItem.add(item);
		}
	}
	
	/**
	 * Casts every entry, so an item added through toggleItemChecked that is not a
	 * CollageViewTossMediaItem makes this throw.
	 */
	public List<CollageViewTossMediaItem> getCheckedItemList() {
		Iterator<TossMediaItem> iterator = checkedItem.iterator();
		
		List<CollageViewTossMediaItem> result = new ArrayList<CollageViewTossMediaItem>();

		while (iterator.hasNext()) {
			result.add((CollageViewTossMediaItem)iterator.next());
		}
		
		return result;
	}
	
	/**
	 * Returns null rather than an empty array when nothing is checked.
	 */
	public String[] getCheckedItemAccessKeys() {
		if(CollectionUtils.isEmpty(checkedItem)){
			return null;
		}
		
		Iterator<TossMediaItem> iterator = checkedItem.iterator();
		
		List<CollageViewTossMediaItem> temp = new ArrayList<CollageViewTossMediaItem>();

		while (iterator.hasNext()) {
			temp.add((CollageViewTossMediaItem)iterator.next());
		}
		
		String[] accessKeyArray = new String[temp.size()];
		
		for(int i = 0; i < temp.size(); i++){
			accessKeyArray[i] = temp.get(i).getAccessKey();
		}
		
		return accessKeyArray;
	}
	
	/**
	 * Replaces the whole selection, while addCheckedAllDataUris merges into it.
	 */
	public void setCheckedAllDataUris(List<CollageViewTossMediaItem> dataUris) {
		checkedItem.clear();
		checkedItem.addAll(dataUris);
	}
	
	public void addCheckedAllDataUris(List<CollageViewTossMediaItem> items) {
		checkedItem.addAll(items);
	}

	public void uncheckAllItems() {
		checkedItem.clear();
	}
	
	public int getCheckedItemSize() {
		int size = 0;
		
		if (checkedItem != null) {
			size = checkedItem.size();
		}
		
		return size;
	}
	
	public boolean isItemChecked(CollageViewTossMediaItem item) {
		return checkedItem.contains(item);
	}

	public Set<TossMediaItem> findCheckedItems() {
		return checkedItem;
	}
	
	public int findCheckedItemCount() {
		return checkedItem.size();
	}

	/**
	 * With select-all it reports the server total. Otherwise unloaded files count as selected
	 * while more can load: a total of 100, 40 loaded, 5 checked and isLoadMore true give 5 + 60 =
	 * 65.
	 */
	public long getSelectedFileCnt(long totalFileCnt, long loadCompleteFileCnt, boolean isSelectAllBtnChecked, boolean isLoadMore) {
		
		long selectedCount = 0;
		
		if(isSelectAllBtnChecked){
			selectedCount = totalFileCnt;
		}
		else{
			
			//앞에서 가리는 이미지 리스트의 총 개수만큼만큼 선택한다.
			long pendingCount = 0;
			
			if(isLoadMore){
				pendingCount = totalFileCnt -loadCompleteFileCnt;
			}
			
			selectedCount = checkedItem.size() + pendingCount;
		}
		
		return selectedCount;
	}
	
	
}
