package com.linecorp.toss.support.cursor;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.linecorp.toss.support.util.PagingCalculator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Cursor를 사용하는 DAO에서 필요한 공통의 기능들을 제공하는 클래스
 */
public abstract class CursorDaoSupport {

	/**
	 * SQLite has no boolean type, so flags are stored as 1 and 0.
	 */
	protected static final int TRUE = 1;

	protected static final int FALSE = 0;

	/**
	 * sqlite sqlite_limit.h의 SQLITE_MAX_VARIABLE_NUMBER default value 999
	 * 보다 작은 값을 사용한다.
	 */
	private static final int MAX_SIZE_OF_SQL_VARIABLE = 500;

	/**
	 * android ContentProviderOperation을 생성할 때 권장하는 최대 operation 개수임. <p/> 
	 * The withYieldAllowed(boolean) makes a crucial difference on performance. 
	 * Good choices of yield points can make individual operations run quicker(better
	 * cache behavior), reduce lock contention, and reduce memory churn. You
	 * SHOULD make most non-back-reference operations be yield-allowed. The
	 * exceptions would be when you have many operations on the same table (so
	 * the table stays locked across the batch), or when you are performing many
	 * insertions in the same transaction (fastest if committed as a single
	 * transaction). The maximum number of operations you can perform between
	 * yield points depends on how many database operations are occurring per
	 * operation (eg how many rows are affected). The lock held on the database
	 * is released at the same time as the temporary 'transaction' is released
	 * if/when is a yield point restarts the temporary 'transaction'. The maximum number of
	 * operations between yield points should ideally be chosen so that any
	 * locks on the database table(s) are held for no more than 4000ms (Android
	 * has a watchdog thread that prints stack traces if a database lock for a
	 * specific table is held for more than 5000ms on Android 2.3.3).
	 */
	private static final int MAX_OPERATIONS_PER_YIELD_POINT = 400;

	protected final ContentResolver contentResolver;

	private final CursorTemplate cursorTemplate;

	public CursorDaoSupport(Context context) {
		// The application context keeps the resolver from holding on to a shorter-lived context.
		this.contentResolver = context.getApplicationContext().getContentResolver();
		this.cursorTemplate = new CursorTemplate();
	}

	public CursorTemplate getCursorTemplate() {
		return this.cursorTemplate;
	}

	/**
	 * {@link List<ContentProviderOperation>} 개수가 {@link #MAX_OPERATIONS_PER_YIELD_POINT} 개수 보다 많으면 락을 거는 것이 유리함.
	 * 
	 * @param operations 실행될 operations
	 */
	protected boolean needTransaction(List<ContentProviderOperation> operations) {
		return operations.size() > MAX_OPERATIONS_PER_YIELD_POINT;
	}

	/**
	 * IN 절의 항목들을 {@link #MAX_SIZE_OF_SQL_VARIABLE} 개씩 나누어 여러 번 query 한다.
	 * 
	 * @param queryItem sql to query
	 * @return sql exec된 결과 cursor List
	 */
	@SuppressWarnings("unchecked")
	protected <T> List<Cursor> queryForInClause(QueryItem<T> queryItem) {
		String mandatorySelection = queryItem.getMandatorySelection();
		String[] mandatorySelectionArgs = queryItem.getMandatorySelectionArgs();

		List<T> inQueryItems = queryItem.getInQueryItem();
		// The mandatory args are repeated in every chunk, so their count plus 500 must stay under
		// SQLite's limit of 999 variables.
		final int pagingCount = calculatePagingCount(inQueryItems.size());
		List<Cursor> cursors = new ArrayList<Cursor>();
		
		for (int i = 0; i < pagingCount; i++) {
			List<T> targetInQueryItems = createSubList(inQueryItems, i);
			
			StringBuilder selection = new StringBuilder();
			// The parentheses keep an OR inside the mandatory selection from binding to the IN
			// clause.
			if (StringUtils.isNotEmpty(mandatorySelection))
				selection.append('(').append(mandatorySelection).append(')').append(" AND ");
			
			selection.append(createInQuerySelection(queryItem.getInQueryColumnName(), targetInQueryItems.size()));
			
			List<String> selectionArgList = new ArrayList<String>();
			// Mandatory args go first because their placeholders come before the IN list in the
			// selection.
			if (ArrayUtils.isNotEmpty(mandatorySelectionArgs))
				Collections.addAll(selectionArgList, mandatorySelectionArgs);
			
			String[] selectionArgs = createInQuerySelectionArgs(targetInQueryItems, selectionArgList);
			
			Cursor cursor = contentResolver.query(queryItem.getUri(), queryItem.getProjection(), selection.toString(), selectionArgs, queryItem.getSortOrder());
			cursors.add(cursor);
		}
		return cursors;
	}

	private int calculatePagingCount(int size) {
		return PagingCalculator.calculateTotalPageCount(size, MAX_SIZE_OF_SQL_VARIABLE);
	}

	private <T> List<T> createSubList(List<T> inQueryItems, int i) {
		final int itemSize = inQueryItems.size();
		// For example, i = 2 with 1,200 items gives fromIndex 1000 and toIndex 1200.
		final int fromIndex = i * MAX_SIZE_OF_SQL_VARIABLE;
		final int toIndex = Math.min(fromIndex + MAX_SIZE_OF_SQL_VARIABLE, itemSize);
		// subList is a view, so the caller's list must not change while the queries run.
		return inQueryItems.subList(fromIndex, toIndex);
	}

	private String createInQuerySelection(String fieldName, final int itemSize) {
		// The capacity is only a hint. For itemSize 3 the result is "col IN (?,?,?)".
		StringBuilder temp = new StringBuilder(itemSize);
		temp.append(fieldName).append(" IN (");
		for (int i = 0; i < itemSize; i++) {
			if (i > 0)
				temp.append(',');
			temp.append('?');
		}
		return temp.append(')').toString();
	}

	private <T> String[] createInQuerySelectionArgs(List<T> inQueryItems, List<String> selectionArgList) {
		for (T item : inQueryItems) {
			// Items are bound through toString, so a null item throws a NullPointerException.
			selectionArgList.add(item.toString());
		}
		return selectionArgList.toArray(new String[selectionArgList.size()]);
	}

	/**
	 * Keeps the arrays and the list by reference. It makes no copies.
	 */
	public static class QueryItem<T> {
		
		private final Uri uri;
		
		private final String[] projection;
		
		private final String mandatorySelection;
		
		private final String[] mandatorySelectionArgs;
		
		private final String inQueryColumnName;
		
		private final List<T> inQueryItems;
		
		private final String sortOrder;

		public QueryItem(Uri uri, String[] projection, String mandatorySelection, String[] mandatorySelectionArgs, String inQueryColumnName, List<T> inQueryItems,
				String sortOrder) {
			this.uri = uri;
			this.projection = projection;
			this.mandatorySelection = mandatorySelection;
			this.mandatorySelectionArgs = mandatorySelectionArgs;
			this.inQueryColumnName = inQueryColumnName;
			this.inQueryItems = inQueryItems;
			this.sortOrder = sortOrder;
		}

		public Uri getUri() {
			return uri;
		}

		public String[] getProjection() {
			return projection;
		}

		public String getMandatorySelection() {
			return mandatorySelection;
		}

		public String[] getMandatorySelectionArgs() {
			return mandatorySelectionArgs;
		}

		public String getInQueryColumnName() {
			return inQueryColumnName;
		}

		public List<T> getInQueryItem() {
			return inQueryItems;
		}

		public String getSortOrder() {
			return sortOrder;
		}

	}
	
}
