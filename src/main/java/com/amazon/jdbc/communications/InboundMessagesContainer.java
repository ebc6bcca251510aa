package com.amazon.jdbc.communications;

import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is a wrapper for a {@link Iterator} or {@link BlockingQueue}<br>
 * .<br>
 * Each ODBC/JDBC cursor has its own container, to which its relevant messages<br>
 * will be directed.<br>
 * .<br>
 * The container can be used in two modes: {@link Iterator} or
 * {@link BlockingQueue}<br>
 * Iterator mode requires the container to be invalidated before any data is<br>
 * fetched from it, and constructed only when the traversal through it is done.<br>
 * This makes iterator mode good for a static number of messages, but it also<br>
 * prevents the container from growing dynamically.<br>
 * An example of a container working in iterator mode is a non-streaming cursor.<br>
 * .<br>
 * The queue mode should be configured with the max size of the queue. It does<br>
 * not allow the container to be invalidated for additions, and can therefore add<br>
 * and get messages concurrently. When the queue is full, the thread which<br>
 * wishes to add more messages will have to wait until a space in the queue is<br>
 * free. A longer than expected wait will enable the thread to break and verify<br>
 * whether the handler thread has crashed or the cursor on the other end has<br>
 * closed.<br>
 * An example for a container running in queue mode is a streaming cursor.<br>
 * .<br>
 *
 */

public class InboundMessagesContainer implements Closeable
{

	/**
	 * This is the timeout that we send {@link BlockingQueue} methods, so they do
	 * not block forever waiting for elements or threads.
	 */
	private static final int NEXT_POLL_TIMEOUT_MS = 50;
	
	/**
	 * This is the timeout (ms) for the first attempt to add to the queue, 0 means don't wait before checking if the queue is free.
	 */
	private static final int MESSAGE_ADD_TIMEOUT_MS_INITIAL = 0;
	
	/**
	 * This is the timeout (ms) for the attempts to add to the queue following the first attempt.
	 */
	private static final int MESSAGE_ADD_TIMEOUT_MS_MORE_ATTEMPTS = 50;

	/**
	 * Use this value for {@link #next(int)} in order to accept the default
	 * timeout.
	 */
	public static final int NO_REQUESTED_TIMEOUT = 0;

	private boolean m_valid;
	private boolean m_inQueue;
	private boolean m_nRowMode;
	private List<IInboundMessage> m_messages;
	private BlockingQueue<IInboundMessage> m_nRowMessages;
	private Iterator<IInboundMessage> m_iterator = null;
	
	/**
	 * When this flag is true, the fetchers shall return from polling the queue, but not beyond the current iteration.
	 * This is used to notify the fetcher to stop the fetching.
	 */
	private AtomicBoolean m_close;

	/**
	 * This is the constructor for the {@link InboundMessagesContainer} class.
	 * 
	 * @param nRowMode
	 *            Controls the mode of the container.
	 */
	public InboundMessagesContainer(int nRowMode)
	{
		// A positive value selects queue mode with that many slots, e.g. 1 lets one message wait
		// at a time. Zero or negative selects iterator mode over a list with no size limit.
		if (nRowMode > 0)
		{
			m_nRowMode = true;
			m_nRowMessages = new ArrayBlockingQueue<IInboundMessage>(nRowMode);
		}
		else
		{
			m_nRowMode = false;

			// since this container is used by a single thread, and the
			// fetch shall be performed when only when the container
			// holds all the relevant messages,
			// we can use an ArrayList instead of a thread-safe list.
			m_messages = new ArrayList<IInboundMessage>();
		}

		m_valid = true;
		m_inQueue = false;
		m_close = new AtomicBoolean(false);
	}

	/**
	 * This method returns the next IInboundMessage.
	 * 
	 * @param timeoutMS The requested timeout in milliseconds.
	 * @return {@link IInboundMessage} Input object that implements this
	 *         interface.
	 */
	public IInboundMessage next(int timeoutMS) throws InboundErrorMessage
	{
		// Zero (NO_REQUESTED_TIMEOUT) polls in 50 ms steps until a message arrives or the
		// container closes. Any other value polls once for that long and may return null.
		boolean returnAfterTimeout = false;
		if (timeoutMS == NO_REQUESTED_TIMEOUT)
		{
			timeoutMS = NEXT_POLL_TIMEOUT_MS;
		}
		else
		{
			returnAfterTimeout = true;
		}
		if (m_nRowMode)
		{
			//Container is in queue mode. 
			IInboundMessage message;
			
			do
			{
				try
				{
					// An interrupt only ends this poll. The loop still runs until close, or until
					// the single requested attempt is over.
					message =  m_nRowMessages.poll(timeoutMS, TimeUnit.MILLISECONDS);
					if (null != message)
					{
						// Errors travel through the queue like other messages and are thrown here,
						// so the reader gets them in stream order.
						if(message instanceof InboundErrorMessage)
						{
							throw (InboundErrorMessage) message;
						}
						else
						{
							return message;
						}
					}
				}
				catch (InterruptedException e)
				{
					// Do nothing
				}
			} while (!m_close.get() && !returnAfterTimeout);
			return null;
		}
		// The first read in iterator mode invalidates the container, so every later add returns
		// false. All messages must be added before the first next or hasNext.
		initializeIterator();
		if (m_iterator.hasNext())
		{
			//Container is in iterator mode. 
			return m_iterator.next();
		}
		return null;
	}

