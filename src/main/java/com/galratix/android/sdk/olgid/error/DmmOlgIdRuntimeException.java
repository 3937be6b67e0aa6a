/*
 * Unchecked base exception extending RuntimeException whose constructors pass message and cause
 * through unchanged; the initialize and uninitialized exceptions subclass it.
 */
package com.galratix.android.sdk.olgid.error;

public class DmmOlgIdRuntimeException
		extends RuntimeException
{
	private static final long serialVersionUID = -5871044872630130967L;

	public DmmOlgIdRuntimeException()
	{
		super();
	}

	public DmmOlgIdRuntimeException( String detailMessage )
	{
		super( detailMessage );
	}

	public DmmOlgIdRuntimeException( String detailMessage, Throwable throwable )
	{
		super( detailMessage, throwable );
	}

	public DmmOlgIdRuntimeException( Throwable throwable )
	{
		super( throwable );
	}
}
