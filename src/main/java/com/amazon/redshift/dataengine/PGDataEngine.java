/*
 * Turns SQL text into query executors and metadata requests into metadata sources for a
 * Redshift/PostgreSQL connection. prepare and prepareBatch wrap statements in single or batch
 * executors, each built from the same client, log, socket timeout, statement and direct-execution
 * flag. makeNewMetadataSource either returns a fixed or empty source, or builds a catalog query,
 * runs it at once through m_client.directExecute and wraps the returned messaging context. The
 * direct-execution flag is copied into each executor when it is created, so setDirectExecute must
 * be called before prepare or prepareBatch for it to take effect.
 */
package com.amazon.redshift.dataengine;

import com.amazon.dsi.dataengine.impl.DSIDataEngine;
import com.amazon.dsi.dataengine.impl.DSIEmptyMetadataSource;
import com.amazon.dsi.dataengine.impl.DSITableTypeOnlyMetadataSource;
import com.amazon.dsi.dataengine.interfaces.IMetadataSource;
import com.amazon.dsi.dataengine.interfaces.IQueryExecutor;
import com.amazon.dsi.dataengine.interfaces.IResultSet;
import com.amazon.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.amazon.dsi.dataengine.utilities.MetadataSourceID;
import com.amazon.dsi.dataengine.utilities.OrderType;
import com.amazon.dsi.exceptions.ParsingException;
import com.amazon.jdbc.utils.ParseQueryUtils;
import com.amazon.redshift.client.PGClient;
import com.amazon.redshift.client.PGMessagingContext;
import com.amazon.redshift.core.PGCallableStatementParser;
import com.amazon.redshift.core.PGCoreUtils;
import com.amazon.redshift.core.PGJDBCSettings;
import com.amazon.redshift.core.PGJDBCStatement;
import com.amazon.redshift.core.PGScalarFunctionParser;
import com.amazon.redshift.dataengine.metadata.PGJDBCTypeInfoMetadataSource;
import com.amazon.redshift.dataengine.metadata.PGMetadatSourceFromQuery;
import com.amazon.redshift.dataengine.metadata.PGProcedureColumnsMetadatSourceFromQuery;
import com.amazon.redshift.dataengine.metadata.PGTablePrivilegesMetadatSourceFromQuery;
import com.amazon.support.ILogger;
import com.amazon.support.LogUtilities;
import com.amazon.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Implements IDataEngine interface for PostgreSQL.
 */
public class PGDataEngine extends DSIDataEngine {
  /**
   * Shared by every executor this engine creates, and also used directly to run the catalog
   * queries behind metadata sources.
   */
  private PGClient m_client;
  private PGJDBCStatement m_statement;
  private ILogger m_log;
  /**
   * Starts false and becomes true only through setDirectExecute; nothing in this class resets it,
   * and executors created earlier keep the value they were given.
   */
  private boolean m_isDirectExecution;
  /**
   * Passed unchanged to every executor; metadata queries run through directExecute do not use it.
   */
  private int m_socketTimeoutMS;
  /**
   * Read only when building catalog queries through PGCatalogQueryBuilder.BuildCatalogQuery.
   */
  private PGJDBCSettings m_settings;

  /**
   * Create a data-engine wrapper around a given Redshift client.
   *
   * @param statement The statement this data engine belongs to
   */
  public PGDataEngine(PGJDBCStatement statement, PGClient client, PGJDBCSettings settings, ILogger log, int socketTimeoutMS) {
    super(statement);
    m_statement = statement;
    m_log = log;
    m_client = client;
    m_settings = settings;
    m_isDirectExecution = false;
    m_socketTimeoutMS = socketTimeoutMS;
  }

  @Override
  public IQueryExecutor prepareBatch(List<String> queries)
      throws ParsingException, ErrorException {
    // Unlike the multi-statement path in prepare, the batch queries get no scalar-function
    // parsing. The executor receives null instead of the original query text, and true as its last
    // argument where prepare passes false.
    LogUtilities.logFunctionEntrance(m_log, queries);

    return new PGBatchQueryExecutor(null,
                                    queries,
                                    m_client,
                                    m_log,
                                    m_isDirectExecution,
                                    m_statement,
                                    m_socketTimeoutMS, true);
  }
  
