package kr.co.mellevan.mobileams.common;

/**
 * 해당 프로젝트 전역으로 사용되는 Constant을 정의한 클래스
 *
 */
public class GlobalContents {
	//application 실행 중 로그 찍을 지 여부(default = false)
	public static final boolean SET_DEBUG_MODE = false;

	//공통 메세지 xml 파일상의 속성 값과 연동
	public static final String COMM_MESSAGE_XML_ATTR_CODE = "messagecode";
	
	//메뉴 xml 파일상의 속성 값과 연동
	public static final String MENU_XML_ATTR_DEPTH = "depth";
	/**
	 * These values must equal the menu XML attribute names exactly. setMainMenuList ignores any
	 * attribute that matches none of them.
	 */
	public static final String MENU_XML_ATTR_ICON_URL = "iconurl";
	public static final String MENU_XML_ATTR_MENU_SEQ = "menuseq";
	public static final String MENU_XML_ATTR_NAME = "name";
	public static final String MENU_XML_ATTR_PAGE_URL = "pageurl";
	public static final String MENU_XML_ATTR_PRNT_SEQ = "prntseq";
	public static final String MENU_XML_ATTR_CHILD_YN = "childyn";
	
	//카메라 사용 가능 단말 목록 xml 파일과 연동
	public static final String CAMERA_ENABLED_DEVICE_ATTR_MODEL = "model";
	/**
	 * XmlParsingManager matches these same words as literals, so a change here must be made there
	 * too.
	 */
	public static final String CAMERA_ENABLED_DEVICE_ATTR_VERSION = "version";
	public static final String CAMERA_ENABLED_DEVICE_ATTR_ENABLED = "enabled";
	
	public static final int SkipSegment = 1;
	
	// sqlite db name
	public static final String DATABASE_NAME = "AMSDB";
	public static final int DATABASE_VERSION = 1;
	
	//GCM project key
	public static final String GCM_PROJECT_KEY = "YOUR_GCM_PROJECT_KEY";
}
