/*
 * An event has an id from EventManager.getEventId and a destination handler name, and its
 * synchronous send returns the handler's answers.
 */
package com.dalvelia.event;

/** An event created by an EventManager and sent to a handler of its session.
 * 
 **/

public interface IEvent
{
   int getId( );

   /** Node null means this session of this process. */
   void setDestination( String node, String handler );

   IResultInfo sendSync( );
}
