package com.linecorp.toss.support.cursor;

import android.database.Cursor;

import com.linecorp.toss.support.TossLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Android DB 작업을 쉽게하고 Spring Framework 스타일로 대응하기 위한 수단으로 DB 작업 template을 임의로 구현<br/>
 * 특징 : 내부에서 coding error 이외에 Exception 발생시, CursorException 예외를 발생 시킴<br/>
 * 최대한 Runtime Exception을 조작하지 않기 위함.<br/>
 */
public class CursorTemplate {

	private static final String TAG = CursorTemplate.class.getSimpleName();

	public CursorTemplate() {
	}

	/**
	 * Cursor의 count를 반환함<br/>
	 * cursor close함
	 * 
	 * @param cursor 쿼리 결과 cursor
	 * @return cursor내 데이터 개수
	 */
	public int getCount(Cursor cursor) {
		// Returns 0 for a null or empty cursor. The cursor is always closed afterwards, so it
		// cannot be reused.
		int count = 0;
		try {
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getCount();
			}
		} catch (Exception e) {
			TossLog.e(TAG, "CURSOR TEMPLATE ERROR", e);
			// Any failure, including one thrown by a callback, is logged and rethrown wrapped in
			// CursorException.
			throw new CursorException("CURSOR TEMPLATE ERROR", e);
		} finally {
			closeQuietly(cursor);
		}
		return count;
	}

	/**
	 * CursorCallback 구현체에서 return한 객체를 List에 담아서 리턴함.
	 * 
	 * @param cursor 쿼리 결과 cursor
	 * @param callback cursor내 data를 대응되는 객체로 바인딩 시켜주기 위한 구현체
	 * @return cursor가 없다면 빈 리스트가 리턴됨
	 */
	public <T> List<T> findForList(Cursor cursor, CursorCallback<T> callback) {
		// The cursor is always closed, even when callback is null. In that case the result is an
		// empty list.
		List<T> entityList = new ArrayList<T>();
		if (cursor != null && callback != null) {
			try {
				if (cursor.moveToFirst()) {
					do {
						T entity = callback.createObjectFrom(cursor);
						if (entity != null) {
							entityList.add(entity);
						}
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				TossLog.e(TAG, "CURSOR TEMPLATE ERROR", e);
				throw new CursorException("CURSOR TEMPLATE ERROR", e);
			} finally {
				closeQuietly(cursor);
			}
		} else {
			closeQuietly(cursor);
		}
		return entityList;
	}

	/**
	 * CursorCallback 구현체에서 return한 객체를 반환함.
	 * 
	 * @param cursor 쿼리 결과 cursor
	 * @param callback cursor내 data를 대응되는 객체로 바인딩 시켜주기 위한 구현체
	 * @return 첫 번째 row로 바인딩된 객체, 없으면 null
	 */
	public <T> T findForObject(Cursor cursor, CursorCallback<T> callback) {
		// Only the first row is bound and any further rows are ignored. The cursor is closed in
		// every case.
		T entity = null;
		if (cursor != null && callback != null) {
			try {
				if (cursor.moveToFirst()) {
					entity = callback.createObjectFrom(cursor);
				}
			} catch (Exception e) {
				TossLog.e(TAG, "CURSOR TEMPLATE ERROR", e);
				throw new CursorException("CURSOR TEMPLATE ERROR", e);
			} finally {
				closeQuietly(cursor);
			}
		} else {
			closeQuietly(cursor);
		}
		return entity;
	}

	private void closeQuietly(Cursor cursor) {
		if (cursor != null)
			cursor.close();
	}
}
