package com.dorvira.common.license.exception;

/**
 * Thrown by the licence manager when the user cancels licensing; callers
 * then leave the licence status as it is, without reporting an error.
 */
public class CancellationException extends Exception
{
}
