package com.amazon.redshift.client;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.exceptions.JDBCMessageKey;
import com.amazon.jdbc.communications.InboundMessagesContainer;
import com.amazon.jdbc.communications.InboundMessagesPipeline;
import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.redshift.client.messages.inbound.Authentication;
import com.amazon.redshift.client.messages.inbound.BindComplete;
import com.amazon.redshift.client.messages.inbound.CommandComplete;
import com.amazon.redshift.client.messages.inbound.DataRow;
import com.amazon.redshift.client.messages.inbound.EmptyQueryResponse;
import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.client.messages.inbound.NoData;
import com.amazon.redshift.client.messages.inbound.ParameterDescription;
import com.amazon.redshift.client.messages.inbound.ParseComplete;
import com.amazon.redshift.client.messages.inbound.PortalSuspended;
import com.amazon.redshift.client.messages.inbound.ReadyForQuery;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.redshift.dataengine.metadata.ColumnsIsNullResultSet;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.IWarningListener;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The answers of the server to the requests written for one statement (or one step of the
 * session), read by the statement's thread.
 * <p>
 * Each write that names this context queues one answer; the data handler routes the answer's
 * messages here and puts {@link #END_OF_ANSWER} after its last one. The operation is open while
 * answers are due. {@link #handleMessage} records each message where its getter reads it; a getter
 * reads on until its message or the end of the operation, and throws an ErrorResponse it meets as
 * its {@code toErrorException()}. DataRows stay queued until the result set reads them.
 * {@link #close()} drops the rest of the answers; the data handler then discards their messages.
 */
public class PGMessagingContext extends InboundMessagesPipeline
{
    /**
     * How the answer of a context in an atomic batch ends: at the ReadyForQuery of the Sync, or
     * at the context's CommandComplete, or at its CloseComplete (when its portal is closed).
     */
    public enum CloseMode
    {
        ReadyForQuery,
        CommandComplete,
        CloseComplete
    }

    /**
     * Put by the data handler after the last message of each answer.
     */
    static final IInboundMessage END_OF_ANSWER = new IInboundMessage()
    {
        @Override
        public String toString()
        {
            return "EndOfAnswer";
        }
    };

    /** The current result has no RowDescription, NoData or completion yet. */
    private static final int RESULT_NEW = 0;

    /** The current result is described: rows may follow. */
    private static final int RESULT_DESCRIBED = 1;

    /** The current result ended (CommandComplete, EmptyQueryResponse or PortalSuspended). */
    private static final int RESULT_COMPLETED = 2;

    private static final int POLL_MS = 2;

    /** The name of the server prepared statement; null for the unnamed one. */
    public byte[] m_serverStatementName;

    /** The row limit of the current execution; 0 means none. */
    public int m_maxRow;

    /**
     * One entry per parameter set of the current batch: null until the set's BindComplete, or
     * the end of the answer, has arrived. Filled by the data handler.
     */
    public volatile List<IInboundMessage> m_multipleParameterSetsBindComplete = Collections.synchronizedList(new ArrayList<IInboundMessage>());

    /** True while the operation runs several parameter sets. */
    public boolean m_multipleParameterSetsMode;

    /** The index of the last entry of {@link #m_multipleParameterSetsBindComplete} of the current batch. */
    public int m_batchCount;

    /** The nullability of the result's columns, when known. */
    public ColumnsIsNullResultSet m_columnsIsNullResultSet;

    /** The type OIDs of the parameters of the prepared statement. */
    public List<Integer> m_parameterOids = new ArrayList<Integer>();

    /** The metadata of the parameters of the prepared statement. */
    public ArrayList<ParameterMetadata> m_parameterMetadata = new ArrayList<ParameterMetadata>();

    /** The ReadyForQuery of the current operation; null until it is read. */
    public ReadyForQuery m_readyForQueryFromPipelineForQuery;

    /** The ReadyForQuery of the current prepare; null until it is read. */
    public ReadyForQuery m_readyForQueryFromPipelineForPrepare;

    /** The last ParseComplete read. */
    public ParseComplete m_parseComplete;

    /** The connection's warning listener; may be null. */
    final IWarningListener m_connectionListener;

    /** The statement's warning listener; may be null. */
    final IWarningListener m_statementListener;

    /*
     * The end rule of the answers, read by the data handler.
     */
    volatile CloseMode m_closeMode = CloseMode.ReadyForQuery;

    /**
     * Read by the data handler; see setFinalCommandInBatch.
     */
    volatile boolean m_finalCommandInBatch;

    /*
     * The answers, shared with the data handler: queued by the writes, ended by the handler, and
     * dropped through a number by the reader.
     */
    volatile int m_answersQueued;

    /**
     * Written by the data handler, one count per answer it ended.
     */
    volatile int m_answersEnded;

    /**
     * Answers whose index is below this are discarded by the data handler.
     */
    volatile int m_dropThrough;

    /** True once the connection closed this pipeline for good. */
    volatile boolean m_shutdown;

    /** The ErrorResponses routed here (handler) and read (reader). */
    int m_errorsRouted;

    /**
     * Written by the reader and polled by the data handler while it waits after a fatal sign-in
     * error.
     */
    volatile int m_errorsTaken;

    /** The next entry of {@link #m_multipleParameterSetsBindComplete} the handler fills. */
    int m_bindFillIndex;

    /** True when the parameter sets were opened since the last write. */
    volatile boolean m_parameterSetsOpened;

    /*
     * The reader's state.
     */
    private int m_markersTaken;

    /**
     * Set by close() and cleared by a new operation; while set, reads return false at once.
     */
    private boolean m_dropped;

    private boolean m_prepareOperation;

    private byte[] m_portalName;

    private ErrorException m_lastError;

    private Authentication m_authentication;

    private BindComplete m_bindComplete;

    private ParameterDescription m_parameterDescription;

    private RowDescription m_rowDescription;

    private NoData m_noData;

    private DataRow m_dataRow;

    private int m_resultState;

    private boolean m_countTaken;

    /**
     * -1 until a CommandComplete gives a count.
     */
    private long m_rowCount = -1;

    private int m_completions;

    private PGMessagingContext(String query, int nRowMode, IPGLogger log, IWarningListener connectionListener,
        IWarningListener statementListener)
    {
        // Warnings of the pipeline go to the statement's listener when there is one, else to the
        // connection's.
        super(nRowMode, log, (null != statementListener) ? statementListener : connectionListener);
        m_query = query;
        m_connectionListener = connectionListener;
        m_statementListener = statementListener;
    }

    /**
     * Creates the context of a statement or of a step of the session.
     *
     * @param client             The client that writes the requests.
     * @param query              The statement text (or a name of the step).
     * @param nRowMode           The most rows held at a time; 0 keeps all.
     * @param reserved           Not used; 0.
     * @param log                The log.
     * @param connectionListener The connection's warning listener; may be null.
     * @param statementListener  The statement's warning listener; may be null.
     * @return The context.
     */
    public static PGMessagingContext createStatementContext(PGClient client, String query, int nRowMode, int reserved, IPGLogger log,
        IWarningListener connectionListener, IWarningListener statementListener)
    {
        return new PGMessagingContext(query, nRowMode, log, connectionListener, statementListener);
    }

    /**
     * Creates the context of a server prepared statement; its first operation is the prepare.
     * The parameters are those of {@link #createStatementContext}.
     */
    public static PGMessagingContext createPreparedStatementContext(PGClient client, String query, int nRowMode, int reserved, IPGLogger log,
        IWarningListener connectionListener, IWarningListener statementListener)
    {
        PGMessagingContext context = new PGMessagingContext(query, nRowMode, log, connectionListener, statementListener);
        context.m_prepareOperation = true;
        return context;
    }

    /**
     * Starts a new operation: drops what is left of the earlier answers and clears what they
     * recorded.
     *
     * @param maxRows   The row limit of the execution; 0 means none.
     * @param isExecute True for an execution (Bind/Execute), false for a Query or a prepare.
     */
    public void openCurrentOperation(int maxRows, boolean isExecute)
    {
        startOperation();
        m_maxRow = maxRows;
        // Only a non-execute operation on a named server statement is a prepare; the ReadyForQuery
        // is then also kept for it.
        m_prepareOperation = !isExecute && null != m_serverStatementName;
        m_multipleParameterSetsMode = false;
    }

    /**
     * Starts an operation that runs the prepared statement once for each of {@code count}
     * parameter sets; {@link #m_multipleParameterSetsBindComplete} gets one null entry a set.
     * Calls until the next write (one a parameter set of an atomic batch) change nothing.
     *
     * @param count The number of parameter sets.
     */
    public void openCurrentOperationParameterSets(int count)
    {
        // addPipeline clears this on each write, so only the first call after a write starts an
        // operation. Later calls for the same write keep the sets already filling.
        if (m_parameterSetsOpened)
        {
            return;
        }
        startOperation();
        m_parameterSetsOpened = true;
        m_multipleParameterSetsMode = true;
        m_maxRow = 0;
        m_prepareOperation = false;
        m_bindFillIndex = 0;
        // A new list per operation: one null entry per set, until the data handler fills it. count
        // 0 gives an empty list.
        m_multipleParameterSetsBindComplete = Collections.synchronizedList(new ArrayList<IInboundMessage>(Collections.nCopies(count, (IInboundMessage) null)));
        // Three sets give 2; zero sets give -1.
        m_batchCount = count - 1;
    }

    /**
     * Ends the operation: reads, and drops, the rest of its answer, so that the server has done
     * the work before the caller goes on.
     *
     * @throws ErrorException An ErrorResponse met on the way, or the connection's failure.
     */
    public void closeOperation() throws ErrorException
    {
        getReadyForQuery();
    }

    public void setCloseMode(CloseMode closeMode)
    {
        m_closeMode = closeMode;
    }

    /**
     * @param isFinal True for the last context of an atomic batch: it also takes the batch's
     *                ReadyForQuery.
     */
    public void setFinalCommandInBatch(boolean isFinal)
    {
        m_finalCommandInBatch = isFinal;
    }

    public void setPortalName(byte[] portalName)
    {
        m_portalName = portalName;
    }

    public void clearPortalName()
    {
        m_portalName = null;
    }

    /**
     * Reads up to the next Authentication message.
     *
     * @param timeoutMS How long to wait, in milliseconds; 0 waits until the end of the answer.
     * @return The message; null on timeout or when the answer ended without one.
     * @throws ErrorException An ErrorResponse of the server, or the connection's failure.
     */
    public Authentication getAuthentication(int timeoutMS) throws ErrorException
    {
        long deadline = deadline(timeoutMS);
        while (null == m_authentication && readNext(deadline))
        {
            // Read on.
        }
        Authentication auth = m_authentication;
        m_authentication = null;
        return auth;
    }

    /**
     * Reads up to the end of the answer, throwing an ErrorResponse met on the way.
     *
     * @param timeoutMS How long to wait, in milliseconds; 0 waits until the end.
     * @throws ErrorException An ErrorResponse of the server, or the connection's failure.
     */
    public void checkErrorResponse(int timeoutMS) throws ErrorException
    {
        long deadline = deadline(timeoutMS);
        while (readNext(deadline))
        {
            // Read on.
        }
    }

    /**
     * Reads the next message; called when it is an ErrorResponse, which is thrown.
     *
     * @throws ErrorException The ErrorResponse of the server.
     */
    public void getErrorResponse() throws ErrorException
    {
        readNext(0);
    }

    /**
     * Reads up to the BindComplete of the operation.
     *
     * @return The BindComplete; null only after {@link #close()}.
     * @throws ErrorException An ErrorResponse met (again, when already thrown), or an error when the
     *                        operation ended without binding.
     */
    public BindComplete getBindComplete() throws ErrorException
    {
        while (null == m_bindComplete && readNext(0))
        {
            // Read on.
        }
        // After close() the missing BindComplete is not an error, and null is returned.
        if (null == m_bindComplete && !m_dropped)
        {
            // The error thrown earlier by readNext is thrown again rather than a general one.
            throw (null != m_lastError) ? m_lastError : new ErrorException(DiagState.DIAG_GENERAL_ERROR, 101,
                PGJDBCMessageKey.PG_GENERAL_ERR.name(), new String[] { "The server did not bind the statement." });
        }
        return m_bindComplete;
    }

    /**
     * Reads up to the description of the current result.
     *
     * @return The NoData of a statement that returns no rows; null otherwise.
     * @throws ErrorException An ErrorResponse of the server, or the connection's failure.
     */
    public NoData getNoData() throws ErrorException
    {
        readUntilDescribed();
        return m_noData;
    }

    /**
     * Reads up to the RowDescription, NoData or completion of the current result, or the end.
     *
     * @return The RowDescription; null when the result has none.
     * @throws ErrorException An ErrorResponse of the server, or the connection's failure.
     */
    public RowDescription getRowDescription() throws ErrorException
    {
        readUntilDescribed();
        return m_rowDescription;
    }

    /**
     * @return True when the execution's portal returns no rows (see {@link #getNoData()}).
     */
    public boolean getNoDataForPrepareExecute() throws ErrorException
    {
        return null != getNoData();
    }

    /**
     * @return True when the execution's portal returns rows (see {@link #getRowDescription()}).
     */
    public boolean getRowDescriptionForPrepareExecute() throws ErrorException
    {
        return null != getRowDescription();
    }

    /**
     * Reads up to the ParameterDescription of the prepare.
     *
     * @return The description; null when the answer ended without one.
     * @throws ErrorException An ErrorResponse of the server, or the connection's failure.
     */
    public ParameterDescription getParameterDescription() throws ErrorException
    {
        while (null == m_parameterDescription && readNext(0))
        {
            // Read on.
        }
        return m_parameterDescription;
    }

    /**
     * Reads, and drops, the rest of the operation's answers.
     *
     * @return The ReadyForQuery; null when the answers had none.
     * @throws ErrorException An ErrorResponse met on the way, or the connection's failure.
     */
    public ReadyForQuery getReadyForQuery() throws ErrorException
    {
        while (readNext(0))
        {
            // Read on.
        }
        return m_readyForQueryFromPipelineForQuery;
    }

    /**
     * Gives the next row of the current result; the rows are read as they arrive.
     *
     * @return The row; null at the end of the result's rows (CommandComplete, PortalSuspended,
     *         EmptyQueryResponse) or of the operation.
     * @throws ErrorException An ErrorResponse of the server, or the connection's failure.
     */
    public DataRow getNextDataRow() throws ErrorException
    {
        while (RESULT_COMPLETED != m_resultState && null == m_dataRow && readNext(0))
        {
            // Read on.
        }
        DataRow row = m_dataRow;
        m_dataRow = null;
        return row;
    }

    /**
     * Gives the row count of the current result when it has ended and its count was not given
     * yet; otherwise reads on, dropping rows, to the next completion. Called once a parameter set
     * of a batch.
     *
     * @return The count of the CommandComplete; -1 for a result ended otherwise, or when the
     *         operation ended without one.
     * @throws ErrorException An ErrorResponse of the server, or the connection's failure.
     */
    public long getRowCount() throws ErrorException
    {
        // A result already ended and not yet counted is answered at once. Otherwise rows are
        // dropped up to the next completion, so each call of a three-set batch takes one count.
        if (RESULT_COMPLETED != m_resultState || m_countTaken)
        {
            int target = m_completions + 1;
            while (m_completions < target && readNext(0))
            {
                // Read on.
            }
            if (m_completions < target)
            {
                return -1;
            }
        }
        m_countTaken = true;
        return m_rowCount;
    }

    /**
     * Peeks the next message of the due answers.
     *
     * @return The message; null when none is due, after {@link #close()}, or on timeout.
     */
    @Override
    public IInboundMessage peekNextMessage(int timeoutMS) throws ErrorException
    {
        // Nothing is due: return at once rather than wait.
        if (null == m_peekedMessage && (m_dropped || m_markersTaken >= m_answersQueued))
        {
            return null;
        }
        IInboundMessage message = super.peekNextMessage(timeoutMS);
        // A null after the connection closed is reported as the close, not as an empty answer.
        if (null == message && m_close.get())
        {
            throwClosed();
        }
        return message;
    }

    /**
     * Drops the rest of the answers queued so far; the reading thread discards their messages,
     * so it never waits for this context. The recorded messages stay readable. A new operation
     * makes the context usable again.
     */
    @Override
    public void close()
    {
        // Once the connection has shut the pipeline, close is final.
        if (m_shutdown)
        {
            super.close();
            return;
        }
        m_dropped = true;
        // Answers queued up to now are discarded; those queued by a later write are delivered.
        m_dropThrough = m_answersQueued;
        // The data handler may be waiting for room in the row container.
        closeRowContainer();
    }

    /**
     * Closes the pipeline for good: the connection is closing. Waiting reads end with the error.
     */
    @Override
    public void close(ErrorException e)
    {
        m_shutdown = true;
        super.close(e);
    }

    @Override
    protected boolean handleMessage(IInboundMessage message) throws ErrorException
    {
        if (END_OF_ANSWER == message)
        {
            // One marker per queued answer: with two answers queued the first marker reads on and
            // the second ends the operation.
            if (++m_markersTaken < m_answersQueued)
            {
                return true;
            }
            closeCurrentOperation();
            return false;
        }
        if (message instanceof ErrorResponse)
        {
            // Counted before the throw, so the data handler's fatal-error wait sees it taken.
            m_errorsTaken++;
            m_lastError = ((ErrorResponse) message).toErrorException();
            throw m_lastError;
        }
        if (message instanceof ErrorException)
        {
            // The connection failed (InboundErrorMessage).
            throw (ErrorException) message;
        }
        if (message instanceof DataRow)
        {
            m_dataRow = (DataRow) message;
        }
        else if (message instanceof RowDescription)
        {
            m_rowDescription = (RowDescription) message;
            m_noData = null;
            m_dataRow = null;
            m_resultState = RESULT_DESCRIBED;
        }
        else if (message instanceof NoData)
        {
            m_noData = (NoData) message;
            m_rowDescription = null;
            m_resultState = RESULT_DESCRIBED;
        }
        else if (message instanceof CommandComplete || message instanceof EmptyQueryResponse || message instanceof PortalSuspended)
        {
            m_rowCount = (message instanceof CommandComplete) ? ((CommandComplete) message).getRowCount() : -1;
            m_resultState = RESULT_COMPLETED;
            // A new completion has a count not yet given by getRowCount.
            m_countTaken = false;
            // A row left by a getter that read past the rows is not the reader's.
            m_dataRow = null;
            m_completions++;
        }
        else if (message instanceof BindComplete)
        {
            m_bindComplete = (BindComplete) message;
        }
        else if (message instanceof Authentication)
        {
            m_authentication = (Authentication) message;
        }
        else if (message instanceof ParameterDescription)
        {
            m_parameterDescription = (ParameterDescription) message;
        }
        else if (message instanceof ParseComplete)
        {
            m_parseComplete = (ParseComplete) message;
        }
        else if (message instanceof ReadyForQuery)
        {
            m_readyForQueryFromPipelineForQuery = (ReadyForQuery) message;
            if (m_prepareOperation)
            {
                m_readyForQueryFromPipelineForPrepare = m_readyForQueryFromPipelineForQuery;
            }
        }
        return true;
    }

    /**
     * Ends the earlier answers (dropping what is left of them, and waiting until the reading
     * thread is past them), discards their messages and clears the state of the operation.
     */
    private void startOperation()
    {
        // A snapshot: writes after this point belong to the new operation.
        int queued = m_answersQueued;
        if (m_answersEnded < queued)
        {
            // Answers the reader has not finished are dropped, and the row container is closed so
            // the data handler is not stuck waiting for room.
            if (m_markersTaken < queued)
            {
                m_dropThrough = queued;
                closeRowContainer();
            }
            // The handler must be past the earlier answers, or their messages would reach the new
            // container. A shutdown ends the wait.
            while (m_answersEnded < queued && !m_shutdown)
            {
                pause();
            }
        }
        // The earlier answers count as read; only answers queued from now on are due.
        m_markersTaken = queued;
        m_dropped = false;
        m_peekedMessage = null;
        if (0 < m_nRowMode)
        {
            // A new container: the old one may have been closed above.
            m_currentMessagesContainer = new InboundMessagesContainer(m_nRowMode);
            m_currentMessagesContainer.setInQueue();
        }
        else
        {
            m_currentMessagesContainer = null;
            if (null != m_messageContainersQueue)
            {
                m_messageContainersQueue.clear();
            }
        }
        m_currentMessageCount = m_totalMessageCount;
        m_lastError = null;
        m_bindComplete = null;
        m_parameterDescription = null;
        m_rowDescription = null;
        m_noData = null;
        m_dataRow = null;
        m_resultState = RESULT_NEW;
        m_countTaken = false;
        m_rowCount = -1;
        m_readyForQueryFromPipelineForQuery = null;
    }

    private void readUntilDescribed() throws ErrorException
    {
        while (RESULT_NEW == m_resultState && readNext(0))
        {
            // Read on.
        }
    }

    /**
     * Reads and handles the next message of the due answers.
     *
     * @param deadline The time (System.currentTimeMillis) to give up at; 0 for none.
     * @return True when a message was handled; false at the end of the operation, after
     *         {@link #close()}, or at the deadline.
     * @throws ErrorException An ErrorResponse, or the connection's failure.
     */
    private boolean readNext(long deadline) throws ErrorException
    {
        while (true)
        {
            // Checked before the close: after close() or the last answer the read ends quietly
            // even on a closed connection.
            if (m_dropped || (null == m_peekedMessage && m_markersTaken >= m_answersQueued))
            {
                return false;
            }
            if (m_close.get())
            {
                throwClosed();
            }
            // Without a deadline the read blocks; with one, it reads only when a message is there.
            if (0 == deadline || isMessageAvailable())
            {
                if (getNextMessageOfClass(null, NO_REQUESTED_TIMEOUT))
                {
                    return true;
                }
                if (m_markersTaken < m_answersQueued && !m_close.get())
                {
                    // The operation flag is down for a moment while the connection closes.
                    pause();
                }
            }
            else if (System.currentTimeMillis() >= deadline)
            {
                return false;
            }
            else
            {
                pause();
            }
        }
    }

    private boolean isMessageAvailable()
    {
        InboundMessagesContainer container = m_currentMessagesContainer;
        // In row mode 0 messages wait in the queue of containers rather than in a bounded one.
        return null != m_peekedMessage || (null != container && !container.isClosed() && container.hasNext())
            || (0 == m_nRowMode && null != m_messageContainersQueue && !m_messageContainersQueue.isEmpty());
    }

    /**
     * Closes the row-mode container, so the reading thread no longer waits for room in it.
     */
    private void closeRowContainer()
    {
        InboundMessagesContainer container = m_currentMessagesContainer;
        if (0 < m_nRowMode && null != container)
        {
            container.close();
        }
    }

    private void throwClosed() throws ErrorException
    {
        ErrorException fatal = receivedFatalExeption();
        // The fatal error received from the server is preferred to a general closed-connection
        // error.
        throw (null != fatal) ? fatal : new InboundErrorMessage(DiagState.DIAG_COMM_LINK_FAILURE, 1, JDBCMessageKey.CONNECTION_CLOSED.name());
    }

    private static long deadline(int timeoutMS)
    {
        // A timeout of 0 or less means no deadline.
        return (0 < timeoutMS) ? System.currentTimeMillis() + timeoutMS : 0;
    }

    private static void pause()
    {
        try
        {
            Thread.sleep(POLL_MS);
        }
        catch (InterruptedException ex)
        {
            // The interrupt is kept for the caller; the pause only ends early.
            Thread.currentThread().interrupt();
        }
    }
}
