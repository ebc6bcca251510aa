package com.amazon.jdbc.communications;

import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.exceptions.MessagesFrameworkMessageKey;
import com.amazon.jdbc.communications.interfaces.AbstractInboundDataHandler;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.jdbc.communications.interfaces.SocketCloseObservable;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.channels.AbstractSocketChannel;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionBuilder;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 
 * A thread utilizing a selector to multiplex incoming message pipes.
 * Each {@link InboundMessagesThread} corresponds to a single socket 
 * and incoming pipeline from the backend. Inside each incoming pipeline,
 * there are {@link InboundMessagesContainer}s each of which holds (at least) an 
 * individual operation (e.g. query). Each pipeline will result in a different 
 * operative connection to the backend , and will be managed by a separate
 * {@link InboundMessagesThread}. This class manages the thread that reads the
 * incoming stream from the server and associates the messages with their
 * matching pipe or handles them immediately(when required).
 * There should be one to one mapping between {@link InboundMessagesPipeline} and
 * {@link InboundMessagesThread} (i.e. {@link InboundMessagesThread} instance per {@link InboundMessagesPipeline}). 
 * And the same applies between {@link AbstractSocketChannel} and {@link InboundMessagesThread} (i.e. {@link InboundMessagesThread} instance per {@link AbstractSocketChannel} instance). 
 *
 */
public class InboundMessagesThread extends Thread implements SocketCloseObservable
{
	public static final int LOG_COMPONENT_ID = 1001;

	protected static final ExceptionBuilder EXCEPTION_BUILDER = new ExceptionBuilder(LOG_COMPONENT_ID);
	
	private static int READ_SELECTOR_TIMEOUT_MS = 500;

	private AbstractSocketChannel m_channel;
	
	/**
	 * Thread closing flag. Only the closing method advances the value, atomically, so that one
	 * caller alone runs the close steps. When it is not closing, should be {code false}.
	 */
	private final AtomicBoolean m_close = new AtomicBoolean(false);

	private List<SocketCloseListener> m_closeListeners = new ArrayList<SocketCloseListener>();

	private ILogger m_log;
	
	// This selector is shared with the AbstractSocketChannel and its derived classes.
	private Selector m_selector;
	
	private AbstractInboundDataHandler m_dataHandler;

	private long m_lastCommunicationTimestampNS;

	private long m_newTCPConnectionKeepAliveThresholdNS;
	
	private String m_host;
	
	private int m_port;
	
	private int m_socketTimeOutMS;
	private int m_timeOutCounter;
	
	/**
	 * Message pipes thread constructor.
	 * 
	 * @param selector - The selector object that would be waiting on channels.
	 * @param channel - The channel  that this object reads from (One thread must be a count of one channel).
	 * @param dataHandler - The handler to be used for the incoming messages.
	 * @param newConnectionKeepAliveThresholdMinutes To create new TCP connection when the connection is idle for this many minutes, so that connection will be kept alive.
	 * @param host
	 * @param port
	 * @param logger - The logger for this module to use.
	 */
	public InboundMessagesThread(Selector selector, AbstractSocketChannel channel, AbstractInboundDataHandler dataHandler,
		int newConnectionKeepAliveThresholdMinutes, String host, int port, int socketTimeOutMS, ILogger logger)
	{
		// A daemon thread does not keep the JVM running.
		setDaemon(true);
		
		//Convert NewConnectionKeepAliveThresholdMinutes to NS.
		if (newConnectionKeepAliveThresholdMinutes > 0)
		{
			 // BigInteger keeps the product from overflowing int. For example, 5 minutes = 5 * 60
			 // * 1,000,000,000 = 300,000,000,000 ns.
			 m_newTCPConnectionKeepAliveThresholdNS = BigInteger.valueOf(newConnectionKeepAliveThresholdMinutes)
																.multiply(BigInteger.valueOf(60))
																.multiply(BigInteger.valueOf(1000000000))
																.longValue();
		}
		else
		{
			// Any value of zero or below disables the keepalive, because doKeepAlive requires a
			// positive threshold.
			m_newTCPConnectionKeepAliveThresholdNS =-1; //<0 -> Always false. no keepalive when timeout=0.
		}
		
		m_lastCommunicationTimestampNS = System.nanoTime();	
		
		m_channel = channel;
		
		m_log  = logger;
		m_selector = selector;
		m_dataHandler = dataHandler;
		
		m_host = host;
		m_port = port;
		m_socketTimeOutMS = socketTimeOutMS;
		
		// The socket timeout is counted in empty 500 ms selects, e.g. 3000 ms gives 6. Values
		// under 500 give 0, so the first empty select during an operation closes.
		m_timeOutCounter = m_socketTimeOutMS / READ_SELECTOR_TIMEOUT_MS;
	}
	
