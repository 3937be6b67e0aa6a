/*
 * Implements Signpost's SigningStrategy by writing the signature into an OAuth Authorization
 * header. An optional realm element comes first. Then come every oauth_ and xoauth_ parameter plus
 * oauth_signature, sorted by name and joined with commas. writeSignature both sets the header on
 * the request and returns the header string.
 */
package com.galratix.android.signature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.SigningStrategy;

public class DmmSigningStrategy implements SigningStrategy {

	/** serialVersionUID. */
	private static final long	serialVersionUID	= -2560795515983139735L;

	@Override
	public String writeSignature( final String signature, final HttpRequest req, final HttpParameters oauthParams ) {
		final StringBuilder sb = new StringBuilder();
		sb.append( "OAuth " );

		// add the optional realm parameter
		if ( oauthParams.containsKey( "realm" ) == true ) {
			sb.append( oauthParams.getAsHeaderElement( "realm" ) );
			sb.append( ", " );
		}

		// add the oauth parameters
		final HttpParameters oauthOnly = DmmSigningStrategy.getOAuthParameters( oauthParams );
		oauthOnly.put( "oauth_signature", signature, true );
		final List<String> listOauth = new ArrayList<String>();
		listOauth.addAll( oauthOnly.keySet() );
		// Sorting by key gives a fixed order, e.g. oauth_consumer_key, oauth_nonce,
		// oauth_signature, oauth_signature_method, so oauth_signature sits in alphabetical
		// position rather than last.
		Collections.sort( listOauth );
		final Iterator<String> it = listOauth.iterator();

		// パラメータは順番通り並べる
		while ( it.hasNext() ) {
			final String oauthHeaderName = it.next();
			final String element = oauthOnly.getAsHeaderElement( oauthHeaderName );
			sb.append( element );

			// The separator is written only between elements, so the header never ends with a
			// trailing comma.
			if ( it.hasNext() ) {
				sb.append( ", " );
			}
		}

		final String auth = sb.toString();
		OAuth.debugOut( "Auth Header", auth );

		req.setHeader( "Authorization", auth );
		return auth;
	}

	/**
	 * パラメータの取得.
	 * 
	 * @param params Httpパラメータ
	 * @return Httpパラメータ
	 */
	private static HttpParameters getOAuthParameters( final HttpParameters params ) {
		final HttpParameters oauthParams = new HttpParameters();
		for ( final Map.Entry<String, SortedSet<String>> entry : params.entrySet() ) {
			final String key = entry.getKey();
			final boolean isOAuthParam = key.startsWith( "oauth_" ) || key.startsWith( "xoauth_" );
			if ( isOAuthParam ) {
				oauthParams.put( key, entry.getValue() );
			}
		}
		return oauthParams;
	}
}
