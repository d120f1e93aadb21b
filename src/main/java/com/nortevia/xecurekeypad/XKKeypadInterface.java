package com.nortevia.xecurekeypad;

import java.security.SecureRandom;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * @brief Interface class for XKCoreWrapper.<br>
		  Making, getting key index, processing Click Event Keypad
		  키패드 인덱스 생성, 추출 및 키패드 버튼 클릭 이벤트 처리
 */
public class XKKeypadInterface {
	
	private XKCoreWrapper mXKCoreWrapper = null;
	private XKEditText mXKEditText = null;
	private Random mRandom = null;
	
	/**
	 * @brief Constructor<br>
			  
	 * @param[in] aXKEditText The instance of XKEditText created from the container application layer.
	 *            컨테이너 App에서 생성한 XKEditText(EditText) 객체
	 * @param[in] aXKCoreWrapper The instance of XKCoreWrapper created from the container application layer.
	 *            컨테이너 App에서 생성한 XKCoreWrapper 객체
	 */
	public XKKeypadInterface(XKEditText aXKEditText, XKCoreWrapper aXKCoreWrapper)
	{
		mXKEditText = aXKEditText;
		mXKCoreWrapper = aXKCoreWrapper;
	}
	
	/**
	 * @brief init java.util.Random class
		  java.util.Random 클래스 초기화
	 */
	public void initRandom()
	{
		mRandom = new SecureRandom();
	}
	
	/**
	 * @brief return random number for shuffle of keys
		  키값 셔플링을 위한 난수 생성
	 * 
	 * @param[in] aStartNumber Starting random number to generate
	 *            생성할 난수의 시작 수
	 * @param[in] aEndNumber Ending random number to generate
	 *            생성할 난수의 마지막 수
	 * @return return int random number (Start ~aEndNumber hereto)
	 *         난수 생성값 (Start ~ aEndNumber범위의 값)
	 */
	public int getRandom(int aStartNumber, int aEndNumber)
	{
		return mRandom.nextInt((aEndNumber - aStartNumber) + 1) + aStartNumber;
	}
	
	/**
	 * @brief get key indexs from XKCrypto community
		  키 인덱스를 XKCrypto(컨테이너와 독립적인 영역)으로부터 받아옴
	 * 
	 * @param[out] aIndexArray Integer array for receiving key index
	 *            키 인덱스를 전달받을 Integer 배열
	 * @param[in] aIndexArrayLength Length of Integer array
	 *            Integer 배열의 길이
	 * @return 성공시 0을, 실패시 -1을 반환
	 */
	public int getIndex(int[] aIndexArray, int aIndexArrayLength)
	{
		int aResult = 0;
		String aIndex = mXKCoreWrapper.getIndex();
		
		try
		{
			StringTokenizer aIndexTokenizer = new StringTokenizer(aIndex, ",");
			
			for(int aIndexCount = 0; aIndexCount < aIndexArrayLength; aIndexCount++)
				aIndexArray[aIndexCount] = Integer.parseInt(aIndexTokenizer.nextToken());
		}
		catch(NullPointerException aNullPointerException)
		{
			aResult = -1;
		}
		catch(NoSuchElementException aNoSuchElementException)
		{
			aResult = -1;
		}
		
		return aResult;
	}
	
	/**
	 * @brief make(Create) key indexs and save them in the XKCrypto community (Android Core)
		  키 인덱스를 생성해서 XKCrypto(컨테이너와 독립적인 영역)에 저장
		  
	 * @param[out] aIndexArray Integer array for receiving key index
	 *            키 인덱스를 전달받을 Integer array
	 * @param[in] aIndexArrayLength Length of Integer array
	 *            Integer Array의 길이
	 * @param[in] aKeypadType The keypad type
	 *            키패드 타입
	 * @return 성공시 0을, 실패시 -1을 반환
	 */
	public int makeIndex(int[] aIndexArray, int aIndexArrayLength, int aKeypadType)
	{
		int aResult = 0;
		mXKCoreWrapper.clearIndex();
		
		String aIndex = mXKCoreWrapper.makeIndex(aKeypadType);
		
		try
		{
			StringTokenizer aIndexTokenizer = new StringTokenizer(aIndex, ",");
			
			for(int aIndexCount = 0; aIndexCount < aIndexArrayLength; aIndexCount++)
				aIndexArray[aIndexCount] = Integer.parseInt(aIndexTokenizer.nextToken());
		}
		catch(NullPointerException aNullPointerException)
		{
			aResult = -1;
		}
		catch(NoSuchElementException aNoSuchElementException)
		{
			aResult = -1;
		}
		
		return aResult;
	}
	
