/*
 * FIFO hand-off between threads, with one Vector as both store and lock: put appends and wakes
 * every waiter, and take removes the oldest item, waiting when the queue is empty.
 */
package com.netease.ca.util;

import java.util.Vector;

public final class MessageQueue
{
	private Vector items;
	
	public MessageQueue ()
	{
		items = new Vector();
	}
	
	private Object removeHead ()
	{
		Object result = null;

		synchronized (items)
		{
			if (items.size() > 0)
			{
				result = items.elementAt (0);
				items.removeElementAt (0);
			}
		}
		
		return result;
	}

	public final Object take ()
	{
		Object result = null;

		synchronized (items)
		{
			if (items.size() > 0)
			{
				result = removeHead ();
			}
			else
			{
				try
				{
					// Waits only once and does not recheck, so a wakeup from notifyWaiters, or
					// another taker getting the item first, makes take return null.
					items.wait ();
				}
				catch (Exception e)
				{
				}

				result = removeHead ();
			}
		}

		return result;
	}

	public final void put (Object obj)
	{
		if (obj != null)
		{
			synchronized (items)
			{
				items.addElement (obj);
				items.notifyAll ();
			}
		}
	}

	public final void notifyWaiters ()
	{
		synchronized (items)
		{
			items.notifyAll ();
		}
	}
	
	public final boolean remove (Object obj)
	{
		synchronized (items)
		{
			return items.removeElement (obj);
		}
	}

}
