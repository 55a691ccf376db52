package com.jalvaren.help911.ui;

/**
 * Works on the views of another TextEditor and adds a validator of its own, checked after the
 * wrapped editor's validation passes.
 */
public class TextEditorWrapper extends TextEditor {

	private final TextEditor textEditor;

	public TextEditorWrapper(TextEditor textEditor) {
		this(textEditor, null);
	}

	public TextEditorWrapper(TextEditor textEditor, Validator validator) {
		super(textEditor.editor, textEditor.validationMsg);
		this.textEditor = textEditor;
		setValidator(validator);
	}

	@Override
	public boolean validate(boolean showMessage) {
		return textEditor.validate(showMessage) && super.validate(showMessage);
	}
}
