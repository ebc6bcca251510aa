package com.amazon.dsi.dataengine.utilities;

/**
 * A parameter of a query.
 */
public class ParameterMetadata
{
    /**
     * 1-based, while IQueryExecutor.getParameterMetadata lists parameter 1 at index 0, so this is
     * the list position plus one.
     */
    private final int m_parameterIndex;

    private final ParameterType m_parameterType;

    private final TypeMetadata m_typeMetadata;

    /**
     * One of ParameterMetaData.parameterNoNulls (0), parameterNullable (1) or
     * parameterNullableUnknown (2).
     */
    private final int m_nullable;

    /**
     * @param parameterIndex The parameter's index, 1 for the first.
     * @param parameterType  The parameter's direction.
     * @param typeMetadata   The parameter's type.
     * @param nullable       One of the java.sql.ParameterMetaData nullability constants.
     */
    public ParameterMetadata(int parameterIndex, ParameterType parameterType, TypeMetadata typeMetadata, int nullable)
    {
        m_parameterIndex = parameterIndex;
        m_parameterType = parameterType;
        m_typeMetadata = typeMetadata;
        m_nullable = nullable;
    }

    public int getParameterIndex()
    {
        return m_parameterIndex;
    }

    public ParameterType getParameterType()
    {
        return m_parameterType;
    }

    public TypeMetadata getTypeMetadata()
    {
        return m_typeMetadata;
    }

    public int getNullable()
    {
        return m_nullable;
    }
}
