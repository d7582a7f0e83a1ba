package com.linecorp.toss.testsupport;

import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;

import devicestub.ContactsProvider;
import devicestub.MediaStoreProvider;

/**
 * Registers the device stand-ins from stubs/devicestub with Robolectric: the media store, filled
 * from the image and video files of a folder, and the contacts provider (empty; fill it with
 * {@link ContactsProvider#addContact(String, String, byte[])}).
 */
public final class Devices {

    private Devices() {
    }

    public static MediaStoreProvider install(File photoFolder) {
        MediaStoreProvider mediaStore = Robolectric.buildContentProvider(MediaStoreProvider.class)
                .create(MediaStore.AUTHORITY).get();
        mediaStore.scanFolder(photoFolder);
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY);
        return mediaStore;
    }
}
