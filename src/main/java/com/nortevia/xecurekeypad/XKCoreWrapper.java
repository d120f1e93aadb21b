package com.nortevia.xecurekeypad;

import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * @file    XKCoreWrapper.java
 * @brief   Core Library Wrapping 클래스 
 */
public class XKCoreWrapper {
	/**
	 * Used for the non-E2E calls; the E2E calls use mE2ESessionID instead, which stays null until
	 * makeIndexE2E parses a response.
	 */
	private String 				mSessionID 		= null;
	private String 				mE2ESessionID 	= null;
	private String 				mE2EToken 		= null;
	private int 				mE2ESessionTime = 0;
	private ArrayList<String> 	mInputIndexArray = null;
	private boolean 			mUseSessionTimeRefresh = false;
	private boolean 			mUseSessionRefresh     = false;
	private boolean 			mUseRefresh            = false;
	private XKCoreWrapperToJni 	mCoreWrapperToJni = null;
	
	/**
	 * 문자열 세션ID로 객체를 초기화
	 * @param pSessionID
	 */
	public XKCoreWrapper(String pSessionID) {
		mSessionID = pSessionID;
		mInputIndexArray = new ArrayList<String>();
		mCoreWrapperToJni = new XKCoreWrapperToJni();
	}
	
	/**
	 * 입력된 index를 리스트에 저장
	 * @param aIndex
	 * @return void 
	 */
	public void putIndex(String aIndex) {
		mInputIndexArray.add(aIndex);
	}
	
	/**
	 * 마지막에 추가된 index를 지움
	 * @return void 
	 */
	public void deleteIndex() {
		// Removes only the most recent index, like a backspace; on an empty list it does nothing.
		int aIndex = getIndexCount();
		if (aIndex > 0) {
			mInputIndexArray.remove(aIndex - 1);
		}
	}
	
	/**
	 * 리스트에 저장된 모든 index를 지움
	 * @return void 
	 */
	public void clearIndex() {
		mInputIndexArray.clear();
	}

	/**
	 * 리스트에 저장된 index의 개수를 반환 
	 * @return int    
	 */
	public int getIndexCount() {
		return mInputIndexArray.size();
	}

	/**
	 * 세션ID와 키패드 타입으로 index를 만듬
	 * @param pKeypadType
	 * @return String  
	 */
	public String makeIndex(int pKeypadType) {
		return mCoreWrapperToJni.makeIndex(mSessionID, getKeypadType(pKeypadType));
	}
	
	/**
	 * E2E 응답("|" 구분)에서 세션ID, index, 토큰, 세션시간을 추출하고 index를 반환
	 * @param pKeypadType
	 * @param pURL   
	 * @return String  
	 */
	public String makeIndexE2E(int pKeypadType, String pURL) {
		// The response is expected as four "|" separated fields: sessionID, index, token and
		// session time.
		String aE2EResponse = mCoreWrapperToJni.makeIndexE2E(getKeypadType(pKeypadType), pURL);
		
		String aReturnIndex = "";
		// A null response makes the StringTokenizer constructor throw NullPointerException, so an
		// empty index is returned and the earlier E2E fields keep their previous values.
		try {
			StringTokenizer aResponseTokenizer = new StringTokenizer(aE2EResponse, "|");
			mE2ESessionID = aResponseTokenizer.nextToken();
			aReturnIndex = aResponseTokenizer.nextToken();
			mE2EToken = aResponseTokenizer.nextToken();
			mE2ESessionTime = Integer.parseInt(aResponseTokenizer.nextToken());
		} catch (NullPointerException e) {
			aReturnIndex = "";
		}
		
		return aReturnIndex;
	}
	
	/**
	 * [세션]기존에 생성되어 있는 index를 반환
	 * @return String    
	 */
	public String getIndex() {
		return mCoreWrapperToJni.getIndex(mSessionID);
	}
	
	/**
	 * [E2E]기존에 생성되어 있는 index를 반환
	 * @return String    
	 */
	public String getIndexE2E() {
		return mCoreWrapperToJni.getIndexE2E(mE2ESessionID);
	}
	/**
	 * [E2E]makeIndexE2E 이후에 발급된 e2eSessionID 반환
	 * @return String    
	 */
	public String getE2ESessionID() {
		return mE2ESessionID;
	}
	
