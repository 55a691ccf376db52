package com.jalvaren.help911.ui;

/**
 * A width and height in dip; either may be null when not given.
 */
public class Dimension {
	private final Float widthDip;
	private final Float heightDip;

	public Dimension(Float widthDip, Float heightDip) {
		this.widthDip = widthDip;
		this.heightDip = heightDip;
	}

	public Float getWidthDip() {
		return widthDip;
	}
}
