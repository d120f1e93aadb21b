package com.nortevia.xecure.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortevia.XSXKXCS_Sample.R;

/**
 * The title band of the SDK screens (layout xtop_view): icon, subject, description and the
 * top-right button the screens look up by id.
 */
public class XTopView extends LinearLayout {
	public XTopView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
		LayoutInflater.from(pContext).inflate(R.layout.xtop_view, this, true);
		if (pContext instanceof Activity)
			setSubject(String.valueOf(((Activity) pContext).getTitle()));
	}

	public void setSubject(String pSubject) {
		((TextView) findViewById(R.id.top_subject_text)).setText(pSubject);
	}

	public void setDescription(String pDescription) {
		((TextView) findViewById(R.id.top_desc_text)).setText(pDescription);
	}
}
