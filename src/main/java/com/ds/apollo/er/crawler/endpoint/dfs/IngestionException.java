/*
 * Checked exception carrying a collection of DFS notifications that describe errors, exposed
 * read-only to callers.
 */
package com.ds.apollo.er.crawler.endpoint.dfs;

import com.ds.apollo.er.crawler.ext.dfs.client.apache.generated.model.Notification;

import java.util.Collection;
import java.util.Collections;

public class IngestionException extends Exception 
{
	private static final long serialVersionUID = 1L;

	private final Collection <Notification> errorNotifications;

	public IngestionException (Collection <Notification> notifications)
	{
		// unmodifiableCollection wraps rather than copies, so later changes to the caller's
		// collection remain visible through the getter.
		errorNotifications = Collections.unmodifiableCollection (notifications);
	}

	public Collection <Notification> getErrorNotifications () { return errorNotifications; }
}
