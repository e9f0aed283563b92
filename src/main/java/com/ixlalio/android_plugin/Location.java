/*
 * Holds a named banner slot's position and size; a size of 0 fills the parent.
 */
package com.ixlalio.android_plugin;

public class Location{
	int mXpos,mYpos,mXlen,mYlen;
	String mLocation;

	public Location(String location,int x, int y,int xLen,int yLen){
		mXpos=x;
		mYpos=y;
		mXlen = xLen;
		mYlen = yLen;
		mLocation = location;
	}
}
