package com.amazon.jdbc.communications.interfaces;

import com.amazon.jdbc.communications.InboundMessagesContainer;
import com.amazon.jdbc.communications.InboundMessagesPipeline;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.channels.AbstractSocketChannel;
import com.amazon.support.channels.ISocketChannelReadCallback;
import com.amazon.support.exceptions.ErrorException;

import java.io.Closeable;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for handling inbound messages read from a socket channel and distributing them into pipelines.
 */

public abstract class AbstractInboundDataHandler implements ISocketChannelReadCallback, Closeable
{
	/**
	 * The timeout, in milliseconds, used when offering a container to a pipeline's blocking queue.
	 */
	static public int BLOCKING_QUEUE_TIMEOUT = 100;

	protected ILogger m_log;
    
    private InboundMessagesContainer m_results;
    
    /**
     * The list of pipelines waiting to be processed. Each pipeline can support a single operation.
     */
    protected List<InboundMessagesPipeline> m_pipelines;  
    
    /**
     * The reference to the socket channel from which the IAbstractInboundDataHandler is used to perform socket reads.
     */
    protected AbstractSocketChannel m_socketChannel; 
    
    /**
     * The default number of rows to fetch per batch (mode)
     */
    protected int m_defaultNRowMode;    
    
    /**
     * The active number of rows to fetch per batch (mode)
     */
    protected int m_activeNRowMode;     
    
    /**
     * The pipeline currently being filled with inbound messages from incoming packet(s).
     */
    protected InboundMessagesPipeline m_currentPipeline;
    
    private boolean m_close;   
    
	/**
	 * Level which indicates how filtering should be done. This varies by driver.
	 */
    protected int m_filterLevel;    
    
    /**
     * Fair lock: blocked callers of addToPipeline acquire it in arrival order.
     */
    public ReentrantLock m_addToPipelineLock = new ReentrantLock(true);
    
    /**
     * 
     * @param log
     * @param nDefaultRowMode
     * @param filterLevel
     */
    public AbstractInboundDataHandler(
    		ILogger log,
    		int nDefaultRowMode,
    		int filterLevel)
    {
        // Each single call on the list is synchronized; compound steps such as isEmpty followed by
        // remove(0) are not one atomic step.
        m_pipelines = Collections.synchronizedList(new LinkedList<InboundMessagesPipeline>());
        
        m_log = log;
        m_defaultNRowMode = nDefaultRowMode;
        m_activeNRowMode = m_defaultNRowMode;
        m_filterLevel = filterLevel;
        m_close = false;
    }
    
    /**
     * Takes the head of the pending list when no pipeline is current; addPipeline appends, so
     * pipelines are served in FIFO order. Also reloads the active row mode and, if no container is
     * held, adopts the head of the pipeline's queue without removing it. Returns false only when
     * no pipeline is current and none is pending.
     */
    protected boolean validateCurrentPipeline()
    {
    	if (null == m_currentPipeline &&
    		!m_pipelines.isEmpty())
    	{
    		// No current pipeline, therefore we must grab a pipeline off the list of pipelines
    		m_currentPipeline = m_pipelines.remove(0);
    	}
    	
        if (null != m_currentPipeline)
        {
            m_activeNRowMode = m_currentPipeline.getNRowMode();
            
            if (null == m_results &&
            	null != m_currentPipeline.m_messageContainersQueue)
            {
                InboundMessagesContainer result = m_currentPipeline.m_messageContainersQueue.peek();
                
                if (null != result)
                {
                    m_results = result;
                }
            }

            return true;
        }
        
        return false;
    }
    
    /**
     * Closes the current pipeline and all subsequent pipeline.
     */
    public void close()
    {
    	LogUtilities.logFunctionEntrance(m_log);

        if (null != m_currentPipeline)
        {
        	m_currentPipeline.close();
        	// Cleared first so the drain loop below starts from the next pending pipeline, not the
        	// one just closed.
        	m_currentPipeline = null;
        }
        
        if (null != m_pipelines)
        {
            // Each pass promotes the next pending pipeline to current. Nulling it after closing is
            // what lets the loop advance; otherwise validateCurrentPipeline returns the same
            // pipeline forever.
            while (validateCurrentPipeline())
            {
                m_currentPipeline.close();
                m_currentPipeline = null;
            }
        }
    }

    /**
     * Closes the current pipeline and all subsequent pipeline.
     */
    public void close(ErrorException ex)
    {
    	LogUtilities.logFunctionEntrance(m_log);

        if (null != m_currentPipeline)
        {
        	m_currentPipeline.close(ex);
        	m_currentPipeline = null;
        }
        
        if (null != m_pipelines)
        {
            // Same drain as in close(), passing the error to every pending pipeline.
            while (validateCurrentPipeline())
            {
                m_currentPipeline.close(ex);
                m_currentPipeline = null;
            }
        }
    }
    
