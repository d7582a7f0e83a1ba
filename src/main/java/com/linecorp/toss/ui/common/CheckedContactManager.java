/*
 * Keeps one app-wide record of which contacts are checked, held in a single eagerly created
 * instance so the selection lasts across callers until uncheckAll clears it. Callers change it
 * with toggle, add and remove, and read it either whole or filtered by contact type. Because the
 * set keeps insertion order, every read lists contacts in the order they were first checked.
 */
package com.linecorp.toss.ui.common;

import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.search.ContactType;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class CheckedContactManager
{
    private static CheckedContactManager instance = new CheckedContactManager();

    // set의 장점을 이용하기 위하여 리스트대신 set을 이용한다.
    private Set<Contact> checkedItems = new LinkedHashSet<Contact>();

    private CheckedContactManager()
    {

    }

    public static CheckedContactManager getInstance()
    {
        return instance;
    }

    public void toggle(Contact item)
    {
        if (checkedItems.contains(item))
        {
            // 이미 체크 되어 있으면 체크를 해제함
            checkedItems.remove(item);
        }
        else
        {
            // 현재 체크 되어있지 않으면 체크함
            checkedItems.add(item);
        }
    }

    public void add(Contact item)
    {
        checkedItems.add(item);
    }

    public void remove(Contact item)
    {
        checkedItems.remove(item);
    }

    public boolean isItemChecked(Contact item)
    {
        return checkedItems.contains(item);
    }

    /**
     * Returns the live set, not a copy, so changes made through it alter the shared selection.
     */
    public Set<Contact> findCheckedItems()
    {
        return checkedItems;
    }

    /**
     * A contact is kept if its type matches any given type by reference. The break stops a
     * repeated type from adding the same contact twice, and passing no types yields an empty list.
     */
    public List<Contact> findCheckedItems(ContactType... checkTypes)
    {
        // checkTypes의 컨택 아이템만 뽑아서 새로운 리스트를 생성한다.
        List<Contact> result = new ArrayList<Contact>();

        for (Contact each : checkedItems)
        {
            ContactType contactType = each.getContactType();
            for (ContactType eachType : checkTypes)
            {
                if (eachType == contactType)
                {
                    result.add(each);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Counts exactly what the filtered findCheckedItems would return, without building the list.
     */
    public int findCheckedItemCount(ContactType... checkTypes)
    {
        int result = 0;
        for (Contact each : checkedItems)
        {
            ContactType contactType = each.getContactType();
            for (ContactType eachType : checkTypes)
            {
                if (eachType == contactType)
                {
                    result++;
                    break;
                }
            }
        }

        return result;
    }

    public int findCheckedCount()
    {
        return checkedItems.size();
    }

    public void uncheckAll()
    {
        checkedItems.clear();
    }
}
