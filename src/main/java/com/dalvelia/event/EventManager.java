/*
 * Keeps one EventManager per session id in a process-wide map, each with its own object cache and
 * its own named handlers. Event ids are process-wide numbers assigned per name on first request,
 * so senders and handlers compare the same int. A caller registers handlers, creates an Event,
 * sets its destination handler name and calls sendSync, which runs the handler on the calling
 * thread and wraps the filled map as the result. Managers are never removed, so a session's cache
 * and handlers outlive individual requests.
 */
package com.dalvelia.event;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Manager of one event session: its cached objects, its handlers and the
 * events sent to them.
 * 
 **/

public class EventManager
{
   protected static final Map < String, Integer > eventIds =
         new HashMap < String, Integer > ( );

   protected static final Map < String, EventManager > managers =
         new HashMap < String, EventManager > ( );

   public static synchronized int getEventId( String name )
   {
      // Ids start at 1 and follow the order of first requests: the first new name gets 1 and the
      // second gets 2, while a repeated name gets its earlier id.
      return eventIds.computeIfAbsent( name, n -> eventIds.size( ) + 1 );
   }

   public static synchronized EventManager getInstance( String sessionId )
   {
      // The first call for an id creates its manager, and later calls with that id share the same
      // cache and handlers.
      return managers.computeIfAbsent( sessionId, EventManager::new );
   }

   protected final String sessionId;

   protected final Map < String, Object > cache =
         new ConcurrentHashMap < String, Object > ( );

   /**
    * Registering under a name already in use replaces the earlier handler.
    */
   protected final Map < String, IEventHandler > handlers =
         new ConcurrentHashMap < String, IEventHandler > ( );

   protected EventManager( String sessionId )
   {
      this.sessionId = sessionId;
   }

   public String getSessionId( )
   {
      return sessionId;
   }

   public Object getSessionCachedObject( String key )
   {
      return cache.get( key );
   }

   public void putSessionCachedObject( String key, Object value )
   {
      cache.put( key, value );
   }

   public void registerHandler( String name, IEventHandler handler )
   {
      handlers.put( name, handler );
   }

   public IEvent createEvent( int id )
   {
      return new Event( id );
   }

   /** Event handed synchronously to a handler of this manager's session.
    * 
    **/
   protected class Event implements IEvent
   {
      protected final int id;
      protected String handler;

      protected Event( int id )
      {
         this.id = id;
      }

      public int getId( )
      {
         return id;
      }

      /**
       * The node argument is ignored, and only the handler name chooses the target.
       */
      public void setDestination( String node, String handler )
      {
         this.handler = handler;
      }

      public IResultInfo sendSync( )
      {
         Map < String, Object > result = new HashMap < String, Object > ( );
         // With no destination set, or no handler registered under that name, nothing runs and the
         // result answers null for every key.
         IEventHandler target = ( handler == null ) ? null : handlers.get( handler );
         if( target != null )
         {
            target.handleEvent( this, result );
         }
         // The result reads the same map the handler filled, returning null for keys the handler
         // did not put.
         return result::get;
      }
   }
}
