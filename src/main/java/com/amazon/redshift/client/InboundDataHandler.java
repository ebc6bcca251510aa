package com.amazon.redshift.client;

import com.amazon.jdbc.communications.InboundMessagesContainer;
import com.amazon.jdbc.communications.InboundMessagesPipeline;
import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.interfaces.AbstractInboundDataHandler;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.redshift.client.PGMessagingContext.CloseMode;
import com.amazon.redshift.client.messages.inbound.Authentication;
import com.amazon.redshift.client.messages.inbound.BindComplete;
import com.amazon.redshift.client.messages.inbound.CloseComplete;
import com.amazon.redshift.client.messages.inbound.CommandComplete;
import com.amazon.redshift.client.messages.inbound.DataRow;
import com.amazon.redshift.client.messages.inbound.EmptyQueryResponse;
import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.client.messages.inbound.NoData;
import com.amazon.redshift.client.messages.inbound.ParameterDescription;
import com.amazon.redshift.client.messages.inbound.ParameterStatus;
import com.amazon.redshift.client.messages.inbound.ParseComplete;
import com.amazon.redshift.client.messages.inbound.PortalSuspended;
import com.amazon.redshift.client.messages.inbound.ReadyForQuery;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.Warning;
import com.amazon.support.exceptions.DiagState;
import com.amazon.support.exceptions.ErrorException;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the bytes of the connection: cuts them into messages (type byte, 4-byte length), builds
 * the message objects and routes them. ParameterStatus, BackendKeyData and NoticeResponse are
 * handled at once; the other messages go to the context whose answer is being received.
 * <p>
 * An answer ends at ReadyForQuery; the answers of the contexts of an atomic batch end as their
 * {@link CloseMode} says, the final context also taking the ReadyForQuery. After an error in a
 * batch the server skips to the Sync, so the contexts it skipped end with that error. A context
 * closed by its reader gets nothing more of the answers it dropped.
 */
public class InboundDataHandler extends AbstractInboundDataHandler
{
    /**
     * Only the leading numbers count: "8.0.2" gives major 8 and minor 0, "9" gives 9 with no
     * minor.
     */
    private static final Pattern VERSION = Pattern.compile("^\\s*(\\d+)(?:\\.(\\d+))?");

    /** The longest wait for the reader to take a fatal error before reading on. */
    private static final int FATAL_ERROR_WAIT_MS = 2000;

    /** The time left to the reader, once it took a fatal error, before the socket's end is read. */
    private static final int FATAL_ERROR_GRACE_MS = 200;

    /**
     * The key of the session, from BackendKeyData.
     */
    KeyData m_keyData;

    private final IPGLogger m_pgLog;

    private IWarningListener m_warningListener;

    /**
     * The bytes not yet cut into messages (write mode).
     */
    private ByteBuffer m_buffer = ByteBuffer.allocate(8192);

    /**
     * The ErrorResponse of the answer being received, if any.
     */
    private ErrorResponse m_answerError;

    /**
     * True when the current answer ends at ReadyForQuery.
     */
    private boolean m_endsAtSync;

    /**
     * True after a batch answer ended before the ReadyForQuery of its Sync, until it comes.
     */
    private boolean m_syncPending;

    /**
     * True once the session started (its first ReadyForQuery came).
     */
    private boolean m_sessionStarted;

    /**
     * @param log         The log.
     * @param nRowMode    The default number of rows held at a time.
     * @param filterLevel The lowest level of server notices kept (FilterUtilities).
     */
    public InboundDataHandler(IPGLogger log, int nRowMode, int filterLevel)
    {
        super(log, nRowMode, filterLevel);
        m_pgLog = log;
    }

    /**
     * Sets the listener that receives the server notices as warnings.
     *
     * @param listener The connection's listener; may be null.
     */
    public void registerWarningListener(IWarningListener listener)
    {
        m_warningListener = listener;
    }

    /**
     * @return True while an answer is awaited.
     */
    @Override
    public boolean isOpenOperation()
    {
        return null != m_currentPipeline || !m_pipelines.isEmpty();
    }

