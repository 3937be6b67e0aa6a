/*
 * Unchecked exception that extends DmmOlgIdRuntimeException and only forwards the four standard
 * constructors, so it can be caught as that type or as RuntimeException.
 */
package com.galratix.android.sdk.olgid.error;

public class DmmOlgIdInitializeException
		extends DmmOlgIdRuntimeException
{
	private static final long serialVersionUID = -7712616599260946709L;

	public DmmOlgIdInitializeException()
	{
		super();
	}

	public DmmOlgIdInitializeException( String detailMessage )
	{
		super( detailMessage );
	}

	public DmmOlgIdInitializeException( String detailMessage, Throwable throwable )
	{
		super( detailMessage, throwable );
	}

	public DmmOlgIdInitializeException( Throwable throwable )
	{
		super( throwable );
	}
}
