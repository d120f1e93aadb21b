/*
 * Wraps an Android PopupWindow with a content view and an optional background for subclasses to
 * configure. Callers set the content view first and then call show. show runs the onPrepare hook
 * and applies the background, size and touch settings, but it does not place the popup on screen
 * itself.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupWindows
{

	protected PopupWindow			popupWindow;
	protected Context				context;
	protected View					contentView;
	protected WindowManager			windowManager;
	protected Drawable				backgroundDrawable	= null;

	public PopupWindows( Context context )
	{

		this.context = context;
		popupWindow = new PopupWindow( context );
		windowManager = ( WindowManager ) context.getSystemService( DeviceInfo.decode("") );

	}

	protected void show( int width )
	{
		// show requires a content view, which either setContentView overload can set.
		if( contentView == null )
			throw new IllegalStateException( StringDecoderB.decode("") );

		onPrepare();

		// When no background was chosen, an empty BitmapDrawable is used, so the popup still has a
		// background drawable.
		if( backgroundDrawable == null )
		{
			popupWindow.setBackgroundDrawable( new BitmapDrawable() );
		}
		else
		{
			popupWindow.setBackgroundDrawable( backgroundDrawable );
		}

		// A width of zero or less means the popup wraps its content.
		if( width > 0 )
		{
			popupWindow.setWidth( width );
		}
		else
		{
			popupWindow.setWidth( WindowManager.LayoutParams.WRAP_CONTENT );
		}

		popupWindow.setHeight( WindowManager.LayoutParams.WRAP_CONTENT );

		// 메뉴를 빠져나가는 처리

		popupWindow.setTouchable( true );
		// Touchable, focusable and outside-touchable together let a touch outside the popup
		// dismiss it.
		popupWindow.setFocusable( true );
		popupWindow.setOutsideTouchable( true );

		popupWindow.setContentView( contentView );

	}

	public void setOnDismissListener( PopupWindow.OnDismissListener listener )
	{
		popupWindow.setOnDismissListener( listener );
	}

	/**
	 * These are empty hooks for subclasses. show calls onPrepare just before applying its
	 * settings, and nothing in this class calls onInit.
	 */
	protected void onInit()
	{

	}

	protected void onPrepare()
	{

	}

	public void dismiss()
	{
		popupWindow.dismiss();
	}

	public void setContentView( int layoutId )
	{
		// The layout is inflated with no parent, so the layout parameters of its root are not
		// applied.
		LayoutInflater inflator = ( LayoutInflater ) context.getSystemService( DeviceInfo.decode(""));
		setContentView( inflator.inflate( layoutId, null ) );
	}

	public void setContentView( View view )
	{
		contentView = view;
		popupWindow.setContentView( contentView );
	}

	public void setBackgroundDrawable( Drawable background )
	{
		this.backgroundDrawable = background;
	}

}
