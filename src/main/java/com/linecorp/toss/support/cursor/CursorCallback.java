package com.linecorp.toss.support.cursor;

import android.database.Cursor;

/**
 * Cursor에서 Data Model 객체로 바인딩하는 역할을 위한 callback function 구현 interface
 * <p/>
 * CursorCallback이 null일 경우 결과를 반환하지 않는다.
 * 
 * @param <T> 바인딩될 Data Model 타입
 */
public interface CursorCallback<T> {

	/**
	 * Called once per row with the cursor already positioned. findForList skips a null result.
	 */
	public abstract T createObjectFrom(Cursor cursor);

}
