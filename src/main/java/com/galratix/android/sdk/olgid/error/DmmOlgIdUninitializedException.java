/*
 * Unchecked exception subclassing DmmOlgIdRuntimeException with only pass-through constructors, so
 * catching DmmOlgIdRuntimeException also catches it.
 */
package com.galratix.android.sdk.olgid.error;

public class DmmOlgIdUninitializedException
		extends DmmOlgIdRuntimeException
{
	private static final long serialVersionUID = -2809592287305724690L;

	public DmmOlgIdUninitializedException()
	{
		super();
	}

	public DmmOlgIdUninitializedException( String detailMessage )
	{
		super( detailMessage );
	}

	public DmmOlgIdUninitializedException( String detailMessage, Throwable throwable )
	{
		super( detailMessage, throwable );
	}

	public DmmOlgIdUninitializedException( Throwable throwable )
	{
		super( throwable );
	}
}
