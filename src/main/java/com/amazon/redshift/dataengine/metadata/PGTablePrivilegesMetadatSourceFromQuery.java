package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.support.ILogger;
import com.amazon.support.exceptions.ErrorException;

import java.util.List;

/**
 * The table privileges: the query gives one row a table with its owner and ACL, and this source
 * gives one row a privilege of each ACL entry, with its grantor and grantee.
 */
public class PGTablePrivilegesMetadatSourceFromQuery extends PGMetadatSourceFromQuery
{
    /**
     * The letter at index i names PRIVILEGES[i], e.g. 'r' is SELECT and 'D' is TRUNCATE.
     */
    private static final String LETTERS = "arwdDxtm";

    private static final String[] PRIVILEGES =
        {"INSERT", "SELECT", "UPDATE", "DELETE", "TRUNCATE", "REFERENCES", "TRIGGER", "MAINTAIN"};

    /**
     * @param context The context of the running query.
     * @param log     The log.
     * @throws ErrorException When the query failed.
     */
    public PGTablePrivilegesMetadatSourceFromQuery(PGMessagingContext context, ILogger log) throws ErrorException
    {
        super(MetadataSourceID.TABLE_PRIVILEGES, context, 0, log);
    }

    @Override
    protected void addRows(String[] values, List<String[]> rows)
    {
        String owner = values[3];
        if (null == values[4])
        {
            // No ACL: the owner holds the default privileges.
            addPrivileges(values, owner, "arwdDxt", owner, rows);
            return;
        }
        for (String item : parseArray(values[4]))
        {
            StringBuilder grantee = new StringBuilder();
            StringBuilder grantor = new StringBuilder();
            // For an entry such as role1=r*w/role2, the grantee is role1, the letters are "r*w"
            // and the grantor is role2.
            int end = readName(item, 0, grantee);
            int slash = item.indexOf('/', end);
            if (slash > end)
            {
                readName(item, slash + 1, grantor);
            }
            // An empty name before '=' means the entry applies to PUBLIC.
            String name = 0 == grantee.length() ? "PUBLIC" : grantee.toString();
            // The letters run from after '=' to the '/', or to the end when there is no '/'.
            addPrivileges(values, name, item.substring(Math.min(end + 1, item.length()), slash > end ? slash : item.length()),
                grantor.toString(), rows);
        }
    }

    /**
     * Adds one row a privilege letter of an ACL entry; a '*' after a letter means the grantee may
     * grant it on, as the owner may.
     */
    private static void addPrivileges(String[] values, String grantee, String letters, String grantor, List<String[]> rows)
    {
        for (int i = 0; i < letters.length(); i++)
        {
            // Letters not in LETTERS, including '*', give no row.
            int privilege = LETTERS.indexOf(letters.charAt(i));
            if (privilege >= 0)
            {
                // The owner may always grant; any other grantee only when '*' follows the letter.
                boolean grantable = grantee.equals(values[3]) || (i + 1 < letters.length() && '*' == letters.charAt(i + 1));
                rows.add(new String[] {values[0], values[1], values[2], grantor, grantee, PRIVILEGES[privilege],
                    grantable ? "YES" : "NO"});
            }
        }
    }

    /**
     * Reads a role name of an ACL entry, which may be in double quotes, up to '=' or '/'.
     *
     * @return The position after the name.
     */
    private static int readName(String item, int position, StringBuilder name)
    {
        boolean quoted = false;
        for (; position < item.length(); position++)
        {
            char c = item.charAt(position);
            // Inside quotes, a doubled quote stands for one literal quote.
            if ('"' == c && quoted && position + 1 < item.length() && '"' == item.charAt(position + 1))
            {
                name.append(c);
                position++;
            }
            else if ('"' == c)
            {
                quoted = !quoted;
            }
            else if (!quoted && ('=' == c || '/' == c))
            {
                // Stops at an unquoted '=' or '/', and returns that position.
                break;
            }
            else
            {
                name.append(c);
            }
        }
        return position;
    }
}
