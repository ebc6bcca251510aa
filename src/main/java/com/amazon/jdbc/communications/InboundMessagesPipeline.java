package com.amazon.jdbc.communications;

import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.interfaces.AbstractInboundDataHandler;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.jdbc.communications.interfaces.SocketCloseObservable;
import com.amazon.support.ILogger;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This is the pipeline which stores the incoming messages from one socket.<br>
 * While there are open operations, this class ensures that the incoming messages<br>
 * are queued up, and accessed in a FIFO order<br>
 * by the upper level.<br>
 * This enables handling of concurrent operations, without a need for additional<br>
 * buffering of the messages, and without creating new sockets for each dispensed<br>
 * message and for each operation.<br>
 * .<br>
 * Note: The pipeline supports any number of handling threads, and a single<br>
 * accessing thread which is the thread associated with the statement.<br>
 * .<br>
 *
 * @see {@link #validateCurrentContainer()}
 * @see {@link #getNextMessageOfClass(Class, int)}
 *
 */
public abstract class InboundMessagesPipeline implements Closeable, SocketCloseObservable 
{
	/** 
	 * The size of the blocking queue.
	 * Since it will block the fetcher when full.
	 */
	private static final int BLOCKING_QUEUE_CAPACITY = 1;
	
	/** Use this constant to set the timeout for messages waiting to be flushed to the resultSet.*/
	protected final static int TIMEOUT_MS_WAIT = 20; // 20ms
	
	/** Use this constant to set the timeout for elements taking a place on the BlockingQueue.*/
	public final static int TIMEOUT_MS_BLOCKING_QUEUE = 20;
	
	/** Use this value for {@link #getNextMessageOfClass(Class, int)} in order to accept the default timeout.*/
	public static final int NO_REQUESTED_TIMEOUT = 0;
	
	/** This is the timeout that we send to next, for it to identify it's own timeout so it can close when needed.*/
	private static final int NEXT_PEEK_TIMEOUT_MS = 50;
	
	/** Timeout to wait for a message on grab, in milliseconds*/
	private static final int MESSAGE_GRAB_TIMEOUT_MS = 200;
	
	/** Use this atomic boolean to identify if there is an operation under execution or not.*/
	private AtomicBoolean m_hasOpenOperation = new AtomicBoolean(false);
	
	/** This Queue holds all containers which are open for addition, defined as the incoming queue.*/
	public BlockingQueue<InboundMessagesContainer> m_messageContainersQueue;
	
	/** Current working container, used by the currently handled operation.*/
	protected InboundMessagesContainer m_currentMessagesContainer;
	
	/** This warning listener catches the diagnostics from the {@link InboundMessagesPipeline}. */
	public IWarningListener m_warningListener;
	
	/** The N row fetching mode for the pipeline.*/
	protected int m_nRowMode;

	/** How many messages have arrived at this pipeline.*/
	public long m_currentMessageCount;
	
	/** And how many messages are supposed to arrive for this pipeline (from the handler side).*/
	public long m_totalMessageCount;

	/** The logger for the pipeline.*/
	protected ILogger m_log;
	
	/** Whether the getNextMessageOfClass and next methods should stop immediately or not. */
	protected AtomicBoolean m_close;
	
	/** The current query executed by the pipeline handler.*/
	public String m_query;
	
	/** This message was peeked, but will hold as the next message.*/
	public IInboundMessage m_peekedMessage = null;
	
	/** The listeners notified when the pipeline is closed. */
	private List<SocketCloseListener> listeners = new ArrayList<SocketCloseListener>();
	
	/** The fatal exception that the pipeline encountered.*/
	private ErrorException m_fatalException;
	
	/**
	 * Constructor.
	 *
	 * @param nRowMode
	 *            Controls the N row mode.
	 * @param logger
	 *            The logger for this thread to use.
	 * @param warningListener
	 *            The warning listener to register for diagnostics.
	 */
	public InboundMessagesPipeline(int nRowMode, ILogger logger, IWarningListener warningListener)
	{
		m_fatalException = null;
		m_log = logger;
		m_close = new AtomicBoolean(false);
		m_warningListener = warningListener;
		m_nRowMode = nRowMode;
		m_currentMessageCount = 0;
		// In n-row mode one long-lived queue-mode container serves every operation and the
		// container queue stays null. Otherwise containers come one by one through the incoming
		// queue.
		if (nRowMode > 0)
		{
			// Note: For n-row mode current container is never in queue, and does not need to be added to a queue. 
			m_currentMessagesContainer = new InboundMessagesContainer(m_nRowMode);
			m_currentMessagesContainer.setInQueue();
		}
		else
		{
			initializeMessagesContainersQueue();
		}
	}
	
	
	/**
	 * This is the method that handles a message taken from the {@link InboundMessagesContainer} in either iterator or queue mode.<br>
	 * The implementation is separate for each implementing class, and is used to handle special messages.
	 *
	 * @param message The message to handle.
	 * @return Whether there are more messages to be handled, or end of the current operation (termination).
	 *  
	 * 
	 * @throws ErrorException
	 */
	protected abstract boolean handleMessage(IInboundMessage message) throws ErrorException;
	
	
	/**
	 * This is the method that checks if there are more messages pending handling with the handling thread, and gets the next message in a FIFO order.<br>
	 * This method blocks until the next object becomes available or until the container is closed.
	 * If you wish for the method to return {@code null} on the first trial when the queue is empty, pass a small value e.g. 1 as a timeout. 
	 *
	 * @param classType
	 *            Class of objects that we are waiting for, or {@code null} for any message.
	 * @param timeoutMS
	 *            Timeout (in milliseconds) to wait for new messages.
	 *            If equals 0, the default timeout is used and the method keeps waiting until a message arrives or the pipeline closes.
	 * @return {@code true} There is a message ready for processing.
	 * @see {@link #validateCurrentContainer()}.<br>
	 * @throws ErrorException 
	 */
	public boolean getNextMessageOfClass(Class classType, int timeoutMS) throws ErrorException
	{
		// Zero means 50 ms polls that repeat until a message, the end of the operation, or close.
		// Any other value allows one pass only.
		boolean returnAfterTimeout = false;
		if (timeoutMS == NO_REQUESTED_TIMEOUT)
		{
			timeoutMS = NEXT_PEEK_TIMEOUT_MS;
		}
		else
		{
			returnAfterTimeout = true;
		}
		// Reading continues after closeCurrentOperation while fewer messages have been counted
		// than expected. For example, with a total of 10 and 7 read, the loop goes on.
		while (!m_close.get() && (m_hasOpenOperation.get() || m_currentMessageCount < m_totalMessageCount))
		{
			// A peeked message is used before the container is read again, so peeking never
			// changes the order.
			if ((null != m_peekedMessage) || validateCurrentContainer())
			{
				IInboundMessage message = null;
				if (null == m_peekedMessage )
				{
					// Locked with close() so the current container is not read while close is
					// closing it. isClosed throws the recorded fatal exception instead of
					// returning true.
					synchronized (this)
					{
						if(!isClosed())
						{
							message = m_currentMessagesContainer.next(timeoutMS);
						}
						else
						{ 
							// We have to return false with the next method to raise the real exception.
							// Otherwise,it is possible to have the next method block a thread which should have thrown the fatal exception. 
							return false;
						}
					}
				}
				else
				{
					message = m_peekedMessage;
					m_peekedMessage = null;
				}
				
				if (null != message)
				{
					// Every message is counted, including those handled but skipped because their
					// class does not match.
					++m_currentMessageCount;
					// False from handleMessage ends the operation. A message of another class is
					// still handled, and the loop moves on to the next one.
					if (handleMessage(message))
					{
						if (classType == null || classType.isInstance(message))
						{
							return true;
						}
					}
					else
					{
						return false;
					}
				}
				else
				{
					LogUtilities.logDebug("No message found", m_log);
				}
			}
			if (returnAfterTimeout)
			{
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Peek the next message, or null if there are no more messages.
	 * The peeked message is kept and returned as the next message.
	 * 
	 * @param timeoutMS Time to wait for a message to arrive ({@code 0} means wait until a message arrives, the pipeline closes, or no operation awaits one).
	 * 
	 * @return The next message in the pipeline.
	 * 
	 * @throws ErrorException
	 */
	public IInboundMessage peekNextMessage(int timeoutMS) throws ErrorException
	{
		if(null != m_peekedMessage)
		{
			return m_peekedMessage;
		}
		while (!m_close.get())
		{
			if (validateCurrentContainer())
			{	
				// The timeout goes straight to the container. Zero keeps the loop going until a
				// message is peeked or the pipeline closes, while a positive value returns null
				// after one miss.
				m_peekedMessage = m_currentMessagesContainer.next(timeoutMS);
				if (null != m_peekedMessage)
				{
					return m_peekedMessage;
				}
				else if (timeoutMS > 0)
					{
						return null;
					}
			}
			else
			{
				// No container, and none to wait for: no message will come.
				return null;
			}
		}
		return null;
	}

	/**
	 * This is the method that validates the current messages container.
	 * A new container is obtained from the incoming messages queue to hold the<br>
	 * next messages.
	 * This method waits for a new container to arrive, either until it gets one, or until the pipeline has no open operation.<br>
	 * This method will poll the queue with a timeout until it reads a new container.<br>
	 * .<br>
	 *
	 * @return Is there a container to work with or not.
	 * 
	 * @see  {@link #close()}.
	 */
	public boolean validateCurrentContainer()
	{
		// In n-row mode the single container stays in place. Only a missing or closed container
		// stops reading.
		if (m_nRowMode > 0)
		{
		    // In n-row mode we only need to check if the close method didn't 
		    // close the current container. If it is open then it can still receive messages
		    if (null == m_currentMessagesContainer || m_currentMessagesContainer.isClosed())
		    {
		        return false;
		    }
		    else
		    {
		        return true;
		    }
		}
		
		// In iterator mode hasNext also invalidates the container against further adds. An
		// exhausted or closed container is dropped and the next one is taken from the queue.
		if (null != m_currentMessagesContainer && !m_currentMessagesContainer.isClosed() && m_currentMessagesContainer.hasNext())
		{
			return true;
		}
		
		m_currentMessagesContainer = null;
		
		// Poll the incoming queue until a container arrives, the pipeline closes, or there is nothing left to wait for.
		while (!m_close.get() && null == m_currentMessagesContainer && (!m_messageContainersQueue.isEmpty() || m_hasOpenOperation.get()))
		{
			try
			{
				// Each poll waits 20 ms. The loop ends on close, or once the queue is empty and no
				// operation is open.
				m_currentMessagesContainer =  m_messageContainersQueue.poll(TIMEOUT_MS_BLOCKING_QUEUE, TimeUnit.MILLISECONDS);
				if(null != m_currentMessagesContainer)
				{
					return true;
				}
				else
				{
					if (m_log.isEnabled())
					{
						LogUtilities.logDebug("InboundMessagePipeline waited", m_log);
					}	 
				}
			}
			catch (InterruptedException ex)
			{
				// Do nothing
			}
		}
		return false;
	}
	
	/**
	 * Use this method to mark that the current operation has started, 
	 * and that messages sent to this pipeline will correspond to it. 
	 */
	public void openCurrentOperation()
	{
		m_hasOpenOperation.set(true);
	}
	
	/**
	 * Use this method to mark that the current operation has ended, 
	 * and that messages sent to this pipeline have no operation, and can be discarded.
	 */
	public void closeCurrentOperation()
	{
		m_hasOpenOperation.set(false);
	}
	
	/**
	 * Return whether there is an open operation.
	 * @return Whether there is an operation. 
	 */
	public boolean hasOpenOperation()
	{
		return m_hasOpenOperation.get();
	}
	
	/**
	 * Use this method to update the warning listener.
	 * @param warningListener - The warning listener to share between the handlers. 
	 */
	public void setWarningListener(IWarningListener warningListener)
	{
		m_warningListener = warningListener;
	}
	
	/**
	 * Close the pipeline.<br>
	 * This method closes the current container and every container left in the
	 * incoming queue. Has the same behaviour as 
	 * {@link InboundMessagesContainer#close()}
	 */
	@Override
	public void close() 
	{
		LogUtilities.logFunctionEntrance(m_log);
		
		synchronized (this)
		{
			// The flag is set first so reading loops in this class stop at their next check.
			m_close.set(true);
			if (null != m_currentMessagesContainer)
			{
				// Closing the container wakes its blocked producers and readers within one poll
				// interval.
				m_currentMessagesContainer.close();
			}
			while(validateCurrentContainer())
			{
				if (null != m_currentMessagesContainer)
				{
					m_currentMessagesContainer.close();
				}
			}
			// The flag stops the loop above at once, so the containers still queued are closed here.
			if (null != m_messageContainersQueue)
			{
				for (InboundMessagesContainer container : m_messageContainersQueue)
				{
					container.close();
				}
			}
		}
		
	}

	/* (non-Javadoc)
	 * @see com.amazon.jdbc.communications.interfaces.SocketCloseObservable#addSocketCloseListener(com.amazon.jdbc.communications.interfaces.SocketCloseListener)
	 */
	@Override
	public void addSocketCloseListener(SocketCloseListener listener)
	{
		listeners.add(listener);
		
	}

	/* (non-Javadoc)
	 * @see com.amazon.jdbc.communications.interfaces.SocketCloseObservable#removeSocketCloseListener(com.amazon.jdbc.communications.interfaces.SocketCloseListener)
	 */
	@Override
	public void removeSocketCloseListener(SocketCloseListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Closes the connection pipeline and updates the listeners of the fatal exception. 
	 * 
	 * @param e - The fatal exception. {@code null} Indicates normal close.
	 */
	public void close(ErrorException e)
	{
		// Notify the listeners about the exception:
		for (SocketCloseListener listener : listeners)
		{
			// Listeners hear of the close before the exception is recorded and the pipeline is
			// closed.
			listener.socketClosed(e);
		}
		
		// Record the exception in the pipeline:
        if(null != e)
        {
            // A null argument keeps any exception already recorded. Readers get it thrown from
            // isClosed.
            m_fatalException = e;
        }
        close();
	}

    public int getNRowMode()
    {
        return m_nRowMode;
    }


    /**
     * Assuming that the messages in the current container are relevant for the new n-row mode handler, 
	 * change the handler that would be associated with this pipeline in the messages by the given n-row mode.
	 * @param nRowMode The new n-row mode.
	 * @param dataHandler The data handler of the other statements.
	 * @throws InboundErrorMessage 
     */
    public void setNRowMode(int nRowMode, AbstractInboundDataHandler dataHandler) throws InboundErrorMessage
    {
    	LogUtilities.logFunctionEntrance(m_log, nRowMode);
    	
    	// The handler's add lock keeps new messages out while containers are being swapped.
    	dataHandler.m_addToPipelineLock.lock();
    	try
    	{
	        if (nRowMode == m_nRowMode)
	        {
	            return;
	        }
	
	        m_nRowMode = nRowMode;
	
	        if (null == m_currentMessagesContainer)
	        {
	            // There is no current container, so a new one is created.
	        	m_currentMessagesContainer = new InboundMessagesContainer(m_nRowMode);
	        	m_currentMessagesContainer.setInQueue();
	        }
	        else
	        {
	        	InboundMessagesContainer tempContainer  = m_currentMessagesContainer;
	            // Messages still buffered in the old current container move to the new one in
	            // their order, waiting up to 200 ms each.
	            m_currentMessagesContainer = new InboundMessagesContainer(m_nRowMode);
	            while (tempContainer.hasNext())
	            {
	            	m_currentMessagesContainer.add(tempContainer.next(MESSAGE_GRAB_TIMEOUT_MS));
	            }
	            m_currentMessagesContainer.setInQueue();
	        }
	
	        // Switching to mode 0 creates the incoming container queue when it does not exist yet.
	        if (null == m_messageContainersQueue && 0 == m_nRowMode)
	        {
	            initializeMessagesContainersQueue();
	        }
	        if (null != m_messageContainersQueue)
	        {
	            InboundMessagesContainer oldContainer = null;
	            try
	            {
	                // At most one waiting container is taken, after up to 200 ms, and its messages
	                // are appended after the moved ones.
	                oldContainer = m_messageContainersQueue.poll(MESSAGE_GRAB_TIMEOUT_MS, TimeUnit.MILLISECONDS);
	                while (null != oldContainer && oldContainer.hasNext())
	                {
	                    m_currentMessagesContainer.add(oldContainer.next(MESSAGE_GRAB_TIMEOUT_MS));
	                }
	            }
	            catch (InterruptedException ex)
	            {
	                // Do nothing
	            }
	        }
    	}
    	finally
    	{
    		dataHandler.m_addToPipelineLock.unlock();
    	}
    }
    
    /**
     * Returns whether the pipeline is closed or not. 
     * Checks that the close flag is {@code false};
     * @return {@code true} for closed pipeline, and {@code false} for opened pipeline.
     * @throws ErrorException - Throws the fatal exception that closed the pipeline if there was such exception.
     */
    private boolean isClosed() throws ErrorException
    {
    	// A close caused by a fatal error throws that error instead of returning true.
    	if(m_close.get())
    	{

    		if(null != m_fatalException)
    		{
    			throw m_fatalException;
    		}
    		
    		return true;
    	}
    	return false;
    }

    /**
     * Returns whether the current exception received a fatal exception (close with error that is not null).
     * @return The exception received or {@code null} if none.
     */
    public ErrorException receivedFatalExeption()
    {
    	return m_fatalException;
    }
    
	public InboundMessagesContainer getCurrentMessagesContainer()
	{
		return m_currentMessagesContainer;
	}
	
	/**
	 * Initialize the messages container queue.
	 */
	private void initializeMessagesContainersQueue()
	{
		// Capacity 1 makes a producer with a second container wait until the reader takes the
		// first. Fairness serves waiting producers in arrival order.
		m_messageContainersQueue = new ArrayBlockingQueue<InboundMessagesContainer>(BLOCKING_QUEUE_CAPACITY, true);
	}
}
