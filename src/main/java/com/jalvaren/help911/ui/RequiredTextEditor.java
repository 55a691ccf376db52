/*
 * A TextEditor found by view ids under root whose validator fails on empty or whitespace-only
 * text, always with the same message.
 */
package com.jalvaren.help911.ui;

import android.view.View;

import org.apache.commons.lang3.StringUtils;

/**
 * A TextEditor that refuses blank text, showing the given message.
 */
public class RequiredTextEditor extends TextEditor {

	public RequiredTextEditor(int editorId, int validationMsgId, final int errorMessageId, View root) {
		super(editorId, validationMsgId, root);
		// Resolved once in the constructor, so getErrorMessage needs no Context later and returns
		// the same text for every failure.
		final String errorMessage = root.getContext().getString(errorMessageId);
		setValidator(new Validator() {
			@Override
			public boolean validate(String text) {
				return StringUtils.isNotBlank(text);
			}

			@Override
			public String getErrorMessage() {
				return errorMessage;
			}
		});
	}
}
