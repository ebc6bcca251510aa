package com.amazon.dsi.dataengine.utilities;

/**
 * The direction of a parameter.
 */
public enum ParameterType
{
    INPUT,
    OUTPUT,
    INPUT_OUTPUT,
    /**
     * Callers can assume neither input nor output for this direction.
     */
    UNKNOWN
}
