/*
 * Narrows the provider to a single content URI, the logintoken path under its own authority, and
 * reports one single-item MIME type for whatever URI is passed to getType.
 */
package com.valtavik.providers;

import android.net.Uri;

import com.valtavik.utils.CasinoContentProvider;

public class PokeristXS extends CasinoContentProvider {
	private final Uri URI = new Uri.Builder().scheme("content").authority("com.valtavik.providers.pokeristxs").appendPath("logintoken").build();
	
    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.item/vnd.com.casino.providers.pokeristxs.logintoken";
    }
    
    @Override
    protected Boolean isUri(Uri uri) {
    	// Uri.equals compares the full URI string, so a query string or extra path segment makes
    	// the match fail.
    	return uri.equals(URI);
    }
}
