package com.amazon.dsi.dataengine.impl;

import com.amazon.dsi.core.interfaces.IStatement;
import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.dsi.dataengine.utilities.OrderType;
import com.amazon.dsi.exceptions.ParsingException;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The data engine of a statement: it prepares the statement's SQL and answers metadata requests.
 */
public abstract class DSIDataEngine
{
    private final IStatement m_statement;

    protected DSIDataEngine(IStatement statement)
    {
        m_statement = statement;
    }

    public IStatement getStatement()
    {
        return m_statement;
    }

    protected ILogger getLog()
    {
        return m_statement.getLog();
    }

    /**
     * Prepares a query, which may hold several statements.
     */
    public abstract IQueryExecutor prepare(String query) throws ParsingException, ErrorException;

    /**
     * Prepares a batch of queries that run together.
     */
    public abstract IQueryExecutor prepareBatch(List<String> queries) throws ParsingException, ErrorException;

    /**
     * Makes the queries prepared from now on run directly, without a separate prepare step.
     */
    public abstract void setDirectExecute();

    /**
     * Makes the result of a java.sql.DatabaseMetaData method: the rows of the metadata source that
     * match the filter values, in the Javadoc's order, with the Javadoc's columns.
     *
     * @param metadataSourceId   The kind of metadata.
     * @param filterValues       The String arguments of the DatabaseMetaData method, in order (the
     *                           table types of getTables joined with ','; the six values of
     *                           getCrossReference for foreign keys); null matches anything.
     * @param escapeChar         The escape character of the patterns.
     * @param identifierQuoteChar The quote character of identifiers.
     * @param filterAsIdentifier Whether the filter values are identifiers.
     * @param orderType          How the rows are sorted.
     * @return The result.
     * @throws ErrorException When the metadata cannot be read.
     */
    public IResultSet makeNewMetadataResult(
        MetadataSourceID metadataSourceId,
        ArrayList<String> filterValues,
        String escapeChar,
        String identifierQuoteChar,
        boolean filterAsIdentifier,
        OrderType orderType) throws ErrorException
    {
        String[] columns = metadataSourceId.getColumns();
        String[] filters = metadataSourceId.getFilters();
        Map<MetadataSourceColumnTag, String> restrictions = new EnumMap<MetadataSourceColumnTag, String>(MetadataSourceColumnTag.class);
        Pattern[] matchers = new Pattern[columns.length];
        // A null list means no filtering. Values past the end of the layout's filters are ignored.
        for (int i = 0; null != filterValues && i < filterValues.size() && i < filters.length; i++)
        {
            String value = filterValues.get(i);
            // A null value adds neither a restriction nor a matcher, so it matches every row.
            if (null == value)
            {
                continue;
            }
            // A filter is a tag name, a one-character kind, then a column index of one or more
            // digits, as in "<TAG>%<n>". The loop steps back over the index digits to reach the
            // kind.
            int op = filters[i].length() - 1;
            while (Character.isDigit(filters[i].charAt(op)))
            {
                op--;
            }
            // valueOf throws IllegalArgumentException when the name is not a
            // MetadataSourceColumnTag. The source gets the raw filter value, not the regex.
            restrictions.put(MetadataSourceColumnTag.valueOf(filters[i].substring(0, op)), value);
            char kind = filters[i].charAt(op);
            // '%' reads the value as a JDBC pattern, ',' as a list, and any other kind as an exact
            // value. Quoting makes regex characters in the value plain.
            String regex = '%' == kind ? patternToRegex(value, escapeChar) : Pattern.quote(value);
            if (',' == kind)
            {
                // The list is replaced by one alternative per trimmed item. For example, "TABLE,
                // VIEW" matches "TABLE" or "VIEW" exactly.
                regex = "";
                for (String item : value.split(","))
                {
                    regex += (regex.isEmpty() ? "" : "|") + Pattern.quote(item.trim());
                }
            }
            // DOTALL lets % and _ match line breaks too. A later filter on the same column
            // replaces an earlier one.
            matchers[Integer.parseInt(filters[i].substring(op + 1))] = Pattern.compile(regex, Pattern.DOTALL);
        }

        List<String[]> rows = new ArrayList<String[]>();
        IMetadataSource source =
            makeNewMetadataSource(metadataSourceId, restrictions, escapeChar, identifierQuoteChar, filterAsIdentifier);
        try
        {
            nextRow:
            while (source.moveToNextRow())
            {
                String[] row = new String[columns.length];
                for (int c = 0; c < row.length; c++)
                {
                    row[c] = source.getData(c);
                    // Null data is matched as empty text: "%" keeps such a row, while a non-empty
                    // exact value drops it.
                    if (null != matchers[c] && !matchers[c].matcher(null == row[c] ? "" : row[c]).matches())
                    {
                        // The row is dropped at the first column that fails; its later columns are
                        // not read.
                        continue nextRow;
                    }
                }
                rows.add(row);
            }
        }
        finally
        {
            // The source is closed even when reading, matching or compiling throws.
            source.close();
        }

        if (OrderType.NONE != orderType)
        {
            // IMPORTED_KEYS sorts by columns 0, 1, 2 and 8 instead of the layout's sort columns.
            final int[] sort = OrderType.IMPORTED_KEYS == orderType ? new int[] {0, 1, 2, 8} : metadataSourceId.getSortColumns();
            final boolean[] numeric = new boolean[columns.length];
            for (int c = 0; c < columns.length; c++)
            {
                // Columns that are not VARCHAR compare as whole numbers, so "10" sorts after "9".
                numeric[c] = Types.VARCHAR != DSIMetadataResultSet.getColumnType(columns[c]);
            }
            // A stable sort: rows equal in the sort columns keep the source's order.
            Collections.sort(rows, (a, b) ->
            {
                for (int c : sort)
                {
                    // Nulls sort first, and two nulls are equal in that column.
                    if (null == a[c] || null == b[c])
                    {
                        if (a[c] != b[c])
                        {
                            return null == a[c] ? -1 : 1;
                        }
                        continue;
                    }
                    // Text compares case-sensitively by String.compareTo, so "B" sorts before "a".
                    // Numbers are trimmed before parsing.
                    int result = numeric[c] ? Long.compare(Long.parseLong(a[c].trim()), Long.parseLong(b[c].trim())) : a[c].compareTo(b[c]);
                    if (0 != result)
                    {
                        return result;
                    }
                }
                return 0;
            });
        }
        // The result holds this list of rows.
        return new DSIMetadataResultSet(metadataSourceId, rows);
    }