	/**
	 * If the iterator is not initialized, initialize it to avoid crashes.
	 */
	private void initializeIterator()
	{
		if (null == m_iterator)
		{
			invalidate();
			m_iterator = m_messages.iterator();
		}
	}

	/**
	 * This method returns whether there are more messages in the container.
	 * 
	 * @return boolean True if offers element else false.
	 * 
	 */
	public boolean hasNext()
	{
		if (m_nRowMode)
		{
		    // This reports only what is buffered now. An empty queue does not mean the stream has
		    // ended.
		    if (!m_nRowMessages.isEmpty())
		    {
		        return true;
		    }
		    else
		    {
		        return false;
		    }
		}
		initializeIterator();
		return m_iterator.hasNext();
	}

	/**
	 * This method adds a message to the container.<br>
	 * Iterator mode:<br>
	 * The container must not be invalidated, and the message list is unique to
	 * this {@link InboundMessagesContainer} instance, so a simple add is
	 * enough.<br>
	 * Queue mode:<br>
	 * The message is added to the blocking queue; the add is retried every
	 * 50 (ms) until it succeeds or the container is closed, or is attempted
	 * only once when requested. <br>
	 * (The method is synchronized for the Queue mode, to add the messages of each
	 * cell in their order in the stream)
	 * 
	 * @param message
	 *            Inbound message to add.
	 * 
	 * @return boolean True if offers element else false.
	 * 
	 */
	public boolean add(IInboundMessage message){
		return add(message, false);
	}

	/**
	 * Synchronized so producers add one at a time, in the order they take the lock. It also shares
	 * the lock with invalidate.
	 */
	public synchronized boolean add(IInboundMessage message, boolean makeOneAttemptOnly)
	{
		if (m_nRowMode)
		{
			// Only iterator mode invalidates, so in queue mode this stays true.
			if (m_valid)
			{
				// The first offer does not wait. Later offers wait 50 ms each, so a full queue
				// holds the producer until the reader frees a slot or the container closes.
				int timeout = MESSAGE_ADD_TIMEOUT_MS_INITIAL;
				do
				{
					try
					{
						if (m_nRowMessages.offer(message, timeout, TimeUnit.MILLISECONDS))
						{
							return true;
						}
					}
					catch (InterruptedException ex)
					{
						// Do nothing
					}
					timeout = MESSAGE_ADD_TIMEOUT_MS_MORE_ATTEMPTS;
				} while (!m_close.get() && !makeOneAttemptOnly);
				// False means the container closed, or the single attempt found the queue full.
				return false;
			}
		}
		else if (m_valid && !m_close.get())
		{
			m_messages.add(message);
			return true;
		}
		return false;
	}

	/**
	 * This method invalidates this {@link InboundMessagesContainer}.<br>
	 * When the container runs in iterator mode, once it is invalidated, the
	 * thread that manages the connection of the cursor which needs the container
	 * has to create a new container before adding more messages.
	 */
	private synchronized void invalidate()
	{
		m_valid = false;
	}

	/**
	 * Returns whether the current {@link InboundMessagesContainer} is managed
	 * within the {@link InboundMessagesPipeline}.
	 * 
	 * @see {@link #setInQueue()}.<br>
	 * 
	 * @return boolean Whether is in {@link InboundMessagesPipeline}.
	 */
	public boolean isInQueue()
	{
		return m_inQueue;
	}

	/**
	 * Set the {@link #m_inQueue} to <code>TRUE</code>.<br>
	 * This happens when the {@link InboundMessagesContainer} is first added to
	 * the {@link InboundMessagesPipeline} for the specific connection, and can
	 * be managed by that class.
	 */
	public void setInQueue()
	{
		m_inQueue = true;
	}

	/**
	 * Close the container.<br>
	 * When the queue is full, the thread which wishes to add more messages will
	 * have to wait until a space in the queue is free. A longer than expected
	 * wait will enable the thread to break and verify whether the cursor on the
	 * other end has closed. In such case the socket-side container needs to
	 * close itself.
	 */
	@Override
	public void close()
	{
		// Only the flag is set and buffered messages remain. Blocked poll and offer loops see it
		// within 50 ms.
		m_close.set(true);
	}
	
	/**
	 * Returns whether this container is closed or not.
	 * @return True if the container is closed, false otherwise.
	 */
	public boolean isClosed()
	{
		return m_close.get();
	}
}
