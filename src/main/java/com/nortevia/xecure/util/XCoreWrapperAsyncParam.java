/*
 * Packs a reflected method, its receiver and a copy of the argument array so the call can be made
 * later. invoke allows non-public methods through setAccessible and returns the method's result.
 */
package com.nortevia.xecure.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class XCoreWrapperAsyncParam {
	private Method mMethod;
	private Object mReciever;
	private Object[] mParams;

	public XCoreWrapperAsyncParam(Method aMethod, Object aReciever, Object... aParams ) {
		mMethod = aMethod;
		mReciever = aReciever;
		int aArrayLength = aParams.length;
		mParams = new Object[aArrayLength];
		for( int aIndexCount = 0 ; aIndexCount < aArrayLength ; aIndexCount++ ) {

			mParams[aIndexCount] = aParams[aIndexCount];

		}
	}

	public Object invoke() throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		mMethod.setAccessible(true);

		return mMethod.invoke(mReciever, mParams);

	}
}
