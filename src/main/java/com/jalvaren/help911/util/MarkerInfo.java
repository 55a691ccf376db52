/*
 * Supplies a marker's position and text; clickable defaults to true, and a null drawable means the
 * builder's default icon.
 */
package com.jalvaren.help911.util;

public interface MarkerInfo {
	
	public Double getLat();
	public Double getLon();
	public String getTitle();
	public String getDescription();

	default boolean clickable(){
		return true;
	}

	default Integer markerDrawable() {
		return null;
	}
}
