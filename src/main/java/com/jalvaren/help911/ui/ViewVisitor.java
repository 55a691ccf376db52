/*
 * Callback for view-tree walks, with a base class that runs an action on views whose tag is in a
 * fixed set.
 */
package com.jalvaren.help911.ui;

import android.view.View;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public interface ViewVisitor {
	
	/**
	 * return true to continue, false to stop
	 */
	public boolean visit(View view);
	
	public static abstract class TagMatcherViewVisitor implements ViewVisitor{
		
		private  Set<Object> tags;
		
		public TagMatcherViewVisitor(Set<Object> tags) {
			this.tags = tags;
		}
		
		public TagMatcherViewVisitor(Object...tags) {
			// Duplicate tags collapse into one entry.
			this.tags = new HashSet<Object>(tags.length);
			this.tags.addAll(Arrays.asList(tags));
		}
		
		@Override
		public boolean visit(View view) {
			Object tag = view.getTag();			
			// Views with no tag are skipped; returning true keeps any walk going.
			if (tag != null && tags.contains(tag)) {
				doAction(view);
			}
			return true;
		}
		
		protected abstract void doAction(View view);
		
	}
}
