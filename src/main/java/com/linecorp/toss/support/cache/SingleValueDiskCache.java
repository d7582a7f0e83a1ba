/*
 * Stores one serialized object per string key on disk through a DiskLruCache opened once in the
 * constructor, in a directory picked from the CacheSpec storage type. put writes each value to the
 * entry's single stream, either through a Crypto cipher stream tied to an Entity made from the key
 * or as plain Java serialization, and get reverses the same choice, so the encryption flag must
 * stay the same between writes and reads. If opening fails, diskLruCache stays null and put, get
 * and deleteAll do nothing, with get returning null.
 */
package com.linecorp.toss.support.cache;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.facebook.crypto.Crypto;
import com.facebook.crypto.Entity;
import com.facebook.crypto.keychain.SharedPrefsBackedKeyChain;
import com.facebook.crypto.util.SystemNativeCryptoLibrary;
import com.jakewharton.disklrucache.DiskLruCache;
import com.linecorp.toss.support.TossLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;

/**
 * SingleValueStore가 메모리라면 이것은 디스크상에 객체를 저장함. <br/>
 * {@link DiskLruCache}를 이용했음. 
 * <p/>
 * 애플리케이션 내, 프로세스 내에 동일한 CacheSpec을 가지는 SingleValueDiskCache가 여러개 생성되게 해선 안 됨. 
 * <pre>
 * Serializable의 경우 serialVersionUID를 직접 선언해주자. 선언해주지 않으면 JVM이 시스템 의존적 해쉬 함수에 따라 생성해버려서 클래스 추가, 패키지 변경과 같은 클래스가 화면이 달라졌을 때 의도치않게 serialVersionUID가 바뀌기 때문임. 
 * </pre>
 */
public class SingleValueDiskCache {

	private static final String LOG_TAG = SingleValueDiskCache.class.getSimpleName();

	private final Context applicationContext;

	private final CacheSpec cacheSpec;

	private final DiskLruCache diskLruCache;

	private final Crypto crypto;

	public SingleValueDiskCache(Context context, CacheSpec cacheSpec) {
		this.applicationContext = context.getApplicationContext();
		this.cacheSpec = cacheSpec;
		// open() runs before crypto is assigned, which works because it only reads
		// applicationContext and cacheSpec.
		this.diskLruCache = open();
		this.crypto = new Crypto(new SharedPrefsBackedKeyChain(context), new SystemNativeCryptoLibrary());
	}

	private DiskLruCache open() {
		DiskLruCache cache = null;
		try {
			File root = findFilesDirectory();
			String subPath = File.separator + cacheSpec.getDirectoryName();
			File directory = new File(root + subPath);
			// A value count of 1 gives each entry exactly one stream, index 0, which put and get
			// both use.
			cache = DiskLruCache.open(directory, cacheSpec.getVersion(), 1, cacheSpec.getSizeInByte());
		} catch (Exception e) {
			TossLog.w(LOG_TAG, "SINGLE VALUE DISK CACHE OPEN ERROR", e);
		}
		return cache;
	}

	private File findFilesDirectory() {
		CacheStorageType cacheStorageType = cacheSpec.getCacheStorageType();
		File root = applicationContext.getFilesDir(); // internal files directory
		if (CacheStorageType.INTERNAL == cacheStorageType)
			return root;

		// A missing slot falls back to the internal files directory; for example, REAL_EXTERNAL
		// with a one-element array uses getFilesDir().
		File[] dirs = ContextCompat.getExternalFilesDirs(applicationContext, null); // index 0 is emulated, index 1 is real
		if (CacheStorageType.EMULATE_EXTERNAL == cacheStorageType) {
			root = dirs != null && dirs.length != 0 && dirs[0] != null ? dirs[0] : root;
		} else if (CacheStorageType.REAL_EXTERNAL == cacheStorageType) {
			root = dirs != null && dirs.length > 1 && dirs[1] != null ? dirs[1] : root;
		}
		return root;
	}

	public void put(String key, Serializable value) {
		if (diskLruCache == null)
			return;

		OutputStream out = null;
		DiskLruCache.Editor editor = null;
		try {
			editor = diskLruCache.edit(key);
			if (cacheSpec.isEncryption()) {
				out = crypto.getCipherOutputStream(editor.newOutputStream(0), new Entity(key));
				out.write(SerializationUtils.serialize(value));
			} else {
				out = new ObjectOutputStream(editor.newOutputStream(0));
				((ObjectOutputStream) out).writeObject(value);
			}
			// Closing before commit flushes the cipher or object stream, so the committed entry
			// holds the complete bytes.
			out.close();
			editor.commit();
		} catch (Exception e) {
			TossLog.w(LOG_TAG, "SINGLE VALUE DISK CACHE PUT ERROR", e);
		} finally {
			// If an exception skipped commit, abortUnlessCommitted drops the half-written entry;
			// after a successful commit, both calls here change nothing.
			IOUtils.closeQuietly(out);
			if (editor != null)
				editor.abortUnlessCommitted();
		}
	}

	public Object get(String key) {
		if (diskLruCache == null)
			return null;

		DiskLruCache.Snapshot snapshot = null;
		try {
			snapshot = diskLruCache.get(key);
			if (snapshot == null)
				return null;

			if (cacheSpec.isEncryption()) {
				InputStream in = crypto.getCipherInputStream(snapshot.getInputStream(0), new Entity(key));
				// The whole decrypted stream is read into a byte array before deserializing.
				return SerializationUtils.deserialize(IOUtils.toByteArray(in));
			} else {
				ObjectInputStream in = new ObjectInputStream(snapshot.getInputStream(0));
				return in.readObject();
			}
		} catch (Exception e) {
			// Any read, decrypt or deserialize failure ends in the null return below.
			TossLog.w(LOG_TAG, "SINGLE VALUE DISK CACHE GET ERROR", e);
		} finally {
			if (snapshot != null)
				snapshot.close();
		}
		return null;
	}

	public void deleteAll() {
		if (diskLruCache != null) {
			try {
				diskLruCache.delete();
			} catch (IOException e) {
				TossLog.w(LOG_TAG, "SINGLE VALUE DISK CACHE DELETE ERROR", e);
			}
		}
	}

}
