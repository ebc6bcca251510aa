package com.amazon.redshift.core;

import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;

/**
 * Rewrites the JDBC escapes of a statement ({fn ...}, {d ...}, {t ...}, {ts ...}, {oj ...},
 * {escape ...}, {call ...}) into the server's SQL, and the parameter markers into the server's $n form.
 * Text inside literals, quoted identifiers and comments is never changed.
 */
public class PGScalarFunctionParser
{
    /**
     * Rewrites the escapes of one statement; nested escapes are rewritten too.
     *
     * @param sql The statement.
     * @return The statement in the server's SQL.
     */
    public static String parseSingleQuery(String sql)
    {
        // Without a '{' there is no escape to rewrite; null is returned as null.
        if (null == sql || 0 > sql.indexOf('{'))
        {
            return sql;
        }
        StringBuilder out = new StringBuilder(sql.length());
        int i = 0;
        while (i < sql.length())
        {
            // Literals, quoted identifiers and comments are copied whole, so braces in them are
            // never taken as escapes.
            int end = skipLiteral(sql, i);
            if (end > i)
            {
                out.append(sql, i, end);
                i = end;
                continue;
            }
            if ('{' == sql.charAt(i))
            {
                int close = findEnd(sql, i + 1, '}');
                // An unmatched '{' is copied as a plain character, and scanning goes on after it.
                if (close < sql.length())
                {
                    // translateEscape calls back into this method, which rewrites nested escapes.
                    out.append(translateEscape(sql.substring(i + 1, close)));
                    i = close + 1;
                    continue;
                }
            }
            out.append(sql.charAt(i++));
        }
        return out.toString();
    }

    /**
     * Rewrites the escapes of one statement of a multi-statement text. For an unload statement the
     * escapes inside its quoted query are rewritten as well.
     *
     * @param sql      The statement.
     * @param isUnload True when the statement is an unload statement.
     * @return The statement in the server's SQL.
     * @throws ErrorException When an unload statement has no quoted query.
     */
    public static String scalarFunctionParse(String sql, boolean isUnload) throws ErrorException
    {
        if (!isUnload)
        {
            return parseSingleQuery(sql);
        }
        // The first quote opens the unload query; the text before and after it is rewritten on its
        // own.
        int start = sql.indexOf('\'');
        int end = (0 > start) ? -1 : skipLiteral(sql, start);
        if (0 > start || end - start < 2 || '\'' != sql.charAt(end - 1))
        {
            throw PGJDBCDriver.s_PostgreSQLMessages.createGeneralException(PGJDBCMessageKey.PG_UNLOAD_QUERY_ERROR.name());
        }
        // Doubled quotes are undone before rewriting and doubled again after: "{fn ucase(''x'')}"
        // becomes "upper(''x'')".
        String query = parseSingleQuery(sql.substring(start + 1, end - 1).replace("''", "'"));
        return parseSingleQuery(sql.substring(0, start)) + "'" + query.replace("'", "''") + "'"
            + parseSingleQuery(sql.substring(end));
    }

    /**
     * Replaces each parameter marker ('?' outside literals, quoted identifiers and comments) with
     * $1, $2, ... in order.
     *
     * @param sql The statement.
     * @return The statement with numbered parameters.
     */
    public static String toNumberedParameters(String sql)
    {
        if (0 > sql.indexOf('?'))
        {
            return sql;
        }
        StringBuilder out = new StringBuilder(sql.length() + 8);
        int count = 0;
        int i = 0;
        while (i < sql.length())
        {
            int end = skipLiteral(sql, i);
            if (end > i)
            {
                out.append(sql, i, end);
                i = end;
            }
            else if ('?' == sql.charAt(i))
            {
                // Numbering starts at 1 on each call: "a = ? AND b = '?'" gives "a = $1 AND b =
                // '?'".
                out.append('$').append(++count);
                i++;
            }
            else
            {
                out.append(sql.charAt(i++));
            }
        }
        return out.toString();
    }

    /**
     * If a literal ('...', E'...', $tag$...$tag$), a quoted identifier or a comment starts at
     * index i, returns the index after it (the text's length when it is not terminated);
     * otherwise returns i.
     */
    static int skipLiteral(String sql, int i)
    {
        int length = sql.length();
        char c = sql.charAt(i);
        // 0 stands for "no next character" at the end of the text.
        char next = (i + 1 < length) ? sql.charAt(i + 1) : 0;
        boolean afterWord = 0 < i && Character.isJavaIdentifierPart(sql.charAt(i - 1));
        if ('\'' == c)
        {
            // Backslash escapes apply only after a lone E: "E'a\'b'" is one literal, but in
            // "NAME'x'" the E ends a word.
            boolean backslashes = 0 < i && 'E' == Character.toUpperCase(sql.charAt(i - 1))
                && (1 == i || !Character.isJavaIdentifierPart(sql.charAt(i - 2)));
            for (int j = i + 1; j < length; j++)
            {
                if (backslashes && '\\' == sql.charAt(j))
                {
                    j++;
                }
                else if ('\'' == sql.charAt(j))
                {
                    // A doubled quote is part of the literal, not its end.
                    if (j + 1 < length && '\'' == sql.charAt(j + 1))
                    {
                        j++;
                    }
                    else
                    {
                        return j + 1;
                    }
                }
            }
            return length;
        }
        if ('"' == c)
        {
            // Doubled quotes inside an identifier split it into pieces that are each skipped, so
            // the copied text is the same.
            int end = sql.indexOf('"', i + 1);
            return (0 > end) ? length : end + 1;
        }
        if ('-' == c && '-' == next)
        {
            // The newline ends the comment and is kept in the skipped span.
            int end = sql.indexOf('\n', i);
            return (0 > end) ? length : end + 1;
        }
        if ('/' == c && '*' == next)
        {
            int end = sql.indexOf("*/", i + 2);
            return (0 > end) ? length : end + 2;
        }
        // A '$' after a word character is part of that word, not a tag.
        if ('$' == c && !afterWord)
        {
            int j = i + 1;
            // Tags hold letters and underscores only, so "$1" stays a parameter, while "$$" and
            // "$fn$" open dollar quotes.
            while (j < length && (Character.isLetter(sql.charAt(j)) || '_' == sql.charAt(j)))
            {
                j++;
            }
            if (j < length && '$' == sql.charAt(j))
            {
                String tag = sql.substring(i, j + 1);
                int end = sql.indexOf(tag, j + 1);
                return (0 > end) ? length : end + tag.length();
            }
        }
        return i;
    }

