package kr.co.mellevan.mobileams.common;

import android.content.Context;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import kr.co.mellevan.mobileams.R;
import kr.co.mellevan.mobileams.entity.CameraEnabledDeviceItemInfo;
import kr.co.mellevan.mobileams.entity.CommMessageItemInfo;
import kr.co.mellevan.mobileams.entity.MenuItemInfo;
import kr.co.mellevan.mobileams.menu.MainMenuManager;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * 메뉴, 공통 메시지, 버전 정보, 카메라 사용 가능 단말 목록 xml을 파싱하는 클래스
 *
 */
public class XmlParsingManager {
	//파라미터에 따른  분기 처리
	public static final int PARSING_CONFIG_APP_VERSION_INFO = 1000;
	public static final int PARSING_CONFIG_MAIN_MENU = 1001;
	public static final int PARSING_CONFIG_COMM_MESSAGE = 1002;
	public static final int PARSING_CONFIG_CAMERA_ENABLED_DEVICE = 1003;
	
	private Context mContext;
	private CommMessageManager mCommMessageManager = null;
	private MainMenuManager mMainMenuManager = null;
	private CameraEnabledDeviceManager mCameraEnabledDeviceManager = null;
	private CustomInterface.OnParsingCallbackListener mOnParsingCallbackListener;
	private Element mElement = null;
	private String mParsingConfig;	//파라미터별 분기 처리를 위한 변수
	private String mServerVersionCode;	//서버에서 받은 최신 버전 버전 코드
	private String mServerVersionName;	//서버에서 받은 최신 버 버전 명
	private boolean mIsAppUpdate = true;		//APK 업데이트 여부
	
	/**
	 * All three managers are singletons, so each set method below replaces data that every other
	 * class reads.
	 */
	public XmlParsingManager(Context context) {
		mContext = context;
		mCommMessageManager = CommMessageManager.getInstance();
		mMainMenuManager = MainMenuManager.getInstance();
		mCameraEnabledDeviceManager = CameraEnabledDeviceManager.getInstance();
	}

	//xml파일의 공통 메세지 코드와 메세지 정의
	public void setMessageList(Element uifieldelements) {
		// A null element, or one with no item elements, leaves the previous message list in place.
		if(uifieldelements != null) {
			NodeList nodelist = uifieldelements.getElementsByTagName("item");
			//order 엘리먼트에 item 엘리먼트가 있다면
			if(nodelist.getLength() > 0) {
				ArrayList<CommMessageItemInfo> commMessages = new ArrayList<CommMessageItemInfo>();

				for(int i = 0; i < nodelist.getLength(); i++) {
					//xml파일 공통 메세지 코드와 메세지 저장할 Object 생성
					CommMessageItemInfo commMessageInfoItem = new CommMessageItemInfo();

					// attribute로 구성된 아이템 요소를 가져옴(item)
					Node itemNode = nodelist.item(i);

					// item 아래에 있는 속성 요소들을 가져옴
					NamedNodeMap attrs = itemNode.getAttributes();
					int attrsSize = attrs.getLength();

					// 메시지 값은 코드에 앞서 가져온다
					commMessageInfoItem.setMessage(itemNode.getTextContent()); 

					// item의 속성(attr) 요소들을 가져옴
					for(int j = 0; j < attrsSize; j++) {
						Node attrNode = attrs.item(j);
						String attrName = attrNode.getNodeName(); // 속성명

						// CommMessageItemInfo 객체에 값 설정
						if (attrName.equals(GlobalContents.COMM_MESSAGE_XML_ATTR_CODE))
							commMessageInfoItem.setMessageCode(attrNode.getNodeValue());
					}
					// An item without a messagecode attribute is still added, so the list holds
					// one entry per item.
					commMessages.add(commMessageInfoItem);
				}
				
				mCommMessageManager.setCommMessageList(commMessages);
			}
		}
	}
	
