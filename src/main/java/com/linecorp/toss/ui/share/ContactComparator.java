/*
 * Provides one shared comparator that orders contacts by display name using the default locale's
 * Collator; the private constructor keeps the holder class from being instantiated.
 */
package com.linecorp.toss.ui.share;

import com.linecorp.toss.core.contact.Contact;

import java.text.Collator;
import java.util.Comparator;

public class ContactComparator {

    public static Comparator<Contact> CONTACT_COMPARATOR = new Comparator<Contact>() {

        // The Collator is created once with the comparator and reused for every comparison.
        final Collator collator = Collator.getInstance();

        @Override
        public int compare(Contact lhs, Contact rhs) {

            String leftCompareKey = findCompareKey(lhs);
            String rightCompareKey = findCompareKey(rhs);

            return collator.compare(leftCompareKey, rightCompareKey);
        }

        private String findCompareKey(Contact contact) {
            return contact.getDisplayName();
        }
    };

    private ContactComparator() {
    }

}
