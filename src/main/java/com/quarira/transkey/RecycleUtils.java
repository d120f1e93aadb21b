package com.quarira.transkey;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class RecycleUtils {
	private RecycleUtils() {
	}

	/**
	 * Recursively traverse all views to clear their background
	 * 
	 * @param view
	 *            the root view
	 */
	public static void recursiveRecycle(View view) {
		if (view == null)
		{
			return;
		}
		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			int size = vg.getChildCount();
			for (int i = 0; i < size; i++) {
				recursiveRecycle(vg.getChildAt(i));
			}
			if (!(view instanceof AdapterView)) {
				// NOTE: some adapterviews such as Spinner, Listview do not allow removing views
				vg.removeAllViews();
			}
		}

		if (view instanceof ImageView) {
			ImageView imageView = (ImageView) view;
			// also clear the image drawable, which removes the binding between the drawable and the view.
			imageView.setImageDrawable(null);

		}

	}
}