	/**
	 * [E2E]makeIndexE2E 이후에 발급된 e2eToken 반환
	 * @return String    
	 */
	public String getE2EToken() {
		return mE2EToken;
	}
	
	/**
	 * [E2E]makeIndexE2E 이후에 발급된 e2eSessionTime 반환
	 * @return int
	 */
	public int getE2ESessionTime() {
		return mE2ESessionTime;
	}

	/**
	 * ArrayList로 저장된 입력받은 문자열을 세션키 기반으로 암호화해서 반환하는 메소드
	 * @return String
	 */
	public String getUnpackedData() {
		StringBuffer tempString = new StringBuffer();
		int indexArrayLength = mInputIndexArray.size();
		// Joins the stored indexes with commas and no trailing comma: ["12","7","30"] becomes
		// "12,7,30". An empty list gives "".
		for (int indexCount = 0; indexCount < indexArrayLength; indexCount++) {
			String indexString = mInputIndexArray.get(indexCount);
			tempString.append(indexString);
			if (indexCount + 1 < indexArrayLength)
				tempString.append(",");
		}
		String unpackedString = mCoreWrapperToJni.getUnpackedData(mSessionID, tempString.toString());
		// A null from the native call is turned into "", so callers never receive null here.
		if (unpackedString == null) {
			unpackedString = "";
		}
		return unpackedString;
	}

	/**
	 * ArrayList로 저장된 index들을 쉼표로 연결해서 반환하는 메소드
	 * @return String 
	 */
	public String getpackedData() {
		StringBuffer tempString = new StringBuffer();
		int indexArrayLength = mInputIndexArray.size();
		for (int indexCount = 0; indexCount < indexArrayLength; indexCount++) {
			String indexString = mInputIndexArray.get(indexCount);
			tempString.append(indexString);
			if (indexCount + 1 < indexArrayLength)
				tempString.append(",");
		}
		return tempString.toString();
	}

	/**
	 * 세션 갱신 설정에 따라 세션ID를 그대로 쓸 수 있는지 판별하는 메소드
	 * @return boolean 
	 */
	public boolean isExistSessionID() {
		// Returns false when either refresh flag is set, and records that decision for
		// useSessionTimeRefresh().
		boolean aIsExist = true;
		if (mUseSessionRefresh || mUseRefresh) {
			aIsExist = false;
			mUseSessionTimeRefresh = true;
		} else {
			mUseSessionTimeRefresh = false;
		}
		// mUseRefresh is cleared on every call, so it applies to one check only.
		// mUseSessionRefresh stays set until changed.
		mUseRefresh = false;
		
		return aIsExist;
	}

	/**
	 * isExistSessionID() 실행 시 설정된 세션 시간 갱신 여부를 반환하는 메소드
	 * @return boolean 
	 */
	public boolean useSessionTimeRefresh() {
		return mUseSessionTimeRefresh;
	}
	
	/**
	 * 세션 갱신 사용 여부를 설정하는 메소드
	 * @return void 
	 */
	public void setUseSessionRefresh(boolean pUseSessionRefresh) {
		mUseSessionRefresh = pUseSessionRefresh;
	}
	
	/**
	 * 다음 isExistSessionID() 호출 한 번에 대해 갱신을 요청하는 메소드
	 * @return void 
	 */
	public void setUseRefresh(boolean pUseRefresh) {
		mUseRefresh = pUseRefresh;
	}
	
	/**
	 * 키패드 타입별로 핵심 라이브러리로 전달할 문자열을 변환하는 메소드
	 * @param pKeypadType
	 * @return String  
	 */
	private String getKeypadType(int pKeypadType) {
		// A type other than Qwerty or Number yields null, which is passed on to the native call
		// unchanged.
		String aType = null;
		if (pKeypadType == XKConstants.XKKeypadType.XKKeypadTypeQwerty) {
			aType = XKConstants.XKKeypadType.QWERTY;
		} else if (pKeypadType == XKConstants.XKKeypadType.XKKeypadTypeNumber) {
			aType = XKConstants.XKKeypadType.NUMBER;
		}
		
		return aType;
	}
}
