package com.nortevia.xecurekeypad;

import android.app.Activity;

/**
 * @brief A class that loads keypad resources (for internal use only)<br>
 *        키패드 리소스를 Load 하는 클래스(내부 용도로만 쓰인다)
*/
public class XKKeypadResources
{
	
	private Activity mActivity = null;
	
	private int[] mNumberImageIDs = new int[10];
	
	private int[] mNumberQwertyImageIDs = new int[10];
	
	private int[] mLowerQwertyImageIDs = new int[26];
	private int[] mUpperQwertyImageIDs = new int[26];
	
	private int[] mSymbolImageIDs = new int[32];
	
	private int[] mClickedNumberImageIDs = new int[10];
	
	private int[] mClickedNumberQwertyImageIDs = new int[10];
	
	private int[] mClickedLowerQwertyImageIDs = new int[26];
	private int[] mClickedUpperQwertyImageIDs = new int[26];
	
	private int[] mClickedSymbolImageIDs = new int[32];
	
	private int mClickedSpaceImageID = 0;
	private int mClickedBlankImageID = 0;
	
	private int mBlankImageID = 0;
	private int mSpaceImageID = 0;
	
	private int mRefreshImageID = 0;
	private int mDeleteImageID = 0;
	private int mCloseImageID = 0;
	
	private int mShiftImageID = 0;
	private int mSymbolImageID = 0;
	