    /**
     * Queues the answer of a write for the context. A context named again in the same write with
     * the ReadyForQuery close mode (one a parameter set) has a single answer.
     */
    @Override
    public void addPipeline(InboundMessagesPipeline pipeline)
    {
        if (pipeline instanceof PGMessagingContext)
        {
            PGMessagingContext context = (PGMessagingContext) pipeline;
            // Cleared on each write, so that the first openCurrentOperationParameterSets call
            // after it starts a new operation.
            context.m_parameterSetsOpened = false;
            synchronized (m_pipelines)
            {
                // A context that is already last in the queue with the ReadyForQuery close mode
                // shares one answer with that write. Counting it again would leave an answer that
                // never ends.
                if (CloseMode.ReadyForQuery == context.m_closeMode && !m_pipelines.isEmpty()
                    && context == m_pipelines.get(m_pipelines.size() - 1))
                {
                    return;
                }
            }
            // Counted before the pipeline is queued, so the reader's peekNextMessage already sees
            // this answer as due.
            context.m_answersQueued++;
            context.openCurrentOperation();
        }
        super.addPipeline(pipeline);
    }

    /**
     * The reading thread puts an InboundErrorMessage when the connection closes, maybe from
     * another thread: the row container of the current context is closed first, so that a read
     * waiting for room in it gives up the pipeline lock. While the row container of a streamed
     * context is full and the answer of another context waits behind it, the streamed context
     * goes to row mode 0: its remaining rows are read into memory and the other answer is reached.
     */
    @Override
    public void addToPipeline(IInboundMessage message, boolean makeOneAttemptOnly)
    {
        InboundMessagesPipeline pipeline = m_currentPipeline;
        // Closing the row container first frees a read blocked for room in it, so the error can
        // get through.
        if (message instanceof InboundErrorMessage && null != pipeline && 0 < pipeline.getNRowMode()
            && null != pipeline.getCurrentMessagesContainer())
        {
            pipeline.getCurrentMessagesContainer().close();
        }
        else if (!makeOneAttemptOnly && null != pipeline && 0 < pipeline.getNRowMode())
        {
            InboundMessagesContainer container = pipeline.getCurrentMessagesContainer();
            // The message count is the only sign that the single attempt stored the message.
            long added = pipeline.m_totalMessageCount;
            super.addToPipeline(message, true);
            while (added == pipeline.m_totalMessageCount && !container.isClosed())
            {
                try
                {
                    // Another answer is queued behind this one. Unless this context goes to row
                    // mode 0, the reading thread would wait for room while its reader may be
                    // waiting for that other answer.
                    if (!m_pipelines.isEmpty())
                    {
                        pipeline.setNRowMode(0, this);
                        super.addToPipeline(message, false);
                        return;
                    }
                    Thread.sleep(1);
                }
                catch (InboundErrorMessage | InterruptedException ex)
                {
                    // On a connection error or an interrupt the message is not stored.
                    return;
                }
                super.addToPipeline(message, true);
            }
            return;
        }
        super.addToPipeline(message, makeOneAttemptOnly);
    }

    @Override
    public void close()
    {
        close(null);
    }

    /**
     * Closes every waiting context and forgets its container and the partial message once a running
     * read is done; the handler may serve a new socket afterwards.
     */
    @Override
    public void close(ErrorException ex)
    {
        super.close(ex);
        // Taken after super.close: onRead holds this lock, so a running read ends before the
        // buffer and state are cleared.
        synchronized (this)
        {
            removeCurrentContainer();
            m_buffer.clear();
            m_answerError = null;
            m_syncPending = false;
            m_sessionStarted = false;
        }
    }

