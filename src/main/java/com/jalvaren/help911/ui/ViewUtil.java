/*
 * Helpers to search and change Android view trees. Searches go through traverseViews, which tests
 * each view with a Predicate before its children and hands matches to a ViewVisitor; a visitor
 * returning false stops the walk. findView uses this to keep only the first match, while findViews
 * collects all of them. visitViewAndChildren is a separate walk that ignores visitor results. The
 * remaining methods set text and visibility on single views or on views looked up by id.
 */
package com.jalvaren.help911.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvaren.help911.util.ObjectWrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("unchecked")
public class ViewUtil {
	
	/**
	 * Sets the given visibility on every visited view whose tag is among the constructor tags.
	 */
	public static class UpdateVisibilityByTagViewVisitor extends ViewVisitor.TagMatcherViewVisitor {
		private int visibility;
				
		public UpdateVisibilityByTagViewVisitor(int visibility, Object... tags) {
			super(tags);
			this.visibility = visibility;
		}

		@Override
		protected void doAction(View view) {
			view.setVisibility(visibility);
		}
		
	}
	
	/**
	 * Walks the view hierarchy below the parentView in a depth-first manner
	 * invoking the viewVisitor for each child view.
	 */
	public static void visitViewAndChildren(View parentView, ViewVisitor viewVisitor) {
		// A ViewGroup passed in is not visited itself, only its descendants, while a non-group
		// root is visited; the visitor's boolean result is ignored, so this walk cannot be stopped
		// early.
		if (parentView instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup)parentView;
			int childCount = viewGroup.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View view = viewGroup.getChildAt(i);
				viewVisitor.visit(view);				
				if (view instanceof ViewGroup) {
					visitViewAndChildren(view, viewVisitor);	
				}
			}
			
		}  else {
			viewVisitor.visit(parentView);
		}
	}
	
	public static <T extends View> T findViewById(int resId, View parentView){
		return (T) parentView.findViewById(resId);
	}
	
	public static <T extends View> T findViewById(int resId, Activity activity){
		return (T) activity.findViewById(resId);
	}

	public static <T extends View> T findViewByContentDesc(View root, final String contentDesc) {	
		return (T) findView(root, new Predicate() {			
			@Override
			public boolean match(View view) {
				CharSequence contentDescription = view.getContentDescription();
				return contentDescription != null && contentDescription.toString().equals(contentDesc);
			}
		});
	}
	
	public static <T extends View> T findViewByTag(View root, final Object tag) {
		return (T) findView(root, new Predicate() {
			
			@Override
			public boolean match(View view) {
				// Calls equals on the given tag, so tag must not be null; views without a tag
				// never match.
				return tag.equals(view.getTag());
			}
		});
	}
	
	public static <T extends View> List<T> findViewsByTag(View root, final Object tag) {
		return (List<T>) findViews(root, new Predicate() {
			
			@Override
			public boolean match(View view) {
				return tag.equals(view.getTag());
			}
		});
	}
	
	public interface Predicate {
		public boolean match(View view);
	}
	
	public static <T extends View> T findView(View root, Predicate matcher) {
		final ObjectWrapper<View> result = new ObjectWrapper<View>();
		traverseViews(root, matcher, new ViewVisitor() {
			
			@Override
			public boolean visit(View v) {
				// Returning false after the first match ends the traversal, so the result is the
				// first match in pre-order.
				result.setObject(v);
				return false;
			}
		});	
		
		return (T) result.getObject();
	}
	
	public static <T extends View> List<T> findViews(View root, Predicate matcher) {
		final List<View> result = new ArrayList<View>();
		traverseViews(root, matcher, new ViewVisitor() {
			
			@Override
			public boolean visit(View v) {
				result.add(v);
				return true;
			}
		});
		return (List<T>) result;
	}
	
	/**
	 * A visitor returning false ends the traversal, and false is returned.
	 */
	private static boolean traverseViews(View root, Predicate matcher, ViewVisitor viewVisitor) {
		if (matcher.match(root)) {
			if (!viewVisitor.visit(root)) {
				return false;
			}
		}

		if (root instanceof ViewGroup) {
	        ViewGroup rootViewGroup = (ViewGroup) root;
	        int childCount = rootViewGroup.getChildCount();
	        for (int i = 0; i < childCount; i++) {
	            // A false from any subtree is passed straight up, ending the whole walk.
	            if (!traverseViews(rootViewGroup.getChildAt(i), matcher, viewVisitor)) {
	            	return false;
	            }
	        }
	    }		
		return true;
	}

	public static <T extends View> T findViewByClass(View root, final Class<T> viewClass) {
		return (T) findView(root, new Predicate() {
			
			@Override
			public boolean match(View view) {				
				// Exact class comparison: an instance of a subclass of viewClass does not match.
				return view.getClass().equals(viewClass);
			}
		});
	}

	public static void setText(String value, int textViewId, View parentView) {
		// The id must resolve to a TextView under parentView.
		TextView labelView = (TextView)parentView.findViewById(textViewId);
		setText(value, labelView);
	}
	
	public static void setText(String value, TextView labelView) {
		// Null, empty or whitespace-only values hide the view instead of showing empty text.
		if (StringUtils.isBlank(value)) {
			labelView.setVisibility(View.GONE);
		} else {
			labelView.setText(value);
			labelView.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressWarnings("deprecation")
	public static void setBackgroundDrawable(View view, Drawable drawable) {
		view.setBackground(drawable);
	}
	
	/**
	 * Hiding runs before showing, so a view listed in both places ends up visible.
	 */
	public static void switchTo(View switchToView, View...viewsToHide) {
		for (View view : viewsToHide) {
			view.setVisibility(View.GONE);
		}
		switchToView.setVisibility(View.VISIBLE);
	}
	
	public static void show(View...viewsToShow) {
		for (View view : viewsToShow) {
			view.setVisibility(View.VISIBLE);
		}
	}
	
	public static void hide(View...viewsToHide) {
		for (View view : viewsToHide) {
			view.setVisibility(View.GONE);
		}
	}
	
	public static void show(Activity parentActivity, int...viewIdsToShow) {
		for (int viewId : viewIdsToShow) {
			// Ids not found in the activity are skipped.
			View view = parentActivity.findViewById(viewId);
			if (view != null) {
				view.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public static void hide(Activity parentActivity, int...viewsToHide) {
		for (int viewId : viewsToHide) {
			View view = parentActivity.findViewById(viewId);
			if (view != null) {
				view.setVisibility(View.GONE);
			}
		}
	}

}