    /**
     * Adds the passed pipeline to the list of pipelines waiting to be processed.
     * 
     * @param pipeline the pipeline to add.
     */
    public void addPipeline(InboundMessagesPipeline pipeline)
    {
    	if (null != pipeline)
    	{
	        if (false == m_pipelines.add(pipeline))
	        {
	        	LogUtilities.logFatal("Could not add to pipeline", m_log);
	        }
    	}
    }
    
    /**
     * Sets the AbstractSocketChannel this will read from.
     * 
     * @param socketChannel the AbstractSocketChannel this will read from.
     */
    public void setSocketChannel(AbstractSocketChannel socketChannel)
    {
        m_socketChannel = socketChannel;
    }
    
    /**
     * Clears the reference to the current messages container.
     */
    public void removeCurrentContainer()
    {
        // Afterwards validateCurrentPipeline peeks the queue head again, or mode 0 creates a fresh
        // container.
        m_results = null;
    }
    
    /**
     * Closes the current operation of the current pipeline.
     */
    public void closeOperation()
    {
    	if (null != m_currentPipeline)
    	{
    		m_currentPipeline.closeCurrentOperation();
    	}
    }
    
    public abstract boolean isOpenOperation();
    
    /**
     * Adds the passed message to the container.  If the current container is full, a new container will be created.
     * 
     * @param message the inbound message.
     */
    public void addToPipeline(
    		IInboundMessage message, 
    		boolean makeOneAttemptOnly)
    {
    	m_addToPipelineLock.lock();
    	
    	try
    	{
	    	// The return value is ignored, so a pipeline must already be current or pending;
	    	// otherwise the m_currentPipeline dereferences below throw NullPointerException.
	    	validateCurrentPipeline();
	    	
	        // If a pipeline is using the "all in one shot" pattern...
	        if (0 == m_activeNRowMode)
	        {
	            if (null == m_results || !m_results.add(message))
	            {
	                addToNewContainer(message);
	            }
	            
	            m_currentPipeline.m_totalMessageCount++;
	            
	            // Make the current container available to the thread reading from the blocking queue.
	            addPipelineToBlockingQueue();
	        }
	        else
	        {
	        	InboundMessagesContainer currentContainer = m_currentPipeline.getCurrentMessagesContainer();
	        	
	            // If we could add to the current messages container...
	        	if (currentContainer.add(message, makeOneAttemptOnly))
	            {
	                m_currentPipeline.m_totalMessageCount++;
	            }
	            else
	            {
	        		if (m_log.isEnabled())
	        		{
	        			LogUtilities.logDebug("Pipeline would not accept message: " + message.toString(), m_log);
	        		}
	            }
	        }
    	}
    	finally
    	{
    		m_addToPipelineLock.unlock();
    	}
    }
    
    /**
     * Creates a new messages container and adds the passed message to it.
     * 
     * @param message the inbound message.
     */
    private void addToNewContainer(IInboundMessage message)
    {
        // Sized with the active row mode, which is 0 on the only path that calls this.
        m_results = new InboundMessagesContainer(m_activeNRowMode);
        
        if (false == m_results.add(message))
        {
            StringBuilder logBuilder = new StringBuilder();
            logBuilder.append("addToNewPipeline failed:"); 
            logBuilder.append(message.getClass().getSimpleName());
            
        	LogUtilities.logFatal(logBuilder.toString(), m_log);
        }
    }
    
    /**
     * Offers the current messages container to the current pipeline's blocking queue if it is not queued yet.
     */
    private void addPipelineToBlockingQueue()
    {
        if (null != m_results &&
            !m_results.isInQueue())
        {
            // An interrupt retries the offer until m_close is set. A timed-out offer logs and
            // returns without marking, so the next add in mode 0 offers the same container again.
            while (!m_close)
            {
                try 
                {
                	if (m_currentPipeline.m_messageContainersQueue.offer(m_results, BLOCKING_QUEUE_TIMEOUT, TimeUnit.MILLISECONDS))
                	{
                        // Marked only after a successful offer, so a container enters the queue at
                        // most once.
                        m_results.setInQueue();
                	}
                	else
                	{
                    	LogUtilities.logFatal("addPipelineToBlockingQueue failed:", m_log);
                	}
                    
                	return;
                }
                catch (InterruptedException ex)
                {
                	// Interrupted while offering; try again unless closed.
                }
            }
        }
    }
}
