package com.amazon.redshift.core;

import com.amazon.redshift.client.interfaces.Notification;
import com.amazon.support.IWarningListener;
import com.amazon.support.LogUtilities;
import com.amazon.support.Warning;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Helpers shared by the driver's core classes, and what the server reported about itself.
 */
public class PGCoreUtils
{
    /**
     * The server's "major.minor" version, set from the server_version parameter at connect time.
     */
    public static String SERVER_VERSION = "0.0";

    /**
     * True when the server reports version 8.0, the version of the warehouse servers.
     */
    public static boolean REDSHIFT_SERVER = false;

    /**
     * Another class name accepted for the "sslfactory" setting: a factory that does not validate
     * the server's certificate.
     */
    public static final String NON_VALIDATING_SSL_FACTORY = "org.postgresql.ssl.NonValidatingFactory";

    /**
     * Matches only a braced call, "{?..." or "{call ...", in any case; an unbraced call is not
     * translated by parseStoredProcedure.
     */
    private static final Pattern s_callEscape = Pattern.compile("^\\{\\s*(\\?|call\\s)", Pattern.CASE_INSENSITIVE);

    /**
     * The word boundary keeps words such as "unloaded" from matching; a leading comment hides the
     * keyword.
     */
    private static final Pattern s_unload = Pattern.compile("^\\s*unload\\b", Pattern.CASE_INSENSITIVE);

    /**
     * @param listener The connection's warning listener; may be null.
     * @return The server notices among the listener's warnings, oldest first.
     */
    public static List<Notification> getNotifications(IWarningListener listener)
    {
        List<Notification> notifications = new ArrayList<Notification>();
        if (null == listener)
        {
            return notifications;
        }
        List<Warning> warnings = listener.getWarnings();
        // Iterates under the list's own lock, so writers that lock the same list cannot change it
        // mid-loop.
        synchronized (warnings)
        {
            for (final Warning warning : warnings)
            {
                // A warning without a message key counts as a server notice.
                if (null == warning.getMessageKey())
                {
                    // The notice reads the warning's message when asked, not when it is made.
                    notifications.add(new Notification()
                    {
                        @Override
                        public String getMessage()
                        {
                            return warning.getMessage();
                        }
                    });
                }
            }
        }
        return notifications;
    }

    /**
     * Removes the server notices from the listener's warnings.
     *
     * @param listener The connection's warning listener; may be null.
     */
    public static void clearNotifications(IWarningListener listener)
    {
        if (null == listener)
        {
            return;
        }
        List<Warning> warnings = listener.getWarnings();
        synchronized (warnings)
        {
            // Removing through the iterator avoids ConcurrentModificationException.
            for (Iterator<Warning> it = warnings.iterator(); it.hasNext();)
            {
                if (null == it.next().getMessageKey())
                {
                    it.remove();
                }
            }
        }
    }

    /**
     * Translates a statement into the server's SQL for Connection.nativeSQL: a call escape becomes
     * the server's SELECT form, and the other escapes are rewritten.
     *
     * @param sql  The statement.
     * @param conn The connection.
     * @return The server's SQL.
     * @throws NullPointerException When a call escape cannot be parsed (or sql is null).
     */
    public static String parseStoredProcedure(String sql, PGJDBCConnection conn)
    {
        LogUtilities.logFunctionEntrance(conn.getConnectionLog(), sql);
        if (!s_callEscape.matcher(sql.trim()).find())
        {
            return PGScalarFunctionParser.parseSingleQuery(sql);
        }
        PGCallableStatementParser parser = new PGCallableStatementParser();
        try
        {
            parser.Translate(sql);
        }
        catch (ErrorException e)
        {
            throw new NullPointerException(e.getMessage());
        }
        // Escapes left in the arguments are rewritten after numbering: "{call f({fn ucase(?)})}"
        // gives "SELECT * FROM f(upper($1))".
        return PGScalarFunctionParser.parseSingleQuery(parser.getResult());
    }

    /**
     * @return True when the statement starts, after blanks, with the keyword UNLOAD.
     */
    public static boolean isUnloadStatement(String sql)
    {
        return s_unload.matcher(sql).find();
    }
}
