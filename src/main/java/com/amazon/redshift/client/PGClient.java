/*
 * Manages one client connection to the database server over the wire protocol. The constructor
 * opens a socket, upgrades it to TLS when the configured SSL mode asks for it, and logs in; after
 * that a background InboundMessagesThread feeds replies into a shared InboundDataHandler. Every
 * request is built as an array of outbound messages and sent through the synchronized write
 * methods, which register the caller's PGMessagingContext with the handler before sending, and
 * callers then wait on that context for replies. A fatal error reported through socketClosed is
 * stored in m_fatalException, which every wait loop and buildError check first. Cancels go over a
 * separate short-lived connection.
 */
package com.amazon.redshift.client;

import com.amazon.dsi.exceptions.NumericOverflowException;
import com.amazon.jdbc.communications.InboundMessagesThread;
import com.amazon.jdbc.communications.exceptions.InboundErrorMessage;
import com.amazon.jdbc.communications.interfaces.AbstractOutboundMessage;
import com.amazon.jdbc.communications.interfaces.IInboundMessage;
import com.amazon.jdbc.communications.interfaces.SocketCloseListener;
import com.amazon.redshift.AuthMech;
import com.amazon.redshift.api.PGDataTypeUtilities;
import com.amazon.redshift.client.messages.inbound.Authentication;
import com.amazon.redshift.client.messages.inbound.ErrorResponse;
import com.amazon.redshift.client.messages.inbound.FieldDescription;
import com.amazon.redshift.client.messages.inbound.KeyData;
import com.amazon.redshift.client.messages.inbound.ParameterDescription;
import com.amazon.redshift.client.messages.inbound.RowDescription;
import com.amazon.redshift.client.messages.outbound.Bind;
import com.amazon.redshift.client.messages.outbound.CancelRequest;
import com.amazon.redshift.client.messages.outbound.Close;
import com.amazon.redshift.client.messages.outbound.Describe;
import com.amazon.redshift.client.messages.outbound.Execute;
import com.amazon.redshift.client.messages.outbound.Flush;
import com.amazon.redshift.client.messages.outbound.Parse;
import com.amazon.redshift.client.messages.outbound.PasswordMessage;
import com.amazon.redshift.client.messages.outbound.Query;
import com.amazon.redshift.client.messages.outbound.SSLRequest;
import com.amazon.redshift.client.messages.outbound.Startup;
import com.amazon.redshift.client.messages.outbound.Sync;
import com.amazon.redshift.client.messages.outbound.Terminate;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.dataengine.PGCatalogQueryBuilder;
import com.amazon.redshift.dataengine.metadata.ColumnsIsNullResultSet;
import com.amazon.redshift.dataengine.metadata.PGParameterMetadata;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.redshift.ssl.NonValidatingFactory;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogLevel;
import com.amazon.support.LogUtilities;
import com.amazon.support.Warning;
import com.amazon.support.WarningCode;
import com.amazon.support.channels.AbstractSocketChannel;
import com.amazon.support.channels.HostNameValidator;
import com.amazon.support.channels.PlainSocketChannel;
import com.amazon.support.channels.TLSSocketChannel;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implements SocketCloseListener so the background reader can report a dropped socket; PGConstants
 * supplies constants such as MIN_BLOCKING_ROWS_MODE.
 */
public class PGClient implements SocketCloseListener, PGConstants {
    /**
     * Whitespace-only query text used by isValid to run a full Parse, Bind, Describe, Execute
     * round trip on the live connection.
     */
    private static final String IS_VALID_TEST_QUERY = " ";
    /**
     * Seeds for generated names; generateSyntheticPreparedStatementName and
     * generateSyntheticPortalName append a dash and System.nanoTime(), the portal name also an
     * index, so names from successive calls differ.
     */
    private static final String SYNTHETIC_PREPARED_STATEMENT_NAME_SEED = "PGJDBCSTMT";
    private static final String SYNTHETIC_PORTAL_NAME_SEED = "PGJDBCPRTL";
    /**
     * System properties read by getDefaultTrustManager when VERIFY_CA or VERIFY_FULL is used
     * without a configured root certificate.
     */
    private static final String TRUSTSTORE_PROPERTY = "javax.net.ssl.trustStore";
    private static final String TRUSTSTORE_PWD_PROPERTY = "javax.net.ssl.trustStorePassword";
    /**
     * Initial size in bytes of the direct write buffer; write replaces it with a larger buffer
     * when a batch needs more, and never shrinks it.
     */
    private static final int WRITE_BUFFER_CAPACITY = 64000;
    /**
     * Pause between retries in write while the socket cannot take the whole buffer at once.
     */
    private static final int WRITE_RETRY_DELAY_MS = 10;

    /**
     * Selector registered for OP_READ in startSession and handed to the background thread; set to
     * null when the socket closes or the thread is shut down.
     */
    Selector m_selector;

    private IPGLogger m_log;
    /**
     * Created and started in startSession; null before that, which is why closeBackgroundThread
     * checks it first.
     */
    private InboundMessagesThread m_backgroundFetcher;
    private final PGJDBCSettings m_settings;
    private AbstractSocketChannel m_socketChannel;
    private IWarningListener m_connectionWarningListener;
    /**
     * Receives all inbound messages on the main connection and routes them to the
     * PGMessagingContext pipelines registered by write; cancelQuery builds its own handler
     * instead.
     */
    private InboundDataHandler m_dataHandler;
    /**
     * Backend key data captured after login; connect copies it into the handler on later
     * reconnects, and cancelQuery builds its CancelRequest from it.
     */
    private final KeyData m_keyData;

    /*
     * Reused outbound message arrays
     */
    private final AbstractOutboundMessage[] m_oneMessage = new AbstractOutboundMessage[1];
    /**
     * Each array is overwritten by the next call that fills it, so its contents belong only to the
     * write that immediately follows that filling.
     */
    private final AbstractOutboundMessage[] m_threeMessages = new AbstractOutboundMessage[3];
    private final AbstractOutboundMessage[] m_fourMessages = new AbstractOutboundMessage[4];
    private final AbstractOutboundMessage[] m_fiveMessages = new AbstractOutboundMessage[5];
    private final AbstractOutboundMessage[] m_sixMessages = new AbstractOutboundMessage[6];
    private final AbstractOutboundMessage[] m_sevenMessages = new AbstractOutboundMessage[7];
    /**
     * Flush followed by Sync, filled once in the constructor and sent as is by sync() to force a
     * ReadyForQuery.
     */
    private final AbstractOutboundMessage[] m_flushSync = new AbstractOutboundMessage[2];
    /*
     * Cache format code arrays of increasing length
     */
    public static final int MAX_CACHED_FORMAT_CODE_ARRAYS = 30;
    /**
     * Same layout as the text cache below, intended for binary format codes: slot n holds an array
     * of n codes.
     */
    public short[][] m_cachedBinaryFormatCodes = new short[MAX_CACHED_FORMAT_CODE_ARRAYS][];
    /**
     * Filled lazily by buildFormatCodes; a cached array is handed to every caller asking for that
     * length, so callers must not modify it.
     */
    public short[][] m_cachedTextFormatCodes = new short[MAX_CACHED_FORMAT_CODE_ARRAYS][];
    /**
     * Set by socketClosed when the socket closes with an error; once non-null, the wait loops stop
     * and buildError returns it in preference to the exception actually caught.
     */
    public ErrorException m_fatalException = null;
    private final Flush m_flush;
    private final Sync m_sync;
    /**
     * Direct buffer into which write serializes each batch; reused across writes and replaced only
     * when a batch is larger than its capacity.
     */
    private ByteBuffer m_writeBuffer;

    /**
     * Connects and logs in according to m_settings.m_authMech: DISABLE uses plain only; ALLOW
     * tries plain and falls back to a fresh TLS connection; PREFER tries TLS and falls back to a
     * fresh plain connection; REQUIRE, VERIFY_CA and VERIFY_FULL use TLS with no fallback. Any
     * ErrorException leaving the switch is logged, the session is closed and the error is
     * rethrown.
     */
    public PGClient(PGJDBCSettings settings, IPGLogger log, IWarningListener connectionWarningListener) throws ErrorException {
        LogUtilities.logFunctionEntrance(log);
        try {
            m_settings = settings;
            m_connectionWarningListener = connectionWarningListener;
            m_log = log;
            m_flush = new Flush(m_log);
            m_sync = new Sync(m_log);
            // Filled once here so sync() can send both messages without building new ones.
            m_flushSync[0] = m_flush;
            m_flushSync[1] = m_sync;
            m_writeBuffer = ByteBuffer.allocateDirect(WRITE_BUFFER_CAPACITY);
            // Row mode and filter level come from settings; this one handler is shared by the
            // background thread and every context on the main connection.
            m_dataHandler = new InboundDataHandler(m_log, m_settings.m_nRowMode, FilterUtilities.translateLevel(m_settings.m_filterLevel));
            // connect leaves the channel in blocking mode, which checkSSL relies on when it reads
            // the server's one-byte SSL reply.
            m_socketChannel = connect(m_dataHandler);
            switch (m_settings.m_authMech) {
                case DISABLE:
                    try {
                        startSession();
                    } catch (ErrorException ex) {
                        // A fatal error stored by socketClosed takes precedence over the exception
                        // caught here, in the same way as in buildError.
                        if (null != m_fatalException) {
                            ex = m_fatalException;
                        }
                        throw ex;
                    }
                    break;
                case ALLOW:
                    try {
                        startSession();
                    } catch (ErrorException ex) {
                        // The failed attempt's socket and thread are torn down before a second
                        // connection is opened for the TLS retry.
                        closeSession();
                        try {
                            m_socketChannel = connect(m_dataHandler);
                            m_socketChannel = checkSSL(m_socketChannel);
                            startSession();
                        } catch (ErrorException ex1) {
                            if (null != m_fatalException) {
                                ex1 = m_fatalException;
                            }
                            throw ex1;
                        }
                    }
                    break;
                case PREFER:
                    try {
                        // TLS is attempted first on the plain connection opened above.
                        m_socketChannel = checkSSL(m_socketChannel);
                        startSession();
                    } catch (ErrorException ex) {
                        // On failure the session is closed and the retry opens a new connection
                        // that stays plain, since checkSSL is not called.
                        closeSession();
                        try {
                            m_socketChannel = connect(m_dataHandler);
                            startSession();
                        } catch (ErrorException ex1) {
                            if (null != m_fatalException) {
                                ex1 = m_fatalException;
                            }
                            throw ex1;
                        }
                    }
                    break;
                // These modes fail outright when TLS negotiation or login fails; no plain
                // connection is tried.
                case REQUIRE:
                case VERIFY_CA:
                case VERIFY_FULL:
                    try {
                        m_socketChannel = checkSSL(m_socketChannel);
                        startSession();
                    } catch (ErrorException ex) {
                        if (null != m_fatalException) {
                            ex = m_fatalException;
                        }
                        throw ex;
                    }
                    break;
                default:
                    break;
            }
            // Read only after a session has been established; until this assignment the final
            // field still holds null, so connect does not copy key data during the constructor.
            m_keyData = m_dataHandler.m_keyData;
        } catch (ErrorException e) {
            LogUtilities.logFatal(e, m_log);
            closeSession();
            throw e;
        }
    }

