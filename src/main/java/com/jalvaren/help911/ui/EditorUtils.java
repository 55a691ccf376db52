package com.jalvaren.help911.ui;

import org.apache.commons.lang3.StringUtils;

public class EditorUtils {

	/**
	 * Checks the editors without showing messages. Blank editors count as empty, not invalid; a
	 * non-blank editor whose validation fails makes the result HasInvalidValues.
	 */
	public static FormValidationResult resolveFormValidationResult(TextEditor... editors) {
		int empty = 0;
		for (TextEditor editor : editors) {
			if (StringUtils.isBlank(editor.getEditedText())) {
				empty++;
			} else if (!editor.validate(false)) {
				return FormValidationResult.HasInvalidValues;
			}
		}
		if (empty == editors.length) {
			return FormValidationResult.AllEmpty;
		}
		return empty == 0 ? FormValidationResult.AllValidAndNotEmpty : FormValidationResult.AllValidWithEmptyValues;
	}
}
