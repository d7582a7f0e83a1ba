package com.linecorp.toss.support.cache;

/**
 * Chosen per CacheSpec. If the requested external directory is not reported, SingleValueDiskCache
 * falls back to the internal files directory.
 */
public enum CacheStorageType {
	/**
	 * 모든 Android device에 데이터가 저장될 저장소는 INTERNAL 뿐이다.
	 */
	INTERNAL,

	/**
	 * external files 디렉토리 중 첫 번째(emulated 된 external directory)에 데이터가 저장되도록 한다.
	 */
	EMULATE_EXTERNAL,

	/**
	 * files 디렉토리에 대해 emulated 된 external directory와 실제로 물리적으로 존재하는 external directory,
	 * 즉 마이크로 sd card 부분에 대응되는 external directory가 있을 때, REAL_EXTERNAL인 경우 물리적으로 존재하는 external directory를 쓴다.
	 */
	REAL_EXTERNAL
}