    /**
     * Connect to the database server, does not login, login is performed in the method startSession()
     *
     * @throws ErrorException
     */
    protected AbstractSocketChannel connect(InboundDataHandler dataHandler) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        boolean successFlag = false;
        AbstractSocketChannel socketChannel = null;
        if (m_log.isExternalLoggerEnabled()) {
            String connectionInfoLog = "Trying to establish a protocol version 3 connection to " + m_settings.m_host + ":" + m_settings.m_port;
            m_log.logInfoExternal(connectionInfoLog);
        }
        try {
            try {
                // The copy always goes into the main m_dataHandler, even when a cancel passes its
                // own handler to this method.
                if (null != m_keyData) {
                    m_dataHandler.m_keyData = m_keyData;
                }
                socketChannel = new PlainSocketChannel(SocketChannel.open(), dataHandler, m_log);
                /*
                 * Blocking mode while connecting
                 */
                socketChannel.getSocketChannel().configureBlocking(true);
                // The connect is blocking and bounded by the login timeout in milliseconds; a
                // timeout or refusal surfaces as an IOException handled below.
                socketChannel.getSocketChannel().socket().connect(new InetSocketAddress(m_settings.m_host, m_settings.m_port), m_settings.m_loginTimeoutMS);
                /*
                 * Set the default state - just incase we are re-connecting
                 */
                socketChannel.getSocketChannel().socket().setKeepAlive(false);
                // Keep-alive is on whenever a positive interval in minutes is configured; the
                // interval itself goes to InboundMessagesThread in startSession.
                if (0 < m_settings.m_newTCPConnectionKeepAliveMinutes) {
                    /*
                     * Enable keep alive when a keep alive interval is configured
                     */
                    socketChannel.getSocketChannel().socket().setKeepAlive(true);
                }
            } catch (IOException ex) {
                if (m_log.isEnabled()) {
                    LogUtilities.logDebug(ex, m_log);
                }
                // A cancel connects with its own handler; its failure leaves the session open.
                if (dataHandler == m_dataHandler) {
                    closeSession();
                }
                // Some IOExceptions carry no message; the exception's simple class name, such as
                // ConnectException, is used instead so the error text is never null.
                String message = ex.getLocalizedMessage();
                if (null == message) {
                    message = ex.getClass().getSimpleName();
                }
                ErrorException e = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), message);
                e.initCause(ex);
                throw e;
            }
            // Reached only when the connect and socket setup succeed; otherwise the finally block
            // below closes the half-open channel.
            successFlag = true;
        } finally {
            // Runs on the error path only; on success the returned channel stays open for the
            // caller.
            if (!successFlag && null != socketChannel && socketChannel.getSocketChannel().isOpen()) {
                LogUtilities.logDebug("Closing socket channel", m_log);
                socketChannel.close();
                socketChannel = null;
            }
        }
        return socketChannel;
    }

    /**
     * Start the session - register for network events, register a server connection thread that looks for inbound
     * messages from a synchronized queue, send a Startup message
     */
    protected void startSession() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        /*
         * Configure non-blocking mode
         */
        try {
            // Selector registration requires a non-blocking channel, so the mode switch must come
            // first; the background thread then waits for OP_READ on this selector.
            m_socketChannel.getSocketChannel().configureBlocking(false);
            m_selector = Selector.open();
            m_socketChannel.getSocketChannel().register(m_selector, SelectionKey.OP_READ);
        } catch (IllegalSelectorException ex) {
            LogUtilities.logFatal(ex, m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), ex.getMessage(), ex);
        } catch (ClosedChannelException ex) {
            LogUtilities.logFatal(ex, m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), ex.getMessage(), ex);
        } catch (IOException ex) {
            LogUtilities.logFatal(ex, m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), ex.getMessage(), ex);
        }
        /*
         * Send Startup message
         */
        m_oneMessage[0] = new Startup(m_settings.m_username, m_settings.m_Schema, m_log);
        // The startup context is opened and registered through write so that the authentication
        // replies and any error are routed to it.
        PGMessagingContext context = PGMessagingContext.createStatementContext(this, "start", 0, 0, m_log, null, null);
        context.openCurrentOperation();
        write(context, m_oneMessage);
        if (m_log.isExternalLoggerEnabled()) {
            m_log.logDebugExternal("Receive Buffer Size is " + m_socketChannel.getReadBufferCapacity());
            m_log.logDebugExternal("Send Buffer Size is " + m_socketChannel.getReadBufferCapacity());
        }
        /*
         * Inbound Background Thread
         */
        m_backgroundFetcher = new InboundMessagesThread(m_selector, m_socketChannel, m_dataHandler, m_settings.m_newTCPConnectionKeepAliveMinutes, m_settings.m_host, m_settings.m_port,
                m_settings.m_socketTimeoutMS, m_log);
        // The thread starts after Startup has been written; it reads through the selector, feeds
        // m_dataHandler and applies the socket timeout. This client is registered as its close
        // listener so socketClosed can record a fatal error.
        m_backgroundFetcher.start();
        m_backgroundFetcher.addSocketCloseListener(this);
        /*
         * Authentication Processing
         */
        for (int i = 0; i < 2; i++) {
            // At most two authentication replies are read: a password request and, after the
            // password is sent, the final result. Each wait is bounded by the login timeout and
            // returns null when it expires.
            Authentication auth = context.getAuthentication(m_settings.m_loginTimeoutMS);
            if (null == auth) {
                LogUtilities.logFatal("Timeout waiting for respons to startup message.", m_log);
                throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_TIMEOUT_ERR.name());
            } else if (!auth.isAuthenticationOK()) {
                // Cleartext: the configured password is sent as is; without one, the thread and
                // socket are shut down before the login error is thrown.
                if (auth.isClearTextPasswordRequired()) {
                    if (null == m_settings.m_password) {
                        if (m_log.isEnabled()) {
                            LogUtilities.logDebug("Password required", m_log);
                        }
                        closeBackgroundThread();
                        closeSocket();
                        throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.INVALID_LOGIN.name(), "Password required");
                    } else {
                        if (m_log.isEnabled()) {
                            LogUtilities.logDebug("Sending cleartext password", m_log);
                        }
                        m_oneMessage[0] = new PasswordMessage(m_settings.m_password, m_log);
                        // No pipeline is registered for the password write; the server's answer is
                        // read through the startup context on the next loop pass.
                        write((PGMessagingContext) null, m_oneMessage);
                    }
                } else if (auth.isMD5PasswordRequired()) {
                    if (null == m_settings.m_password) {
                        if (m_log.isEnabled()) {
                            LogUtilities.logDebug("Password required", m_log);
                        }
                        closeBackgroundThread();
                        closeSocket();
                        throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.INVALID_LOGIN.name(), "Password required");
                    } else {
                        if (m_log.isEnabled()) {
                            LogUtilities.logDebug("Sending MD5 password", m_log);
                        }
                        try {
                            // MD5 response: hex(md5(hex(md5(password + username)) + salt)) with an
                            // md5 prefix, where salt comes from the server's request; for password
                            // p and user u the UTF-8 text pu is hashed first.
                            MessageDigest md5Digest = MessageDigest.getInstance("MD5");
                            md5Digest.update(PGDataTypeUtilities.toUTF8ByteArray(m_settings.m_password + m_settings.m_username));
                            byte[] hex = PGDataTypeUtilities.toHexString(md5Digest.digest());
                            // digest() resets the MessageDigest, so the same instance starts the
                            // outer hash here, over the hex text of the inner digest rather than
                            // its raw bytes.
                            md5Digest.update(hex, 0, hex.length);
                            md5Digest.update(auth.getMD5SaltKey());
                            String hexaPassword = PGDataTypeUtilities.toUTF8String(PGDataTypeUtilities.toHexString(md5Digest.digest()));
                            // The md5 prefix marks the value as a hashed rather than a cleartext
                            // password.
                            m_oneMessage[0] = new PasswordMessage("md5" + hexaPassword, m_log);
                            write((PGMessagingContext) null, m_oneMessage);
                        } catch (NoSuchAlgorithmException ex) {
                            LogUtilities.logFatal(ex, m_log);
                            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_AUTH_MECH_UNSUPPORTED.name(), auth.toString());
                        }
                    }
                } else {
                    if (m_log.isEnabled()) {
                        LogUtilities.logDebug("Authentication mechanism not supported: " + auth.toString(), m_log);
                    }
                    closeBackgroundThread();
                    closeSocket();
                    throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_AUTH_MECH_UNSUPPORTED.name(), auth.toString());
                }
            } else {
                if (m_log.isEnabled()) {
                    LogUtilities.logDebug("Authentication is OK", m_log);
                }
                // After AuthenticationOk the server may still report an error; any fatal error
                // stored meanwhile is thrown before the loop ends.
                context.checkErrorResponse(m_settings.m_loginTimeoutMS);
                if (null != m_fatalException) {
                    throw m_fatalException;
                }
                break;
            }
        }
    }

    /**
     * Sends a cancel request for the running query over a separate connection to the server.
     * 
     * @throws ErrorException
     */
    public void cancelQuery() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        try {
            // The CancelRequest carries m_keyData, which identifies the session whose running
            // query is to be cancelled.
            CancelRequest cancelRequest = new CancelRequest(m_keyData, m_log);
            // A separate handler keeps the cancel connection's replies away from the main
            // session's pipelines, and tells connect not to close the main session if this
            // connection fails.
            InboundDataHandler dataHandler = new InboundDataHandler(m_log, m_settings.m_nRowMode, FilterUtilities.translateLevel(m_settings.m_filterLevel));
            AbstractSocketChannel cancelSocketChannel = connect(dataHandler);
            // The cancel connection mirrors the main one: TLS when the session runs over TLS,
            // plain otherwise.
            if (m_socketChannel instanceof TLSSocketChannel) {
                cancelSocketChannel = checkSSL(cancelSocketChannel);
            }
            AbstractOutboundMessage[] message = { cancelRequest };
            // Sent with no pipeline because no reply is routed to a context; the read below only
            // waits for the server to end the connection.
            write(cancelSocketChannel, null, null, message);
            try {
                cancelSocketChannel.read();
            } catch (Exception e) {
                /*
                 * Supress any Exceptions, they are expected - the server should be closing the connection
                 */
            }
            cancelSocketChannel.close();
        } catch (Exception ex) {
            if (m_log.isEnabled()) {
                LogUtilities.logDebug(ex, m_log);
            }
            // Any failure, including one from connect, is reported as a general error with the
            // original exception as its cause.
            ErrorException e = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_GENERAL_ERR.name(), ex.getMessage());
            e.initCause(ex);
            throw e;
        }
    }

    /**
     * SocketCloseListener Implementation
     */
    @Override
    public void socketClosed(ErrorException exception) {
        // Invoked through the listener registered in startSession; a null exception leaves any
        // stored fatal error unchanged.
        LogUtilities.logFunctionEntrance(m_log, exception);
        if (null != exception) {
            m_fatalException = exception;
        }
        closeSocket();
        // With the field cleared, closeBackgroundThread skips closing the selector again.
        m_selector = null;
    }

    /**
     * Close the socket connection to the database server, includes notifying the server of pending termination before
     * closing the socket
     */
    public void closeSession() {
        LogUtilities.logFunctionEntrance(m_log);
        // Terminate is attempted only while the channel is still connected; write failures are
        // swallowed because the socket is closed right after.
        if (null != m_socketChannel && m_socketChannel.getSocketChannel().isConnected()) {
            AbstractOutboundMessage[] terminate = new AbstractOutboundMessage[1];
            terminate[0] = new Terminate(m_log);
            if (m_log.isEnabled()) {
                LogUtilities.logDebug("Sending terminate message", m_log);
            }
            try {
                write(PGMessagingContext.createStatementContext(this, "terminate", m_settings.m_nRowMode, 0, m_log, null, null), terminate);
            } catch (ErrorException ex) {
                /*
                 * Ignore write failures while terminating
                 */
            }
        } else {
            if (m_log.isEnabled()) {
                LogUtilities.logDebug("Channel is not connected.", m_log);
            }
        }
        // Shutdown order: background thread and selector first, then the handler, then the socket.
        closeBackgroundThread();
        m_dataHandler.close();
        closeSocket();
    }

    /**
     * Close the socket connection to the database server
     */
    public void closeSocket() {
        LogUtilities.logFunctionEntrance(m_log);
        // Repeated calls do nothing once the field is null or the channel is closed.
        if (null != m_socketChannel && m_socketChannel.getSocketChannel().isOpen()) {
            LogUtilities.logDebug("Closing socket channel", m_log);
            m_socketChannel.close();
            m_socketChannel = null;
        }
    }

    /**
     * Close the background thread and the selector
     */
    public void closeBackgroundThread() {
        LogUtilities.logFunctionEntrance(m_log);
        if (null != m_backgroundFetcher) {
            LogUtilities.logDebug("Closing background thread", m_log);
            m_backgroundFetcher.close(null);
        }
        // The field is read once into a local so the null check and the close act on one object
        // even if socketClosed clears the field meanwhile.
        Selector selector = m_selector;
        if (null != selector && selector.isOpen()) {
            try {
                selector.close();
                m_selector = null;
            } catch (IOException ex) {
                /**
                 * Unlikely error within close of not being to close the selector.
                 */
            }
        }
    }
    /**
     * Retrieves the effective rows mode for the statement.
     *
     * A positive fetch size takes precedence over the connection setting, with a minimum of
     * PGConstants.MIN_BLOCKING_ROWS_MODE.
     *
     * @param fetchSize The fetch size for the statement.
     * @param disableBlockingRowsMode True to disable the rows mode.
     * @return The effective rows mode.
     */
    public int getBlockingRowsMode(int fetchSize, boolean disableBlockingRowsMode) {
        StringBuilder builder = null;
        boolean traceEnabled = false;
        // The trace string is built only at TRACE level and logged from the finally block,
        // whichever branch returns.
        if (LogLevel.TRACE == m_log.getLogLevel()) {
            traceEnabled = true;
            builder = new StringBuilder();
            builder.append("getBlockingRowsMode(");
            builder.append(fetchSize);
            builder.append(", ");
            builder.append(disableBlockingRowsMode);
            builder.append(")");
            builder.append("=");
        }
        try {
            // Rules in order: disabled gives 0; fetch size 0 with setting 0 gives 0; a fetch size
            // equal to the setting gives the setting; a positive fetch size gives itself but at
            // least MIN_BLOCKING_ROWS_MODE; anything else, such as 0 or a negative value with a
            // nonzero setting, gives the setting. For fetch size 0 and setting 500 the first three
            // tests fail, the positive test fails, and 500 is returned.
            if (disableBlockingRowsMode) {
                return 0;
            } else if ((0 == fetchSize) && (0 == m_settings.m_nRowMode)) {
                if (traceEnabled) {
                    builder.append(0);
                }
                return 0;
            } else if (fetchSize == m_settings.m_nRowMode) {
                if (traceEnabled) {
                    builder.append("m_settings.m_nRowMode=");
                    builder.append(m_settings.m_nRowMode);
                }
                return m_settings.m_nRowMode;
            } else if (fetchSize > 0) {
                // A small positive fetch size is raised to the minimum: a fetch size of 1 returns
                // MIN_BLOCKING_ROWS_MODE.
                if (fetchSize >= PGConstants.MIN_BLOCKING_ROWS_MODE) {
                    if (traceEnabled) {
                        builder.append("fetchSize=");
                        builder.append(fetchSize);
                    }
                    return fetchSize;
                } else {
                    if (traceEnabled) {
                        builder.append("PGConstants.MIN_BLOCKING_ROWS_MODE=");
                        builder.append(PGConstants.MIN_BLOCKING_ROWS_MODE);
                    }
                    return PGConstants.MIN_BLOCKING_ROWS_MODE;
                }
            } else {
                if (traceEnabled) {
                    builder.append("m_settings.m_nRowMode=");
                    builder.append(m_settings.m_nRowMode);
                }
                return m_settings.m_nRowMode;
            }
        } finally {
            if (traceEnabled) {
                LogUtilities.logDebug(builder.toString(), m_log);
            }
        }
    }
    /**
     * Direct execute a query with the extended query protocol (Parse, Bind, Describe, Execute). When the query is not
     * a row count and maxRows is positive, a named portal limited to maxRows is used and closed after execution.
     */
    public PGMessagingContext directExecute(String query, boolean isRowCount, int fetchSize, int maxRows, IWarningListener statementWarningListener,
    		boolean disableBlockingRowsMode) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, query);
        // A row-count statement or an explicit disable forces rows mode 0; otherwise the fetch
        // size and the configured setting decide.
        int nRowMode = getBlockingRowsMode(fetchSize, isRowCount || disableBlockingRowsMode);
        if (isConnected()) {
            try {
                PGMessagingContext context = PGMessagingContext.createStatementContext(this, query, nRowMode, 0, m_log, m_connectionWarningListener,
                        statementWarningListener);
                // Without a row limit the unnamed statement and unnamed portal are used, and an
                // Execute row count of 0 asks for all rows.
                if (isRowCount || maxRows <= 0) {
                    m_sixMessages[0] = new Parse(null, query, null, m_log);
                    m_sixMessages[1] = new Bind(null, null, null, null, null, m_log);
                    m_sixMessages[2] = new Describe(null, Describe.DescribeType.PORTAL, m_log);
                    m_sixMessages[3] = new Execute(null, 0, m_log);
                    m_sixMessages[4] = m_flush;
                    m_sixMessages[5] = m_sync;
                    write(context, m_sixMessages);
                } else {
                    // With maxRows set, a named portal lets Execute stop after maxRows rows, and
                    // the Close after it releases the portal within the same batch.
                    context.clearPortalName();
                    byte[] portalName = generateSyntheticPortalName(0);
                    m_sevenMessages[0] = new Parse(null, query, null, m_log);
                    m_sevenMessages[1] = new Bind(portalName, null, null, null, null, m_log);
                    m_sevenMessages[2] = new Describe(portalName, Describe.DescribeType.PORTAL, m_log);
                    m_sevenMessages[3] = new Execute(portalName, maxRows, m_log);
                    m_sevenMessages[4] = new Close(portalName, Close.CloseType.PORTAL, m_log);
                    m_sevenMessages[5] = m_flush;
                    m_sevenMessages[6] = m_sync;
                    write(context, m_sevenMessages);
                }
                // Waits in turn for BindComplete, the row description or NoData, and
                // ReadyForQuery, consuming any ErrorResponse on the way; the caller reads the
                // results from the returned context.
                handleErrors(context);
                return context;
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
    }

    /**
     * Retrieves the metadata for a query and the value of the not-null property for its columns.
     *
     * The query is first described (Parse, Bind, Describe) to obtain the row description, from which the not-null
     * property of the columns is queried from the catalog. The query is then executed through
     * {@link #directExecute(String, boolean, int, int, IWarningListener, boolean)} and the not-null result set is
     * attached to the returned context.
     *
     * @param query The query in question.
     * @param fetchSize The current fetch size.
     * @param maxRows The maximum row count limit for the statement.
     * @param statementWarningListener The warning listener.
     * @param disableBlockingRowsMode True to disable the rows mode.
     * @return The context with the metadata.
     * @throws ErrorException
     */
    public PGMessagingContext directExecuteExtraMetadata(String query, int fetchSize, int maxRows, IWarningListener statementWarningListener,
            boolean disableBlockingRowsMode) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, query); // Log the entrance to the function.

        // If the client is currently connected to the server.
        if (isConnected()) {
            try {
                // Create a PGMessaging context.
                final PGMessagingContext metadataContext = PGMessagingContext.createStatementContext(this, query, 0, 0, m_log, m_connectionWarningListener,
                        statementWarningListener);

                /* Build the messages for the metadata context. */
                m_fiveMessages[0] = new Parse(null, query, null, m_log);
                // Describe without Execute: this first round trip only learns the row description
                // or NoData, and fetches no rows.
                m_fiveMessages[1] = new Bind(null, null, null, null, null, m_log);
                m_fiveMessages[2] = new Describe(null, Describe.DescribeType.PORTAL, m_log);
                m_fiveMessages[3] = m_flush;
                m_fiveMessages[4] = m_sync;
                /* Write the messages to the server. */
                write(metadataContext, m_fiveMessages);
                /* Handle errors. */
                handleErrors(metadataContext);

                // Retrieve the metadata from the database.
                final ColumnsIsNullResultSet columnNulls = createColumnsIsNullResultSet(metadataContext);
                // The not-null lookup has already run as its own directExecute inside
                // createColumnsIsNullResultSet. NoData from the describe makes the next execution
                // a row-count one, which also turns rows mode off.
                metadataContext.close();

                // Execute the query itself.
                final PGMessagingContext context = directExecute(query, metadataContext.getNoData() != null, fetchSize, maxRows, statementWarningListener,
                        disableBlockingRowsMode);
                // The not-null result is attached to the context that carries the rows, so column
                // metadata and data travel together.
                context.m_columnsIsNullResultSet = columnNulls;

                return context;
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
    }

    /*
     * Direct Execute of a simple query (Query Message)
     */
    public PGMessagingContext directExecuteImmediately(String query, IWarningListener statementWarningListener) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, query);
        if (isConnected()) {
            try {
                PGMessagingContext context = PGMessagingContext.createStatementContext(this, query, 0, 0, m_log, m_connectionWarningListener,
                        statementWarningListener);
                // Simple Query protocol: one message with no separate parse step; the operation is
                // opened with no row limit before the Query is written.
                context.m_query = query;
                context.openCurrentOperation(0, false);
                m_oneMessage[0] = new Query(query, m_log);
                write(context, m_oneMessage);
                // checkTimeOut waits for the first reply only when a socket timeout is set;
                // closeOperation then removes the context from the pipeline.
                checkTimeOut(context);
                context.closeOperation(); // de-registers this object from the pipeline
                return context;
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
    }

    /**
     * Executes a prepared statement.
     */
    public void executePreparedStatement(PGMessagingContext context, int fetchSize, int maxRows, boolean disableBlockingRowsMode, byte[][] parameterValues)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, context.m_query);
        if (isConnected()) {
            try {
                // NoData recorded when the statement was prepared means no rows, so rows mode and
                // maxRows are both set to zero.
                if (null == context.getNoData()) {
                    if (disableBlockingRowsMode) {
                        // The warning reports the fetch size, or failing that the configured rows
                        // mode, that was not applied.
                        postBRMDisabledWarning(context, fetchSize);
                    }
                    context.setNRowMode(getBlockingRowsMode(fetchSize, disableBlockingRowsMode), m_dataHandler);
                } else {
                    /*
                     * Ignore all rows mode if there are no rows..
                     */
                    context.setNRowMode(0, m_dataHandler);
                    maxRows = 0;
                }
                // Format codes are built only when parameters exist; every code is 0, and arrays
                // shorter than MAX_CACHED_FORMAT_CODE_ARRAYS come from the cache.
                short[] formatCodes = null;
                if (null != parameterValues) {
                    formatCodes = buildFormatCodes(parameterValues.length);
                }
                /*
                 * Using maxRows for Pipeline Control
                 */
                context.clearPortalName();
                // Each execution gets a fresh portal name built from index 0 and the current
                // nanosecond clock.
                byte[] portalName = generateSyntheticPortalName(0);
                context.setPortalName(portalName);
                // With maxRows set, Execute is limited to context.m_maxRow and the portal is
                // closed in the same batch; otherwise the portal runs to completion and no Close
                // is sent.
                if (maxRows > 0) {
                    context.openCurrentOperation(maxRows, true);
                    m_sixMessages[0] = new Bind(portalName, context.m_serverStatementName, formatCodes, parameterValues, null, m_log);
                    m_sixMessages[1] = new Describe(portalName, Describe.DescribeType.PORTAL, m_log);
                    m_sixMessages[2] = new Execute(portalName, context.m_maxRow, m_log);
                    m_sixMessages[3] = new Close(portalName, Close.CloseType.PORTAL, m_log);
                    m_sixMessages[4] = m_flush;
                    m_sixMessages[5] = m_sync;
                    context.clearPortalName();
                    write(context, m_sixMessages);
                } else {
                    context.openCurrentOperation(0, true);
                    m_fiveMessages[0] = new Bind(portalName, context.m_serverStatementName, formatCodes, parameterValues, null, m_log);
                    m_fiveMessages[1] = new Describe(portalName, Describe.DescribeType.PORTAL, m_log);
                    m_fiveMessages[2] = new Execute(portalName, 0, m_log);
                    m_fiveMessages[3] = m_flush;
                    m_fiveMessages[4] = m_sync;
                    write(context, m_fiveMessages);
                }
                // Same waits as handleErrors, except that the describe step uses the prepare-time
                // flags on the context.
                handleErrorsPrepareExecute(context);
                checkTimeOut(context);
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
    }

    /**
     * Executes a prepared statement once for each parameter set.
     */
    public void executePreparedStatementParameterSets(PGMessagingContext context, int currentExecuteIndex, byte[][][] parameterValueBatch) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, context.m_query);
        if (isConnected()) {
            try {
                // Two messages per parameter set plus Flush and Sync: 3 sets give 8 messages,
                // Bind/Execute pairs in slots 0 to 5 and Flush, Sync in slots 6 and 7.
                AbstractOutboundMessage[] batch = new AbstractOutboundMessage[parameterValueBatch.length * 2 + 2];
                // Batches run without rows mode and without a row limit; each Execute is sent with
                // count 0.
                context.setNRowMode(0, m_dataHandler);
                context.openCurrentOperationParameterSets(parameterValueBatch.length);
                context.clearPortalName();
                for (int i = 0; i < parameterValueBatch.length; i++) {
                    // Portal names carry the set index i, so sets in one batch get distinct names
                    // even if nanoTime returns the same value twice.
                    byte[] portalName = generateSyntheticPortalName(i);
                    batch[i * 2] = new Bind(portalName, context.m_serverStatementName, buildFormatCodes(parameterValueBatch[i].length), parameterValueBatch[i], null, m_log);
                    batch[(i * 2) + 1] = new Execute(portalName, 0, m_log);
                }
                batch[batch.length - 2] = m_flush;
                batch[batch.length - 1] = m_sync;
                write(context, batch);
                checkTimeOut(context);
                // Spins until the bind-complete slot for each set, offset by currentExecuteIndex,
                // is filled, the list has no such slot, or a fatal error arrives; index 2 with
                // currentExecuteIndex 10 waits on slot 12.
                for (int i = 0; i < parameterValueBatch.length; i++) {
                    int batchIndex = i + currentExecuteIndex;
                    while (context.m_multipleParameterSetsBindComplete.size() > batchIndex
                            && null == context.m_multipleParameterSetsBindComplete.get(batchIndex)
                            && null == m_fatalException) {
                        Thread.yield();
                    }
                    if (null != m_fatalException) {
                        throw m_fatalException;
                    }
                }
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
    }

    /**
     * Executes a set of statements, optionally once per parameter set, in a single pipelined write.
     */
    public void executeAtomicStatement(List<PGMessagingContext> contexts, List<String> queries, HashMap<PGMessagingContext, ArrayList<byte[][]>> paramSets,
    		int numberOfParameterSets, int maxRows,
             int fetchSize, IWarningListener statementWarningListener) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        boolean nonPreparedStatements = false;
        boolean createNamedStatements = false;
        if (isConnected()) {
            try {
                // With no prepared contexts, one unnamed-statement context is built per query
                // string and the batch is treated as non-prepared.
                if (0 == contexts.size()) {
                    nonPreparedStatements = true;
                    buildAtomicStmtContexts(contexts, queries, statementWarningListener);
                }
                // Warnings are posted with the fetch size passed in; it is then forced to 0 so no
                // context in the batch uses rows mode.
                postBRMDisabledWarnings(contexts, fetchSize);
                fetchSize = 0;
                // Several parameter sets turn the row limit off, so the named portal is only used
                // when there is a single set.
                if (numberOfParameterSets > 1) {
                    maxRows = 0;
                }
                
                // Filled with one entry per (set, query) pair in send order; write registers each
                // entry as a pipeline, so a context appears once per parameter set.
                ArrayList<PGMessagingContext> contextExecutionOrder = new ArrayList<>( numberOfParameterSets * contexts.size());
            	AbstractOutboundMessage[] outboundArray = buildAtomicStmtMessageBuffer(contextExecutionOrder, contexts, paramSets, numberOfParameterSets,
            			maxRows, fetchSize, createNamedStatements);
                write(contextExecutionOrder, outboundArray);
                // Only the first context is checked for a timeout; the errors of every context are
                // then handled in list order.
                checkTimeOut(contexts.get(0));
                handleAtomicStmtErrors(contexts, nonPreparedStatements);
                if (nonPreparedStatements) {
                    // Catalog not-null lookups run only after all batch errors are handled, each
                    // as a separate directExecute on the same connection.
                    for (PGMessagingContext context : contexts) {
                        context.m_columnsIsNullResultSet = createColumnsIsNullResultSet(context);
                    }
                }
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
    }

    /**
     * Walks the contexts in list order: parameter-sets contexts wait on their bind-complete slot
     * at m_batchCount, the others use the error handler that matches whether they were prepared. A
     * stored fatal error ends the loop with that error.
     */
    private void handleAtomicStmtErrors(List<PGMessagingContext> contexts, boolean nonPreparedStatements) throws ErrorException {
        for (int i = 0; i < contexts.size(); i++) {
            PGMessagingContext context = contexts.get(i);
            if (context.m_multipleParameterSetsMode) {
                while (context.m_multipleParameterSetsBindComplete.size() > context.m_batchCount
                        && null == context.m_multipleParameterSetsBindComplete.get(context.m_batchCount)
                        && null == m_fatalException) {
                    Thread.yield();
                }
            } else if (nonPreparedStatements) {
                handleErrors(context);
            } else {
                handleErrorsPrepareExecute(context);
            }
            if (null != m_fatalException) {
                throw m_fatalException;
            }
        }
    }
    
	/**
	 * Builds all messages for the batch in (set, query) order. For 2 unnamed queries, 3 sets and
	 * no row limit it yields Parse, Bind, Execute for each of the 6 pairs, a Describe for each
	 * query in the first set, then Flush and Sync: 18 + 2 + 2 = 22 messages.
	 */
	private AbstractOutboundMessage[] buildAtomicStmtMessageBuffer(ArrayList<PGMessagingContext> contextExecutionOrder, List<PGMessagingContext> contexts,
			HashMap<PGMessagingContext, ArrayList<byte[][]>> paramSets, int numberOfParameterSets, int maxRows, int fetchSize, boolean createNamedStatements)
			throws InboundErrorMessage {
        ArrayList<AbstractOutboundMessage> outbound = new ArrayList<>();
        byte[] localPortalName = null;
        // A positive maxRows uses one named portal for every entry; each Execute is followed by a
        // Close, so the name is free again before the next Bind uses it.
        if (0 < maxRows) {
            localPortalName = generateSyntheticPortalName(0);
        }
        int numQueries = contexts.size();
        // Close modes: a single query ends at ReadyForQuery; several end at CommandComplete, or at
        // CloseComplete when each Execute is followed by a Close.
        PGMessagingContext.CloseMode defaultCloseMode = PGMessagingContext.CloseMode.ReadyForQuery;
        if (1 < numQueries) {
            defaultCloseMode = PGMessagingContext.CloseMode.CommandComplete;
            if (0 < maxRows) {
                defaultCloseMode = PGMessagingContext.CloseMode.CloseComplete;
            }
        }
        for (int executionContextCounter = 0; executionContextCounter < numberOfParameterSets; executionContextCounter++) {
            for (int queryCounter = 0; queryCounter < numQueries; queryCounter++) {
                PGMessagingContext context = contexts.get(queryCounter);
                ArrayList<byte[][]> contextParamSets = paramSets.get(context);
        		byte[][] paramSet = null;
                short[] formatCodes = null;
                if (null != contextParamSets) {
                	// Parameter sets are indexed by the outer counter, so each context's list must
                	// hold at least numberOfParameterSets entries.
                	paramSet = contextParamSets.get(executionContextCounter);
                	formatCodes = buildFormatCodes( paramSet.length);
                }
                // A context without a server statement name is parsed again for every entry; with
                // createNamedStatements it gets a generated name on its first entry, and later
                // entries then skip the Parse.
                if (null == context.m_serverStatementName) {
                    if (createNamedStatements) {
                        context.m_serverStatementName = generateSyntheticPreparedStatementName();
                    }
                    outbound.add(new Parse(context.m_serverStatementName, context.m_query, context.m_parameterOids, m_log));
                }
            	outbound.add(new Bind(localPortalName, context.m_serverStatementName, formatCodes, paramSet, null, m_log));
                // Describe is sent only with the first parameter set; later sets reuse the same
                // statement.
                if (0 == executionContextCounter) {
                    outbound.add(new Describe(localPortalName, Describe.DescribeType.PORTAL, m_log));
                }
                outbound.add(new Execute(localPortalName, maxRows, m_log));
                if (0 < maxRows) {
                    outbound.add(new Close(localPortalName, Close.CloseType.PORTAL, m_log));
                }
                // More than one set puts the context into parameter-sets mode sized to the set
                // count; otherwise a normal operation opens with the maxRows limit.
                if (1 < numberOfParameterSets) {
                    context.openCurrentOperationParameterSets(numberOfParameterSets);
                } else {
                    context.openCurrentOperation(maxRows, true);
                }
                // The fetch size passed here is the zero set by the caller, so rows mode stays off
                // for every batch entry.
                context.setNRowMode(fetchSize, m_dataHandler);
                context.setCloseMode(defaultCloseMode);
                context.clearPortalName();
                contextExecutionOrder.add(context);
            }
        }
        outbound.add(m_flush);
        outbound.add(m_sync);
        return outbound.toArray(new AbstractOutboundMessage[outbound.size()]);
	}

	/**
	 * Only the last query's context is marked as the final command of the batch.
	 */
	private void buildAtomicStmtContexts(List<PGMessagingContext> contexts, List<String> queries, IWarningListener statementWarningListener) {
		for (int i = 0; i < queries.size(); i++) {
            String query = queries.get(i);
            PGMessagingContext context = PGMessagingContext.createStatementContext(this, query, 0, 0, m_log, m_connectionWarningListener, statementWarningListener);
            context.setFinalCommandInBatch(i == queries.size() - 1);
            contexts.add(context);
        }
	}

    public PGMessagingContext prepareStatement(String query, IWarningListener statementWarningListener, boolean disableBlockingRowsMode) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, query);
        PGMessagingContext queryContext = PGMessagingContext.createPreparedStatementContext(this, query, 0, 0, m_log, m_connectionWarningListener,
                statementWarningListener);
        // The name is generated before the connection check, so each prepare call uses a new
        // server statement name.
        queryContext.m_serverStatementName = generateSyntheticPreparedStatementName();
        if (isConnected()) {
            try {
                m_fourMessages[0] = new Parse(queryContext.m_serverStatementName, queryContext.m_query, queryContext.m_parameterOids, m_log);
                m_fourMessages[1] = new Describe(queryContext.m_serverStatementName, Describe.DescribeType.PREPARED_STATEMENT, m_log);
                m_fourMessages[2] = m_flush;
                m_fourMessages[3] = m_sync;
                write(queryContext, m_fourMessages);
                // A missing ReadyForQuery at this point is only logged; the code goes on to read
                // the parameter description.
                if (null == queryContext.m_readyForQueryFromPipelineForQuery) {
                    LogUtilities.logError("ReadyForQuery not received.", m_log);
                }
                // Parameter indexes are 1-based: the OID at array position 0 becomes parameter 1.
                // Each OID is also recorded in m_parameterOids, which later Parse messages for
                // this context use.
                ParameterDescription paramDesc = queryContext.getParameterDescription();
                if (null != paramDesc) {
                    for (int i = 0; i < paramDesc.getParameterDataTypeOIDs().length; i++) {
                        int oid = paramDesc.getParameterDataTypeOIDs()[i];
                        int parameterIndex = i + 1;
                        try {
                            PGParameterMetadata paramMeta = PGDataTypeUtilities.createParameter(oid, parameterIndex, queryContext);
                            queryContext.m_parameterMetadata.add(paramMeta);
                            queryContext.m_parameterOids.add(oid);
                        } catch (NumericOverflowException ex) {
                            LogUtilities.logFatal(ex, m_log);
                            ErrorException e = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), ex.getMessage());
                            e.initCause(ex);
                            throw e;
                        }
                    }
                }
                // The prepare's ReadyForQuery is awaited before the catalog lookup, which is its
                // own round trip on the same connection.
                queryContext.getReadyForQuery();
                queryContext.m_columnsIsNullResultSet = createColumnsIsNullResultSet(queryContext);
            } catch (ErrorException ex) {
                throw ex;
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
        return queryContext;
    }

    /**
     * Closes an existing prepared statement, and then re-prepares this context.
     *
     * @param context
     * @return prepared statement context with updated m_serverStatementName
     * @throws ErrorException
     */
    public PGMessagingContext reprepareStatement(PGMessagingContext context, List<Integer> parameterOIDs, IWarningListener statementWarningListener)
            throws ErrorException {
        if (isConnected()) {
            try {
                /* Close prepared statement */
                m_threeMessages[0] = new Close(context.m_serverStatementName, Close.CloseType.PREPARED_STATEMENT, m_log);
                m_threeMessages[1] = m_flush;
                m_threeMessages[2] = m_sync;
                // The old statement is closed through its own context, so its CloseComplete and
                // ReadyForQuery are routed away from the re-prepared context.
                PGMessagingContext closeContext = PGMessagingContext.createStatementContext(this, "closeContextRePrepare", 0, 0, m_log, m_connectionWarningListener,
                        statementWarningListener);
                write(closeContext, m_threeMessages);
                // The context is reopened before its new Parse and Describe are written; both
                // batches are written back to back before either reply is awaited.
                context.openCurrentOperation(0, false);
                
                /* Reset variables */
                context.m_serverStatementName = generateSyntheticPreparedStatementName();
                // Clearing the parse state drops the replies from the earlier preparation; the
                // freshly generated name cannot clash with the one being closed.
                context.m_readyForQueryFromPipelineForPrepare = null;
                context.m_parseComplete = null;
                // The caller-supplied parameter OIDs are used in place of the ones stored on the
                // context.
                m_fourMessages[0] = new Parse(context.m_serverStatementName, context.m_query, parameterOIDs, m_log);
                m_fourMessages[1] = new Describe(context.m_serverStatementName, Describe.DescribeType.PREPARED_STATEMENT, m_log);
                m_fourMessages[2] = m_flush;
                m_fourMessages[3] = m_sync;
                write(context, m_fourMessages);

                // The close context is awaited and closed first, then the re-prepared context's
                // ReadyForQuery is awaited separately below.
                checkTimeOut(closeContext);
                closeContext.getReadyForQuery();
                closeContext.closeOperation();
            } catch (ErrorException ex) {
                throw ex;
            } catch (Exception ex) {
                throw buildError(ex);
            }

            try {
                context.getReadyForQuery();
            } catch (ErrorException ex) {
                throw ex;
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
        return context;
    }

    /**
     * Close a server side prepared statement
     *
     * @param context
     * @param statementWarningListener
     * @throws ErrorException
     */
    public void closeServerNamedStatement(PGMessagingContext context, IWarningListener statementWarningListener) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log, context.m_query);
        if (isConnected()) {
            try {
                PGMessagingContext closeContext = PGMessagingContext.createStatementContext(this, "closeContext", 0, 0, m_log, m_connectionWarningListener,
                        statementWarningListener);
                // The statement to close comes from the caller's context, but the replies go to a
                // fresh close context opened here.
                closeContext.openCurrentOperation();
                m_threeMessages[0] = new Close(context.m_serverStatementName, Close.CloseType.PREPARED_STATEMENT, m_log);
                m_threeMessages[1] = m_flush;
                m_threeMessages[2] = m_sync;
                write(closeContext, m_threeMessages);
                checkTimeOut(closeContext);
                closeContext.getReadyForQuery();
            } catch (ErrorException ex) {
                throw ex;
            } catch (Exception ex) {
                throw buildError(ex);
            }
        } else {
            LogUtilities.logFatal("Not Connected", m_log);
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
    }

    /**
     * Given a row description, create a ColumnsIsNullResultSet by querying the catalog for the not-null property of
     * the table columns.
     */
    public ColumnsIsNullResultSet createColumnsIsNullResultSet(PGMessagingContext context) throws ErrorException {
        // Returns null when there is no row description, no fields, or only computed columns;
        // otherwise runs a catalog query. Fields with table OIDs 16384 and 0 send only the first
        // field's table OID and attribute number.
        RowDescription rowDesc = context.getRowDescription();
        if (null == rowDesc) {
            return null;
        }
        ArrayList<String> tableOIDs = new ArrayList<>(rowDesc.getNumberOfFields());
        ArrayList<String> colIndexes = new ArrayList<>(rowDesc.getNumberOfFields());

        if (0 == rowDesc.getFieldDescriptions().length) {
            return null;
        }
        for (FieldDescription fd : rowDesc.getFieldDescriptions()) {
            /*
             * tableOIDs == 0 means it's a computed field. No possibility of getting the value for this from Catalog
             * table
             */
            if (!(fd.getTableObjectIDString().equals("0"))) {
                tableOIDs.add(fd.getTableObjectIDString());
                colIndexes.add(fd.getColumnAttributeNumberString());
            }
        }
        /* No column metadata available */
        if (0 == tableOIDs.size()) {
            return null;
        }
        String catalogFunctionQuery = PGCatalogQueryBuilder.PGAttNotNullBuilder(tableOIDs, colIndexes);
        // Rows mode is disabled and no warning listener is passed; the ColumnsIsNullResultSet
        // reads its rows from this context.
        PGMessagingContext catalogFunctionContext = directExecute(catalogFunctionQuery, false, 0, 0, null, true);
        return new ColumnsIsNullResultSet(catalogFunctionContext, m_log);
    }

    /**
     * True if connected, throws otherwise
     * 
     * @return
     * @throws ErrorException
     */
    public boolean isConnected() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        // Never returns false: a missing or closed channel throws, so callers that test the result
        // still receive the error.
        if (null != m_socketChannel && !m_socketChannel.isClosed()) {
            return true;
        } else {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), "Not Connected");
        }
    }

    /**
     * Send an SSL request to the server and, if the server supports SSL, create a TLS socket channel over the given
     * channel. Throws a connection error when the server refuses SSL or replies with an error.
     */
    private TLSSocketChannel checkSSL(AbstractSocketChannel m_socketChannel) throws ErrorException {
        LogUtilities.logFunctionEntrance(m_log);
        TLSSocketChannel sslMessageSocketChannel = null;
        try {
            m_oneMessage[0] = new SSLRequest(m_log);
            // The parameter named m_socketChannel shadows the field, so the request goes over the
            // channel passed in, which may be a cancel connection.
            write(m_socketChannel, null, null, m_oneMessage);
            ByteBuffer sslRequest = ByteBuffer.allocateDirect(512);
            // The channel is still in blocking mode from connect, so this read waits for the
            // reply; a result of -1 means the server closed the connection.
            int bytesRead = m_socketChannel.getSocketChannel().read(sslRequest);
            sslRequest.flip();
            if (0 > bytesRead) {
                LogUtilities.logDebug("createSSLSocketChannel:0 Bytes Read, Server closed socket.", m_log);
                throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), "The server closed the connection.");
            }
            // The first byte decides: S starts TLS, N refuses, E carries an error response. Every
            // path except S leaves the result null, which produces the refused-SSL error below.
            char messageType = (char) sslRequest.get();
            switch (messageType) {
                case 'N':
                    /*
                     * Not Supported
                     */
                    LogUtilities.logFatal("createSSLSocketChannel:SSL Not Supported (Unwilling)", m_log);
                    break;
                case 'S':
                    {
                        /*
                         * Supported
                         */
                        LogUtilities.logDebug("createSSLSocketChannel:SSL Supported", m_log);
                        m_socketChannel.getSocketChannel().configureBlocking(false);
                        TrustManager[] trustManagers = null;
                        KeyManager[] keyManagers = null;
                        // Only VERIFY_CA and VERIFY_FULL build validating trust managers, from
                        // sslRootCert if set or else the default trust store; other modes use
                        // NonValidatingFactory. Host-name checking is switched on only for
                        // VERIFY_FULL.
                        if (AuthMech.VERIFY_FULL == m_settings.m_authMech || AuthMech.VERIFY_CA == m_settings.m_authMech) {
                            if (null != m_settings.m_sslRootCert) {
                                trustManagers = getTrustManagerWithImportedCertificate();
                            } else {
                                trustManagers = getDefaultTrustManager();
                            }
                        } else {
                            trustManagers = new TrustManager[] { new NonValidatingFactory() };
                        }
                        // A client certificate is presented only when both the certificate path
                        // and the key path are configured.
                        if (null != m_settings.m_sslCert && null != m_settings.m_sslKey) {
                            keyManagers = getKeyManagers();
                        }
                        sslMessageSocketChannel = new TLSSocketChannel(m_socketChannel.getSocketChannel(), m_dataHandler, m_settings.m_host, m_settings.m_port,
                                new HostNameValidator(), AuthMech.VERIFY_FULL == m_settings.m_authMech, keyManagers, trustManagers, m_log);
                    }
                    break;
                case 'E':
                    {
                        try {
                            // The error body is parsed from the rest of the buffer; a reply that
                            // cannot be parsed this way is logged as coming from a very old
                            // server, and the method still throws the refused-SSL error.
                            int length = sslRequest.getInt();
                            ErrorResponse errorResponse = new ErrorResponse(sslRequest, length, m_log);
                            LogUtilities.logFatal(errorResponse.getMessage(), m_log);
                        } catch (Exception ex) {
                            LogUtilities.logFatal("Attempting to connect to very old Server version.", m_log);
                            LogUtilities.logFatal(ex, m_log);
                        }
                        break;
                    }
            }
            if (null == sslMessageSocketChannel) {
                throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), "The server refused SSL.");
            }
        } catch (IOException ex) {
            LogUtilities.logFatal(ex, m_log);
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), ex.getMessage());
            err.initCause(ex);
            throw err;
        }
        return sslMessageSocketChannel;
    }

    /**
     * Updates both the listener given to new contexts and the one the handler uses for
     * connection-level warnings.
     */
    public void registerWarningListener(IWarningListener listener) {
        m_connectionWarningListener = listener;
        m_dataHandler.registerWarningListener(listener);
    }

    
    /** 
     * Build an array of text format codes (0) of the desired length; short arrays are cached.
     * @param length - number of format codes.
     */
    public short[] buildFormatCodes(int length) {
    	short[][] cachedFormatCodes = m_cachedTextFormatCodes;
        // Length 3 returns {0, 0, 0}, stored in slot 3 and handed to every later caller asking for
        // 3; a length of 30 or more builds a new array on each call.
        if (length < MAX_CACHED_FORMAT_CODE_ARRAYS) {
            if (null != cachedFormatCodes[length]) {
                return cachedFormatCodes[length];
            }
        }
        short[] formatCodes = new short[length];
        for (int i = 0; i < length; i++) {
            formatCodes[i] = 0;
        }
        if (length < MAX_CACHED_FORMAT_CODE_ARRAYS) {
        	cachedFormatCodes[length] = formatCodes;
        }
        return formatCodes;
    }

    /**
     * Sends a blank query through the full extended protocol; any exception, including a timeout
     * or the not-connected error from isConnected, yields false.
     */
    public boolean isValid() {
        LogUtilities.logFunctionEntrance(m_log);
        try {
            if (!isConnected()) {
                return false;
            } else {
                PGMessagingContext context = PGMessagingContext.createStatementContext(this, IS_VALID_TEST_QUERY, 0, 0, m_log, m_connectionWarningListener,
                        m_connectionWarningListener);
                m_sixMessages[0] = new Parse(null, IS_VALID_TEST_QUERY, null, m_log);
                m_sixMessages[1] = new Bind(null, null, null, null, null, m_log);
                m_sixMessages[2] = new Describe(null, Describe.DescribeType.PORTAL, m_log);
                m_sixMessages[3] = new Execute(null, 0, m_log);
                m_sixMessages[4] = m_flush;
                m_sixMessages[5] = m_sync;
                write(context, m_sixMessages);
                checkTimeOut(context);
                context.closeOperation();
                return true;
            }
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Three waits in order: BindComplete, then the row description or NoData, then ReadyForQuery;
     * each takes any ErrorResponse off the queue and rethrows a stored fatal error.
     */
    private void handleErrors(PGMessagingContext context) throws ErrorException {
        handleErrorsScenario1(context);
        handleErrorsScenario2(context);
        handleErrorsScenario3(context);
    }

    private void handleErrorsPrepareExecute(PGMessagingContext context) throws ErrorException {
        handleErrorsScenario1(context);
        handleErrorsScenario2ForPrepareExecution(context);
        handleErrorsScenario3(context);
    }

    /**
     * Loops until BindComplete arrives or a fatal error is stored; each pass peeks with the socket
     * timeout and takes an ErrorResponse off the queue so the wait can move past it.
     */
    private void handleErrorsScenario1(PGMessagingContext context) throws ErrorException {
        /*
         * Wait for BindComplete, consuming any error response.
         */
        while (null == context.getBindComplete()) {
            if (null != m_fatalException) {
                // This could occur when pipeline is unexpectantly closed.
                break;
            }
            IInboundMessage peeked = context.peekNextMessage(m_settings.m_socketTimeoutMS);
            if (peeked instanceof ErrorResponse) {
                context.getErrorResponse();
            }
        }
        if (null != m_fatalException) {
            throw m_fatalException;
        }
    }

    private void handleErrorsScenario2ForPrepareExecution(PGMessagingContext context) throws ErrorException {
        // Uses the prepare-time flags for NoData and the row description; if either flag is unset,
        // the next message is peeked once for an error.
        if (!context.getNoDataForPrepareExecute() || !context.getRowDescriptionForPrepareExecute()) {
            IInboundMessage peeked = context.peekNextMessage(m_settings.m_socketTimeoutMS);
            if (peeked instanceof ErrorResponse) {
                context.getErrorResponse();
            }
        }
        if (null != m_fatalException) {
            throw m_fatalException;
        }
    }
    private void handleErrorsScenario2(PGMessagingContext context) throws ErrorException {
        // Peeks once, with the socket timeout, only when neither NoData nor a row description has
        // arrived.
        if (null == context.getNoData() && null == context.getRowDescription()) {
            IInboundMessage peeked = context.peekNextMessage(m_settings.m_socketTimeoutMS);
            if (peeked instanceof ErrorResponse) {
                context.getErrorResponse();
            }
        }
        if (null != m_fatalException) {
            throw m_fatalException;
        }
    }

    private void handleErrorsScenario3(PGMessagingContext context) throws ErrorException {
        /*
         * Check for an error before ReadyForQuery
         */
        if (null == context.m_readyForQueryFromPipelineForQuery) {
            IInboundMessage peeked = context.peekNextMessage(m_settings.m_socketTimeoutMS);
            if (peeked instanceof ErrorResponse) {
                context.getErrorResponse();
            }
        }
        if (null != m_fatalException) {
            throw m_fatalException;
        }
    }

    /**
     * Builds a key store in a new temporary .jks file protected by a random UUID password, imports
     * the configured private key and certificate chain, and returns the key managers built from
     * it.
     */
    private KeyManager[] getKeyManagers() throws ErrorException {
        /*
         * Create the keystore and place the private key and the certificate chain into the keystore.
         */
        String keystorePath = null;
        File keystoreFile = null;
        KeyStore keystore = null;

        String keyPassword = UUID.randomUUID().toString();
        try {
            // createTempFile puts the store in the default temporary directory under a unique
            // name.
            keystoreFile = File.createTempFile("KeyStore", ".jks");
            keystorePath = keystoreFile.getAbsolutePath();
            /*
             * Make sure that the keystore file was created.
             */
            if (!keystoreFile.exists()) {
                String[] args = { "keystore", keystorePath };
                ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_FILE_NOT_FOUND_ERROR.name(), args);
                LogUtilities.logError(err, m_log);

                throw err;
            }
            // The temporary file is removed when the JVM exits, not when this method returns.
            keystoreFile.deleteOnExit();

            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, ...) creates an empty key store of the platform default type.
            keystore.load(null, keyPassword.toCharArray());
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_KEYSTORE_INITIALIZATION_ERROR.name());
            LogUtilities.logError(err, m_log);
            throw err;
        }

        /*
         * Import the private key and certificate chain to the keystore.
         */
        try {
            File keyFile = new File(m_settings.m_sslKey);
            PrivateKey privateKey = getPrivateKey(keyFile);
            // The chain comes from sslCert; an ErrorException from either reader is rethrown
            // unchanged, and any other failure becomes an importing-key error naming the key path.
            Certificate[] certChain = getCertificateChain(m_settings.m_sslCert);

            /*
             * We store the filename as the alias in the keystore.
             */
            keystore.setKeyEntry(keyFile.getName(), privateKey, keyPassword.toCharArray(), certChain);

            // The filled key store is written to the temporary file under the same random
            // password.
            FileOutputStream keystoreOut = new FileOutputStream(keystorePath);
            keystore.store(keystoreOut, keyPassword.toCharArray());
            keystoreOut.close();
        } catch (ErrorException e) {
            throw e;
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_IMPORTING_KEY_ERROR.name(), m_settings.m_sslKey);
            LogUtilities.logError(err, m_log);
            throw err;
        }
        /*
         * Create a key manager factory using keystore and return.
         */
        try {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keystore, keyPassword.toCharArray());

            return kmf.getKeyManagers();
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_KEYMANAGER_ERROR.name());
            LogUtilities.logError(err, m_log);
            throw err;
        }
    }

    /**
     * Reads the whole key file and decodes an RSA private key: with sslPassword set, the bytes are
     * treated as an encrypted PKCS#8 structure and decrypted; without it, they are parsed as
     * unencrypted PKCS#8.
     */
    private PrivateKey getPrivateKey(File keyFile) throws ErrorException {
        PrivateKey privateKey = null;
        try {
            String password = m_settings.m_sslPassword;

            /*
             * Check if the key file exists on the file system.
             */
            if (!keyFile.isFile() || !keyFile.exists()) {
                String[] args = { "key", keyFile.getAbsolutePath() };
                ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_FILE_NOT_FOUND_ERROR.name(), args);
                LogUtilities.logError(err, m_log);

                throw err;
            }
            /*
             * Read the private key file from the file system and decode it.
             */
            InputStream keyInputStream = new FileInputStream(keyFile);
            byte[] byteKey = new byte[(int) keyFile.length()];
            keyInputStream.read(byteKey);
            keyInputStream.close();

            KeyFactory keyFactoryRSA = KeyFactory.getInstance("RSA");
            if (null != password) {
                EncryptedPrivateKeyInfo encryptedInfo = new EncryptedPrivateKeyInfo(byteKey);

                // The secret-key factory and the cipher both use the algorithm name stored in the
                // encrypted key, and its stored parameters initialise the cipher.
                SecretKeyFactory secretFactory = SecretKeyFactory.getInstance(encryptedInfo.getAlgName());
                Key key = secretFactory.generateSecret(new PBEKeySpec(password.toCharArray()));

                Cipher cipher = Cipher.getInstance(encryptedInfo.getAlgName());
                cipher.init(Cipher.DECRYPT_MODE, key, encryptedInfo.getAlgParameters());

                privateKey = keyFactoryRSA.generatePrivate(encryptedInfo.getKeySpec(cipher));
            } else {
                privateKey = keyFactoryRSA.generatePrivate(new PKCS8EncodedKeySpec(byteKey));
            }
        } catch (ErrorException e) {
            throw e;
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_READING_KEY_ERROR.name(), keyFile.getAbsolutePath());
            LogUtilities.logError(err, m_log);
            throw err;
        }

        return privateKey;
    }

    /**
     * Parses every X.509 certificate in the file, in file order. Any failure, including the two
     * ErrorExceptions thrown inside the try, is replaced by a certificate-chain error after the
     * specific one has been logged.
     */
    private Certificate[] getCertificateChain(String certificatePath) throws ErrorException {
        Certificate[] chain = new Certificate[0];
        try {
            File certificateFile = new File(certificatePath);
            /*
             * Check if the certificate file exists on the file system.
             */
            if (!certificateFile.isFile() || !certificateFile.exists()) {
                String[] args = { "certificate", certificatePath };
                ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_FILE_NOT_FOUND_ERROR.name(), args);
                LogUtilities.logError(err, m_log);

                throw err;
            }
            /*
             * Read the certificate file from the file system.
             */
            InputStream certificateStream = new FileInputStream(certificateFile);
            /*
             * Generate certificates from the certificate file.
             */
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // toArray with the empty array returns a new array sized to the number of certificates
            // read.
            chain = certificateFactory.generateCertificates(certificateStream).toArray(chain);
            certificateStream.close();

            /*
             * If the certificate chain is empty or the first certificate doesn't exist.
             */
            if (0 >= chain.length || null == chain[0]) {
                ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_MISSING_CERTIFICATE_ERROR.name(),
                        certificatePath);
                LogUtilities.logError(err, m_log);

                throw err;
            }
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_CERTIFICATE_CHAIN_ERROR.name());
            LogUtilities.logError(err, m_log);
            throw err;
        }
        return chain;
    }

    /**
     * Builds a trust store in a temporary .jks file with a random passphrase and imports one
     * certificate from sslRootCert, using the path as its alias, then returns trust managers built
     * from that store.
     */
    private TrustManager[] getTrustManagerWithImportedCertificate() throws ErrorException {
        KeyStore truststore = null;
        String truststorePath = null;
        String passphrase = UUID.randomUUID().toString();

        /*
         * Create the keystore and place the CA into the trust store.
         */
        try {
            File tempTruststoreFile = File.createTempFile("TempTruststore", ".jks");
            truststorePath = tempTruststoreFile.getAbsolutePath();
            /*
             * Make sure that a trust store file was indeed created.
             */
            if (!tempTruststoreFile.exists()) {
                String[] args = { "truststore", truststorePath };
                ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_FILE_NOT_FOUND_ERROR.name(), args);
                LogUtilities.logError(err, m_log);

                throw err;
            }
            tempTruststoreFile.deleteOnExit();

            truststore = KeyStore.getInstance(KeyStore.getDefaultType());
            truststore.load(null, passphrase.toCharArray());
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_TRUSTSTORE_INITIALIZATION_ERROR.name());
            LogUtilities.logError(err, m_log);
            throw err;
        }

        /*
         * Import the Certificate Authority for the server's certificate into the trust store.
         */
        try {
            Certificate[] chain = getCertificateChain(m_settings.m_sslRootCert);
            // Only chain[0] is imported; later certificates in the root file are not added.
            truststore.setCertificateEntry(m_settings.m_sslRootCert, chain[0]);

            FileOutputStream truststoreOut = new FileOutputStream(truststorePath);
            truststore.store(truststoreOut, passphrase.toCharArray());
            truststoreOut.close();
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_IMPORTING_CERTIFICATE_ERROR.name());
            LogUtilities.logError(err, m_log);
            throw err;
        }

        /*
         * Create a trust manager factory using truststore and get the trust managers.
         */
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(truststore);
            return tmf.getTrustManagers();
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_TRUSTMANAGER_ERROR.name());
            LogUtilities.logError(err, m_log);
            throw err;
        }
    }

    /**
     * Uses the javax.net.ssl.trustStore system property, falling back to lib/security/cacerts
     * under java.home; the password property may be null.
     */
    private TrustManager[] getDefaultTrustManager() throws ErrorException {
        InputStream keystoreStream = null;
        // Load the keystore specified by the user
        String keystorePath = System.getProperty(TRUSTSTORE_PROPERTY);
        String passphrase = System.getProperty(TRUSTSTORE_PWD_PROPERTY);
        if (null == keystorePath) {
            StringBuilder truststorePath = new StringBuilder();
            truststorePath.append(System.getProperty("java.home"));
            truststorePath.append(File.separatorChar);
            truststorePath.append("lib");
            truststorePath.append(File.separatorChar);
            truststorePath.append("security");
            truststorePath.append(File.separatorChar);
            truststorePath.append("cacerts");
            keystorePath = truststorePath.toString();
        }

        try {
            keystoreStream = new FileInputStream(new File(keystorePath));
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), "Error loading the keystore ");
            LogUtilities.logError(err, m_log);
            throw err;
        }
        return getExternalKeystoreTrustManager(keystoreStream, passphrase);
    }

    private TrustManager[] getExternalKeystoreTrustManager(InputStream keystoreStream, String passphrase) throws ErrorException {
        KeyStore keystore = null;
        try {
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            char[] passphraseArray = null;
            if (null != passphrase) {
                passphraseArray = passphrase.toCharArray();
            }
            // A null passphrase loads the store without checking its integrity.
            keystore.load(keystoreStream, passphraseArray);
            keystoreStream.close();
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(), "Error loading the provided keystore");
            LogUtilities.logError(err, m_log);
            throw err;
        }

        try {
            TrustManagerFactory tmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmfactory.init(keystore);
            return tmfactory.getTrustManagers();
        } catch (Exception e) {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name(),
                    "Error retrieving the available trust managers");
            LogUtilities.logError(err, m_log);
            throw err;
        }
    }

    /**
     * Produces text such as PGJDBCPRTL-0-123456789 for index 0, encoded as UTF-8 bytes; the
     * nanoTime part keeps names from consecutive calls apart.
     */
    private byte[] generateSyntheticPortalName(int index) {
        StringBuilder builder = new StringBuilder();
        builder.append(SYNTHETIC_PORTAL_NAME_SEED);
        builder.append("-");
        builder.append(index);
        builder.append("-");
        builder.append(System.nanoTime());
        return PGDataTypeUtilities.toUTF8ByteArray(builder.toString());
    }

    private byte[] generateSyntheticPreparedStatementName() {
        StringBuilder builder = new StringBuilder();
        builder.append(SYNTHETIC_PREPARED_STATEMENT_NAME_SEED);
        builder.append("-");
        builder.append(System.nanoTime());
        return PGDataTypeUtilities.toUTF8ByteArray(builder.toString());
    }

    /**
     * With no socket timeout configured this returns at once; otherwise a null peek means nothing
     * arrived in time, and a timeout error is thrown.
     */
    private void checkTimeOut(PGMessagingContext context) throws ErrorException {
        if (m_settings.m_socketTimeoutMS > 0) {
            IInboundMessage message = context.peekNextMessage(m_settings.m_socketTimeoutMS);
            if (null == message) {
                LogUtilities.logFatal("The Socket Has TimedOut.", m_log);
                throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_SOCKET_TIMEOUT_ERR.name(), ExceptionType.TIME_OUT);
            }
        }
    }

    /**
     * Order of choice: a stored fatal error, then the caught ErrorException unchanged, then a
     * general connection error that carries any other exception as its cause.
     */
    private ErrorException buildError(Exception ex) {
        // Always preferable to report fatal error rather than exception in write.
        if (null != m_fatalException) {
            return m_fatalException;
        } else if (ex instanceof ErrorException) {
            return (ErrorException) ex;
        } else {
            ErrorException err = PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
            err.initCause(ex);
            return err;
        }
    }

    /**
     * Sends Flush and Sync and blocks until ReadyForQuery arrives on a fresh context.
     */
    public void sync() throws ErrorException {
        PGMessagingContext context = PGMessagingContext.createStatementContext(this, "sync", 0, 0, m_log, null, null);
        write(context, m_flushSync);
        context.getReadyForQuery();
    }

    /**
     * Writes on the main channel and registers the single pipeline context.
     */
    public synchronized void write(PGMessagingContext pipeline, AbstractOutboundMessage[] messages) throws ErrorException {
        write(m_socketChannel, pipeline, null, messages);
    }

    public synchronized void write(List<PGMessagingContext> pipelines, AbstractOutboundMessage[] messages) throws ErrorException {
        write(m_socketChannel, null, pipelines, messages);
    }

    /**
     * Serializes all messages into the shared buffer, registers the pipeline contexts with the
     * handler, then writes until every byte is sent. Synchronized on this client, so batches from
     * different threads never interleave on the socket.
     */
    public synchronized void write(AbstractSocketChannel socketChannel, PGMessagingContext pipeline, List<PGMessagingContext> pipelines,
            AbstractOutboundMessage[] messages) throws ErrorException {
        if (null != socketChannel && !socketChannel.isClosed()) {
            /*
             * Calculate correct size for buffer, always make sure that writeBuffer can contain the correct size
             */
            int correctSize = 0;
            for (AbstractOutboundMessage message : messages) {
                if (null != message) {
                    // Each message reserves one byte more than getSize(); sizes 10 and 20 need 32
                    // bytes. Null entries are skipped here and when serializing.
                    correctSize += message.getSize() + 1;
                }
            }
            if (correctSize > m_writeBuffer.capacity()) {
                m_writeBuffer = ByteBuffer.allocateDirect(correctSize);
            }
            m_writeBuffer.clear();
            for (AbstractOutboundMessage message : messages) {
                if (null != message) {
                    message.serialize(m_writeBuffer);
                }
            }
            m_writeBuffer.flip();
            // Contexts are registered before any byte is written, so replies read by the
            // background thread find their pipeline.
            if (null != pipeline) {
                m_dataHandler.addPipeline(pipeline);
            } else if (null != pipelines) {
                for (PGMessagingContext context : pipelines) {
                    m_dataHandler.addPipeline(context);
                }
            }
            boolean writeComplete = socketChannel.write(m_writeBuffer);

            // A partial write leaves bytes in the buffer; the loop sleeps WRITE_RETRY_DELAY_MS and
            // retries until the buffer is drained and the channel reports the write complete.
            // Interrupts are ignored.
            while (m_writeBuffer.hasRemaining() || !writeComplete) {
                try {
                    Thread.sleep(WRITE_RETRY_DELAY_MS);
                } catch (InterruptedException e) {

                }
                writeComplete = socketChannel.write(m_writeBuffer);
            }
        } else {
            if (m_log.isEnabled()) {
                LogUtilities.logDebug("Internal channel not connected", m_log);
            }
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.CONN_GENERAL_ERR.name());
        }
    }

    /**
     * Sends each message as its own write, so the same pipeline is registered once per message.
     */
    public synchronized void write(PGMessagingContext pipeline, Iterator<AbstractOutboundMessage> messagesIterator) throws ErrorException {
        AbstractOutboundMessage[] messages = new AbstractOutboundMessage[1];
        while (messagesIterator.hasNext()) {
            messages[0] = messagesIterator.next();
            write(pipeline, messages);
        }
    }

    /**
     * Posts the warning on each context's own listener, using the fetch size as given.
     */
    private void postBRMDisabledWarnings(List<PGMessagingContext> contexts, int fetchSize) {
        for (PGMessagingContext context : contexts) {
            postBRMDisabledWarning(context, fetchSize);
        }
    }

    /**
     * Reported value: the fetch size if nonzero, else the configured rows mode if nonzero; fetch
     * size 0 with setting 1000 reports 1000, and both zero posts nothing.
     */
    private void postBRMDisabledWarning(PGMessagingContext context, int fetchSize) {
        Integer value = null;
        if (0 != fetchSize) {
            value = fetchSize;
        } else if (0 != m_settings.m_nRowMode) {
            value = m_settings.m_nRowMode;
        }
        if (null != value) {
            /*
             * Warn that the requested rows mode has been disabled.
             */
            context.m_warningListener.postWarning(new Warning(WarningCode.GENERAL_WARNING, 101,
                    PGJDBCMessageKey.PG_QUERY_BLOCK_ROWS_MODE_DISABLED.name(), new String[] { value.toString() }));
        }
    }
}
