/*
 * Callback that an event session invokes on sendSync; the handler gives its answer by putting
 * entries into the result map.
 */
package com.dalvelia.event;

import java.util.Map;

/** Handler registered by name in an event session; it answers the events sent to that name.
 * 
 **/

public interface IEventHandler
{
   void handleEvent( IEvent event, Map < String, Object > result );
}