	/**
	 * @brief get key indexs from XKCrypto community
		  키 인덱스를 XKCrypto(컨테이너와 독립적인 영역)으로부터 받아옴
	 * 
	 * @param[out] aIndexArray Integer array for receiving key index
	 *            키 인덱스를 전달받을 Integer 배열
	 * @param[in] aIndexArrayLength Length of Integer array
	 *             Integer 배열의 길이
	 * @return 성공시 0을, 실패시 -1을 반환
	 */
	public int getIndexE2E(int[] aIndexArray, int aIndexArrayLength)
	{
		int aResult = 0;
		String aIndex = mXKCoreWrapper.getIndexE2E();
		
		try
		{
			StringTokenizer aIndexTokenizer = new StringTokenizer(aIndex, ",");
			
			for(int aIndexCount = 0; aIndexCount < aIndexArrayLength; aIndexCount++)
				aIndexArray[aIndexCount] = Integer.parseInt(aIndexTokenizer.nextToken());
		}
		catch(NullPointerException aNullPointerException)
		{
			aResult = -1;
		}
		catch(NoSuchElementException aNoSuchElementException)
		{
			aResult = -1;
		}
		
		return aResult;
	}
	
	/**
	 * @brief make(Create) key indexs and save them in the XKCrypto community (Android Core)
	 * 	      키 인덱스를 생성해서 XKCrypto(컨테이너와 독립적인 영역)에 저장
	 *  
	 * @param[out] aIndexArray Integer array for receiving key index
	 *            키 인덱스를 전달받을 Integer array
	 * @param[in] aIndexArrayLength Length of Integer array
	 *            Integer Array의 길이
	 * @param[in] aKeypadType The keypad type
	 *            키패드 타입
	 * @param[in] aURL t-URL(e2e) server address
	 *            t-URL(e2e) 서버 주소
	 * @return 성공시 0을, 실패시 -1을 반환
	 */
	public int makeIndexE2E(int[] aIndexArray, int aIndexArrayLength, int aKeypadType, String aURL)
	{
		int aResult = 0;
		mXKCoreWrapper.clearIndex();
		
		String aIndex = mXKCoreWrapper.makeIndexE2E(aKeypadType, aURL);
		
		try
		{
			StringTokenizer aIndexTokenizer = new StringTokenizer(aIndex, ",");
			
			for(int aIndexCount = 0; aIndexCount < aIndexArrayLength; aIndexCount++)
				aIndexArray[aIndexCount] = Integer.parseInt(aIndexTokenizer.nextToken());
		}
		catch(NullPointerException aNullPointerException)
		{
			aResult = -1;
		}
		catch(NoSuchElementException aNoSuchElementException)
		{
			aResult = -1;
		}
		
		return aResult;
	}
	
	/**
	 * @brief Save an index value of the clicked button in android command buffer (will be stored in XKCrypto community)<br>
		  The number of indexes stored are displayed in EditText attached to the keypad at the same time
		  클릭된 버튼의 내부 인덱스값을 Android Command 버퍼(XKCrypto 영역에 저장됨) 저장<br>
		  저장된 index 수만큼 마스킹('*')을 EditText에 연동해서 표시

	 * @param[in] aXKKey The key which has been clicked
	 *            클릭된 키
	 * @return the index number stored
	 *         저장된 인덱스 숫자
	 */
	public int getIndexData(XKKey aXKKey)
	{
		String aIndex = String.valueOf(aXKKey.getIndex());
		
		mXKCoreWrapper.putIndex(aIndex);
		setParentEditText();
		
		return aXKKey.getIndex();
	}
	
	/**
	 * @brief A process to delete the stored index data in Android command buffer (XKCrypto domain) when the keypad's delete button had been clicked
	 * 	  삭제 버튼이 눌러졌을 때 저장된 index(Android Command Buffer : XKCrypto)를 삭제
	 */
	public void deleteIndex()
	{
		mXKCoreWrapper.deleteIndex();
		setParentEditText();
	}
	
	/**
	 * @brief Delete all the stored indexes in Android command buffer (domain XKCrypto)
	 *        저장된 index(Android Command Buffer : XKCrypto)를 모두 삭제
	 */
	public void clearIndex()
	{
		mXKCoreWrapper.clearIndex();
		setParentEditText();
	}
	
	/**
	 * @brief Change to display text (masking) in EditText which is attached to keypad
		  키패드에 붙여져 있는 EditText에 마스킹(*) 처리된 텍스트로 변경
	 */
	public void setParentEditText()
	{
		int aIndexCount = mXKCoreWrapper.getIndexCount();
		String aText = "";
		
		if(aIndexCount == 0)
			aText = "";
		else
			aText = String.format("%" + aIndexCount + "s", "").replace(' ', '*');
		
		mXKEditText.setText(aText);
		mXKEditText.setSelection(aIndexCount);
		
	}
	
}