	/**
	 * Closes the thread and fires close to all observing objects
	 * @param ex The fatal exception to be thrown by the communication objects.
	 */
	public void close(ErrorException ex)
	{
		LogUtilities.logFunctionEntrance(m_log);
		
		// This guard makes the close steps run only once, even when close is reached from several
		// paths.
		if(m_close.compareAndSet(false, true))
		{
			// Inform about the thread-channel close first, so that the fatal exception is known to
			// the listeners before a woken reader reports the failure:
			fireClose(ex);
			// Register a fatal exception in the messages pipeline:
			if (null != m_dataHandler)
			{
				try
				{
					// The error message wakes a reader blocked on the pipeline and is thrown to
					// it. Any failure is ignored so the remaining steps still run.
					m_dataHandler.addToPipeline(new InboundErrorMessage(DiagState.DIAG_COMM_LINK_FAILURE, JDBCMessageKey.COMPONENT_ID, JDBCMessageKey.CONNECTION_CLOSED.name()), true);
				}
				catch (Exception e){/* Best effort in letting the fatal exception propagate. */
				}
			}
			
			// Close the selector:
			try
			{
				// A closed selector ends the run loop, either through isOpen or through
				// ClosedSelectorException.
				m_selector.close();
				m_selector = null;
			}
			catch (IOException e){/*Thread is dead, we need to fail now anyway.*/}
			
			m_dataHandler.closeOperation();
			m_dataHandler.close(ex);
		}
   }
	
