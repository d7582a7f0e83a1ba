/*
 * Searches contacts by keyword across two sources: a caller-supplied list and the device contacts
 * returned by ContactDAO.search. A contact is kept when its display name or phone number matches
 * through LocalSearchEngine. Matches from both sources are merged and sorted with
 * ContactComparator.CONTACT_COMPARATOR.
 */
package com.linecorp.toss.core.search;

import android.content.ContentResolver;
import android.content.Context;

import com.linecorp.toss.core.contact.Contact;
import com.linecorp.toss.core.contact.ContactDAO;
import com.linecorp.toss.support.util.CollectionUtils;
import com.linecorp.toss.ui.share.ContactComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TossContactSearchEngine {

    private final ContactDAO contactDAO;
    private final ContentResolver contentResolver;
    private final LocalSearchEngine localSearchEngine;

    public TossContactSearchEngine(Context context) {
        contactDAO = new ContactDAO(context);
        contentResolver = context.getContentResolver();
        localSearchEngine =  new LocalSearchEngine();
    }

    /**
     * Contacts present in both sources are added twice, because the results are merged without
     * removing duplicates. A null or empty contactsWithoutLocal skips the first source.
     */
    public List<Contact> searchAll(String keyword, List<Contact> contactsWithoutLocal) {
        List<Contact> searchResults = new ArrayList<Contact>();

        if (CollectionUtils.isNotEmpty(contactsWithoutLocal)) {
            List<Contact> searchedContacts = searchContactsByNameOrPhone(contactsWithoutLocal, keyword);
            if (CollectionUtils.isNotEmpty(searchedContacts)) {
                searchResults.addAll(searchedContacts);
            }
        }

        List<Contact> searchedLocalContacts = searchLocalContacts(keyword);
        if (CollectionUtils.isNotEmpty(searchedLocalContacts)) {
            // Device results from the DAO are filtered again with the same name or phone matching,
            // so only those rules decide what is kept.
            List<Contact> searchedContacts = searchContactsByNameOrPhone(searchedLocalContacts, keyword);
            if (CollectionUtils.isNotEmpty(searchedContacts)) {
                searchResults.addAll(searchedContacts);
            }
        }

        Collections.sort(searchResults, ContactComparator.CONTACT_COMPARATOR);

        return searchResults;

    }

    private List<Contact> searchContactsByNameOrPhone(List<Contact> targetContacts, String keyword) {
        List<Contact> searchResults = new ArrayList<Contact>();
        // Iterates over a snapshot copy, so changes made to targetContacts during the loop do not
        // affect this pass.
        CopyOnWriteArrayList<Contact> source = new CopyOnWriteArrayList<Contact>(targetContacts);
        for (Contact each : source) {
            // The name is tried first, and the phone only when the name fails, so each contact is
            // added at most once per list.
            List<Integer> findIndex = localSearchEngine.find(ContactSearchType.NAME, each.getDisplayName(), keyword);
            if (CollectionUtils.isNotEmpty(findIndex)) {
                searchResults.add(each);
            } else {
                Contact.PhoneNumber phoneNumber = each.getPhoneNumber();
                if (phoneNumber != null) {
                    // A PHONE search strips non-digits from the stored number before matching, so
                    // "010-1234" is searched as "0101234".
                    if (CollectionUtils.isNotEmpty(localSearchEngine.find(ContactSearchType.PHONE, phoneNumber.getNumber(), keyword))) {
                        searchResults.add(each);
                    }
                }
            }
        }
        return searchResults;

    }

    private List<Contact> searchLocalContacts(String keyword) {
        return contactDAO.search(contentResolver, keyword);
    }

}
