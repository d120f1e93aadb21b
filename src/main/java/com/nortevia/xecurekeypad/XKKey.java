package com.nortevia.xecurekeypad;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;

/**
 * @file   XKKey.java
 * @brief  키패드 View를 생성하기 위한 클래스
 */
public class XKKey extends Keyboard.Key {
	private int mIndex = 0;					// 키패드를 클릭했을 때 생성된 인덱스
	private int mIndexShiftOff = 0;			// 키패드를 클릭했을 때 생성된 인덱스
	private int mIndexSymbol = 0;			// 키패드를 클릭했을 때 생성된 인덱스
	private boolean mShiftMode = false;		// 쉬프트 모드 선택에 따른 인덱스 변경
	private boolean mSymbolMode = false;	// 심볼 모드 선택에 따른 인덱스 변경
	private Drawable mClickedIcon = null;			// 키패드를 클릭할 때 사용할 이미지

	/**
	 * 생성자
	 * @param res    Resource
	 * @param parent Row
	 * @param x      좌표X
	 * @param y      좌표Y
	 * @param parser XmlResourceParser
	 */
	public XKKey(Resources res, Keyboard.Row parent, int x, int y, XmlResourceParser parser) {
		super(res, parent, x, y, parser);
		
		initKey();      // 멤버변수 초기화(인덱스)
	}
	
	/**
	 * 멤버변수 초기화
	 * @return none
	 */
	public void initKey() {
		// -1 marks a key that has not been given an index yet, for every mode.
		mIndex = -1;
		mIndexShiftOff = -1;
		mIndexSymbol = -1;
	}

	/**
	 * 현재 모드에 맞는 인덱스 반환
	 * @return 인덱스
	 */
	public int getIndex() {
		int aReturnIndex = 0;
		
		// Symbol mode takes precedence over shift mode. When both are off, the plain index is
		// returned.
		if (mSymbolMode) {
			aReturnIndex = mIndexSymbol;
		} else if (mShiftMode) {
			aReturnIndex = mIndexShiftOff;
		} else {
			aReturnIndex = mIndex;
		}

		return aReturnIndex;
	}
	
	/**
	 * 키패드 클릭시 발급된 인덱스 설정
	 * @return none
	 */
	public void setIndex(int index) {
		// Sets only the plain index. The shift and symbol indexes keep their earlier values, or -1
		// if never set.
		mIndex = index;
	}
	
	/**
	 * 키패드 클릭시 발급된 인덱스 설정
	 * 쉬프트 모드, 심볼 모드일때 사용하는 인덱스 설정
	 * @return none
	 */
	public void setIndex(int index, int indexShiftOff, int indexSymbol) {
		// All three indexes are replaced together. Pass -1 for any mode the key has no index in.
		mIndex = index;
		mIndexShiftOff = indexShiftOff;
		mIndexSymbol = indexSymbol;
	}

	/**
	 * 쉬프트 모드설정
	 * @return none
	 */
	public void setShiftMode(boolean shiftMode) {
		mShiftMode = shiftMode;
	}

	/**
	 * 심볼 모드설정
	 * @return none
	 */
	public void setSymbolMode(boolean symbolMode) {
		mSymbolMode = symbolMode;
	}
	
	/**
	 * 키패드 클릭시 사용할 이미지 반환
	 * @return mClickedIcon
	 */
	public Drawable getClickedIcon() {
		return mClickedIcon;
	}
	
	/**
	 * 키패드 클릭시 사용할 이미지 설정
	 * @return none
	 */
	public void setClickedIcon(Drawable drawable) {

		mClickedIcon = drawable;
	}
}
