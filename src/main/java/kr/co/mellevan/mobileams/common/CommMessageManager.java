/*
 * Holds, in one shared instance, the code-to-message list that XmlParsingManager.setMessageList
 * parses from the common-message XML, and looks messages up by code for classes such as
 * CommProgressDialog.
 */
package kr.co.mellevan.mobileams.common;

import java.util.ArrayList;

import kr.co.mellevan.mobileams.entity.CommMessageItemInfo;

/**
 * 공통 메시지 xml로부터 파싱된 메시지를 동일 클래스 간 쉽게 가져가기 위한 싱글톤 클래스 
 *
 */
public class CommMessageManager {

	private static CommMessageManager mInstance = null;
	private ArrayList<CommMessageItemInfo> mCommMessages = new ArrayList<CommMessageItemInfo>();
	
	public static CommMessageManager getInstance() {
		if(mInstance == null) {
			synchronized (CommMessageManager.class) {
				if(mInstance == null) {
					mInstance = new CommMessageManager();
				}
			}
		}
		return mInstance;
	}
	
	private CommMessageManager() {}
	
	public void setCommMessageList(ArrayList<CommMessageItemInfo> array) {
		mCommMessages = array;
	}
	
	public String getMessage(String code) {
		String resultMessage = "해당하는 코드의 메세지가 존재하지 않습니다.";
		
		for(int i = 0; i < mCommMessages.size(); i++) {
			// code is treated as a regular expression that must match the whole stored code.
			// "CM1000" matches only "CM1000", but a '.' in code would match any character. The
			// first match in list order wins. No match, or an empty list, returns the fixed
			// fallback text.
			if(mCommMessages.get(i).getMessageCode().matches(code)) {
				resultMessage = mCommMessages.get(i).getMessage();
				break;
			}
		}
		return resultMessage;
	}
}
