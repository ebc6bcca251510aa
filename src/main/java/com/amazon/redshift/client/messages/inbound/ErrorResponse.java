/*
 * Decodes the body of a server error or notice message from a ByteBuffer into separate string
 * fields, then turns it into driver-level objects. The constructor walks a list of one-byte field
 * tags, each followed by a zero-terminated string, stores each recognized value in its own field,
 * and maps the raw severity text to a Severity constant through a resource bundle. After
 * construction the object is only read: getters expose the fields, toErrorException and toWarning
 * look up the five-character code in two static, read-only tables, and toString and
 * logMessageContent render the content as text.
 */
package com.amazon.redshift.client.messages.inbound;

import com.amazon.jdbc.communications.interfaces.AbstractInboundMessage;
import com.amazon.redshift.client.PGConstants;
import com.amazon.redshift.core.IPGLogger;
import com.amazon.redshift.core.PGJDBCDriver;
import com.amazon.redshift.exceptions.PGJDBCMessageKey;
import com.amazon.support.LogUtilities;
import com.amazon.support.Warning;
import com.amazon.support.WarningCode;
import com.amazon.support.exceptions.ErrorException;
import com.amazon.support.exceptions.ExceptionType;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This message type represents an ErrorResponse or NoticeResponse message received from the server.
 */
public class ErrorResponse extends AbstractInboundMessage implements PGConstants {

    /**
     * Field tags are compared as single chars in the constructor's switch, so case matters: 'S'
     * here and 's' for the schema name are different fields, as are 'C' and 'c', 'D' and 'd', 'P'
     * and 'p'. A tag byte that matches none of these constants is skipped together with its string
     * value, so adding a tag here without a matching case below leaves its value unread.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_SEVERITY = 'S';
    /**
     * The value stored under this tag is the lookup key for both static tables and is passed as-is
     * to createCustomException, so toErrorException and toWarning depend on it arriving as exact
     * text such as "42601", with no trimming or case change applied anywhere in this class.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_CODE = 'C';
    /**
     * The text under this tag is the only server text that toWarning carries over, and
     * buildErrorMessage returns an empty string when it never arrived, dropping any detail or
     * position that did arrive.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_MESSAGE = 'M';
    /**
     * A detail value is only added to the exception text when it is non-empty; buildErrorMessage
     * tests for emptiness before trimming, so whitespace-only detail still counts as present.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_DETAIL = 'D';
    /**
     * Hint text is stored and shown by toString, but buildErrorMessage leaves it out, so it never
     * reaches the exception text or the warning.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_HINT = 'H';
    /**
     * Position text is kept as the decimal string the server sent; nothing here parses it into a
     * number, and buildErrorMessage appends it, trimmed, only when it is non-empty.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_POSITION = 'P';
    /**
     * Lower-case 'p' is a separate tag from upper-case 'P' above; swapping them in the switch
     * would put the internal position in the public position field and change the exception text
     * built from it.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_INTERNAL_POSITION = 'p';
    /**
     * Stored verbatim; neither this value nor the internal position is used by buildErrorMessage,
     * so both surface only through their getters and toString.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_INTERNAL_QUERY = 'q';
    /**
     * The context text under 'W' reaches callers only through getWhere and toString; it is not
     * part of the exception text or the warning.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_WHERE = 'W';
    /**
     * Lower-case 's' must stay distinct from the upper-case severity tag; a swap would route
     * schema names through the severity translation and put severity text in the schema field.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_SCHEMA_NAME = 's';
    /**
     * The object-name fields (schema, table, column, data type, constraint) are independent plain
     * strings with no cross-checks; any subset may be present, and absent ones stay null.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_TABLE_NAME = 't';
    public static final char ERROR_NOTICE_MESSAGE_FIELD_COLUMN_NAME = 'c';
    public static final char ERROR_NOTICE_MESSAGE_FIELD_DATA_TYPE_NAME = 'd';
    public static final char ERROR_NOTICE_MESSAGE_FIELD_CONSTRAINT_NAME = 'n';
    /**
     * File, line and routine are stored as text like every other field; the line value is not
     * converted to a number anywhere in this class.
     */
    public static final char ERROR_NOTICE_MESSAGE_FIELD_FILE = 'F';
    public static final char ERROR_NOTICE_MESSAGE_FIELD_LINE = 'L';
    public static final char ERROR_NOTICE_MESSAGE_FIELD_ROUTINE = 'R';