	//android application version 정보 파싱
	public void setAppVersion(Element uifieldelements) {
		// For each item, the value is taken from the attribute directly after name in the
		// attribute map. name must therefore not be the last attribute.
		if(uifieldelements != null) {
			NodeList nodelist = uifieldelements.getElementsByTagName("item");
			//order 엘리먼트에 item 엘리먼트가 있다면
			if(nodelist.getLength() > 0) {
				for(int i = 0; i < nodelist.getLength(); i++) {
					// attribute로 구성된 아이템 요소를 가져옴(item)
					Node itemNode = nodelist.item(i);

					// item 아래에 있는 속성 요소들을 가져옴
					NamedNodeMap attrs = itemNode.getAttributes();
					int attrsSize = attrs.getLength();

					// item의 속성(attr) 요소들을 가져옴
					for(int j = 0; j < attrsSize; j++) {
						Node attrNode = attrs.item(j);
						String attrName = attrNode.getNodeName(); // 속성명

						// name 속성 다음 속성의 값을 버전 정보로 설정
						if (attrName.equals("name")) {
							if(attrNode.getNodeValue().equals("versionCode")) {
								mServerVersionCode = attrs.item(j + 1).getNodeValue();
							} else if(attrNode.getNodeValue().equals("versionName")) {
								mServerVersionName = attrs.item(j + 1).getNodeValue();
							} else if(attrNode.getNodeValue().equals("updateYn")) {
								String updateYn = attrs.item(j + 1).getNodeValue();
								// The comparison ignores case, so "y" and "Y" both mean update. If
								// no updateYn item exists, the default true stays.
								mIsAppUpdate = updateYn.toUpperCase(Locale.getDefault()).equals("Y");
							} else {
								// An unknown name value keeps scanning this item's attributes. A
								// known one ends the scan through the break below.
								continue;
							}
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Unlike the other set methods, this always replaces the menu, even with empty lists when
	 * there are no items.
	 */
	public void setMainMenuList(Element uifieldelements) {
		if(uifieldelements != null) {
			NodeList nodelist = uifieldelements.getElementsByTagName("item");
			ArrayList<MenuItemInfo> parsingMenuItemInfos = new ArrayList<MenuItemInfo>();
			ArrayList<MenuItemInfo> groupMenuItemInfos = new ArrayList<MenuItemInfo>();
			ArrayList<ArrayList<MenuItemInfo>> childMenuItemInfos = new ArrayList<ArrayList<MenuItemInfo>>();
			ArrayList<MenuItemInfo> tempChildItemInfos = new ArrayList<MenuItemInfo>();
			
			for(int i = 0; i < nodelist.getLength(); i++) {
				// attribute로 구성된 아이템 요소를 가져옴(item)
				Node itemNode = nodelist.item(i);
				String attrName;
				String attrValue;

				// item 아래에 있는 속성 요소들을 가져옴
				NamedNodeMap attrs = itemNode.getAttributes();
				int attrsSize = attrs.getLength();
				MenuItemInfo itemInfo = new MenuItemInfo();

				// item의 속성(attr) 요소들을 가져옴
				for(int j = 0; j < attrsSize; j++) {
					Node attrNode = attrs.item(j);
					attrName = attrNode.getNodeName(); // 속성명
					// MenuItemInfo 객체에 값 설정
					if (attrName.equals(GlobalContents.MENU_XML_ATTR_DEPTH)) {
						attrValue = attrNode.getNodeValue();
						itemInfo.setDepth(attrValue);
					} else if (attrName.equals(GlobalContents.MENU_XML_ATTR_ICON_URL)) {
						attrValue = attrNode.getNodeValue();
						itemInfo.setIconUrl(attrValue);
					} else if (attrName.equals(GlobalContents.MENU_XML_ATTR_MENU_SEQ)) {
						attrValue = attrNode.getNodeValue();
						itemInfo.setSeq(attrValue);
					} else if (attrName.equals(GlobalContents.MENU_XML_ATTR_NAME)) {
						attrValue = attrNode.getNodeValue();
						itemInfo.setName(attrValue);
					} else if (attrName.equals(GlobalContents.MENU_XML_ATTR_PAGE_URL)) {
						attrValue = attrNode.getNodeValue();
						itemInfo.setUrl(attrValue);
					} else if (attrName.equals(GlobalContents.MENU_XML_ATTR_PRNT_SEQ)) {
						attrValue = attrNode.getNodeValue();
						itemInfo.setPrntSeq(attrValue);
					} else if(attrName.equals(GlobalContents.MENU_XML_ATTR_CHILD_YN)) {
						attrValue = attrNode.getNodeValue();
						itemInfo.setChildYn(attrValue);
					}
				}
				itemInfo.setIsSelected(false);
				parsingMenuItemInfos.add(itemInfo);

				// Index i is valid because exactly one item is added per iteration. Depth "0"
				// makes a group and "1" makes a child, and any other depth appears in neither
				// list. Each item is expected to carry a depth.
				if (parsingMenuItemInfos.get(i).getDepth().equals("0")) {
					groupMenuItemInfos.add(parsingMenuItemInfos.get(i));
				} else if (parsingMenuItemInfos.get(i).getDepth().equals("1")) {
					tempChildItemInfos.add(parsingMenuItemInfos.get(i));
				}
			}

			// Builds one child list per group, in group order, so childMenuItemInfos.get(n)
			// belongs to groupMenuItemInfos.get(n). Example: groups with seq 10 and 20 plus
			// children with prntseq 10, 10 and 30 give [[child1, child2], []]. The child under 30
			// is dropped.
			for (int i = 0; i < groupMenuItemInfos.size(); i++) {
				ArrayList<MenuItemInfo> tempItemInfos = new ArrayList<MenuItemInfo>();

				for (int j = 0; j < tempChildItemInfos.size(); j++) {
					if (groupMenuItemInfos.get(i).getSeq().equals(tempChildItemInfos.get(j).getPrntSeq())) {
						tempItemInfos.add(tempChildItemInfos.get(j));
					}
				}

				childMenuItemInfos.add(tempItemInfos);
			}
			
			mMainMenuManager.setGroupMenuItemInfos(groupMenuItemInfos);
			mMainMenuManager.setChildMenuItemInfos(childMenuItemInfos);
		}
	}
	
	/**
	 * Missing input or no items keeps the previous device list. Attribute names are matched as
	 * literals equal to the CAMERA_ENABLED_DEVICE_ATTR constants.
	 */
	public void setCameraEnabledDeviceList(Element uifieldelements) {
		if(uifieldelements != null) {
			NodeList nodelist = uifieldelements.getElementsByTagName("item");
			ArrayList<CameraEnabledDeviceItemInfo> deviceList;
			//order 엘리먼트에 item 엘리먼트가 있다면
			if(nodelist.getLength() > 0) {
				deviceList = new ArrayList<CameraEnabledDeviceItemInfo>();
				
				for(int i = 0; i < nodelist.getLength(); i++) {
					// attribute로 구성된 아이템 요소를 가져옴(item)
					Node itemNode = nodelist.item(i);

					// item 아래에 있는 속성 요소들을 가져옴
					NamedNodeMap attrs = itemNode.getAttributes();
					int attrsSize = attrs.getLength();
					CameraEnabledDeviceItemInfo deviceInfo = new CameraEnabledDeviceItemInfo();

					// item의 속성(attr) 요소들을 가져옴
					for(int j = 0; j < attrsSize; j++) {
						Node attrNode = attrs.item(j);
						String attrName = attrNode.getNodeName(); // 속성명

						// CameraEnabledDeviceItemInfo 객체에 값 설정
						if (attrName.equals("model")) {
							deviceInfo.setModel(attrNode.getNodeValue());
						} else if(attrName.equals("version")) {
							deviceInfo.setVersion(attrNode.getNodeValue());
						} else if(attrName.equals("enabled")) {
							deviceInfo.setEabled(attrNode.getNodeValue());
						}
					}
					
					deviceList.add(deviceInfo);
				}
				mCameraEnabledDeviceManager.setDeviceList(deviceList);
			}
		}
	}
	/********************  get method area ********************/
	public String getServerVersionCode() {
		return mServerVersionCode;
	}
	
	public String getServerVersionName() {
		return mServerVersionName;
	}	
	
	public boolean getIsAppUpdate() {
		return mIsAppUpdate;
	}
	
	/********************  listener area ********************/
	public void setOnParsingCallbackListener(CustomInterface.OnParsingCallbackListener l) {
		mOnParsingCallbackListener = l;
	}
	
	/********************  task area ********************/
	public CustomInterface.AsyncWorkTaskItem mXmlFileParsing = new CustomInterface.AsyncWorkTaskItem() {
		
		// The parsing listener must be set before the task runs, because both callbacks use it
		// without a null check.
		@Override
		public void onWorkingError(Exception e) {
			//xml 파일 파싱시 오류가 발생한 경우 호출되는 Interface method
			mOnParsingCallbackListener.onParsingError(e.toString());
		}
		
		// Passes the config back as an int, e.g. "1002" becomes PARSING_CONFIG_COMM_MESSAGE.
		@Override
		public void onComplate(boolean result) throws JSONException {
			//xml 파일 파싱이 끝난 경우 호출
			mOnParsingCallbackListener.onParsingComplateCallback(result, mElement, Integer.parseInt(mParsingConfig));
		}
		
		@Override
		public boolean doWorking(Object... params) throws ClientProtocolException, IOException, JSONException {
			boolean result = true;
			// Any object works whose toString gives the decimal code, e.g. Integer 1001 gives
			// "1001". Only the four PARSING_CONFIG values select a URL.
			mParsingConfig = params[0].toString();	//파싱 설정
			// Each request starts without a document, so a failed fetch is not reported with the
			// previous request's one.
			mElement = null;
			
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 외부 엔티티 참조 차단 (지원하지 않는 파서에서는 무시)
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException ignored) {
				}
				DocumentBuilder builder = factory.newDocumentBuilder();

				// URL 객체에 읽으려는 XML파일의 URL을 담는다.
				URL url = null;
				if(mParsingConfig.equals(Integer.toString(PARSING_CONFIG_APP_VERSION_INFO))) {
					url = new URL( mContext.getString(R.string.app_version_info_xml_file_url));
				} else if(mParsingConfig.equals(Integer.toString(PARSING_CONFIG_CAMERA_ENABLED_DEVICE))) {
					url = new URL( mContext.getString(R.string.camera_enabled_device_list_xml_file_url));
				} else if(mParsingConfig.equals(Integer.toString(PARSING_CONFIG_COMM_MESSAGE))) {
					url = new URL( mContext.getString(R.string.common_message_xml_file_url));
				} else if(mParsingConfig.equals(Integer.toString(PARSING_CONFIG_MAIN_MENU))) {
					url = new URL( mContext.getString(R.string.menu_xml_file_url));
				} 

				// ConnectException and parse failures show an error dialog that finishes the
				// activity and leave result to the check below. Other IOException types, such as
				// an unknown host, are thrown out of doWorking.
				Document document = builder.parse(new InputSource(url.openStream()));
				// Merges adjacent text nodes, so later reads see one text node per run of text.
				document.getDocumentElement().normalize();
				// 제일 상위 root 엘리먼트를 구함
				mElement = document.getDocumentElement();
			} catch(ConnectException | ParserConfigurationException | SAXException e) {
				
				//xml 파싱에 실패한 경우
				Utility.showAlertDialog(mContext, 
						mContext.getString(R.string.error), 
						"네트웍 연결상태가 좋지 않습니다. 잠시 후 다시 시도해주세요.", 
						mContext.getString(R.string.confirm), 
						"", 
						true, 
						false);
			}
			
			// The result depends only on whether a root element is set.
			if(mElement == null) result = false;
			
			return result;
		}
	};
}