    /**
     * Finds, from index i, the first character 'stop' outside literals, parentheses and braces.
     *
     * @return Its index, or the text's length when there is none.
     */
    private static int findEnd(String sql, int i, char stop)
    {
        // Parentheses and braces share one depth, so a stop inside either is passed over.
        int depth = 0;
        while (i < sql.length())
        {
            int end = skipLiteral(sql, i);
            if (end > i)
            {
                i = end;
                continue;
            }
            char c = sql.charAt(i);
            if (0 == depth && stop == c)
            {
                return i;
            }
            if ('(' == c || '{' == c)
            {
                depth++;
            }
            else if (')' == c || '}' == c)
            {
                depth--;
            }
            i++;
        }
        return i;
    }

    /**
     * Translates the body of one escape (the text between the braces).
     */
    private static String translateEscape(String body)
    {
        String text = body.trim();
        int k = 0;
        while (k < text.length() && Character.isLetter(text.charAt(k)))
        {
            k++;
        }
        // The keyword is the leading letters, matched in lower case.
        String keyword = text.substring(0, k).toLowerCase();
        String rest = text.substring(k).trim();
        // d, t and ts are rewritten only when their argument is a single quoted literal; otherwise
        // the braces are kept.
        boolean literal = rest.startsWith("'") && rest.endsWith("'");
        if ("fn".equals(keyword))
        {
            return translateFunction(rest);
        }
        if ("d".equals(keyword) && literal)
        {
            return "DATE " + rest;
        }
        if ("t".equals(keyword) && literal)
        {
            return "TIME " + rest;
        }
        if ("ts".equals(keyword) && literal)
        {
            return "TIMESTAMP " + rest;
        }
        if ("oj".equals(keyword))
        {
            return parseSingleQuery(rest);
        }
        if ("escape".equals(keyword))
        {
            return "ESCAPE " + rest;
        }
        // A body led by '?' is tried as a return-value call; if it does not parse, it falls
        // through and keeps its braces.
        if ("call".equals(keyword) || text.startsWith("?"))
        {
            PGCallableStatementParser parser = new PGCallableStatementParser();
            try
            {
                parser.Translate(text);
                return parseSingleQuery(parser.getResult());
            }
            catch (ErrorException e)
            {
                // Not a call: kept as it is.
            }
        }
        // Unknown escapes keep their braces; only the escapes nested inside are rewritten.
        return "{" + parseSingleQuery(body) + "}";
    }

    /**
     * Translates "name(arguments)" of a {fn ...} escape into the server's function.
     */
    private static String translateFunction(String call)
    {
        int open = call.indexOf('(');
        // The last ')' closes the call, so parentheses inside the arguments stay with them.
        int close = call.lastIndexOf(')');
        String name = (0 > open) ? call : call.substring(0, open).trim();
        List<String> args = new ArrayList<String>();
        if (0 <= open && open < close)
        {
            String argText = call.substring(open + 1, close);
            int i = 0;
            while (i <= argText.length())
            {
                int end = findEnd(argText, i, ',');
                String arg = argText.substring(i, end).trim();
                // An empty argument is kept unless it is the last: "f(,a)" has two arguments,
                // "f(a,)" one, "f()" none.
                if (0 < arg.length() || end < argText.length())
                {
                    args.add(parseSingleQuery(arg));
                }
                i = end + 1;
            }
        }
        String joined = String.join(", ", args);
        // Only the match ignores case.
        switch (name.toLowerCase())
        {
            case "ucase": return "upper(" + joined + ")";
            case "lcase": return "lower(" + joined + ")";
            case "ifnull": return "coalesce(" + joined + ")";
            // Example: "concat('a', {fn ucase(b)})" gives "('a' || upper(b))".
            case "concat": return "(" + String.join(" || ", args) + ")";
            // JDBC's LOG is natural and LOG10 is base 10; on the server these are ln and log.
            case "log": return "ln(" + joined + ")";
            case "log10": return "log(" + joined + ")";
            case "truncate": return "trunc(" + joined + ")";
            case "char": return "chr(" + joined + ")";
            case "rand": return "random(" + joined + ")";
            // These four drop any arguments given.
            case "curdate": return "current_date";
            case "curtime": return "current_time";
            case "database": return "current_database()";
            case "user": return "current_user";
            // Unknown functions pass through with their original name case and the arguments
            // rejoined with ", ".
            default: return name + "(" + joined + ")";
        }
    }
}
