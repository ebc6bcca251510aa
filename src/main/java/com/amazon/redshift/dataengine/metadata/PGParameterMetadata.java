package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;

/**
 * A parameter of a prepared statement, as the server described it.
 */
public class PGParameterMetadata extends ParameterMetadata
{
    /**
     * @param parameterIndex The parameter's index, 1 for the first.
     * @param parameterType  The parameter's direction.
     * @param typeMetadata   The parameter's type.
     * @param nullable       One of the java.sql.ParameterMetaData nullability constants.
     */
    public PGParameterMetadata(int parameterIndex, ParameterType parameterType, TypeMetadata typeMetadata, int nullable)
    {
        // Holds the same four values as ParameterMetadata; this class adds no state.
        super(parameterIndex, parameterType, typeMetadata, nullable);
    }
}
