/*
 * Small activity helpers: one writes a string resource into whichever title views the activity
 * has, the other searches a view tree for a content description.
 */
package com.jalvaren.help911.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvaren.help911.core.R;

public class UiUtils {

	// PORTABLE RULE: activity has a 'page_title' text view OR does not
	public static void setPageTitle(int stringId, Activity activity) {
		TextView pageTitle = (TextView) activity.findViewById(R.id.page_title);
		TextView mainTitle = (TextView) activity.findViewById(R.id.title);
		
		// Either view may be absent; each one that is present gets the same text.
		if (pageTitle != null) pageTitle.setText(stringId);
		if (mainTitle != null) mainTitle.setText(stringId);
	}
	
	/**
	 * Depth-first, checking a view before its children, and returns the first match or null; the
	 * root itself can match.
	 */
	public static View findViewByContentDesc(View root, String contentDesc) {
		CharSequence seq = root.getContentDescription();
		if (seq != null && seq.toString().equals(contentDesc)) {
			return root;
		}

		if (root instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) root;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View view = findViewByContentDesc(viewGroup.getChildAt(i),
						contentDesc);
				if (view != null)
					return view;
			}
		}

		return null;
	}

}