    /**
     * SQLSTATE codes are five characters: the first two name the class and the last three the
     * condition, with "000" marking the class as a whole, so "23000" is the generic class-23 code
     * and "23505" one condition inside it. The static tables compare whole strings, never a class
     * prefix, so an unlisted condition does not inherit its class entry.
     */
    public static final String SUCCESSFUL_COMPLETION = "00000";
    /**
     * Codes from classes 00, 01 and 02 are listed in both tables as well, so the warning table and
     * the exception table hold the same keys; which table is consulted depends only on whether the
     * caller asks for a warning or an exception.
     */
    public static final String CLASS_01_WARNING = "01000";
    /**
     * Several codes contain letters, for example "0100C" here; because keys are strings and
     * HashMap lookup is case-sensitive, "0100c" would not match and would take the fallback in
     * toErrorException and toWarning.
     */
    public static final String CLASS_01_WARNING_DYNAMIC_RESULT_SETS_RETURNED = "0100C";
    public static final String CLASS_01_WARNING_IMPLICIT_ZERO_BIT_PADDING = "01008";
    public static final String CLASS_01_WARNING_NULL_VALUE_ELIMINATED_IN_SET_FUNCTION = "01003";
    public static final String CLASS_01_WARNING_PRIVILEGE_NOT_GRANTED = "01007";
    public static final String CLASS_01_WARNING_PRIVILEGE_NOT_REVOKED = "01006";
    public static final String CLASS_01_WARNING_STRING_DATA_RIGHT_TRUNCATION = "01004";
    public static final String CLASS_01_WARNING_DEPRECATED_FEATURE = "01P01";
    /**
     * Class 02 codes are mapped like the others; nothing in this class treats a no-data code
     * differently from an error code.
     */
    public static final String CLASS_02_NO_DATA = "02000";
    public static final String CLASS_02_NO_DATA_NO_ADDITIONAL_DYNAMIC_RESULT_SETS_RETURNED = "02001";
    /**
     * Each class-level constant ends in "000"; a code such as "03001", if the server sent it,
     * would not fall back to this entry, because lookup is by exact string.
     */
    public static final String CLASS_03_SQL_STATEMENT_NOT_YET_COMPLETE = "03000";
    /**
     * Class 08 covers connection conditions. Like every other key, these map to GENERAL_WARNING
     * and DEFAULT, so the static tables do not single them out; only the code string passed to
     * createCustomException tells them apart.
     */
    public static final String CLASS_08_CONNECTION_EXCEPTION = "08000";
    public static final String CLASS_08_CONNECTION_EXCEPTION_CONNECTION_DOES_NOT_EXIST = "08003";
    public static final String CLASS_08_CONNECTION_EXCEPTION_CONNECTION_FAILURE = "08006";
    public static final String CLASS_08_CONNECTION_EXCEPTION_SQLCLIENT_UNABLE_TO_ESTABLISH_SQLCONNECTION = "08001";
    public static final String CLASS_08_CONNECTION_EXCEPTION_SQLSERVER_REJECTED_ESTABLISHMENT_OF_SQLCONNECTION = "08004";
    public static final String CLASS_08_CONNECTION_EXCEPTION_TRANSACTION_RESOLUTION_UNKNOWN = "08007";
    public static final String CLASS_08_CONNECTION_EXCEPTION_PROTOCOL_VIOLATION = "08P01";
    /**
     * Classes 09 through 0Z follow; the class part is two characters but not always two digits,
     * since "0A", "0B", "0F", "0L", "0P" and "0Z" carry a letter.
     */
    public static final String CLASS_09_TRIGGERED_ACTION_EXCEPTION = "09000";
    /**
     * A letter in the class part, as in "0A000", means any code parsing that assumes a numeric
     * class would fail on these constants; this class never parses codes, it only compares them as
     * strings.
     */
    public static final String CLASS_0A_FEATURE_NOT_SUPPORTED = "0A000";
    public static final String CLASS_0B_INVALID_TRANSACTION_INITIATION = "0B000";
    public static final String CLASS_0F_LOCATOR_EXCEPTION = "0F000";
    public static final String CLASS_0F_LOCATOR_EXCEPTION_INVALID_LOCATOR_SPECIFICATION = "0F001";
    public static final String CLASS_0L_INVALID_GRANTOR = "0L000";
    public static final String CLASS_0L_INVALID_GRANTOR_INVALID_GRANT_OPERATION = "0LP01";
    public static final String CLASS_0P_INVALID_ROLE_SPECIFICATION = "0P000";
    public static final String CLASS_0Z_DIAGNOSTICS_EXCEPTION = "0Z000";
    public static final String CLASS_0Z_STACKED_DIAGNOSTICS_ACCESSED_WITHOUT_ACTIVE_HANDLER = "0Z002";
    /**
     * Classes 20 and 21 have one constant each, the class-level "000" form.
     */
    public static final String CLASS_20_CASE_NOT_FOUND = "20000";
    public static final String CLASS_21_CARDINALITY_VIOLATION = "21000";
    /**
     * Class 22 holds the largest group of data conditions; subclass codes mix digits and letters,
     * for instance "2202E" beside "22021", and the order they are declared in has no effect on
     * lookup because the tables are hash maps.
     */
    public static final String CLASS_22_DATA_EXCEPTION = "22000";
    public static final String CLASS_22_DATA_EXCEPTION_ARRAY_SUBSCRIPT_ERROR = "2202E";
    public static final String CLASS_22_DATA_EXCEPTION_CHARACTER_NOT_IN_REPERTOIRE = "22021";
    public static final String CLASS_22_DATA_EXCEPTION_DATETIME_FIELD_OVERFLOW = "22008";
    public static final String CLASS_22_DATA_EXCEPTION_DIVISION_BY_ZERO = "22012";
    public static final String CLASS_22_DATA_EXCEPTION_ERROR_IN_ASSIGNMENT = "22005";
    public static final String CLASS_22_DATA_EXCEPTION_ESCAPE_CHARACTER_CONFLICT = "2200B";
    public static final String CLASS_22_DATA_EXCEPTION_INDICATOR_OVERFLOW = "22022";
    public static final String CLASS_22_DATA_EXCEPTION_INTERVAL_FIELD_OVERFLOW = "22015";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_LOGARITHM = "2201E";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_NTILE_FUNCTION = "22014";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_NTH_VALUE_FUNCTION = "22016";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_POWER_FUNCTION = "2201F";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_WIDTH_BUCKET_FUNCTION = "2201G";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_CHARACTER_VALUE_FOR_CAST = "22018";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_DATETIME_FORMAT = "22007";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_CHARACTER = "22019";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_OCTET = "2200D";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_SEQUENCE = "22025";
    public static final String CLASS_22_DATA_EXCEPTION_NONSTANDARD_USE_OF_ESCAPE_CHARACTER = "22P06";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_INDICATOR_PARAMETER_VALUE = "22010";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_PARAMETER_VALUE = "22023";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_REGULAR_EXPRESSION = "2201B";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ROW_COUNT_IN_LIMIT_CLAUSE = "2201W";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_ROW_COUNT_IN_RESULT_OFFSET_CLAUSE = "2201X";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_TIME_ZONE_DISPLACEMENT_VALUE = "22009";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_USE_OF_ESCAPE_CHARACTER = "2200C";
    public static final String CLASS_22_DATA_EXCEPTION_MOST_SPECIFIC_TYPE_MISMATCH = "2200G";
    public static final String CLASS_22_DATA_EXCEPTION_NULL_VALUE_NOT_ALLOWED = "22004";
    public static final String CLASS_22_DATA_EXCEPTION_NULL_VALUE_NO_INDICATOR_PARAMETER = "22002";
    public static final String CLASS_22_DATA_EXCEPTION_NUMERIC_VALUE_OUT_OF_RANGE = "22003";
    public static final String CLASS_22_DATA_EXCEPTION_STRING_DATA_LENGTH_MISMATCH = "22026";
    public static final String CLASS_22_DATA_EXCEPTION_STRING_DATA_RIGHT_TRUNCATION = "22001";
    public static final String CLASS_22_DATA_EXCEPTION_SUBSTRING_ERROR = "22011";
    public static final String CLASS_22_DATA_EXCEPTION_TRIM_ERROR = "22027";
    public static final String CLASS_22_DATA_EXCEPTION_UNTERMINATED_C_STRING = "22024";
    public static final String CLASS_22_DATA_EXCEPTION_ZERO_LENGTH_CHARACTER_STRING = "2200F";
    /**
     * Codes with 'P' in the third position, such as "22P01", are keys in their own right; they are
     * not grouped under "22000" by any logic here.
     */
    public static final String CLASS_22_DATA_EXCEPTION_FLOATING_POINT_EXCEPTION = "22P01";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_TEXT_REPRESENTATION = "22P02";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_BINARY_REPRESENTATION = "22P03";
    public static final String CLASS_22_DATA_EXCEPTION_BAD_COPY_FILE_FORMAT = "22P04";
    public static final String CLASS_22_DATA_EXCEPTION_UNTRANSLATABLE_CHARACTER = "22P05";
    public static final String CLASS_22_DATA_EXCEPTION_NOT_AN_XML_DOCUMENT = "2200L";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_XML_DOCUMENT = "2200M";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_XML_CONTENT = "2200N";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_XML_COMMENT = "2200S";
    public static final String CLASS_22_DATA_EXCEPTION_INVALID_XML_PROCESSING_INSTRUCTION = "2200T";
    /**
     * Class 23 holds constraint conditions; for example a message with code "23505" finds its own
     * entry in both tables rather than the "23000" class entry.
     */
    public static final String CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION = "23000";
    public static final String CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_RESTRICT_VIOLATION = "23001";
    public static final String CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_NOT_NULL_VIOLATION = "23502";
    public static final String CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_FOREIGN_KEY_VIOLATION = "23503";
    public static final String CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_UNIQUE_VIOLATION = "23505";
    public static final String CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_CHECK_VIOLATION = "23514";
    public static final String CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_EXCLUSION_VIOLATION = "23P01";
    /**
     * Class 24 has only its class-level code; a more specific class-24 code would miss both tables
     * and take the fallbacks.
     */
    public static final String CLASS_24_INVALID_CURSOR_STATE = "24000";
    /**
     * Class 25 mixes numeric subclasses and 'P' forms such as "25P02"; each one must be listed
     * separately because lookup never strips the subclass.
     */
    public static final String CLASS_25_INVALID_TRANSACTION_STATE = "25000";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_ACTIVE_SQL_TRANSACTION = "25001";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_BRANCH_TRANSACTION_ALREADY_ACTIVE = "25002";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_HELD_CURSOR_REQUIRES_SAME_ISOLATION_LEVEL = "25008";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_INAPPROPRIATE_ACCESS_MODE_FOR_BRANCH_TRANSACTION = "25003";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_INAPPROPRIATE_ISOLATION_LEVEL_FOR_BRANCH_TRANSACTION = "25004";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_NO_ACTIVE_SQL_TRANSACTION_FOR_BRANCH_TRANSACTION = "25005";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_READ_ONLY_SQL_TRANSACTION = "25006";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_SCHEMA_AND_DATA_STATEMENT_MIXING_NOT_SUPPORTED = "25007";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_NO_ACTIVE_SQL_TRANSACTION = "25P01";
    public static final String CLASS_25_INVALID_TRANSACTION_STATE_IN_FAILED_SQL_TRANSACTION = "25P02";
    /**
     * Classes 26 and 27 each have a single class-level constant.
     */
    public static final String CLASS_26_INVALID_SQL_STATEMENT_NAME = "26000";
    public static final String CLASS_27_TRIGGERED_DATA_CHANGE_VIOLATION = "27000";
    /**
     * Class 28 holds authorization conditions; "28P01" has its own entry, distinct from the class
     * code "28000".
     */
    public static final String CLASS_28_INVALID_AUTHORIZATION_SPECIFICATION = "28000";
    public static final String CLASS_28_INVALID_AUTHORIZATION_SPECIFICATION_INVALID_PASSWORD = "28P01";
    /**
     * Class 2B and the following 2D and 2F classes again carry a letter in the class part.
     */
    public static final String CLASS_2B_DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST = "2B000";
    public static final String CLASS_2B_DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST_DEPENDENT_OBJECTS_STILL_EXIST = "2BP01";
    public static final String CLASS_2D_INVALID_TRANSACTION_TERMINATION = "2D000";
    /**
     * Class 2F subclasses run from "2F002" to "2F005" in declaration order different from numeric
     * order; order is irrelevant to the hash-map tables.
     */
    public static final String CLASS_2F_SQL_ROUTINE_EXCEPTION = "2F000";
    public static final String CLASS_2F_SQL_ROUTINE_EXCEPTION_FUNCTION_EXECUTED_NO_RETURN_STATEMENT = "2F005";
    public static final String CLASS_2F_SQL_ROUTINE_EXCEPTION_MODIFYING_SQL_DATA_NOT_PERMITTED = "2F002";
    public static final String CLASS_2F_SQL_ROUTINE_EXCEPTION_PROHIBITED_SQL_STATEMENT_ATTEMPTED = "2F003";
    public static final String CLASS_2F_SQL_ROUTINE_EXCEPTION_READING_SQL_DATA_NOT_PERMITTED = "2F004";
    /**
     * Classes 34, 38 and 39 follow, each with its class-level code listed first.
     */
    public static final String CLASS_34_INVALID_CURSOR_NAME = "34000";
    public static final String CLASS_38_EXTERNAL_ROUTINE_EXCEPTION = "38000";
    public static final String CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_CONTAINING_SQL_NOT_PERMITTED = "38001";
    public static final String CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_MODIFYING_SQL_DATA_NOT_PERMITTED = "38002";
    public static final String CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_PROHIBITED_SQL_STATEMENT_ATTEMPTED = "38003";
    public static final String CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_READING_SQL_DATA_NOT_PERMITTED = "38004";
    public static final String CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION = "39000";
    public static final String CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_INVALID_SQLSTATE_RETURNED = "39001";
    public static final String CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_NULL_VALUE_NOT_ALLOWED = "39004";
    public static final String CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_TRIGGER_PROTOCOL_VIOLATED = "39P01";
    public static final String CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_SRF_PROTOCOL_VIOLATED = "39P02";
    /**
     * Classes 3B, 3D and 3F use letters in the class part.
     */
    public static final String CLASS_3B_SAVEPOINT_EXCEPTION = "3B000";
    public static final String CLASS_3B_SAVEPOINT_EXCEPTION_INVALID_SAVEPOINT_SPECIFICATION = "3B001";
    public static final String CLASS_3D_INVALID_CATALOG_NAME = "3D000";
    public static final String CLASS_3F_INVALID_SCHEMA_NAME = "3F000";
    /**
     * Class 40 codes such as "40001" and "40P01" are mapped like all others; the tables give them
     * no separate exception type.
     */
    public static final String CLASS_40_TRANSACTION_ROLLBACK = "40000";
    public static final String CLASS_40_TRANSACTION_ROLLBACK_TRANSACTION_INTEGRITY_CONSTRAINT_VIOLATION = "40002";
    public static final String CLASS_40_TRANSACTION_ROLLBACK_SERIALIZATION_FAILURE = "40001";
    public static final String CLASS_40_TRANSACTION_ROLLBACK_STATEMENT_COMPLETION_UNKNOWN = "40003";
    public static final String CLASS_40_TRANSACTION_ROLLBACK_DEADLOCK_DETECTED = "40P01";
    /**
     * Class 42 holds the most constants in this file; subclass codes mix digits and 'P' forms such
     * as "42601" and "42P01", and each is its own key.
     */
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION = "42000";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_SYNTAX_ERROR = "42601";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INSUFFICIENT_PRIVILEGE = "42501";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_CANNOT_COERCE = "42846";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_GROUPING_ERROR = "42803";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_WINDOWING_ERROR = "42P20";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_RECURSION = "42P19";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_FOREIGN_KEY = "42830";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_NAME = "42602";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_NAME_TOO_LONG = "42622";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_RESERVED_NAME = "42939";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DATATYPE_MISMATCH = "42804";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INDETERMINATE_DATATYPE = "42P18";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_COLLATION_MISMATCH = "42P21";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INDETERMINATE_COLLATION = "42P22";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_WRONG_OBJECT_TYPE = "42809";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_COLUMN = "42703";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_FUNCTION = "42883";
    /**
     * "42P01" and the other 'P' forms in class 42 run from "42P01" to "42P22" in this list but are
     * declared out of numeric order; nothing depends on that order.
     */
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_TABLE = "42P01";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_PARAMETER = "42P02";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_OBJECT = "42704";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_COLUMN = "42701";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_CURSOR = "42P03";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_DATABASE = "42P04";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_FUNCTION = "42723";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_PREPARED_STATEMENT = "42P05";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_SCHEMA = "42P06";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_TABLE = "42P07";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_ALIAS = "42712";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_OBJECT = "42710";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_COLUMN = "42702";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_FUNCTION = "42725";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_PARAMETER = "42P08";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_ALIAS = "42P09";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_COLUMN_REFERENCE = "42P10";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_COLUMN_DEFINITION = "42611";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_CURSOR_DEFINITION = "42P11";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_DATABASE_DEFINITION = "42P12";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_FUNCTION_DEFINITION = "42P13";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_PREPARED_STATEMENT_DEFINITION = "42P14";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_SCHEMA_DEFINITION = "42P15";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_TABLE_DEFINITION = "42P16";
    public static final String CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_OBJECT_DEFINITION = "42P17";
    /**
     * Class 44 has only its class-level code.
     */
    public static final String CLASS_44_WITH_CHECK_OPTION_VIOLATION = "44000";
    /**
     * Class 53 subclasses use hundreds steps such as "53100" and "53200"; they are still ordinary
     * exact-match keys.
     */
    public static final String CLASS_53_INSUFFICIENT_RESOURCES = "53000";
    public static final String CLASS_53_INSUFFICIENT_RESOURCES_DISK_FULL = "53100";
    public static final String CLASS_53_INSUFFICIENT_RESOURCES_OUT_OF_MEMORY = "53200";
    public static final String CLASS_53_INSUFFICIENT_RESOURCES_TOO_MANY_CONNECTIONS = "53300";
    public static final String CLASS_53_INSUFFICIENT_RESOURCES_CONFIGURATION_LIMIT_EXCEEDED = "53400";
    /**
     * Class 54 subclass codes are listed individually; "54001" does not resolve through "54000".
     */
    public static final String CLASS_54_PROGRAM_LIMIT_EXCEEDED = "54000";
    public static final String CLASS_54_PROGRAM_LIMIT_EXCEEDED_STATEMENT_TOO_COMPLEX = "54001";
    public static final String CLASS_54_PROGRAM_LIMIT_EXCEEDED_TOO_MANY_COLUMNS = "54011";
    public static final String CLASS_54_PROGRAM_LIMIT_EXCEEDED_TOO_MANY_ARGUMENTS = "54023";
    /**
     * Class 55 mixes "55006" with 'P' forms such as "55P03".
     */
    public static final String CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE = "55000";
    public static final String CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_OBJECT_IN_USE = "55006";
    public static final String CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_CANT_CHANGE_RUNTIME_PARAM = "55P02";
    public static final String CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_LOCK_NOT_AVAILABLE = "55P03";
    /**
     * Class 57 codes follow; "57014" and the 'P' forms each have their own entry.
     */
    public static final String CLASS_57_OPERATOR_INTERVENTION = "57000";
    public static final String CLASS_57_OPERATOR_INTERVENTION_QUERY_CANCELED = "57014";
    public static final String CLASS_57_OPERATOR_INTERVENTION_ADMIN_SHUTDOWN = "57P01";
    public static final String CLASS_57_OPERATOR_INTERVENTION_CRASH_SHUTDOWN = "57P02";
    public static final String CLASS_57_OPERATOR_INTERVENTION_CANNOT_CONNECT_NOW = "57P03";
    public static final String CLASS_57_OPERATOR_INTERVENTION_DATABASE_DROPPED = "57P04";
    /**
     * Class 58 codes follow, with "58030" and 'P' forms listed separately.
     */
    public static final String CLASS_58_SYSTEM_ERROR = "58000";
    public static final String CLASS_58_SYSTEM_ERROR_IO_ERROR = "58030";
    public static final String CLASS_58_SYSTEM_ERROR_UNDEFINED_FILE = "58P01";
    public static final String CLASS_58_SYSTEM_ERROR_DUPLICATE_FILE = "58P02";
    /**
     * Class F0 starts with a letter in the first position, so not every code begins with a digit.
     */
    public static final String CLASS_F0_CONFIG_FILE_ERROR = "F0000";
    public static final String CLASS_F0_CONFIG_FILE_ERROR_LOCK_FILE_EXISTS = "F0001";
    /**
     * Class HV has the widest set of letter subclasses, such as "HV00B" through "HV00R"; each is
     * matched as an exact string.
     */
    public static final String CLASS_HV_FDW_ERROR = "HV000";
    public static final String CLASS_HV_FDW_ERROR_FDW_COLUMN_NAME_NOT_FOUND = "HV005";
    public static final String CLASS_HV_FDW_ERROR_FDW_DYNAMIC_PARAMETER_VALUE_NEEDED = "HV002";
    public static final String CLASS_HV_FDW_ERROR_FDW_FUNCTION_SEQUENCE_ERROR = "HV010";
    public static final String CLASS_HV_FDW_ERROR_FDW_INCONSISTENT_DESCRIPTOR_INFORMATION = "HV021";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_ATTRIBUTE_VALUE = "HV024";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_COLUMN_NAME = "HV007";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_COLUMN_NUMBER = "HV008";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_DATA_TYPE = "HV004";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_DATA_TYPE_DESCRIPTORS = "HV006";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_DESCRIPTOR_FIELD_IDENTIFIER = "HV091";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_HANDLE = "HV00B";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_OPTION_INDEX = "HV00C";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_OPTION_NAME = "HV00D";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_STRING_LENGTH_OR_BUFFER_LENGTH = "HV090";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_STRING_FORMAT = "HV00A";
    public static final String CLASS_HV_FDW_ERROR_FDW_INVALID_USE_OF_NULL_POINTER = "HV009";
    public static final String CLASS_HV_FDW_ERROR_FDW_TOO_MANY_HANDLES = "HV014";
    public static final String CLASS_HV_FDW_ERROR_FDW_OUT_OF_MEMORY = "HV001";
    public static final String CLASS_HV_FDW_ERROR_FDW_NO_SCHEMAS = "HV00P";
    public static final String CLASS_HV_FDW_ERROR_FDW_OPTION_NAME_NOT_FOUND = "HV00J";
    public static final String CLASS_HV_FDW_ERROR_FDW_REPLY_HANDLE = "HV00K";
    public static final String CLASS_HV_FDW_ERROR_FDW_SCHEMA_NOT_FOUND = "HV00Q";
    public static final String CLASS_HV_FDW_ERROR_FDW_TABLE_NOT_FOUND = "HV00R";
    public static final String CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_CREATE_EXECUTION = "HV00L";
    public static final String CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_CREATE_REPLY = "HV00M";
    public static final String CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_ESTABLISH_CONNECTION = "HV00N";
    /**
     * Class P0 codes follow, "P0000" for the class and "P0001" to "P0003" for its conditions.
     */
    public static final String CLASS_P0_PLPGSQL_ERROR = "P0000";
    public static final String CLASS_P0_PLPGSQL_ERROR_RAISE_EXCEPTION = "P0001";
    public static final String CLASS_P0_PLPGSQL_ERROR_NO_DATA_FOUND = "P0002";
    public static final String CLASS_P0_PLPGSQL_ERROR_TOO_MANY_ROWS = "P0003";
    /**
     * Class XX closes the list; "XX001" and "XX002" have their own entries apart from "XX000".
     */
    public static final String CLASS_XX_INTERNAL_ERROR = "XX000";
    public static final String CLASS_XX_INTERNAL_ERROR_DATA_CORRUPTED = "XX001";
    public static final String CLASS_XX_INTERNAL_ERROR_INDEX_CORRUPTED = "XX002";