  @Override
  public IQueryExecutor prepare(String query)
      throws ParsingException, ErrorException {
    // Callable statements are first translated from call syntax, and the statement records whether
    // the call has a return placeholder. Any exception from this path is swallowed and the query
    // is handled as ordinary SQL below. A failure thrown after sethasReturnQuestionMark has run
    // leaves that value already set.
    if (m_statement.isCallableStatement()) {
      try {
        PGCallableStatementParser parser = new PGCallableStatementParser();

        parser.Translate(query);

        m_statement.sethasReturnQuestionMark(parser.isReturnParameter());

        return new PGQueryExecutor(PGScalarFunctionParser.parseSingleQuery(parser.getResult()), m_client, m_log, m_isDirectExecution, m_statement, m_socketTimeoutMS);
      } catch (Exception e) {
        // Just fall back to scalar function processing
      }
    }

    // Break up the specified query into its constituent individual queries (if there are multiple)
    List<String> queries = ParseQueryUtils.splitQueries(query, true);
    // Exactly one statement uses parseSingleQuery. Any other count, including zero, takes the
    // batch path. For example, "SELECT 1; SELECT 2" splits into two statements, each is
    // scalar-function parsed, and the batch executor also keeps the full original text.
    if (1 == queries.size()) {
      // Handle single queries
      return new PGQueryExecutor(PGScalarFunctionParser.parseSingleQuery(queries.get(0)),
          m_client, m_log, m_isDirectExecution, m_statement, m_socketTimeoutMS);
    } else {
      List<String> modifiedQueries = new ArrayList<String>();

      for (String q : queries) {
        // The parser is told whether each statement is an UNLOAD, so statements in one batch can
        // be parsed differently.
        boolean isUnload = PGCoreUtils.isUnloadStatement(q);
        String scalarFunctionParsedString = PGScalarFunctionParser.scalarFunctionParse(q, isUnload);
        modifiedQueries.add(scalarFunctionParsedString);
      }

      return new PGBatchQueryExecutor(query,
                                      modifiedQueries,
                                      m_client,
                                      m_log,
                                      m_isDirectExecution,
                                      m_statement,
                                      m_socketTimeoutMS,
                                      false);
    }
  }

  @Override
  public void setDirectExecute() {
    // One-way switch; it affects only executors created after this call.
    m_isDirectExecution = true;
  }

  @Override
  public IResultSet makeNewMetadataResult(
      MetadataSourceID metadataSourceId,
      ArrayList<String> filterValues,
      String escapeChar,
      String identifierQuoteChar,
      boolean filterAsIdentifier,
      OrderType orderType)
      throws ErrorException {
    // Primary keys ignore the caller's requested ordering and always pass OrderType.NONE to the
    // base class. Every other ID passes orderType through unchanged.
    if (MetadataSourceID.PRIMARY_KEYS == metadataSourceId) {
      // Primary keys keep the order produced by the catalog query.
      return super.makeNewMetadataResult(metadataSourceId, filterValues, escapeChar, identifierQuoteChar, filterAsIdentifier, OrderType.NONE);
    }
    else {
      return super.makeNewMetadataResult(metadataSourceId, filterValues, escapeChar, identifierQuoteChar, filterAsIdentifier, orderType);
    }
  }
  
