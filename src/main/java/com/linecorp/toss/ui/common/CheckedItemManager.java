/*
 * Tracks which media items are checked in one shared instance, so the UI can check single items or
 * whole time-grouped sections. A section has no flag of its own: checking or unchecking it adds or
 * removes all of its items. isSectionChecked works out a section's state from whether every one of
 * those items is in the set.
 */
package com.linecorp.toss.ui.common;

import com.linecorp.toss.core.clustering.TimeGroupedItem;
import com.linecorp.toss.core.localmedia.LocalMediaItem;
import com.linecorp.toss.core.localmedia.TossMediaItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CheckedItemManager
{
    private static CheckedItemManager instance = new CheckedItemManager();

    // set의 장점을 이용하기 위하여 리스트대신 set을 이용한다.
    private Set<TossMediaItem> checkedItems = new LinkedHashSet<TossMediaItem>();

    private CheckedItemManager()
    {
    }

    public static CheckedItemManager getInstance()
    {
        return instance;
    }

    public void toggleItem(TossMediaItem item)
    {
        if (checkedItems.contains(item))
        {
            checkedItems.remove(item);
        }
        else
        {
            checkedItems.add(item);
        }
    }

    public void checkSectionWithItems(TimeGroupedItem timeGroupedItem)
    {
        // 섹션 아이템을 처리한다.
        for (TossMediaItem each : timeGroupedItem.getItems())
        {
            checkedItems.add(each);
        }
    }

    public void uncheckSectionWithItems(TimeGroupedItem timeGroupedItem)
    {
        for (TossMediaItem each : timeGroupedItem.getItems())
        {
            checkedItems.remove(each);
        }
    }

    /**
     * A section whose getItems is empty counts as checked, because containsAll of an empty
     * collection is true.
     */
    public boolean isSectionChecked(TimeGroupedItem timeGroupedItem)
    {
        return checkedItems.containsAll(timeGroupedItem.getItems());
    }

    public boolean isItemChecked(TossMediaItem item)
    {
        return checkedItems.contains(item);
    }

    /**
     * Returns the live set itself, so changes made through it alter the shared selection.
     */
    public Set<TossMediaItem> findCheckedItems()
    {
        return checkedItems;
    }

    public int findCheckedItemCount()
    {
        return checkedItems.size();
    }

    public void uncheckAllSectionsAndItems()
    {
        checkedItems.clear();
    }

    /**
     * Copies the set into a new list in check order. Every checked item must be a LocalMediaItem,
     * or the cast throws ClassCastException.
     */
    public List<LocalMediaItem> findCheckedItemList()
    {
        Iterator<TossMediaItem> iterator = checkedItems.iterator();
        List<LocalMediaItem> checkedItemList = new ArrayList<LocalMediaItem>();

        while (iterator.hasNext())
        {
            checkedItemList.add((LocalMediaItem) (iterator.next()));
        }
        return checkedItemList;
    }

}
