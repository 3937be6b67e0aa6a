/*
 * Checked exception base for this SDK that extends Exception with the four standard constructors
 * and no added state.
 */
package com.galratix.android.sdk.olgid.error;

public class DmmOlgIdException
		extends Exception
{
	private static final long serialVersionUID = -4912532343490746863L;

	public DmmOlgIdException()
	{
		super();
	}

	public DmmOlgIdException( String detailMessage )
	{
		super( detailMessage );
	}

	public DmmOlgIdException( String detailMessage, Throwable throwable )
	{
		super( detailMessage, throwable );
	}

	public DmmOlgIdException( Throwable throwable )
	{
		super( throwable );
	}
}
