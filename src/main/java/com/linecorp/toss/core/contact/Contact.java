/*
 * Immutable, serializable value object for one contact-list entry, built from a LINE friend, a
 * LINE group, a Toss friend or a phone-book row through the static valueOf factories, which set
 * the ContactType and fill in what the source lacks. LINE, group and Toss entries get a contactId
 * from the hash of their string id and no phone number, and only LINE friends can be starred.
 * Local entries carry a nested PhoneNumber, so one phone-book person with several numbers yields
 * several Contacts. Equality and hashing use only contactId, contactType and phoneNumber.
 */
package com.linecorp.toss.core.contact;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.ContactsContract;

import com.linecorp.toss.core.api.TossFriendResponse;
import com.linecorp.toss.core.search.ContactType;
import com.linecorp.toss.support.ObjectSupport;

import java.io.Serializable;

import jp.line.android.sdk.model.Group;
import jp.line.android.sdk.model.User;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * 연락처 데이터 
 */
public class Contact extends ObjectSupport implements Serializable {
	private static final long serialVersionUID = 8781931456628197952L;

	/**
	 * The LINE mid becomes the userKey, and its String hashCode becomes the contactId, so the long
	 * id always lies in int range.
	 */
	public static Contact valueOfLine(User lineFriend, boolean favorite) {
		return new Contact(lineFriend.mid.hashCode(),
                           lineFriend.mid, lineFriend.displayName,
				           lineFriend.pictureUrl, null, favorite, ContactType.LINE);
	}

	public static Contact valueOfLineGroup(Group lineGroup) {
		return new Contact(lineGroup.mid.hashCode(),
                           lineGroup.mid, lineGroup.name,
                           lineGroup.pictureUrl, null, false, ContactType.LINE_GROUP);
	}

	public static Contact valueOfTossFriend(TossFriendResponse.TossFriend tossFriend) {
		return new Contact(tossFriend.getUserId().hashCode(),
				tossFriend.getUserId(),
				tossFriend.getNickName(),
				tossFriend.getProfileImage(),
				null,
				false,
				ContactType.TOSS);
	}
	
	/**
	 * userKey fills both userKey and displayName. The photoThumbnailUri argument only decides
	 * whether a photo exists; the stored value is the contact's content URI instead, so contactId
	 * 42 becomes Contacts.CONTENT_URI with /42 appended. A null or empty thumbnail leaves the URI
	 * null.
	 */
	public static Contact valueOfLocal(long contactId, String userKey, String photoThumbnailUri, boolean starred, PhoneNumber phoneNumber) {
		String uri = null;
		if (StringUtils.isNotEmpty(photoThumbnailUri)) {
			uri = createContentUri(contactId).toString();
		}

		return new Contact(contactId, userKey, userKey, uri, phoneNumber, starred, ContactType.CONTACTS);
	}

	private static Uri createContentUri(long contactId) {
		return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	}

	private final long contactId;

	private final String userKey;

	private final String displayName;

	private final String photoThumbnailUri;

	private final PhoneNumber phoneNumber;

	private final boolean starred;
	
    private final ContactType contactType;

	private Contact(long contactId, String userKey, String displayName, String photoThumbnailUri, PhoneNumber phoneNumber, boolean starred, ContactType contactType) {
		this.contactId = contactId;
		this.userKey = userKey;
		this.displayName = displayName;
		this.photoThumbnailUri = photoThumbnailUri;
		this.phoneNumber = phoneNumber;
		this.starred = starred;
		this.contactType = contactType;
	}

	public String getUserKey() {
		return userKey;
	}

	public long getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public PhoneNumber getPhoneNumber() {
		return phoneNumber;
	}

	public String getPhotoThumbnailUri() {
		return photoThumbnailUri;
	}

	public ContactType getContactType() {
		return contactType;
	}

	public boolean isStarred() {
		return starred;
	}
	
	/**
	 * Two contacts match when contactId, contactType and phoneNumber are equal; userKey,
	 * displayName, photo and starred are ignored. For non-local types phoneNumber is null on both
	 * sides, so only id and type decide.
	 */
	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		if (object == this) {
			return true;
		}

		if (!(object instanceof Contact)) {
			return false;
		}

		Contact rhs = (Contact)object;
		return new EqualsBuilder()
					.append(this.contactId, rhs.contactId)
					.append(this.contactType, rhs.contactType)
					.append(this.phoneNumber, rhs.phoneNumber)
					.isEquals();
	}


	/**
	 * Hashes the same three fields that equals compares, so equal contacts always produce equal
	 * hash codes.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
					.append(this.contactId)
					.append(this.contactType)
					.append(this.phoneNumber)
					.toHashCode();
	}


	/**
	 * One phone-book number row, identified by its own row id and the id of the contact that owns
	 * it.
	 */
	public static class PhoneNumber extends ObjectSupport implements Serializable {
		private static final long serialVersionUID = -6135751063266966201L;

		private final long id;

		private final long contactId;

		private final String number;

		private final int type;

		private final boolean primary;


		public PhoneNumber(long phoneNumberId, long contactId, String number, int type, boolean isPrimary) {
			this.id = phoneNumberId;
			this.contactId = contactId;
			this.number = number;
			this.type = type;
			this.primary = isPrimary;  
		}	

		public long getId() {
			return this.id;
		}

		public long getContactId() {
			return this.contactId;
		}

		/**
		 * removeStart strips a single leading "//", so "////123" gives "//123"; a null number
		 * stays null.
		 */
		public String getNumber() {
			// 번호 앞의 "//" 접두어를 제거한다.
			return StringUtils.removeStart(this.number, "//");
		}

		public int getType() {
			return this.type;
		}

		public boolean isPrimary() {
			return this.primary;
		}
		
		/**
		 * Only id and contactId count, so the same row read twice with a changed number, type or
		 * primary flag still compares equal.
		 */
		@Override
		public boolean equals(Object object) {
			if (object == null) {
				return false;
			}

			if (object == this) {
				return true;
			}

			if (!(object instanceof PhoneNumber)) {
				return false;
			}

			PhoneNumber rhs = (PhoneNumber)object;
			return new EqualsBuilder()
						.append(this.id, rhs.id)
						.append(this.contactId, rhs.contactId)
						.isEquals();
		}


		@Override
		public int hashCode() {
			return new HashCodeBuilder(17, 37)
						.append(this.id)
						.append(this.contactId)
						.toHashCode();
		}
	}
}