    @Override
    public synchronized void onRead(ByteBuffer data) throws ErrorException
    {
        // m_buffer is in write mode here; this grows it so the whole chunk fits.
        ensureFree(data.remaining());
        m_buffer.put(data);
        m_buffer.flip();
        int needed = 0;
        try
        {
            // Five bytes are the type byte plus the length, the least needed to know a message's
            // size.
            while (5 <= m_buffer.remaining())
            {
                int start = m_buffer.position();
                // The length counts its own four bytes but not the type byte. Length 4 is an empty
                // body, and the message takes 1 + length bytes.
                int length = m_buffer.getInt(start + 1);
                // A length below 4, negative ones included, cannot even hold itself. The stream
                // cannot be cut into messages after it.
                if (4 > length)
                {
                    throw new ErrorException(DiagState.DIAG_COMM_LINK_FAILURE, 101, PGJDBCMessageKey.PG_GENERAL_ERR.name(),
                        new String[] { "Invalid message length " + length });
                }
                if (m_buffer.remaining() < 1 + length)
                {
                    // The full size of the partial message from its start. After compact it starts
                    // at 0, so needed minus the position is what is still to come. Length 100 with
                    // 30 bytes held gives needed 101 and room for 71 more.
                    needed = 1 + length;
                    break;
                }
                // body is a view over the bytes of m_buffer, which the next compact overwrites;
                // messages cannot keep it.
                ByteBuffer body = m_buffer.duplicate();
                body.limit(start + 1 + length);
                body.position(start + 5);
                // Moved past the message before dispatch, so that a failing dispatch never sees
                // the same message again.
                m_buffer.position(start + 1 + length);
                dispatch((char) m_buffer.get(start), body.slice(), length);
            }
        }
        finally
        {
            // Back to write mode even after an exception, since the next onRead puts into the
            // buffer. needed 0 then asks for no room.
            m_buffer.compact();
        }
        ensureFree(needed - m_buffer.position());
    }

    /**
     * Builds the message of one type and handles or routes it.
     */
    private void dispatch(char type, ByteBuffer body, int length)
    {
        switch (type)
        {
            case 'D':
                route(new DataRow(body));
                break;
            case 'T':
                route(new RowDescription(body));
                break;
            case 'C':
                route(new CommandComplete(body));
                break;
            case 'Z':
                route(new ReadyForQuery(body));
                break;
            case '1':
                route(new ParseComplete());
                break;
            case '2':
                route(new BindComplete());
                break;
            case '3':
                route(new CloseComplete());
                break;
            case 'n':
                route(new NoData());
                break;
            case 'I':
                route(new EmptyQueryResponse());
                break;
            case 's':
                route(new PortalSuspended());
                break;
            case 't':
                route(new ParameterDescription(body));
                break;
            case 'R':
                route(new Authentication(body));
                break;
            case 'E':
                route(new ErrorResponse(body, length, m_pgLog));
                break;
            case 'N':
                // Notices are posted at once and are never part of an answer.
                postNotice(new ErrorResponse(body, length, m_pgLog));
                break;
            case 'S':
                setParameter(new ParameterStatus(body));
                break;
            case 'K':
                m_keyData = new KeyData(body);
                break;
            default:
                // The length was read already, so unknown types are skipped whole.
                LogUtilities.logDebug("Message of type " + type + " ignored", m_log);
        }
    }

    /**
     * Takes the next waiting context when no answer is being received.
     *
     * @return The context receiving the answer; null when none waits.
     */
    private PGMessagingContext currentContext()
    {
        if (null == m_currentPipeline)
        {
            if (!validateCurrentPipeline())
            {
                return null;
            }
            PGMessagingContext context = (PGMessagingContext) m_currentPipeline;
            m_answerError = null;
            // The final context of a batch ends at ReadyForQuery only when no further answer of
            // its own is queued.
            m_endsAtSync = CloseMode.ReadyForQuery == context.m_closeMode
                || (context.m_finalCommandInBatch && !m_pipelines.contains(context));
        }
        return (PGMessagingContext) m_currentPipeline;
    }

