package com.jalvaren.help911.ui;

/**
 * Overall state of a group of editors, see EditorUtils.resolveFormValidationResult.
 */
public enum FormValidationResult {
	AllEmpty,
	AllValidAndNotEmpty,
	AllValidWithEmptyValues,
	HasInvalidValues
}