    /**
     * Keyed by code string; filled once in the static initializer and then wrapped read-only, so
     * no code path in this class changes it after class initialization.
     */
    private static final Map<String, WarningCode> m_warningCodeMap;
    /**
     * Same keys as the warning table; consulted only by toErrorException, with
     * ExceptionType.DEFAULT as the result for any miss.
     */
    private static final Map<String, ExceptionType> m_exceptionTypeMap;

    /**
     * Static initializers run in source order, so this block completes before the severity bundle
     * field further down is loaded, and both tables are ready before any instance can be created.
     */
    static
    {
        // Built in a plain HashMap first because Collections.unmodifiableMap only wraps the map it
        // is given; every put has to happen before the wrap at the end of this list.
        Map<String, WarningCode> warningCodeMap = new HashMap<String, WarningCode>();
        // Even the success code has an entry; a message carrying it yields GENERAL_WARNING here
        // exactly as the fallback in toWarning would.
        warningCodeMap.put(SUCCESSFUL_COMPLETION                                                                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_01_WARNING                                                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_01_WARNING_DYNAMIC_RESULT_SETS_RETURNED                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_01_WARNING_IMPLICIT_ZERO_BIT_PADDING                                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_01_WARNING_NULL_VALUE_ELIMINATED_IN_SET_FUNCTION                                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_01_WARNING_PRIVILEGE_NOT_GRANTED                                                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_01_WARNING_PRIVILEGE_NOT_REVOKED                                                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_01_WARNING_STRING_DATA_RIGHT_TRUNCATION                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_01_WARNING_DEPRECATED_FEATURE                                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_02_NO_DATA                                                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_02_NO_DATA_NO_ADDITIONAL_DYNAMIC_RESULT_SETS_RETURNED                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_03_SQL_STATEMENT_NOT_YET_COMPLETE                                                        , WarningCode.GENERAL_WARNING);
        // Every entry in this table, including the connection codes from here on, maps to
        // GENERAL_WARNING. To give a code its own warning code, change the value on its line
        // rather than adding a new put, since a second put for the same key silently replaces the
        // first.
        warningCodeMap.put(CLASS_08_CONNECTION_EXCEPTION                                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_08_CONNECTION_EXCEPTION_CONNECTION_DOES_NOT_EXIST                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_08_CONNECTION_EXCEPTION_CONNECTION_FAILURE                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_08_CONNECTION_EXCEPTION_SQLCLIENT_UNABLE_TO_ESTABLISH_SQLCONNECTION                      , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_08_CONNECTION_EXCEPTION_SQLSERVER_REJECTED_ESTABLISHMENT_OF_SQLCONNECTION                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_08_CONNECTION_EXCEPTION_TRANSACTION_RESOLUTION_UNKNOWN                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_08_CONNECTION_EXCEPTION_PROTOCOL_VIOLATION                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_09_TRIGGERED_ACTION_EXCEPTION                                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0A_FEATURE_NOT_SUPPORTED                                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0B_INVALID_TRANSACTION_INITIATION                                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0F_LOCATOR_EXCEPTION                                                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0F_LOCATOR_EXCEPTION_INVALID_LOCATOR_SPECIFICATION                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0L_INVALID_GRANTOR                                                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0L_INVALID_GRANTOR_INVALID_GRANT_OPERATION                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0P_INVALID_ROLE_SPECIFICATION                                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0Z_DIAGNOSTICS_EXCEPTION                                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_0Z_STACKED_DIAGNOSTICS_ACCESSED_WITHOUT_ACTIVE_HANDLER                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_20_CASE_NOT_FOUND                                                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_21_CARDINALITY_VIOLATION                                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION                                                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_ARRAY_SUBSCRIPT_ERROR                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_CHARACTER_NOT_IN_REPERTOIRE                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_DATETIME_FIELD_OVERFLOW                                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_DIVISION_BY_ZERO                                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_ERROR_IN_ASSIGNMENT                                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_ESCAPE_CHARACTER_CONFLICT                                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INDICATOR_OVERFLOW                                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INTERVAL_FIELD_OVERFLOW                                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_LOGARITHM                                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_NTILE_FUNCTION                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_NTH_VALUE_FUNCTION                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_POWER_FUNCTION                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_WIDTH_BUCKET_FUNCTION                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_CHARACTER_VALUE_FOR_CAST                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_DATETIME_FORMAT                                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_CHARACTER                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_OCTET                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_SEQUENCE                                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_NONSTANDARD_USE_OF_ESCAPE_CHARACTER                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_INDICATOR_PARAMETER_VALUE                                      , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_PARAMETER_VALUE                                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_REGULAR_EXPRESSION                                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ROW_COUNT_IN_LIMIT_CLAUSE                                      , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ROW_COUNT_IN_RESULT_OFFSET_CLAUSE                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_TIME_ZONE_DISPLACEMENT_VALUE                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_USE_OF_ESCAPE_CHARACTER                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_MOST_SPECIFIC_TYPE_MISMATCH                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_NULL_VALUE_NOT_ALLOWED                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_NULL_VALUE_NO_INDICATOR_PARAMETER                                      , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_NUMERIC_VALUE_OUT_OF_RANGE                                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_STRING_DATA_LENGTH_MISMATCH                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_STRING_DATA_RIGHT_TRUNCATION                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_SUBSTRING_ERROR                                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_TRIM_ERROR                                                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_UNTERMINATED_C_STRING                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_ZERO_LENGTH_CHARACTER_STRING                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_FLOATING_POINT_EXCEPTION                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_TEXT_REPRESENTATION                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_BINARY_REPRESENTATION                                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_BAD_COPY_FILE_FORMAT                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_UNTRANSLATABLE_CHARACTER                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_NOT_AN_XML_DOCUMENT                                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_XML_DOCUMENT                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_XML_CONTENT                                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_XML_COMMENT                                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_XML_PROCESSING_INSTRUCTION                                     , WarningCode.GENERAL_WARNING);
        // Class 23 entries map to the same GENERAL_WARNING as the rest; a constraint condition
        // arriving as a notice would yield the same Warning code as any other.
        warningCodeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION                                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_RESTRICT_VIOLATION                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_NOT_NULL_VIOLATION                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_FOREIGN_KEY_VIOLATION                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_UNIQUE_VIOLATION                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_CHECK_VIOLATION                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_EXCLUSION_VIOLATION                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_24_INVALID_CURSOR_STATE                                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE                                                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_ACTIVE_SQL_TRANSACTION                                      , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_BRANCH_TRANSACTION_ALREADY_ACTIVE                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_HELD_CURSOR_REQUIRES_SAME_ISOLATION_LEVEL                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_INAPPROPRIATE_ACCESS_MODE_FOR_BRANCH_TRANSACTION            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_INAPPROPRIATE_ISOLATION_LEVEL_FOR_BRANCH_TRANSACTION       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_NO_ACTIVE_SQL_TRANSACTION_FOR_BRANCH_TRANSACTION           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_READ_ONLY_SQL_TRANSACTION                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_SCHEMA_AND_DATA_STATEMENT_MIXING_NOT_SUPPORTED             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_NO_ACTIVE_SQL_TRANSACTION                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_IN_FAILED_SQL_TRANSACTION                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_26_INVALID_SQL_STATEMENT_NAME                                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_27_TRIGGERED_DATA_CHANGE_VIOLATION                                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_28_INVALID_AUTHORIZATION_SPECIFICATION                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_28_INVALID_AUTHORIZATION_SPECIFICATION_INVALID_PASSWORD                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_2B_DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_2B_DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST_DEPENDENT_OBJECTS_STILL_EXIST             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_2D_INVALID_TRANSACTION_TERMINATION                                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION                                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION_FUNCTION_EXECUTED_NO_RETURN_STATEMENT                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION_MODIFYING_SQL_DATA_NOT_PERMITTED                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION_PROHIBITED_SQL_STATEMENT_ATTEMPTED                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION_READING_SQL_DATA_NOT_PERMITTED                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_34_INVALID_CURSOR_NAME                                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION                                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_CONTAINING_SQL_NOT_PERMITTED                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_MODIFYING_SQL_DATA_NOT_PERMITTED                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_PROHIBITED_SQL_STATEMENT_ATTEMPTED                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_READING_SQL_DATA_NOT_PERMITTED                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_INVALID_SQLSTATE_RETURNED                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_NULL_VALUE_NOT_ALLOWED                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_TRIGGER_PROTOCOL_VIOLATED                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_SRF_PROTOCOL_VIOLATED                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_3B_SAVEPOINT_EXCEPTION                                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_3B_SAVEPOINT_EXCEPTION_INVALID_SAVEPOINT_SPECIFICATION                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_3D_INVALID_CATALOG_NAME                                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_3F_INVALID_SCHEMA_NAME                                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_40_TRANSACTION_ROLLBACK                                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_40_TRANSACTION_ROLLBACK_TRANSACTION_INTEGRITY_CONSTRAINT_VIOLATION                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_40_TRANSACTION_ROLLBACK_SERIALIZATION_FAILURE                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_40_TRANSACTION_ROLLBACK_STATEMENT_COMPLETION_UNKNOWN                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_40_TRANSACTION_ROLLBACK_DEADLOCK_DETECTED                                                , WarningCode.GENERAL_WARNING);
        // The class-42 block is the longest run of puts; the key constants here must match those
        // declared above, or a typo would create a key no server code matches.
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_SYNTAX_ERROR                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INSUFFICIENT_PRIVILEGE                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_CANNOT_COERCE                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_GROUPING_ERROR                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_WINDOWING_ERROR                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_RECURSION                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_FOREIGN_KEY                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_NAME                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_NAME_TOO_LONG                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_RESERVED_NAME                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DATATYPE_MISMATCH                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INDETERMINATE_DATATYPE                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_COLLATION_MISMATCH                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INDETERMINATE_COLLATION                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_WRONG_OBJECT_TYPE                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_COLUMN                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_FUNCTION                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_TABLE                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_PARAMETER                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_OBJECT                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_COLUMN                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_CURSOR                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_DATABASE                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_FUNCTION                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_PREPARED_STATEMENT                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_SCHEMA                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_TABLE                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_ALIAS                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_OBJECT                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_COLUMN                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_FUNCTION                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_PARAMETER                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_ALIAS                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_COLUMN_REFERENCE                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_COLUMN_DEFINITION                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_CURSOR_DEFINITION                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_DATABASE_DEFINITION                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_FUNCTION_DEFINITION                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_PREPARED_STATEMENT_DEFINITION           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_SCHEMA_DEFINITION                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_TABLE_DEFINITION                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_OBJECT_DEFINITION                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_44_WITH_CHECK_OPTION_VIOLATION                                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_53_INSUFFICIENT_RESOURCES                                                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_53_INSUFFICIENT_RESOURCES_DISK_FULL                                                      , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_53_INSUFFICIENT_RESOURCES_OUT_OF_MEMORY                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_53_INSUFFICIENT_RESOURCES_TOO_MANY_CONNECTIONS                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_53_INSUFFICIENT_RESOURCES_CONFIGURATION_LIMIT_EXCEEDED                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_54_PROGRAM_LIMIT_EXCEEDED                                                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_54_PROGRAM_LIMIT_EXCEEDED_STATEMENT_TOO_COMPLEX                                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_54_PROGRAM_LIMIT_EXCEEDED_TOO_MANY_COLUMNS                                               , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_54_PROGRAM_LIMIT_EXCEEDED_TOO_MANY_ARGUMENTS                                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE                                                      , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_OBJECT_IN_USE                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_CANT_CHANGE_RUNTIME_PARAM                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_LOCK_NOT_AVAILABLE                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_57_OPERATOR_INTERVENTION                                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_57_OPERATOR_INTERVENTION_QUERY_CANCELED                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_57_OPERATOR_INTERVENTION_ADMIN_SHUTDOWN                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_57_OPERATOR_INTERVENTION_CRASH_SHUTDOWN                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_57_OPERATOR_INTERVENTION_CANNOT_CONNECT_NOW                                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_57_OPERATOR_INTERVENTION_DATABASE_DROPPED                                                , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_58_SYSTEM_ERROR                                                                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_58_SYSTEM_ERROR_IO_ERROR                                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_58_SYSTEM_ERROR_UNDEFINED_FILE                                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_58_SYSTEM_ERROR_DUPLICATE_FILE                                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_F0_CONFIG_FILE_ERROR                                                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_F0_CONFIG_FILE_ERROR_LOCK_FILE_EXISTS                                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR                                                                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_COLUMN_NAME_NOT_FOUND                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_DYNAMIC_PARAMETER_VALUE_NEEDED                                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_FUNCTION_SEQUENCE_ERROR                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INCONSISTENT_DESCRIPTOR_INFORMATION                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_ATTRIBUTE_VALUE                                                 , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_COLUMN_NAME                                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_COLUMN_NUMBER                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_DATA_TYPE                                                       , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_DATA_TYPE_DESCRIPTORS                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_DESCRIPTOR_FIELD_IDENTIFIER                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_HANDLE                                                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_OPTION_INDEX                                                    , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_OPTION_NAME                                                     , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_STRING_LENGTH_OR_BUFFER_LENGTH                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_STRING_FORMAT                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_USE_OF_NULL_POINTER                                             , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_TOO_MANY_HANDLES                                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_OUT_OF_MEMORY                                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_NO_SCHEMAS                                                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_OPTION_NAME_NOT_FOUND                                                   , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_REPLY_HANDLE                                                            , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_SCHEMA_NOT_FOUND                                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_TABLE_NOT_FOUND                                                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_CREATE_EXECUTION                                              , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_CREATE_REPLY                                                  , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_ESTABLISH_CONNECTION                                          , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_P0_PLPGSQL_ERROR                                                                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_P0_PLPGSQL_ERROR_RAISE_EXCEPTION                                                         , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_P0_PLPGSQL_ERROR_NO_DATA_FOUND                                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_P0_PLPGSQL_ERROR_TOO_MANY_ROWS                                                           , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_XX_INTERNAL_ERROR                                                                        , WarningCode.GENERAL_WARNING);
        warningCodeMap.put(CLASS_XX_INTERNAL_ERROR_DATA_CORRUPTED                                                         , WarningCode.GENERAL_WARNING);
        // Last warning entry; any new code constant declared above needs a put here and a matching
        // one in the exception table to keep both tables on the same keys.
        warningCodeMap.put(CLASS_XX_INTERNAL_ERROR_INDEX_CORRUPTED                                                        , WarningCode.GENERAL_WARNING);
        // After this wrap the local map is no longer referenced, so the read-only view is the only
        // way in; a put on m_warningCodeMap would throw UnsupportedOperationException.
        m_warningCodeMap = Collections.unmodifiableMap(warningCodeMap);

        // Built with the same keys in the same order as the warning table, so a code listed in one
        // is listed in the other.
        Map<String, ExceptionType> exceptionTypeMap = new HashMap<String, ExceptionType>();
        // Every value in this table is ExceptionType.DEFAULT, the same type toErrorException uses
        // for unknown codes; a listed code and an unlisted one give the same result until a line
        // here is changed.
        exceptionTypeMap.put(SUCCESSFUL_COMPLETION                                                                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_01_WARNING                                                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_01_WARNING_DYNAMIC_RESULT_SETS_RETURNED                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_01_WARNING_IMPLICIT_ZERO_BIT_PADDING                                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_01_WARNING_NULL_VALUE_ELIMINATED_IN_SET_FUNCTION                                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_01_WARNING_PRIVILEGE_NOT_GRANTED                                                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_01_WARNING_PRIVILEGE_NOT_REVOKED                                                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_01_WARNING_STRING_DATA_RIGHT_TRUNCATION                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_01_WARNING_DEPRECATED_FEATURE                                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_02_NO_DATA                                                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_02_NO_DATA_NO_ADDITIONAL_DYNAMIC_RESULT_SETS_RETURNED                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_03_SQL_STATEMENT_NOT_YET_COMPLETE                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_08_CONNECTION_EXCEPTION                                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_08_CONNECTION_EXCEPTION_CONNECTION_DOES_NOT_EXIST                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_08_CONNECTION_EXCEPTION_CONNECTION_FAILURE                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_08_CONNECTION_EXCEPTION_SQLCLIENT_UNABLE_TO_ESTABLISH_SQLCONNECTION                      , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_08_CONNECTION_EXCEPTION_SQLSERVER_REJECTED_ESTABLISHMENT_OF_SQLCONNECTION                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_08_CONNECTION_EXCEPTION_TRANSACTION_RESOLUTION_UNKNOWN                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_08_CONNECTION_EXCEPTION_PROTOCOL_VIOLATION                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_09_TRIGGERED_ACTION_EXCEPTION                                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0A_FEATURE_NOT_SUPPORTED                                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0B_INVALID_TRANSACTION_INITIATION                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0F_LOCATOR_EXCEPTION                                                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0F_LOCATOR_EXCEPTION_INVALID_LOCATOR_SPECIFICATION                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0L_INVALID_GRANTOR                                                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0L_INVALID_GRANTOR_INVALID_GRANT_OPERATION                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0P_INVALID_ROLE_SPECIFICATION                                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0Z_DIAGNOSTICS_EXCEPTION                                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_0Z_STACKED_DIAGNOSTICS_ACCESSED_WITHOUT_ACTIVE_HANDLER                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_20_CASE_NOT_FOUND                                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_21_CARDINALITY_VIOLATION                                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION                                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_ARRAY_SUBSCRIPT_ERROR                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_CHARACTER_NOT_IN_REPERTOIRE                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_DATETIME_FIELD_OVERFLOW                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_DIVISION_BY_ZERO                                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_ERROR_IN_ASSIGNMENT                                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_ESCAPE_CHARACTER_CONFLICT                                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INDICATOR_OVERFLOW                                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INTERVAL_FIELD_OVERFLOW                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_LOGARITHM                                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_NTILE_FUNCTION                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_NTH_VALUE_FUNCTION                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_POWER_FUNCTION                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ARGUMENT_FOR_WIDTH_BUCKET_FUNCTION                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_CHARACTER_VALUE_FOR_CAST                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_DATETIME_FORMAT                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_CHARACTER                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_OCTET                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ESCAPE_SEQUENCE                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_NONSTANDARD_USE_OF_ESCAPE_CHARACTER                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_INDICATOR_PARAMETER_VALUE                                      , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_PARAMETER_VALUE                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_REGULAR_EXPRESSION                                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ROW_COUNT_IN_LIMIT_CLAUSE                                      , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_ROW_COUNT_IN_RESULT_OFFSET_CLAUSE                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_TIME_ZONE_DISPLACEMENT_VALUE                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_USE_OF_ESCAPE_CHARACTER                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_MOST_SPECIFIC_TYPE_MISMATCH                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_NULL_VALUE_NOT_ALLOWED                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_NULL_VALUE_NO_INDICATOR_PARAMETER                                      , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_NUMERIC_VALUE_OUT_OF_RANGE                                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_STRING_DATA_LENGTH_MISMATCH                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_STRING_DATA_RIGHT_TRUNCATION                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_SUBSTRING_ERROR                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_TRIM_ERROR                                                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_UNTERMINATED_C_STRING                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_ZERO_LENGTH_CHARACTER_STRING                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_FLOATING_POINT_EXCEPTION                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_TEXT_REPRESENTATION                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_BINARY_REPRESENTATION                                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_BAD_COPY_FILE_FORMAT                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_UNTRANSLATABLE_CHARACTER                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_NOT_AN_XML_DOCUMENT                                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_XML_DOCUMENT                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_XML_CONTENT                                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_XML_COMMENT                                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_22_DATA_EXCEPTION_INVALID_XML_PROCESSING_INSTRUCTION                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_RESTRICT_VIOLATION                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_NOT_NULL_VIOLATION                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_FOREIGN_KEY_VIOLATION                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_UNIQUE_VIOLATION                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_CHECK_VIOLATION                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_23_INTEGRITY_CONSTRAINT_VIOLATION_EXCLUSION_VIOLATION                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_24_INVALID_CURSOR_STATE                                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE                                                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_ACTIVE_SQL_TRANSACTION                                      , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_BRANCH_TRANSACTION_ALREADY_ACTIVE                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_HELD_CURSOR_REQUIRES_SAME_ISOLATION_LEVEL                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_INAPPROPRIATE_ACCESS_MODE_FOR_BRANCH_TRANSACTION            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_INAPPROPRIATE_ISOLATION_LEVEL_FOR_BRANCH_TRANSACTION       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_NO_ACTIVE_SQL_TRANSACTION_FOR_BRANCH_TRANSACTION           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_READ_ONLY_SQL_TRANSACTION                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_SCHEMA_AND_DATA_STATEMENT_MIXING_NOT_SUPPORTED             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_NO_ACTIVE_SQL_TRANSACTION                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_25_INVALID_TRANSACTION_STATE_IN_FAILED_SQL_TRANSACTION                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_26_INVALID_SQL_STATEMENT_NAME                                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_27_TRIGGERED_DATA_CHANGE_VIOLATION                                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_28_INVALID_AUTHORIZATION_SPECIFICATION                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_28_INVALID_AUTHORIZATION_SPECIFICATION_INVALID_PASSWORD                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_2B_DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_2B_DEPENDENT_PRIVILEGE_DESCRIPTORS_STILL_EXIST_DEPENDENT_OBJECTS_STILL_EXIST             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_2D_INVALID_TRANSACTION_TERMINATION                                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION                                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION_FUNCTION_EXECUTED_NO_RETURN_STATEMENT                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION_MODIFYING_SQL_DATA_NOT_PERMITTED                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION_PROHIBITED_SQL_STATEMENT_ATTEMPTED                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_2F_SQL_ROUTINE_EXCEPTION_READING_SQL_DATA_NOT_PERMITTED                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_34_INVALID_CURSOR_NAME                                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION                                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_CONTAINING_SQL_NOT_PERMITTED                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_MODIFYING_SQL_DATA_NOT_PERMITTED                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_PROHIBITED_SQL_STATEMENT_ATTEMPTED                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_38_EXTERNAL_ROUTINE_EXCEPTION_READING_SQL_DATA_NOT_PERMITTED                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_INVALID_SQLSTATE_RETURNED                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_NULL_VALUE_NOT_ALLOWED                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_TRIGGER_PROTOCOL_VIOLATED                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_39_EXTERNAL_ROUTINE_INVOCATION_EXCEPTION_SRF_PROTOCOL_VIOLATED                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_3B_SAVEPOINT_EXCEPTION                                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_3B_SAVEPOINT_EXCEPTION_INVALID_SAVEPOINT_SPECIFICATION                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_3D_INVALID_CATALOG_NAME                                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_3F_INVALID_SCHEMA_NAME                                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_40_TRANSACTION_ROLLBACK                                                                  , ExceptionType.DEFAULT);
        // Class 40 entries here map to DEFAULT too; the code string passed to
        // createCustomException is the only thing that distinguishes them in the created
        // exception.
        exceptionTypeMap.put(CLASS_40_TRANSACTION_ROLLBACK_TRANSACTION_INTEGRITY_CONSTRAINT_VIOLATION                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_40_TRANSACTION_ROLLBACK_SERIALIZATION_FAILURE                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_40_TRANSACTION_ROLLBACK_STATEMENT_COMPLETION_UNKNOWN                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_40_TRANSACTION_ROLLBACK_DEADLOCK_DETECTED                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_SYNTAX_ERROR                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INSUFFICIENT_PRIVILEGE                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_CANNOT_COERCE                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_GROUPING_ERROR                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_WINDOWING_ERROR                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_RECURSION                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_FOREIGN_KEY                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_NAME                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_NAME_TOO_LONG                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_RESERVED_NAME                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DATATYPE_MISMATCH                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INDETERMINATE_DATATYPE                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_COLLATION_MISMATCH                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INDETERMINATE_COLLATION                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_WRONG_OBJECT_TYPE                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_COLUMN                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_FUNCTION                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_TABLE                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_PARAMETER                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_UNDEFINED_OBJECT                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_COLUMN                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_CURSOR                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_DATABASE                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_FUNCTION                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_PREPARED_STATEMENT                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_SCHEMA                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_TABLE                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_ALIAS                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_DUPLICATE_OBJECT                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_COLUMN                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_FUNCTION                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_PARAMETER                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_AMBIGUOUS_ALIAS                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_COLUMN_REFERENCE                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_COLUMN_DEFINITION                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_CURSOR_DEFINITION                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_DATABASE_DEFINITION                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_FUNCTION_DEFINITION                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_PREPARED_STATEMENT_DEFINITION           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_SCHEMA_DEFINITION                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_TABLE_DEFINITION                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_42_SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION_INVALID_OBJECT_DEFINITION                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_44_WITH_CHECK_OPTION_VIOLATION                                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_53_INSUFFICIENT_RESOURCES                                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_53_INSUFFICIENT_RESOURCES_DISK_FULL                                                      , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_53_INSUFFICIENT_RESOURCES_OUT_OF_MEMORY                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_53_INSUFFICIENT_RESOURCES_TOO_MANY_CONNECTIONS                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_53_INSUFFICIENT_RESOURCES_CONFIGURATION_LIMIT_EXCEEDED                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_54_PROGRAM_LIMIT_EXCEEDED                                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_54_PROGRAM_LIMIT_EXCEEDED_STATEMENT_TOO_COMPLEX                                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_54_PROGRAM_LIMIT_EXCEEDED_TOO_MANY_COLUMNS                                               , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_54_PROGRAM_LIMIT_EXCEEDED_TOO_MANY_ARGUMENTS                                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE                                                      , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_OBJECT_IN_USE                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_CANT_CHANGE_RUNTIME_PARAM                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_55_OBJECT_NOT_IN_PREREQUISITE_STATE_LOCK_NOT_AVAILABLE                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_57_OPERATOR_INTERVENTION                                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_57_OPERATOR_INTERVENTION_QUERY_CANCELED                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_57_OPERATOR_INTERVENTION_ADMIN_SHUTDOWN                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_57_OPERATOR_INTERVENTION_CRASH_SHUTDOWN                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_57_OPERATOR_INTERVENTION_CANNOT_CONNECT_NOW                                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_57_OPERATOR_INTERVENTION_DATABASE_DROPPED                                                , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_58_SYSTEM_ERROR                                                                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_58_SYSTEM_ERROR_IO_ERROR                                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_58_SYSTEM_ERROR_UNDEFINED_FILE                                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_58_SYSTEM_ERROR_DUPLICATE_FILE                                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_F0_CONFIG_FILE_ERROR                                                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_F0_CONFIG_FILE_ERROR_LOCK_FILE_EXISTS                                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR                                                                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_COLUMN_NAME_NOT_FOUND                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_DYNAMIC_PARAMETER_VALUE_NEEDED                                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_FUNCTION_SEQUENCE_ERROR                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INCONSISTENT_DESCRIPTOR_INFORMATION                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_ATTRIBUTE_VALUE                                                 , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_COLUMN_NAME                                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_COLUMN_NUMBER                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_DATA_TYPE                                                       , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_DATA_TYPE_DESCRIPTORS                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_DESCRIPTOR_FIELD_IDENTIFIER                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_HANDLE                                                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_OPTION_INDEX                                                    , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_OPTION_NAME                                                     , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_STRING_LENGTH_OR_BUFFER_LENGTH                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_STRING_FORMAT                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_INVALID_USE_OF_NULL_POINTER                                             , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_TOO_MANY_HANDLES                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_OUT_OF_MEMORY                                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_NO_SCHEMAS                                                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_OPTION_NAME_NOT_FOUND                                                   , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_REPLY_HANDLE                                                            , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_SCHEMA_NOT_FOUND                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_TABLE_NOT_FOUND                                                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_CREATE_EXECUTION                                              , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_CREATE_REPLY                                                  , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_HV_FDW_ERROR_FDW_UNABLE_TO_ESTABLISH_CONNECTION                                          , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_P0_PLPGSQL_ERROR                                                                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_P0_PLPGSQL_ERROR_RAISE_EXCEPTION                                                         , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_P0_PLPGSQL_ERROR_NO_DATA_FOUND                                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_P0_PLPGSQL_ERROR_TOO_MANY_ROWS                                                           , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_XX_INTERNAL_ERROR                                                                        , ExceptionType.DEFAULT);
        exceptionTypeMap.put(CLASS_XX_INTERNAL_ERROR_DATA_CORRUPTED                                                         , ExceptionType.DEFAULT);
        // Last exception entry; it mirrors the last warning entry so the two tables end on the
        // same key.
        exceptionTypeMap.put(CLASS_XX_INTERNAL_ERROR_INDEX_CORRUPTED                                                        , ExceptionType.DEFAULT);
        // Same wrap as the warning table: the local map goes out of scope and the read-only view
        // is all that remains.
        m_exceptionTypeMap = Collections.unmodifiableMap(exceptionTypeMap);
    }

    /**
     * Severity level of a server message. The severity string sent by the server
     * is translated to one of these values through the severity translation bundle.
     */
    public enum Severity {
        /**
         * The bundle's translated strings must equal these names exactly, letter case included,
         * because Severity.valueOf is case-sensitive; a bundle value of "error" would throw
         * IllegalArgumentException and leave the translated severity null.
         */
        ERROR,
        FATAL,
        PANIC,
        /**
         * Nothing in this class branches on the translated value; callers read it through
         * getTranslateSeverity and decide how each level is handled.
         */
        WARNING,
        NOTICE,
        DEBUG,
        INFO,
        LOG
    }
    /**
     * Maps server severity strings to {@link Severity} names.
     */
    private static final ResourceBundle SEVERITY_TRANSLATION_BUNDLE = ResourceBundle
            .getBundle(ErrorResponse.class.getName(), new Locale("en", "US"));

    /**
     * Severity level as sent by the server.
     */
    private String severity = null;

    /**
     * Translated severity.
     */
    private Severity translatedSeverity = null;


    /**
     * Error code.
     */
    private String code   = null;

    /**
     * Error message.
     */
    private String message   = null;

    /**
     * Optional additional information .
     */
    private String detail  = null;

    /**
     * Optional suggestion on what to do about the problem
     */
    private String hint   = null;



    /**
     *Error cursor position as an index in the original query string.
     *
     */
    private String position  = null;


    /**
     * Error cursor position as an index in the internally generated command.
     *
     */
    private String internalPosition   = null;

    /**
     * Failed command text.
     *
     */
    private String internalQuery   = null;

    /**
     * Context in which the error occurred.
     */
    private String where   = null;

    /**
     * Schema name.
     */
    private String schemaName = null;

    /**
     * Table name.
     */
    private String tableName   = null;

    /**
     * Table column name.
     */
    private String columnName   = null;

    /**
     * Data type name.
     */
    private String dataTypeName  = null;

    /**
     * Constraint name.
     */
    private String constraintName = null;

    /**
     * File Name.
     */
    private String file  = null;

    /**
     * Line.
     */
    private String line = null;

    /**
     * Routine.
     */
    private String routine = null;


    /**
     * Constructs an error response object from a message binary data.
     * @param inputBuffer A buffer that contains the server message.
     * @param responseLength The message length.
     * @param logger The driver logger.
     */
    public ErrorResponse(ByteBuffer inputBuffer, int responseLength, IPGLogger logger) {

    	// Records where the message body starts so the loop can stop at the body's end rather than
    	// at the buffer's end; the buffer is expected to sit at the first field tag. With
    	// responseLength 40 the loop reads while the position is below beginPosition + 36, and
    	// hasRemaining stops it earlier if the buffer holds fewer bytes.
    	int beginPosition = inputBuffer.position();

        /*
         * The message body is a sequence of fields, each a one-byte field type
         * followed by a null-terminated string value. A zero byte ends the list.
         */
        char errorFieldType;

        // response length -4 bytes to subtract the length field
        while (inputBuffer.hasRemaining() && inputBuffer.position() < beginPosition + responseLength - 4 ) {

        	// Each iteration reads one field-type byte. The list's terminating zero byte is also
        	// read here and falls through to the default branch.
        	errorFieldType = (char)inputBuffer.get();

        	// Switches on the char value of the tag byte. The cast from byte sign-extends, so a
        	// byte of 0x80 or above becomes a char such as 0xFF80 that matches no case and lands
        	// in the default branch, which still consumes its string.
        	switch (errorFieldType) {
        	// A repeated tag overwrites the earlier value, here and in every case below, so the
        	// last occurrence in the message wins.
        	case ERROR_NOTICE_MESSAGE_FIELD_SEVERITY:
        		// Only the raw text is kept in severity; the translated form is derived right
        		// after so both fields describe the same tag.
        		severity = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		// The raw severity string is looked up in the translation bundle, and the result
        		// must match a Severity constant name exactly. A string with no bundle entry (a
        		// localized one, say) or a value that names no constant leaves the translated
        		// severity null, and the rest of the message is still read.
        		try {
        			// getString throws MissingResourceException when the raw text is not a bundle
        			// key, and valueOf throws IllegalArgumentException when the translated text
        			// names no constant; both reach the catch. For example, a bundle key whose
        			// value is "ERROR" yields Severity.ERROR.
        			translatedSeverity = Severity.valueOf(SEVERITY_TRANSLATION_BUNDLE.getString(severity));
        		} catch (MissingResourceException | IllegalArgumentException e) {
        			// Resetting matters when a second severity tag follows one that translated:
        			// without it the old constant would sit beside the new raw text.
        			translatedSeverity = null;
        		}
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_CODE:
        		// Stored as given; it later becomes the key for both static tables and the first
        		// argument of createCustomException.
        		code = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_MESSAGE:
        		// This text feeds buildErrorMessage, toWarning, logMessageContent and toString; if
        		// the tag never arrives it stays null and the exception text becomes empty.
        		message = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_DETAIL:
        		// Kept untrimmed here; buildErrorMessage trims its copy only when appending it.
        		detail = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_HINT:
        		// Stored for the getter and toString only; buildErrorMessage does not use it.
        		hint  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_POSITION:
        		// Stored untrimmed; buildErrorMessage trims it when appending and
        		// logMessageContent prints it as-is.
        		position  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_INTERNAL_POSITION:
        		// Read from tag 'p', distinct from 'P' above; exposed only through
        		// getInternalPosition and toString.
        		internalPosition  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_INTERNAL_QUERY:
        		// Stored for the getter and toString; it never reaches the exception or warning
        		// text.
        		internalQuery  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_WHERE:
        		where  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		// Each case ends with break; falling through would read the next string into the
        		// wrong field and shift all later parsing by one value.
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_SCHEMA_NAME:
        		// Object-name fields from here to the constraint name are read the same way and
        		// are independent of each other.
        		schemaName  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_TABLE_NAME:
        		// Null until a 't' tag arrives; the order of tags in the message does not matter.
        		tableName  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_COLUMN_NAME:
        		// Null until a 'c' tag arrives; upper-case 'C' is the code field instead.
        		columnName  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_DATA_TYPE_NAME:
        		// Null until a 'd' tag arrives; upper-case 'D' is the detail field instead.
        		dataTypeName  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_CONSTRAINT_NAME:
        		// Null until an 'n' tag arrives.
        		constraintName  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_FILE:
        		// Stored as text for the getter and toString.
        		file  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_LINE:
        		// The line value stays text; callers that need a number must parse it themselves.
        		line  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	case ERROR_NOTICE_MESSAGE_FIELD_ROUTINE:
        		// Last recognized tag; any later addition needs its own case above the default
        		// branch.
        		routine  = getNullTerminatedFieldAsUTF8String(inputBuffer);
        		break;

        	// Unknown field types (such as the non-localized severity 'V') are skipped with their
        	// string value. The list's terminating zero byte has no value.
        	default:
        		// Tag zero ends the list and has no string after it, so reading one here would
        		// consume bytes past the end of the list; any other unknown tag still has its
        		// value consumed so the next read lands on a tag byte.
        		if (0 != errorFieldType) {
        			// The returned string is discarded; the call is made only to move the buffer
        			// past the value.
        			getNullTerminatedFieldAsUTF8String(inputBuffer);
        		}
        		break;
        	}

        }

        // Runs after the loop because logMessageContent reads severity, message and position,
        // which are only filled in above; the check skips building the log string when external
        // logging is off.
        if (logger.isExternalLoggerEnabled()) {
            logMessageContent(logger);
        }
    }

    /**
	 * Gets translated severity.
	 * @return
	 * 	The severity.
	 */
	public Severity getTranslateSeverity() {
		// May be null even when getSeverity is not, whenever the bundle had no entry for the raw
		// text or its entry named no Severity constant.
		return this.translatedSeverity;
	}
	/**
	 * Gets severity.
	 * @return
	 * 	The severity.
	 */
	public String getSeverity() {
		// Returns the text exactly as sent, or null when no 'S' tag was in the message.
		return this.severity;
	}

	/**
	 *  Gets error Code.
	 * @return
	 * 	The error Code.
	 */
	public String getCode() {
		// Null when no 'C' tag arrived; both static lookups then miss and the fallbacks apply.
		return this.code;
	}

	/**
	 *  Gets error Message(the primary human-readable error message).
	 * @return
	 * 	The error Message.
	 */  
	public String getMessage() {
		// Null when no 'M' tag arrived, in which case buildErrorMessage returns an empty string.
		return this.message;
	}

	/**
	 * Gets optional additional detail message .
	 * @return
	 * 	The detail Message.
	 */  
	public String getDetail() {
		// Returns the untrimmed text; buildErrorMessage trims only its own copy.
		return this.detail;
	}

	/**
	 * Gets optional additional hint .
	 * @return
	 * 	The hint message.
	 */      
	public String getHint() {
		// Null when no 'H' tag arrived.
		return this.hint;
	}

	/**
	 * Gets postion in the error.
	 * @return
	 * 	The position of the error.
	 */  
	public String getPosition() {
		// Returns the decimal text unparsed, or null when no 'P' tag arrived.
		return this.position;
	}


	/**
	 *  Gets error cursor position as an index in the internally generated command.
	 * @return
	 * 	The error position in the internal command
	 */     
	public String getInternalPosition() {
		// Null when no 'p' tag arrived; unrelated to getPosition.
		return this.internalPosition;
	}


	/**
	 *  Gets text of a failed internally-generated command This could be, for example a SQL query issued by a PL/pgSQL
	 *  function.
	 * @return
	 * 	The query
	 */   
	public String getInternalQuery() {
		// Null when no 'q' tag arrived.
		return this.internalQuery;
	}


	/**
	 *  Gets the Where.
	 * @return
	 * 	The where
	 */      
	public String getWhere() {
		// Null when no 'W' tag arrived.
		return this.where;
	}


	/**
	 *  Gets the Schema name.
	 * @return
	 * 	The Schema name.
	 */      
	public String getSchemaName() {
		// Null when no 's' tag arrived.
		return this.schemaName;
	}


	/**
	 *  Gets the Table name.
	 * @return
	 * 	The Table name.
	 */     
	public String getTableName() {
		// Null when no 't' tag arrived.
		return this.tableName;
	}


	/**
	 *  Gets the Column name .
	 * @return
	 * 	The Column name.
	 */     
	public String getColumnName() {
		// Null when no 'c' tag arrived.
		return this.columnName;
	}


	/**
	 *  Gets the Data TypeName .
	 * @return
	 * 	The Data Type Name.
	 */     
	public String getDataTypeName() {
		// Null when no 'd' tag arrived.
		return this.dataTypeName;
	}

	/**
	 *  Gets the Constraint Name.
	 * @return
	 * 	The Constraint Name.
	 */      
	public String getConstraintName() {
		// Null when no 'n' tag arrived.
		return this.constraintName;
	}


	/**
	 *  Gets the File.
	 * @return
	 * 	The File.
	 */ 
	public String getFile() {
		// Null when no 'F' tag arrived.
		return this.file;
	}

	/**
	 *  Gets the Line.
	 * @return
	 * 	The Line.
	 */       
	public String getLine() {
		// Returns the line as text, or null when no 'L' tag arrived.
		return this.line;
	}

	/**
	 *  Gets the Routine.
	 * @return
	 * 	The Routine.
	 */ 
	public String getRoutine() {
		// Null when no 'R' tag arrived.
		return this.routine;
	}


	/**
	 * Creates new ErrorException from the <code>this</code>.
	 * @return ErrorException
	 */
	public ErrorException toErrorException() {
		// The message text is built first and wrapped in a one-element array, which
		// createCustomException receives as its message arguments; hint, internal query and the
		// object names are not included.
		String[] arguments = {buildErrorMessage()};

		// Attempt the lookup, but fall back to default if we don't 
		// recognize the code.
		ExceptionType exceptionType = m_exceptionTypeMap.get(code);
		// HashMap.get returns null both for an unlisted code and for a null code, since no null
		// key was ever put, so a message without a 'C' tag also reaches the default here.
		if (null == exceptionType) {
			exceptionType = ExceptionType.DEFAULT;
		}

		// The raw code goes in first, possibly null, together with the name of the general error
		// key. For example, code "42601" and message "syntax error" with no detail or position
		// pass ("42601", "PG_GENERAL_ERR", {"syntax error"}, DEFAULT).
		return PGJDBCDriver.s_PostgreSQLMessages.createCustomException(
				code, PGJDBCMessageKey.PG_GENERAL_ERR.name(),
				arguments, exceptionType);
	}

	/**
	 * Creates new Warning to be added to the connection warning chain.  
	 * @return Warning
	 */
	public Warning toWarning() {
		// A null or unlisted code makes get return null, handled by the fallback below.
		WarningCode warningCode = m_warningCodeMap.get(code);
		if (null == warningCode) {
			// The fallback equals every value in the table, so a warning's code does not depend on
			// whether its code string is listed.
			warningCode = WarningCode.GENERAL_WARNING;
		}
		// Only the warning code and the message text come from the server; detail, hint, position
		// and the code string itself are not carried into the Warning, and the three numeric
		// arguments are fixed at zero. The message may be null when no 'M' tag arrived.
		return new Warning(warningCode, message, 0, 0L, 0);
	}

	/**
	 * Logs the message content. 
	 * @param logger
	 *          The logger.
	 */
	public void logMessageContent(IPGLogger logger) {
		// String concatenation prints absent fields as the word null. For example, severity
		// "ERROR", message "x" and no position give "<=BE ErrorResponse (ERROR: x", a newline,
		// then " Position:null)".
		String logMessage = "<=BE ErrorResponse (" + severity + ": " + message  + "\n Position:" + position  + ")";
		// The constructor guards this call with isExternalLoggerEnabled; other callers get no such
		// check here, so the string is always built when this method runs.
		LogUtilities.logDebug(logMessage, logger);
	}

	/**
	 * Only non-null fields are printed, each on its own line as "name - value", in a fixed order
	 * that does not follow the order the tags arrived in; the translated severity is never
	 * included.
	 */
	@Override
	public String toString() {

		StringBuilder str = new StringBuilder();
		// getSimpleName drops the package, and a subclass would print its own name here; the
		// output starts with a newline.
		str.append("\n" + getClass().getSimpleName());
		str.append(":");
		// Each null check drops an absent field entirely instead of printing "null", unlike
		// logMessageContent.
		if(null != severity) {
			str.append("\nseverity - " + severity);
		}
		// The code is printed raw, with no table lookup.
		if (null != code) {
			str.append("\ncode - " + code);
		}
		if (null != message) {
			str.append("\nmessage - " + message);
		}
		if (null != detail) {
			str.append("\ndetail - " + detail);
		}
		if (null != hint) {
			str.append("\nhint - " + hint);
		}
		// Position and the fields after it are printed untrimmed, unlike in buildErrorMessage.
		if (null != position) {
			str.append("\nposition - " + position);
		}
		if (null != internalPosition) {
			str.append("\ninternalPosition - " + internalPosition);
		}
		if (null != internalQuery) {
			str.append("\ninternalQuery - " + internalQuery);
		}
		if (null != where) {
			str.append("\nwhere - " + where);
		}
		if (null != schemaName) {
			str.append("\nschemaName - " + schemaName);
		}
		if (null != tableName) {
			str.append("\ntableName - " + tableName);
		}
		if (null != columnName) {
			str.append("\ncolumnName - " + columnName);
		}
		if (null != dataTypeName) {
			str.append("\ndataTypeName - " + dataTypeName);
		}
		if (null != constraintName) {
			str.append("\nconstraintName - " + constraintName);
		}
		if (null != file) {
			str.append("\nfile - " + file);
		}
		if (null != line) {
			str.append("\nline - " + line);
		}
		// Last field printed; a new field needs its own check here to appear in the output.
		if (null != routine) {
			str.append("\nroutine - " + routine);
		}

		// With no fields set the result is just a newline, the class name and a colon.
		return str.toString();
	}

	/**
	 * Builds the message text: the server message followed by details and position, if present.
	 * @return The message text, or an empty string if there is no message.
	 */
	private String buildErrorMessage() {
		// Without a server message nothing else is reported: detail and position are dropped and
		// the result is an empty string.
		if(null != message) {
			// isEmpty is tested before trim, so a detail of only spaces counts as present and is
			// appended as an empty string after trimming.
			if(null != detail && !detail.isEmpty()) {
				if(null != position && !position.isEmpty()) {
					// Example: message "syntax error", detail " bad token " and position "15" give
					// "syntax error \nDetails: bad token \nPosition: 15", with a space before each
					// line break and the detail trimmed.
					return message + " \nDetails: " + detail.trim() + " \nPosition: " + position.trim();
				} else {
					// Without a position the layout differs: message "syntax error" and detail
					// "bad token" give "syntax error", a newline, "Details: ", a newline, then "
					// bad token", with the detail on its own indented line.
					return message + "\n"
							+ "Details: " + "\n "  + detail.trim();
				}
			} else {
				// Example: message "syntax error" with position "15" and no detail gives "syntax
				// error \nPosition: 15"; a whitespace-only position passes the check and is
				// appended as an empty string after trimming.
				if(null != position && !position.isEmpty()) {
					// Neither non-empty detail nor position: the server message is returned
					// unchanged, without trimming.
					return message + " \nPosition: " + position.trim();
				} else 	return message;
			}     	
		} else
			return "";
	}    
}
