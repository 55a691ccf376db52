package com.jalvaren.help911.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An EditText paired with an optional validation-message TextView and an optional Validator.
 * Without a validator every text is valid.
 */
public class TextEditor {

	public interface TextChangeListener {
		void onTextChanged(Editable editable);
	}

	final EditText editor;
	final TextView validationMsg;
	private Validator validator;
	private int hiddenVisibility = View.GONE;

	public TextEditor(EditText editor, TextView validationMsg) {
		this.editor = editor;
		this.validationMsg = validationMsg;
	}

	public TextEditor(EditText editor) {
		this(editor, null);
	}

	public TextEditor(int editorId, View root) {
		this((EditText) root.findViewById(editorId), null);
	}

	protected TextEditor(int editorId, int validationMsgId, View root) {
		this((EditText) root.findViewById(editorId), (TextView) root.findViewById(validationMsgId));
	}

	/**
	 * True when the editor exists and is attached to a window, so its window token can be used.
	 */
	public static boolean attached(TextEditor textEditor) {
		return textEditor != null && textEditor.editor != null && textEditor.editor.getWindowToken() != null;
	}

	protected void setValidator(Validator validator) {
		this.validator = validator;
	}

	public boolean validate() {
		return validate(true);
	}

	/**
	 * With showMessage the message view shows the validator's error, or is hidden when the text
	 * passes; without it the views are left as they are.
	 */
	public boolean validate(boolean showMessage) {
		boolean valid = validator == null || validator.validate(getEditedText());
		if (showMessage) {
			if (valid) {
				hideError();
			} else {
				showError(validator.getErrorMessage());
			}
		}
		return valid;
	}

	public void showError(int messageId) {
		showError(editor.getContext().getString(messageId));
	}

	public void showError(String message) {
		if (validationMsg != null) {
			validationMsg.setText(message);
			validationMsg.setVisibility(View.VISIBLE);
		} else {
			editor.setError(message);
		}
	}

	public void hideError() {
		if (validationMsg != null) {
			validationMsg.setVisibility(hiddenVisibility);
		} else {
			editor.setError(null);
		}
	}

	/**
	 * Visibility of the message view while no error shows: GONE by default, INVISIBLE keeps its
	 * space.
	 */
	public void setHiddenVisibility(int hiddenVisibility) {
		this.hiddenVisibility = hiddenVisibility;
		if (validationMsg != null && validationMsg.getVisibility() != View.VISIBLE) {
			validationMsg.setVisibility(hiddenVisibility);
		}
	}

	/**
	 * The text as typed, never null.
	 */
	public String getEditedText() {
		return editor.getText().toString();
	}

	/**
	 * The text without leading and trailing spaces.
	 */
	public String getText() {
		return getEditedText().trim();
	}

	public TextEditor setEditedText(String text) {
		editor.setText(text == null ? "" : text);
		return this;
	}

	public TextEditor addAfterChangeListener(final TextChangeListener listener) {
		editor.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				listener.onTextChanged(s);
			}
		});
		return this;
	}

	public EditText getEditor() {
		return editor;
	}

	public boolean isEnabled() {
		return editor.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		editor.setEnabled(enabled);
	}

	public boolean requestFocus() {
		return editor.requestFocus();
	}
}
