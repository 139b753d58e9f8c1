/*
 * Checked exception that carries only a message, with no cause.
 */
package com.ds.apollo.er.crawler.data;

public class InvalidAttributeNameException extends Exception
{
    private static final long serialVersionUID = 1L;

    public InvalidAttributeNameException(String message)
    {
        super(message);
    }

}
