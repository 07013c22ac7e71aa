/*
 * Static holder for the current root string and the array of storage root URIs, both replaced
 * together by setRoot.
 */
package com.brabevo.ubiquity.storage;

import android.net.Uri;

public class StorageRoots
{

	public static String	getRoot() {
		return root;
	}
	public static void setRoot(String s, Uri[] roots) {
		root = s;
		StorageRoots.roots = roots;
	}

	private static String root;
	private static Uri[] roots;
	
	public static Uri[] getRoots() {
		return roots;
	}

}
