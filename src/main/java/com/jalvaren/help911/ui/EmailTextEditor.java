/*
 * A TextEditor whose validator checks the text as an e-mail address and keeps the message for the
 * last failed check.
 */
package com.jalvaren.help911.ui;

import android.widget.EditText;
import android.widget.TextView;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.Utils;

import org.apache.commons.lang3.StringUtils;

/**
 * A TextEditor for an email address. Blank text passes unless required; other text must be a
 * valid address.
 */
public class EmailTextEditor extends TextEditor {

	public EmailTextEditor(EditText editor, TextView validationMsg, final boolean required) {
		super(editor, validationMsg);
		setValidator(new Validator() {
			// Each validate call sets this, so getErrorMessage, which TextEditor calls right after
			// a failed check, returns the message for that check.
			private String errorMessage;

			@Override
			public boolean validate(String text) {
				if (StringUtils.isBlank(text)) {
					errorMessage = getEditor().getContext().getString(R.string.msg_enter_email);
					return !required;
				}
				errorMessage = getEditor().getContext().getString(R.string.msg_invalid_email);
				return Utils.isValidEmail(text.trim());
			}

			@Override
			public String getErrorMessage() {
				return errorMessage;
			}
		});
	}
}
