package com.amazon.redshift.exceptions;

/**
 * All the message keys in PostgreSQL.
 */
public enum PGJDBCMessageKey {

  // Connection
  //
  /**
   * Message on the conection dialog for initializing default propertes value and any error occurred.
   */
  CONN_DEFAULT_PROP_ERR,
  /**
   * Unsupported authentication mechanism encountered.
   */
  CONN_AUTH_MECH_UNSUPPORTED,
  /**
   * General connection error encountered.
   */
  CONN_GENERAL_ERR,
  /**
   * Connection timeout error encountered.
   */
  CONN_TIMEOUT_ERR,
  /**
   * Connection property conflict error encountered.
   */
  CONN_PROPERTY_CONFLICT_ERR,
  /**
   * Connection property value in valid error encountered.
   */
  CONN_INVALID_PROPERTY_VALUE,
  /**
   * Init session based on the DSN configured error encountered.
   */
  CONN_SESSION_ERR,
  /**
   * Error terminating connection encountered.
   */
  CONN_DICONNECT_ERR,

  // Driver
  /**
   * Error initializing property value for the current connection.
   */
  DRIVER_DEFAULT_PROP_ERR,

  // Database Metadata
  /**
   * Metadata result column not found error encountered.
   */
  METADATA_COLUMN_NOT_FOUND,
  /**
   * Invalid Login error encountered.
   */
  INVALID_LOGIN,
  /**
   * General error fetching database tables encountered.
   */
  DATABASE_TABLE_GENERAL_ERR,

  // PostgreSQL
  /**
   * General metadata error.
   */
  PG_METADATA_GENERAL_ERR,
  /**
   * Raised when metadata cannot be set up; shares the general metadata group above.
   */
  PG_METADATA_INITIALIZATION_ERR,
  /**
   * General failure while executing a query.
   */
  PG_QUERY_EXE_GENERAL_ERR,
  /**
   * Failure while reading result data after a query has run.
   */
  PG_QUERY_DATA_RETRIEVE_ERR,
  /**
   * Error parsing procedure encountered.
   */
  PG_PROCEDURE_PARSE_ERROR,
  /**
   * General PostgreSQL Error
   */
  PG_GENERAL_ERR,
  /**
   * Error converting to ByteBuffer.
   */
  PG_BYTE_BUFFER_CONVERT_ERR,
  /**
   * Error preparing the query.
   */
  PG_PREPARE_EXECUTE_ERR,
  /**
   * Error building query with parameters. 
   */
  PG_PARAMETER_QUERY_BUILD_ERR,
  /**
   * Socket closed due to timeout.
   */
  PG_SOCKET_TIMEOUT_ERR,
  /**
   * Index filter exceeds number of dimensions of the array.
   */
  PG_SUBARRAY_INVALID_INDEX_ERR,
  /**
   * Count filter of zero not allowed for muldimensional arrays.
   */
  PG_SUBARRAY_INVALID_COUNT_ERR,
  /**
   * Total number of elements across all dimensions exceeds int range.
   */
  PG_SUBARRAY_INVALID_ELEMENT_COUNT_ERR,
  /**
   * Parsing problem, incorrect syntax.
   */
  PG_PARSINGPROBLEM_ENCOUNTERED,
  /**
   * Invalid property range.
   */
  CONN_INVALID_PROPERTY_VALUE_TYPE_OR_RANGE,
  /**
   * Unable to execute parameterized query with multiple statement with multiple parameter sets.
   */
  PG_QUERY_MULTIPLE_COMMAND_EXECUTE_QUERY_ERR,
  /**
   * Block rows mode is disabled.
   */
  PG_QUERY_BLOCK_ROWS_MODE_DISABLED,
  /**
   * The query was cancelled.
   */
  PG_QUERY_CANCELLED,
  /**
   * Error in fetching catalog functions using Java implmentation. 
   */
  PG_CATALOG_FUNCTION_ERR,
  /**
   * Data conversion error.
   */
  PG_DATA_CONVERSION_ERROR_DATE,
  /**
   * Conversion failures are split by target type so the message can name time values.
   */
  PG_DATA_CONVERSION_ERROR_TIME,
  /**
   * Conversion failure for integer targets, kept separate from the date and time keys.
   */
  PG_DATA_CONVERSION_ERROR_INTEGER,
  /**
   * Error while parsing procedure call.
   */
  PG_PROCEDURE_CALL_FORMAT_ERROR,
  /**
   * File not found.
   */
  PG_FILE_NOT_FOUND_ERROR,
  
    /**
     * Keystore initialization failed.
     */
	CONN_KEYSTORE_INITIALIZATION_ERROR,
	/**
	 * Importing key into keystore failed.
	 */
	CONN_IMPORTING_KEY_ERROR,
	/**
	 * Keymanager failed to initalized key into keystore.
	 */
	CONN_KEYMANAGER_ERROR,
	/**
	 * Reading Key from disk failed.
	 */
	CONN_READING_KEY_ERROR,
	/**
	 * Certificate for authentication is missing.
	 */
	CONN_MISSING_CERTIFICATE_ERROR,
	/**
	 * Certificate chain error.
	 */
	CONN_CERTIFICATE_CHAIN_ERROR,
	
	/**
	 * Truststore keys mirror the keystore keys above but apply to certificates used to check the
	 * server.
	 */
	CONN_TRUSTSTORE_INITIALIZATION_ERROR,
	/**
	 * Raised when a certificate cannot be added to the truststore.
	 */
	CONN_IMPORTING_CERTIFICATE_ERROR,
	/**
	 * Raised when the trust manager cannot be built from the truststore.
	 */
	CONN_TRUSTMANAGER_ERROR,
	
	/**
	 * Raised when a connection property that the chosen setup depends on is absent.
	 */
	CONN_MISSING_PROPERTY_ERROR,
	
	/**
	 * Invalid query for unload. 
	 */
	PG_UNLOAD_QUERY_ERROR;
}
