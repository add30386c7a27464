/*
 * Fetches the product location by sending a synchronous "accessLocation" event to "cfg.handler".
 * The string is cached in the one shared instance for all callers.
 */
package com.dalvelia.common.servlets;

import com.dalvelia.event.EventManager;
import com.dalvelia.event.IEvent;
import com.dalvelia.event.IResultInfo;

/** Singleton to access the current product location.
 * 
 **/

public class Product
{
   /**
    * The event id is looked up once, when the class loads.
    */
   protected static final int accessLocationEvent =
      EventManager.getEventId( "accessLocation" );

   protected static final Product instance = new Product( );

   public static Product getInstance( )
   {
      return instance;
   }

   protected String productLocation;

   /** Retrieve the current product location. */
   public String getLocation( )
   {
      if( productLocation == null )
      {
         IEvent loc =
               EventManager.getInstance( "ADMIN" ).createEvent( accessLocationEvent );
         loc.setDestination( null, "cfg.handler" );
         IResultInfo res = loc.sendSync( );
         // The reply's "ConfigHandler" entry is the location; if it is null, the next call asks
         // again.
         productLocation = (String) res.get( "ConfigHandler" );
      }
      return productLocation;
   }
}