	/**
	 * @brief Constructor
	 * 
	 *  @param[in] aActivity Activity which created keypad
	 *             	   	  키패드를 생성시킨 Activity
	 */
	public XKKeypadResources(Activity aActivity)
	{
		mActivity = aActivity;
		initKeypadImageResources();
	}
	
	
	private void initKeypadImageResources()
	{
		String aPackageName = mActivity.getPackageName();
		String aResourceName;
		
		for(int aNumberImageCount = 0; aNumberImageCount < mNumberImageIDs.length; aNumberImageCount++)
		{
			/****************** 일반 Number ******************/
			aResourceName = "number_" + aNumberImageCount;
			mNumberImageIDs[aNumberImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			/*************************************************/
			
			/******************* Qwerty Number *******************/
			aResourceName = "qwerty_n_" + aNumberImageCount;
			mNumberQwertyImageIDs[aNumberImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			
			aResourceName = "qwerty_c_n_" + aNumberImageCount;
			mClickedNumberQwertyImageIDs[aNumberImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			
			// 일반 Number의 Click 이미지는 쿼티 Number Click 이미지를 한 칸 앞의 번호로 사용 (0 -> 마지막, n -> n-1)
			if(aNumberImageCount == 0)
				aResourceName = "qwerty_c_n_" + (mNumberImageIDs.length - 1);
			else
				aResourceName = "qwerty_c_n_" + (aNumberImageCount - 1);
			
			mClickedNumberImageIDs[aNumberImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			/*****************************************************/
		}
		
		for(int aQwertyImageCount = 0; aQwertyImageCount < mLowerQwertyImageIDs.length; aQwertyImageCount++)
		{
			/*************** Qwert Alphabet ****************/
			aResourceName = "qwerty_l_" + aQwertyImageCount;
			mLowerQwertyImageIDs[aQwertyImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			
			aResourceName = "qwerty_c_l_" + aQwertyImageCount;
			mClickedLowerQwertyImageIDs[aQwertyImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			
			aResourceName = "qwerty_u_" + aQwertyImageCount;
			mUpperQwertyImageIDs[aQwertyImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			
			aResourceName = "qwerty_c_u_" + aQwertyImageCount;
			mClickedUpperQwertyImageIDs[aQwertyImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			/***********************************************/
		}
		
		for(int aSymbolImageCount = 0; aSymbolImageCount < mSymbolImageIDs.length; aSymbolImageCount++)
		{
			/************************** Qwerty Symbol ***************************/
			aResourceName = "qwerty_s_" + aSymbolImageCount;
			mSymbolImageIDs[aSymbolImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			
			aResourceName = "qwerty_c_s_" + aSymbolImageCount;
			mClickedSymbolImageIDs[aSymbolImageCount] = mActivity.getResources().getIdentifier(aResourceName, "drawable", aPackageName);
			/********************************************************************/
		}
		
		mClickedSpaceImageID = mActivity.getResources().getIdentifier("qwerty_c_space", "drawable", aPackageName);
		mClickedBlankImageID = mActivity.getResources().getIdentifier("qwerty_c_blank", "drawable", aPackageName);
		
		mBlankImageID = mActivity.getResources().getIdentifier("qwerty_blank", "drawable", aPackageName);
		mSpaceImageID = mActivity.getResources().getIdentifier("qwerty_space", "drawable", aPackageName);
		
		mRefreshImageID = mActivity.getResources().getIdentifier("qwerty_refresh", "drawable", aPackageName);
		mDeleteImageID = mActivity.getResources().getIdentifier("qwerty_delete", "drawable", aPackageName);
		mCloseImageID = mActivity.getResources().getIdentifier("qwerty_ok", "drawable", aPackageName);
		
		mShiftImageID = mActivity.getResources().getIdentifier("qwerty_shift", "drawable", aPackageName);
		mSymbolImageID = mActivity.getResources().getIdentifier("qwerty_symbol", "drawable", aPackageName);
	}

	/**
	 * @brief returns a copy of the original array
			  원본 배열의 복사본 반환
	 * 
	 * @param[in] aSourceArray Source array (Integer array)
	 *            복사할 원본 배열(Integer Array)
	 * @return copy an original array and return
	 *         원본 배열을 복사한 배열
	 */
	public int[] getCopyArray(int[] aSourceArray)
	{
		int aLength = aSourceArray.length;
		int[] aCopyArray = new int[aLength];
		
		for(int i = 0; i < aLength; i++)
			aCopyArray[i] = aSourceArray[i];
		
		return aCopyArray;
	}

	/**
	 * @brief Return ImageID Array of the Default Keypad
		  기본 키패드의 ImageID 배열 반환
		  
	 * @return Integer Array of the Default numeric keypad ImageID information
 	           기본 숫자 키패드 ImageID 정보 Integer 배열
	 */
	public int[] getNumberImageIDs()
	{
		return getCopyArray(mNumberImageIDs);
	}

	/**
	 * @brief Number key ImageID along with Qwerty keypad array retrieval
		  쿼티 키패드 Number키 ImageID 함께 배열 반환
		  
	 * @return Integer Array of the Number key ImageID information along with the qwerty keypad
	           쿼티 키패드 Number키 ImageID 정보 Integer 배열
		      
	 */
	public int[] getNumberQwertyImageIDs()
	{
		return getCopyArray(mNumberQwertyImageIDs);
	}

	/**
	 * @brief Return ImageID array Alphabet (small lettering)
		  소문자 알파벳 ImageID 배열 반환
		  
	 * @return Integer array with ImageID letter information (small lettering)
	 *         소문자 키패드 ImageID 정보 Integer 배열
	 */
	public int[] getLowerQwertyImageIDs()
	{
		return getCopyArray(mLowerQwertyImageIDs);
	}

	/**
	 * @brief Return ImageID array of Alphabet (upper)
		  대문자 알파벳 ImageID 배열 반환
		  
	 * @return Integer array with ImageID letter information (large uppercase)
	 *         쿼티 대문자 키패드 ImageID 정보 Integer 배열
	 */
	public int[] getUpperQwertyImageIDs()
	{
		return getCopyArray(mUpperQwertyImageIDs);
	}

	/**
	 * @brief Return ImageID numbers (Symbol) array
		  특수문자 ImageID 배열 반환
		  
	 * @return The Symbol keypad ImageID information Integer Array
	 *         Symbol 키패드 ImageID 정보 Integer 배열
	 */
	public int[] getSymbolImageIDs()
	{
		return getCopyArray(mSymbolImageIDs);
	}

	/**
	 * @brief Called when the button click X number pad image (default) is displayed retuns ImageID array
		  기본 숫자 키패드의 Click시 이미지 ImageID배열 반환
		  
	 * @return Integer array with Clicked Image ImageID description the Default numeric keypad
	 */
	public int[] getClickedNumberImageIDs()
	{
		return getCopyArray(mClickedNumberImageIDs);
	}

	/**
	 * @brief Called when the button click X number pad image is displayed returns ImageID array
		  쿼티 숫자 키패드의 Click시 이미지 ImageID배열 반환
		  
	 * @return Integer array with Clicked Image ImageID description of the numeric keypad
	 */
	public int[] getClickedNumberQwertyImageIDs()
	{
		return getCopyArray(mClickedNumberQwertyImageIDs);
	}

	/**
	 * @brief Called when the button click X return alphabet (small xoxo) the image ImageID array
		  쿼티 알파벳(소문자) 키패드의 Click 시 이미지 ImageID 배열 반환
		  
	 * @return Integer array with Clicked Image ImageID letter information (small) keypad
	 *         알파벳(소문자) 키패드 Clicked Image ImageID 정보 Integer 배열
	 */
	public int[] getClickedLowerQwertyImageIDs()
	{
		return getCopyArray(mClickedLowerQwertyImageIDs);
	}

	/**
	 * @brief Returns ImageID array when alphabet (xo) inspect button is clicked
		  알파벳(대문자) 키패드의 Click 시 이미지 ImageID 배열 반환
		  
	 * @return Integer array with Clicked Image ImageID letter information (large uppercase) keypad
	 */
	public int[] getClickedUpperQwertyImageIDs()
	{
		return getCopyArray(mClickedUpperQwertyImageIDs);
	}

	/**
	 * @brief Returns ImageID array when the symbol (Symbol) clicking button
		  특수문자 키패드의 Click 시 이미지 ImageID 배열 반환
		  
	 * @return Integer array with Clicked Image ImageID help (Symbol) Keypad
	 */
	public int[] getClickedSymbolImageIDs()
	{
		return getCopyArray(mClickedSymbolImageIDs);
	}


	/**
	 * @brief Called when space bar click space keypad image retuns Image ImageID
		  쿼티 키패드 Space키의 Click시 이미지 ImageID반환
		  
	 * @return The Image ImageID information of Qwerty keypad Space key when it is clicked
	 */
	public int getClickedSpaceImageID()
	{
		return mClickedSpaceImageID;
	}

	/**
	 * @brief Returns Qwerty keypad ImageID button clicked leaving Blank
		  쿼티 키패드의 Blank를 남기고 버튼이 Click된 상태일 때의 ImageID반환
		  
	 * @return ImageID info when qwerty keypad leaving Blank and clicked the button
	 */
	public int getClickedBlankImageID()
	{
		return mClickedBlankImageID;
	}

	/**
	 * @brief Returns Qwerty keypad Blank button Busy Image ImageID
		  쿼티 키패드의 Blank버튼 Busy Image ImageID반환
		  
	 * @return Qwerty keypad ImageID info
	 */
	public int getBlankImageID()
	{
		return mBlankImageID;
	}

	/**
	 * @brief Returns Qwerty keypad Space Busy Image buttons ImageID
		  쿼티 키패드의 Space버튼 Busy Image ImageID반환
		  
	 * @return Qwerty keypad ImageID info
	 */
	public int getSpaceImageID()
	{
		return mSpaceImageID;
	}

	/**
	 * @brief Returns the Qwerty keypad Refresh Busy button Image ImageID
		  쿼티 키패드의 Refresh버튼 Busy Image ImageID반환
		  
	 * @return Qwerty keypad ImageID info
	 */
	public int getRefreshImageID()
	{
		return mRefreshImageID;
	}


	/**
	 * @brief Returns the Qwerty keypad Delete Busy button Image ImageID
		  쿼티 키패드의 Delete버튼 Busy Image ImageID반환
		  
	 * @return Qwerty keypad ImageID info
	 */
	public int getDeleteImageID()
	{
		return mDeleteImageID;
	}

	/**
	 * @brief Returns busy image Qwerty keypad 'Finish' button (confirm button)
		  쿼티 키패드의 'Finish' 버튼(확인버튼)의 Busy Image ImageID반환
		  
	 * @return ImageID info
	 */
	public int getCloseImageID()
	{
		return mCloseImageID;
	}

	/**
	 * @brief Returns the Qwerty keypad Busy button Shift Image ImageID
		  쿼티 키패드의 Shift버튼 Busy Image ImageID반환
		  
	 * @return Qwerty keypad ImageID info
	 */
	public int getShiftImageID()
	{
		return mShiftImageID;
	}

	/**
	 * @brief Returns the Qwerty keypad Busy button Symbol Image ImageID
		  쿼티 키패드의 Symbol버튼 Busy Image ImageID반환
		  
	 * @return Qwerty keypad ImageID info
	 */
	public int getSymbolImageID()
	{
		return mSymbolImageID;
	}
}