    /**
     * Gives a message to the context of the answer and ends the answer at its last message.
     */
    private void route(IInboundMessage message)
    {
        boolean isSync = message instanceof ReadyForQuery;
        if (isSync)
        {
            m_sessionStarted = true;
        }
        // A batch whose contexts all ended at their own completion leaves its Sync's ReadyForQuery
        // for no one.
        if (isSync && m_syncPending && null == m_currentPipeline)
        {
            // The Sync of a batch whose contexts have all ended.
            m_syncPending = false;
            return;
        }
        PGMessagingContext context = currentContext();
        if (null == context)
        {
            LogUtilities.logDebug("No context for " + message, m_log);
            return;
        }
        boolean isEnd = isSync;
        if (message instanceof ErrorResponse)
        {
            m_answerError = (ErrorResponse) message;
        }
        else if (!isSync && !m_endsAtSync && null == m_answerError)
        {
            // A context whose portal is closed ends at CloseComplete. Otherwise the first
            // completion (CommandComplete, EmptyQueryResponse, PortalSuspended) ends it.
            isEnd = (CloseMode.CloseComplete == context.m_closeMode) ? message instanceof CloseComplete
                : (message instanceof CommandComplete || message instanceof EmptyQueryResponse || message instanceof PortalSuspended);
        }
        if (message instanceof BindComplete && context.m_multipleParameterSetsMode)
        {
            List<IInboundMessage> sets = context.m_multipleParameterSetsBindComplete;
            synchronized (sets)
            {
                // BindCompletes beyond the number of parameter sets are not recorded.
                if (context.m_bindFillIndex < sets.size())
                {
                    sets.set(context.m_bindFillIndex++, message);
                }
            }
        }
        // A dropped answer is still followed to its end: the state moves on, only the messages are
        // discarded.
        if (!isDropping(context))
        {
            addToPipeline(message, false);
            if (message instanceof ErrorResponse)
            {
                awaitFatalError(context, (ErrorResponse) message);
                if (context != m_currentPipeline)
                {
                    // The connection closed meanwhile.
                    return;
                }
            }
        }
        if (isEnd)
        {
            endAnswer(context, null);
            // An answer ended before its Sync: the batch's ReadyForQuery comes later and is
            // swallowed above.
            m_syncPending = !isSync;
            // The failed context ended at the Sync, so the server skipped the contexts queued
            // after it in the batch.
            if (isSync && !m_endsAtSync && null != m_answerError)
            {
                skipBatch(m_answerError);
            }
        }
    }

    /**
     * Ends the contexts of the batch that follow one that failed: the server skipped them, so
     * each gets the error.
     */
    private void skipBatch(ErrorResponse error)
    {
        while (true)
        {
            PGMessagingContext context;
            synchronized (m_pipelines)
            {
                // A ReadyForQuery-mode context starts the answer of a later Sync, which the error
                // does not reach.
                if (m_pipelines.isEmpty() || CloseMode.ReadyForQuery == ((PGMessagingContext) m_pipelines.get(0)).m_closeMode)
                {
                    return;
                }
                context = (PGMessagingContext) m_pipelines.remove(0);
            }
            // endAnswer treats this context as the current one and clears it again.
            m_currentPipeline = context;
            endAnswer(context, error);
            // The final context with no further answer of its own closes the batch.
            if (context.m_finalCommandInBatch && !m_pipelines.contains(context))
            {
                return;
            }
        }
    }

    /**
     * Ends the answer of the current context: the end marker (after the error, for a skipped
     * context), the parameter sets that got no BindComplete, and the next answer goes to the next
     * context.
     */
    private void endAnswer(PGMessagingContext context, ErrorResponse skippedBy)
    {
        if (!isDropping(context))
        {
            if (null != skippedBy)
            {
                addToPipeline(skippedBy, false);
            }
            addToPipeline(PGMessagingContext.END_OF_ANSWER, false);
        }
        // Sets still without a BindComplete get the answer's error, or else the end marker, so a
        // reader waiting per set sees how it ended.
        IInboundMessage filler = (null != m_answerError) ? m_answerError : PGMessagingContext.END_OF_ANSWER;
        List<IInboundMessage> sets = context.m_multipleParameterSetsBindComplete;
        synchronized (sets)
        {
            for (int i = context.m_bindFillIndex; i < sets.size(); i++)
            {
                if (null == sets.get(i))
                {
                    sets.set(i, filler);
                }
            }
            // Later BindCompletes of this answer cannot overwrite entries.
            context.m_bindFillIndex = sets.size();
        }
        removeCurrentContainer();
        m_currentPipeline = null;
        context.m_answersEnded++;
    }

