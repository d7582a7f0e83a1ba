package com.linecorp.toss.support.cache;

/**
 * Immutable settings for one SingleValueDiskCache. directoryName, version and sizeInByte go to
 * DiskLruCache.open, and sizeInByte is the maximum total size in bytes before older entries are
 * evicted.
 */
public class CacheSpec {

	private final CacheStorageType cacheStorageType;

	private final String directoryName;

	/**
	 * Passed to DiskLruCache as its app version. Changing it makes DiskLruCache throw away the
	 * entries already stored in that directory.
	 */
	private final int version;

	private final long sizeInByte;

	/**
	 * 디스크에 저장되는 데이터를 암호화할 것인지 여부
	 */
	private final boolean encryption;

	/**
	 * @param cacheStorageType 캐시가 저장될 저장소 타입
	 * @param directoryName 저장소 내 캐시 디렉터리명
	 * @param version 버전
	 * @param sizeInByte 캐시 크기
	 * @param useEncryption 암호화 여부
	 */
	public CacheSpec(CacheStorageType cacheStorageType, String directoryName, int version, long sizeInByte, boolean useEncryption) {
		this.cacheStorageType = cacheStorageType;
		this.directoryName = directoryName;
		this.version = version;
		this.sizeInByte = sizeInByte;
		this.encryption = useEncryption;
	}

	/**
	 * 캐시가 저장될 저장소 타입을 담은 {@code CacheStorageType} 객체를 반환한다.
	 * @return 캐시가 저장될 저장소 타입
	 */
	public CacheStorageType getCacheStorageType() {
		return cacheStorageType;
	}

	/**
	 * 캐시 디렉터리명을 반환한다.
	 * @return 캐시 디렉터리명
	 */
	public String getDirectoryName() {
		return directoryName;
	}

	/**
	 * 버전을 반환한다.
	 * @return 버전
	 */
	public int getVersion() {
		return version;
	}

	/**
	 * 캐시가 저장될 사이즈, 단위는 byte이다.
	 * @return 캐시 사이즈
	 */
	public long getSizeInByte() {
		return sizeInByte;
	}

	/**
	 * 데이터 암호화가 필요한지 반환
	 * @return 데이터 암호화 필요 여부
	 */
	public boolean isEncryption() {
		return encryption;
	}
}
