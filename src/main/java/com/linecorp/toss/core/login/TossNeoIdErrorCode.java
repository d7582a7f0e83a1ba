/*
 * Supplies app-specific codes and descriptions for NeoId error enum names through two static
 * lookups filled once at class load. Only SERVER_ERROR_EXIST_USER is mapped, to "4002" and "exist
 * user"; any other name returns null from both getters.
 */
package com.linecorp.toss.core.login;

import com.nhn.android.neoid.data.NeoIdCustomErrorCodeMapper;
import com.nhn.android.neoid.data.NeoIdErrorCode;

import java.util.HashMap;
import java.util.Map;

public class TossNeoIdErrorCode implements NeoIdCustomErrorCodeMapper {

	private static final Map<String, String> codeMapper = new HashMap<String, String>();
	private static final Map<String, String> descMapper = new HashMap<String, String>();
	
	static {
		codeMapper.put(NeoIdErrorCode.SERVER_ERROR_EXIST_USER.name(), "4002");
		descMapper.put(NeoIdErrorCode.SERVER_ERROR_EXIST_USER.name(), "exist user");

	}
	
	public TossNeoIdErrorCode() {
	}

	@Override
	public String getCode(String name) {
		return codeMapper.get(name);
	}

	@Override
	public String getDesc(String name) {
		return descMapper.get(name);
	}

}
