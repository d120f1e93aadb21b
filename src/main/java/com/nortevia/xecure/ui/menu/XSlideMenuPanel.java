/*
 * Lays out the buttons passed to setMenuItems in one row. toggle shows or hides the panel, while
 * hide and untoggle both hide it.
 */
package com.nortevia.xecure.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.nortevia.XSXKXCS_Sample.R;

import java.util.ArrayList;

/**
 * The panel of operation buttons the certificate lists open for the chosen row (layout
 * xslide_menu_panel). It starts hidden.
 */
public class XSlideMenuPanel extends LinearLayout {
	private LinearLayout mMenuLayout;

	public XSlideMenuPanel(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		LayoutInflater.from(pContext).inflate(R.layout.xslide_menu_panel, this, true);
		mMenuLayout = (LinearLayout) findViewById(R.id.menu_layout);
		setVisibility(View.GONE);
	}

	public void setMenuItems(ArrayList<ImageButton> pItems) {
		// Clearing first makes each call replace the earlier set of buttons.
		mMenuLayout.removeAllViews();
		// A width of 0 with weight 1 gives every button an equal share of the row, so four buttons
		// each get a quarter.
		for (ImageButton aButton : pItems)
			mMenuLayout.addView(aButton, new LinearLayout.LayoutParams(0,
					LayoutParams.WRAP_CONTENT, 1));
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public void toggle() {
		setVisibility(isHide() ? View.VISIBLE : View.GONE);
	}

	public void untoggle() {
		hide();
	}

	/**
	 * INVISIBLE also counts as hidden, so toggle then makes the panel visible.
	 */
	public boolean isHide() {
		return getVisibility() != View.VISIBLE;
	}
}
