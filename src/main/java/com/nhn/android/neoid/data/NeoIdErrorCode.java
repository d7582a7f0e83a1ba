package com.nhn.android.neoid.data;

import android.text.TextUtils;

/**
 * NeoId Api 통신시 여러 시점에서 반환되는 error code 별도 파일 정의.
 */
public enum NeoIdErrorCode {
	
	/* 성공코드 */

	/* SUCCESS */
	NONE("0", "success"),

	/* ID 서버 에러코드 */

	SERVER_ERROR_INVALID_USER("10", "invalid user"), // 가입되지 않은 유저이다.
	SERVER_ERROR_CURRENT_ID("20", "current id"), // 현재 회원정보의 ID와 입력한
	// ID가 다르다.
	SERVER_ERROR_INVALID_IDNO("30", "invalid id no"), // 존재하지 않는 ID 번호이다.
	SERVER_ERROR_CURRENT_IDNO("40", "current id no"), // ID 번호가 현재 회원정보의
	// ID 번호와 다르다.
	SERVER_ERROR_INVALID_PW("50", "invalid password"), // 비밀번호가 맞지 않는다.
	SERVER_ERROR_CURRENT_PW("60", "current password"), // 입력한 비밀번호가 현재
	// 회원정보의 비밀번호와
	// 다르다.
	SERVER_ERROR_OLD_PW("70", "old password"), // 입력한 비밀번호가 현재 회원정보나 이전에
	// 사용된 비밀번호와 같다.
	SERVER_ERROR_NO_MORE_DELETE("110", "no more delete"), // 더이상 삭제할 수 없는 ID 입니다.
	SERVER_ERROR_EXIST_USER("120", "exist user"), // 이미 가입되어 있는 사용자 이다.
	SERVER_ERROR_INVALID_SERVICE_CD("210", "invalid service code"), // serviceCd
	// 오류
	SERVER_ERROR_INVALID_SNS_CODE("220", "invalid sns code"), // snsCode를 찾을 수 없음
	SERVER_ERROR_INIT_SESSION("310", "init session error"), // session 생성 오류
	SERVER_ERROR_GET_SESSION("320", "get session error"), // session 정보 조회 오류
	SERVER_ERROR_SET_SESSION("330", "set session error"), // session data 입력설정
	// 오류

	SERVER_ERROR_GET_AUTH_URL("410", "get auth url error"), // 인증URL을 받아오지 못함
	SERVER_ERROR_GET_ACCESS_TOKEN("420", "get access token error"), // AccessToken을
	// 받아오지 못함
	SERVER_ERROR_GET_USER_INFO("430", "get user info error"), // 사용자 SNS정보를 받아오지
	// 못함
	SERVER_ERROR_SNS_SPECIFIED("440", "sns specified error"), // 지원하지 않는 SNS를 지정

	SERVER_ERROR_BLOCK_IP("900", "blocked ip"), // 차단된 ip
	SERVER_ERROR_PARAMETER("910", "parameter error"), // 필수 또는 특정 필드 누락
	SERVER_ERROR_UNAUTHORIZED("920", "no authority"), // 권한이 없습니다
	SERVER_ERROR_INTERNAL("930", "internal error"), // internal error

	SERVER_ERROR_SERVER_ERROR("2000", "server_error"),
	SERVER_ERROR_TEMPORARILY_UNAVAILABLE("2001", "temporarily_unavailable"),

	/* 정의되지 않은 공통 에러 */
	ERROR_NO_CATAGORIZED("9999", "no_catagorized_error"),

	/* Client 측 에러코드 */
	CLIENT_ERROR_PARSING_FAIL("3000", "parsing_fail"),
	CLIENT_ERROR_NO_CLIENTID("3001", "no_clientid"),
	CLIENT_ERROR_CONNECTION_ERROR("3002", "connection_error"),
	CLIENT_ERROR_CERTIFICATION_ERROR("3003", "certification_error"),
	CLIENT_ERROR_SERVER_RESPONSE_NULL("3100", "server_response_null"),
	
	/* 이외 에러코드 */
	CLIENT_USER_CANCEL("4000", "user_cancel"),	/* 사용자가 취소시 사용되는 에러코드 */
	
	;
	

	/* 에러 코드 */
	private String mCode;
	/* 기본 에러 메세지 */
	private String mDesc;
	
	/* user정의로 변경가능한 에러메세지 */
	private String mUserDesc;

	NeoIdErrorCode(String code, String desc) {
		mCode = code;
		mDesc = desc;
	}
	
	/**
	 * A non-empty code from the mapper overrides the built-in one, and that code is what toString
	 * and the logs show.
	 */
	public String getCode(){
		if(NeoIdDefine.mErrorCodeMapper != null){
			String code = NeoIdDefine.mErrorCodeMapper.getCode(name());
			if(!TextUtils.isEmpty(code)){
				return code;
			}
		}
		return mCode;
	}
	
	/**
	 * Descriptions are chosen in this order: text set by setDesc, then the mapper's description,
	 * then the built-in one.
	 */
	public String getDesc(){
		if(!TextUtils.isEmpty(mUserDesc)){
			return mUserDesc;
		}
		if(NeoIdDefine.mErrorCodeMapper != null){
			String desc = NeoIdDefine.mErrorCodeMapper.getDesc(name());
			if(!TextUtils.isEmpty(desc)){
				return desc;
			}
		}
		return mDesc;
	}
	
	/**
	 * This changes a shared enum constant for the whole process. Passing null or empty restores
	 * the mapper or built-in text.
	 */
	public void setDesc(String desc) {
		this.mUserDesc = desc;
	}
	
	/**
	 * Empty or null input means success (NONE). Constants are tried in declaration order, ignoring
	 * case, against their code or name. The first match wins, and if nothing matches the result is
	 * ERROR_NO_CATAGORIZED.
	 */
	public static NeoIdErrorCode fromString(String codeFromServer) {
		NeoIdErrorCode code = null;

		if(TextUtils.isEmpty(codeFromServer)) {
			code = NeoIdErrorCode.NONE;
		} else {
			NeoIdErrorCode[] confirmedCodes = NeoIdErrorCode.values();
			for (NeoIdErrorCode c : confirmedCodes) {
				
				// When the mapper defines a code for a constant, only that code matches it and the
				// built-in code and name are skipped. Example: mapping SERVER_ERROR_UNAUTHORIZED
				// to "401" means "920" falls through to ERROR_NO_CATAGORIZED.
				if(NeoIdDefine.mErrorCodeMapper !=null){
					String userDefineCode = NeoIdDefine.mErrorCodeMapper.getCode(c.name());
					if(!TextUtils.isEmpty(userDefineCode)){
						if(codeFromServer.equalsIgnoreCase(userDefineCode)){
							code = c;
							break;
						} else {
							continue;
						}
					}
				}
				
				if (codeFromServer.equalsIgnoreCase(c.mCode)
						|| codeFromServer.equalsIgnoreCase(c.name())) {
					code = c;
					break;
				}
			}
			if (code == null) {
				code = NeoIdErrorCode.ERROR_NO_CATAGORIZED;
			}
		}

		return code;
	}
	
	/**
	 * Printing a constant shows its code, e.g. "920", not its name.
	 */
	@Override
	public String toString(){
		return getCode();
	}
}
