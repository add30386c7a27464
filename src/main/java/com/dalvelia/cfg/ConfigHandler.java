/*
 * Answers accessLocation events by putting the folder given at construction into the result under
 * the key ConfigHandler. Every other event leaves the result untouched, so a reader of that key
 * gets null.
 */
package com.dalvelia.cfg;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IEventHandler;

import java.util.Map;

/** Handler of the configuration events: answers accessLocation with the
 * product location under the key ConfigHandler.
 * 
 **/

public class ConfigHandler implements IEventHandler
{
   /**
    * Resolved once at class load, so it equals the id that any sender gets from
    * EventManager.getEventId for the same name.
    */
   protected static final int accessLocationEvent =
         EventManager.getEventId( "accessLocation" );

   protected final String location;

   public ConfigHandler( String location )
   {
      this.location = location;
   }

   public void handleEvent( IEvent event, Map < String, Object > result )
   {
      if( event.getId( ) == accessLocationEvent )
      {
         result.put( "ConfigHandler", location );
      }
   }
}