  @Override
  protected IMetadataSource makeNewMetadataSource(
      MetadataSourceID metadataSourceId,
      Map<MetadataSourceColumnTag, String> restrictions,
      String escapeChar,
      String identifierQuoteChar,
      boolean filterAsIdentifier) throws ErrorException {
    // Chooses the source for each metadata ID. Query-backed cases build the SQL text, execute it
    // immediately, and hand the resulting context to a source that reads its rows.
    switch (metadataSourceId) {
      case TYPE_INFO:
        return new PGJDBCTypeInfoMetadataSource(getLog());
        
      case TABLETYPE_ONLY:
    	  {
    		// The 14 table types are returned in this fixed order without contacting the server.
    		List<String> tableTypes = new ArrayList<String>();
    		tableTypes.add("TABLE");
    		tableTypes.add("VIEW");
    		tableTypes.add("SEQUENCE");
    		tableTypes.add("INDEX");
    		tableTypes.add("SYSTEM TABLE");
    		tableTypes.add("SYSTEM TOAST TABLE");
    		tableTypes.add("TEMPORARY TABLE");
    		tableTypes.add("SYSTEM VIEW");
    		tableTypes.add("TEMPORARY VIEW");
    		tableTypes.add("SYSTEM INDEX");
    		tableTypes.add("SYSTEM TOAST INDEX");
    		tableTypes.add("TEMPORARY INDEX");
    		tableTypes.add("TEMPORARY SEQUENCE");
    		tableTypes.add("TYPE");
            return new DSITableTypeOnlyMetadataSource(getLog(), tableTypes);
    	  }
      // These seven IDs share one path and are the only ones that pass true as the last
      // directExecute argument; every other query-backed case passes false.
      case CATALOG_ONLY:
      case CATALOG_SCHEMA_ONLY:
      case SCHEMA_ONLY:
      case TABLES:
      case COLUMNS:
      case FOREIGN_KEYS:
      case PRIMARY_KEYS:
    	{
    		String catalogFunctionQuery = PGCatalogQueryBuilder.BuildCatalogQuery(metadataSourceId, restrictions, m_settings);
    		PGMessagingContext catalogQueryContext = m_client.directExecute(
    		    catalogFunctionQuery,
    		    false, 0, 0, null, true);
    		return new PGMetadatSourceFromQuery(
    		    metadataSourceId,
    		    catalogQueryContext, 0, m_log);
        }
      case TABLE_PRIVILEGES:
        {
        	// Table privileges use their own source class, which takes neither the metadata ID nor
        	// the 0 argument the generic source receives.
        	String catalogFunctionQuery = PGCatalogQueryBuilder.BuildCatalogQuery(metadataSourceId, restrictions, m_settings);
        	PGMessagingContext catalogQueryContext = m_client.directExecute(
        	    catalogFunctionQuery,
        	    false, 0, 0, null, false);
        	return new PGTablePrivilegesMetadatSourceFromQuery(
        	    catalogQueryContext, m_log);
        }
      case PROCEDURES:
      {
    	String catalogFunctionQuery = PGCatalogQueryBuilder.BuildCatalogQuery(metadataSourceId, restrictions, m_settings);
    	PGMessagingContext catalogQueryContext = m_client.directExecute(
    	    catalogFunctionQuery,
    	    false, 0, 0, null, false);
    	return new PGMetadatSourceFromQuery(
    	    metadataSourceId,
    	    catalogQueryContext, 0, m_log);
      }
      case PROCEDURE_COLUMNS:
      {
          // The server version string must contain at least two dot-separated numeric parts. A
          // value such as "9" fails with an index error at the minor-version line, and non-numeric
          // parts throw NumberFormatException.
          String serverVersion = PGCoreUtils.SERVER_VERSION;
          int majorVersionNumber = Integer.parseInt(serverVersion.split("\\.")[0]);
          int minorVersionNumber = Integer.parseInt(serverVersion.split("\\.")[1]);
      	  // Versions 8.4 and later use the generic builder, while older versions use a dedicated
      	  // query and source. For example, "8.4.1" gives 8 and 4 and takes the first branch; "8.3"
      	  // gives 8 and 3 and takes the old-server branch.
      	  if (majorVersionNumber > 8 || (majorVersionNumber == 8 && minorVersionNumber >= 4)) {
             String catalogFunctionQuery = PGCatalogQueryBuilder.BuildCatalogQuery(metadataSourceId, restrictions, m_settings);
             PGMessagingContext catalogQueryContext = m_client.directExecute(
                 catalogFunctionQuery,
                 false, 0, 0, null, false);
             return new PGMetadatSourceFromQuery(
                 metadataSourceId,
                 catalogQueryContext, 0, m_log);
      	  }
    	  else {
        	  String catalogFunctionQuery = PGCatalogQueryBuilder.buildProcedureColumnsQueryForOldPostgres(restrictions);
    		  PGMessagingContext catalogQueryContext = m_client.directExecute(
    		      catalogFunctionQuery,
    		      false, 0, 0, null, false);
    		  return new PGProcedureColumnsMetadatSourceFromQuery(catalogQueryContext, 0, m_log);
    	  }
      }      
      case FUNCTIONS_JDBC4:
  	  // Function metadata is queried only when PGCoreUtils.REDSHIFT_SERVER is false; otherwise an
  	  // empty source is returned.
  	  if (!PGCoreUtils.REDSHIFT_SERVER) {
          String catalogFunctionQuery = PGCatalogQueryBuilder.BuildCatalogQuery(metadataSourceId, restrictions, m_settings);      
          PGMessagingContext catalogQueryContext = m_client.directExecute(catalogFunctionQuery, false, 0, 0, null, false);
          return new PGMetadatSourceFromQuery(
            metadataSourceId,
            catalogQueryContext,
            0,
            m_log);
  	  }
      else {
    	  return new DSIEmptyMetadataSource(getLog());
      }
      default:
        // Any metadata ID not handled above yields an empty source rather than an error.
        return new DSIEmptyMetadataSource(getLog());
    }
  }

}