	/**
	 * The {@link InboundMessagesThread} which retrieves the messages from the channel
	 * and distributes them to the correct pipeline to be handled or handles them
	 * immediately. The messages received could be parts received from different
	 * sockets connections and pipelines. However, this is performed in the order
	 * in which they are received and will be put in the correct pipeline to be
	 * reassembled.
	 */
	public void run()
	{
		try
		{
			// The loop also ends when no channel is registered with the selector any more.
			while (m_selector.isOpen() && !m_selector.keys().isEmpty() && !m_close.get())
			{
				try
				{
					int num = m_selector.select(READ_SELECTOR_TIMEOUT_MS);
					if (num == 0)
					{
						// Only empty selects during an open operation use up the timeout, so an
						// idle connection between operations never times out.
						if (m_socketTimeOutMS != 0 && m_dataHandler.isOpenOperation())
						{
							if (m_timeOutCounter < 1)
							{ 
								// With a count of 6, six empty selects bring it to 0 and the
								// seventh closes, about 3.5 s in all.
								close(EXCEPTION_BUILDER.createGeneralException(MessagesFrameworkMessageKey.CONN_SOCKET_TIMEOUT.name()));
								return;
							}
							else
							{
								--m_timeOutCounter;
							}
						}
						
						if (m_log.isEnabled())
						{
							LogUtilities.logDebug("Select triggered, no keys given.", m_log);
						}
					}
					// This runs even after an empty select, when the selected set is normally
					// empty.
					Set<SelectionKey> keys = m_selector.selectedKeys();
					Iterator<SelectionKey> it = keys.iterator();
	
					while (!m_close.get() && it.hasNext())
					{
						SelectionKey key = it.next();
						
						// Any selected key resets the socket timeout counter.
						m_timeOutCounter = m_socketTimeOutMS / READ_SELECTOR_TIMEOUT_MS;
						
						try
						{
							if ((key.readyOps() & SelectionKey.OP_READ) == SelectionKey.OP_READ)
							{
								// The selector is shared, so only this thread's own channel is
								// read. Other ready keys are skipped.
								SocketChannel selectedChannel = (SocketChannel) key.channel();
								try
								{
									// Reads a new message from the channel and processes it, either takes it to the pipeline or handles it if required.
									if(selectedChannel.equals(m_channel.getSocketChannel()))
									{
										m_channel.read();
										// A successful read restarts the keepalive idle timer.
										m_lastCommunicationTimestampNS = System.nanoTime();										
									}							
								}
								catch (ErrorException ex)
								{
									LogUtilities.logFatal(ex, m_log);
									// The key is cancelled before closing so the selector stops
									// reporting the failed channel.
									key.cancel();
									close(ex);
								}
							}
						}
						catch (CancelledKeyException ex)
						{
							LogUtilities.logFatal(ex, m_log);
							// We've found the thread, and we have a fatal exception.
							// We need to close everyone down right now:
							close(EXCEPTION_BUILDER.createGeneralException(MessagesFrameworkMessageKey.CONN_FAILURE, ex));
							return;
						}
					}
					// The selector never removes handled keys by itself. Without clearing, the
					// same keys would come back after the next select.
					keys.clear();
					
					// The idle check runs once per loop pass, at least every 500 ms while no data
					// arrives.
					doKeepAlive();
				}
				catch(ClosedSelectorException e)
				{
					// In this case, the selector we are listening to has closed and running on it will always result in this exception.
					// The thread is no longer listening to messages. Instead of closing with exception, this is closing the thread.
					LogUtilities.logDebug("Select triggered, no keys given.", m_log);
					// This returns without close(), since the selector is normally already closed
					// by close().
					return;
				}
			}
		}
		catch (IOException ex) //some socket issue?
		{
			LogUtilities.logFatal("Something is wrong, exiting thread", m_log);
			LogUtilities.logFatal(ex, m_log);
			// We've found the thread, and we have a fatal exception.
			// We need to close everyone down right now:
			close(EXCEPTION_BUILDER.createGeneralException(MessagesFrameworkMessageKey.CONN_FAILURE, ex));
		}
		catch (Exception ex) //some other fatal exception?
		{
			LogUtilities.logFatal("Something is wrong, exiting thread", m_log);
			LogUtilities.logFatal(ex, m_log);
			// We've found the thread, and we have a fatal exception.
			// We need to close everyone down right now:
			close(EXCEPTION_BUILDER.createGeneralException(MessagesFrameworkMessageKey.CONN_FAILURE, ex));
		}
	}
	
	
	/**
	 * Send a keep alive to maintain the TCP link open. 
	 * This is done by opening and closing a new connection to the same host and port. 
	 * @throws IOException if the new connection cannot be opened or closed. 
	 */
	private void doKeepAlive() throws IOException
	{
		// Comparing a nanoTime difference stays correct even if the counter wraps.
		if(m_newTCPConnectionKeepAliveThresholdNS > 0 && ((System.nanoTime() - m_lastCommunicationTimestampNS) > m_newTCPConnectionKeepAliveThresholdNS))
		{
			// Open new connection
			// NOTE This will be blocking, by default. 
			SocketChannel keepAlive = SocketChannel.open(new InetSocketAddress(m_host, m_port));

			while (keepAlive.isConnectionPending()) 
			{
				// wait until connection is finished
			}
			
			if(keepAlive.isConnected())
			{
				keepAlive.close();
				// After a successful probe the next one comes only after another full threshold.
				m_lastCommunicationTimestampNS = System.nanoTime();
				LogUtilities.logDebug("TCP keepalive succesful.", m_log);
			}
			else
			{
				// We're in time out.
				LogUtilities.logFatal("TCP keepalive failed.", m_log);
				close(EXCEPTION_BUILDER.createGeneralException(MessagesFrameworkMessageKey.CONN_SOCKET_TIMEOUT.name()));
			}
		}
	}

	@Override
	public void addSocketCloseListener(SocketCloseListener listener)
	{
		m_closeListeners.add(listener);
	}

	@Override
	public void removeSocketCloseListener(SocketCloseListener listener)
	{
		m_closeListeners.remove(listener);
		
	}

	private void fireClose(ErrorException ex)
	{
		if(null != m_log)
		{
			LogUtilities.logFunctionEntrance(m_log, ex);
		}
		
		for(SocketCloseListener listener: m_closeListeners)
		{
			listener.socketClosed(ex);
		}
		
	}
	
	/* (non-Javadoc)
	 * Finalizes this instance of the {@link InboundMessagesThread}
	 * @see java.lang.Object#finalize()
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			// A null exception marks a normal close, and the call does nothing if the thread has
			// already closed.
			this.close(null);
		}
		catch(Throwable ex)
		{
			// DO BEST EFFORT
		}
		finally
		{
			super.finalize();
		}
		
	}

}
