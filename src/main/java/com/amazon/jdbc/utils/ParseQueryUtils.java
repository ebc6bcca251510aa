package com.amazon.jdbc.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits SQL text into its statements.
 */
public class ParseQueryUtils
{
    /**
     * Splits SQL text on the semicolons that are outside string literals ('...', E'...' with
     * backslash escapes), quoted identifiers ("..."), dollar quotes ($$...$$, $tag$...$tag$), line
     * comments (--) and block comments (which nest).
     *
     * @param sql       The text.
     * @param dropEmpty True to drop the pieces that hold only white space and comments.
     * @return The pieces in order; text without a separator, or with nothing but dropped pieces,
     *         gives one element, the whole text.
     */
    public static List<String> splitQueries(String sql, boolean dropEmpty)
    {
        List<String> queries = new ArrayList<String>();
        int length = sql.length();
        int start = 0;
        // Stays true while the current piece holds only white space and comments; quotes and other
        // characters clear it.
        boolean blank = true;
        int i = 0;
        while (i < length)
        {
            char c = sql.charAt(i);
            char next = (i + 1 < length) ? sql.charAt(i + 1) : '\0';
            if ('\'' == c || '"' == c)
            {
                // E'...' enables backslash escapes only when the E is not the end of a longer
                // word. In typeE'x' the E belongs to an identifier.
                boolean escapes = '\'' == c && 0 < i && ('E' == sql.charAt(i - 1) || 'e' == sql.charAt(i - 1))
                    && (1 == i || !isIdentifierChar(sql.charAt(i - 2)));
                i = skipQuoted(sql, i + 1, c, escapes);
                blank = false;
            }
            else if ('-' == c && '-' == next)
            {
                int end = sql.indexOf('\n', i);
                // An unterminated line comment runs to the end of the text. Comments leave blank
                // unchanged.
                i = (0 > end) ? length : end + 1;
            }
            else if ('/' == c && '*' == next)
            {
                i = skipBlockComment(sql, i + 2);
            }
            else if ('$' == c && (0 == i || !isIdentifierChar(sql.charAt(i - 1))) && isDollarTag(sql, i))
            {
                // The tag keeps both dollars, so $fn$ has length 4. The search for the closing tag
                // starts after the opening one, and an unclosed quote runs to the end.
                String tag = sql.substring(i, sql.indexOf('$', i + 1) + 1);
                int end = sql.indexOf(tag, i + tag.length());
                i = (0 > end) ? length : end + tag.length();
                blank = false;
            }
            else if (';' == c)
            {
                if (!(dropEmpty && blank))
                {
                    queries.add(sql.substring(start, i));
                }
                // The semicolon belongs to neither piece.
                start = ++i;
                blank = true;
            }
            else
            {
                blank &= Character.isWhitespace(c);
                i++;
            }
        }
        // Takes the piece after the last semicolon. With dropEmpty false, "SELECT 1;" gives
        // "SELECT 1" and "".
        if (!(dropEmpty && blank))
        {
            queries.add(sql.substring(start));
        }
        // Empty only when dropEmpty dropped every piece. ";;" then gives the single element ";;".
        if (queries.isEmpty())
        {
            queries.add(sql);
        }
        return queries;
    }

    private static boolean isIdentifierChar(char c)
    {
        // '$' counts as a word character, so a$b$ does not open a dollar quote.
        return Character.isLetterOrDigit(c) || '_' == c || '$' == c;
    }

    /**
     * @return True when the '$' at position i opens a dollar quote: $$ or $tag$, where the tag
     *         does not start with a digit (so $1 stays a parameter).
     */
    private static boolean isDollarTag(String sql, int i)
    {
        for (int j = i + 1; j < sql.length(); j++)
        {
            char c = sql.charAt(j);
            if ('$' == c)
            {
                return true;
            }
            // A tag is letters, underscores and digits, but may not start with a digit.
            if (!(Character.isLetter(c) || '_' == c || (j > i + 1 && Character.isDigit(c))))
            {
                return false;
            }
        }
        return false;
    }

    /**
     * @return The position after the closing quote (a doubled quote is part of the text).
     */
    private static int skipQuoted(String sql, int i, char quote, boolean escapes)
    {
        while (i < sql.length())
        {
            char c = sql.charAt(i);
            if (escapes && '\\' == c)
            {
                // A backslash skips the next character, so \' does not close the literal.
                i += 2;
            }
            else if (quote == c)
            {
                // A doubled quote is literal text: 'it''s' is one literal.
                if (i + 1 < sql.length() && quote == sql.charAt(i + 1))
                {
                    i += 2;
                }
                else
                {
                    return i + 1;
                }
            }
            else
            {
                i++;
            }
        }
        // An unterminated quote swallows the rest of the text, including any semicolons.
        return sql.length();
    }

    /**
     * @return The position after the comment that starts before i; block comments nest.
     */
    private static int skipBlockComment(String sql, int i)
    {
        int depth = 1;
        while (i < sql.length() && 0 < depth)
        {
            if (sql.startsWith("/*", i))
            {
                depth++;
                i += 2;
            }
            else if (sql.startsWith("*/", i))
            {
                depth--;
                i += 2;
            }
            else
            {
                i++;
            }
        }
        return Math.min(i, sql.length());
    }
}
