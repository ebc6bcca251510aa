package com.amazon.redshift.dataengine.metadata;

import com.amazon.dsi.dataengine.utilities.ParameterMetadata;
import com.amazon.dsi.dataengine.utilities.ParameterType;
import com.amazon.dsi.dataengine.utilities.TypeMetadata;

/**
 * A parameter of a prepared statement, with the type OID that the server described.
 */
public class PGParameterMetadata extends ParameterMetadata
{
    private final int m_oid;

    /**
     * @param parameterIndex The parameter's index, 1 for the first.
     * @param parameterType  The parameter's direction.
     * @param typeMetadata   The parameter's type.
     * @param nullable       One of the java.sql.ParameterMetaData nullability constants.
     * @param oid            The server's type OID of the parameter.
     */
    public PGParameterMetadata(int parameterIndex, ParameterType parameterType, TypeMetadata typeMetadata, int nullable, int oid)
    {
        super(parameterIndex, parameterType, typeMetadata, nullable);
        m_oid = oid;
    }

    public int getOID()
    {
        return m_oid;
    }
}
