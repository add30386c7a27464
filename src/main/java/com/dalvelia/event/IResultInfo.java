/*
 * Read-only view of the key-value answers that a handler put for a synchronously sent event.
 */
package com.dalvelia.event;

/** The answer of a handler to an event sent synchronously.
 * 
 **/

public interface IResultInfo
{
   Object get( String key );
}
