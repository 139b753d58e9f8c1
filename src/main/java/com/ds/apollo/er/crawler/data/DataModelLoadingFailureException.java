/*
 * Checked exception carrying a message and, through the second constructor, the exception that
 * caused it.
 */
package com.ds.apollo.er.crawler.data;

public class DataModelLoadingFailureException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataModelLoadingFailureException(String message)
    {
        super(message);
    }

    public DataModelLoadingFailureException(String message, Exception e)
    {
        super(message, e);
    }

}