    private static boolean isDropping(PGMessagingContext context)
    {
        // m_answersEnded is the index of the answer being received. With 3 answers queued at
        // close, m_dropThrough is 3: answers 0 to 2 are dropped, and answer 3 of a new operation
        // is delivered.
        return context.m_shutdown || context.m_answersEnded < context.m_dropThrough;
    }

    /**
     * After a fatal error at sign-in (wrong password, unknown database) the server closes the
     * socket at once. Reading its end would fail the sign-in with a general connection error;
     * waiting a little after the reader took the server's error lets the sign-in report that one.
     */
    private void awaitFatalError(PGMessagingContext context, ErrorResponse error)
    {
        // Only sign-in errors, before the first ReadyForQuery, are followed by the server closing
        // the socket.
        if (m_sessionStarted)
        {
            return;
        }
        if (ErrorResponse.Severity.FATAL != error.getTranslateSeverity() && ErrorResponse.Severity.PANIC != error.getTranslateSeverity())
        {
            return;
        }
        // The reader counts m_errorsTaken in handleMessage; reaching this count means it took this
        // error.
        int target = ++context.m_errorsRouted;
        long now = System.currentTimeMillis();
        long end = now + FATAL_ERROR_WAIT_MS;
        while (now < end && !isDropping(context))
        {
            if (context.m_errorsTaken >= target)
            {
                // The wait shrinks to the grace time once, and the MAX_VALUE target stops it
                // shrinking again. Taken at 300 ms, reading goes on at 500 ms instead of 2000.
                end = Math.min(end, now + FATAL_ERROR_GRACE_MS);
                target = Integer.MAX_VALUE;
            }
            try
            {
                Thread.sleep(5);
            }
            catch (InterruptedException ex)
            {
                return;
            }
            now = System.currentTimeMillis();
        }
    }

    /**
     * Posts a server notice, when its severity passes the filter level, to the connection's
     * listener and to the listener of the statement whose answer is being received.
     */
    private void postNotice(ErrorResponse notice)
    {
        // A filter level of WARNING (5) drops NOTICE (4) and below.
        if (FilterUtilities.translateLevel(notice.getTranslateSeverity()) < m_filterLevel)
        {
            return;
        }
        Warning warning = notice.toWarning();
        IWarningListener connectionListener = m_warningListener;
        IWarningListener statementListener = null;
        // With no answer under way this makes the next waiting context the current one, as its
        // first message would.
        PGMessagingContext context = currentContext();
        if (null != context)
        {
            statementListener = context.m_statementListener;
            if (null == connectionListener)
            {
                connectionListener = context.m_connectionListener;
            }
        }
        if (null != connectionListener)
        {
            connectionListener.postWarning(warning);
        }
        // A listener that is both gets the warning once.
        if (null != statementListener && statementListener != connectionListener)
        {
            statementListener.postWarning(warning);
        }
    }

    /**
     * Keeps the server version: "major.minor" of server_version.
     */
    private static void setParameter(ParameterStatus status)
    {
        if ("server_version".equals(status.getName()))
        {
            Matcher matcher = VERSION.matcher(status.getValue());
            if (matcher.find())
            {
                String minor = (null == matcher.group(2)) ? "0" : matcher.group(2);
                // These are static fields: the value last read by any connection is seen by all.
                PGCoreUtils.SERVER_VERSION = matcher.group(1) + "." + minor;
                // True only for a server reporting version 8.0.
                PGCoreUtils.REDSHIFT_SERVER = "8".equals(matcher.group(1)) && "0".equals(minor);
            }
        }
    }

    /**
     * Makes room for the given number of bytes after the buffer's position.
     */
    private void ensureFree(int free)
    {
        if (m_buffer.remaining() < free)
        {
            // The buffer at least doubles: capacity 8192 at position 8000 needing 500 grows to
            // 16384.
            ByteBuffer bigger = ByteBuffer.allocate(Math.max(m_buffer.position() + free, 2 * m_buffer.capacity()));
            // flip then put copies the bytes held so far; bigger is left in write mode just after
            // them.
            m_buffer.flip();
            bigger.put(m_buffer);
            m_buffer = bigger;
        }
    }
}