    /**
     * Makes the source of the rows of a kind of metadata.
     *
     * @param metadataSourceId    The kind of metadata.
     * @param restrictions        The filter values that are not null, by the column they restrict.
     * @param escapeChar          The escape character of the patterns.
     * @param identifierQuoteChar The quote character of identifiers.
     * @param filterAsIdentifier  Whether the filter values are identifiers.
     * @return The source; the caller filters and sorts its rows, and closes it.
     * @throws ErrorException When the metadata cannot be read.
     */
    protected abstract IMetadataSource makeNewMetadataSource(
        MetadataSourceID metadataSourceId,
        Map<MetadataSourceColumnTag, String> restrictions,
        String escapeChar,
        String identifierQuoteChar,
        boolean filterAsIdentifier) throws ErrorException;

    /**
     * Turns a JDBC pattern (% any text, _ any character, the escape character makes the next one
     * plain) into a regular expression.
     */
    private static String patternToRegex(String pattern, String escapeChar)
    {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            // A multi-character escape works too. An escape at the very end has nothing to make
            // plain, so it is matched as ordinary text.
            if (null != escapeChar && !escapeChar.isEmpty() && pattern.startsWith(escapeChar, i)
                && i + escapeChar.length() < pattern.length())
            {
                i += escapeChar.length();
                // Only the one character after the escape is made plain, so "\_" matches a literal
                // underscore.
                regex.append(Pattern.quote(pattern.substring(i, i + 1)));
            }
            else
            {
                // Works per UTF-16 char, so _ matches one half of a surrogate pair.
                regex.append('%' == c ? ".*" : '_' == c ? "." : Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }
}
