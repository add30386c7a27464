/*
 * Starts a Jetty server with session support that serves HelloServlet at /hello for a given
 * product folder, and defines that servlet. Before the server starts, it registers a ConfigHandler
 * holding the folder as cfg.handler in the ADMIN event session, so that accessLocation events sent
 * to that handler in that session get the folder back. After start, the servlet is registered with
 * DalveliaHttpServlet under the name hello. HelloServlet checks access, links an optional event
 * session to the servlet session, and greets the user name found in either, along with CPU and
 * memory figures.
 */
package com.dalvelia.example;

import com.dalvelia.cfg.ConfigHandler;
import com.dalvelia.common.servlets.DalveliaHttpServlet;
import com.dalvelia.common.servlets.SecureServlet;
import com.dalvelia.common.servlets.telemetry.SystemTelemetry;
import com.dalvelia.event.EventManager;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** Example start: serves HelloServlet at /hello in Jetty for a product location.
 * Arguments: the product location folder and the port.
 * 
 **/

public class ExampleServer
{
   public static void main( String[] args ) throws Exception
   {
      // args[0] is the folder and args[1] the port, and missing arguments throw; join blocks until
      // the server stops.
      start( args[0], Integer.parseInt( args[1] ) ).join( );
   }

   public static Server start( String location, int port ) throws Exception
   {
      // Done before the server starts, so the location can be answered from the first request on.
      EventManager.getInstance( "ADMIN" ).registerHandler( "cfg.handler",
                                                           new ConfigHandler( location ) );
      Server server = new Server( port );
      ServletContextHandler context =
            new ServletContextHandler( ServletContextHandler.SESSIONS );
      HelloServlet servlet = new HelloServlet( );
      ServletHolder holder = new ServletHolder( "hello", servlet );
      // Init order 0 makes Jetty initialize the servlet during start rather than on its first
      // request.
      holder.setInitOrder( 0 );
      context.addServlet( holder, "/hello" );
      server.setHandler( context );
      server.start( );
      // Registration comes after start, once Jetty has initialized the servlet.
      DalveliaHttpServlet.register( "hello", servlet );
      return server;
   }

   /** Greets the user who passed the access check, with the runtime telemetry.
    * 
    **/
   public static class HelloServlet extends SecureServlet
   {
      protected SystemTelemetry telemetry = new SystemTelemetry( );

      @Override
      protected void doGet( HttpServletRequest req, HttpServletResponse resp )
            throws IOException
      {
         String session = req.getParameter( "session" );
         // Without a session parameter there is no event manager and only the servlet session is
         // used; with one, the manager for that id is created on first use.
         EventManager man = ( session == null ) ? null : EventManager.getInstance( session );
         // A refusal has already set its status on resp, as the tests' 401 and 403 checks show, so
         // the method just returns.
         if( !checkAccess( req, resp, "read", man ) )
         {
            return;
         }
         if( man != null )
         {
            // Runs only after access has passed, linking the event session to this servlet
            // session.
            validateEventSession( man, req.getSession( ) );
         }
         // The servlet session is read first, and the event session's cache covers requests that
         // carry no cookie, such as a second request to the same session id.
         Object name = req.getSession( ).getAttribute( UserName );
         if( (name == null) && (man != null) )
         {
            name = man.getSessionCachedObject( UserName );
         }
         writeDefaultHeader( resp );
         resp.setContentType( "text/plain" );
         // %.2f prints each load with two decimals, so 0.4567 shows as 0.46, and %n ends the line.
         resp.getWriter( ).printf( "Hello %s (CPU load %.2f of %d CPUs, memory load %.2f of %d bytes," +
                                   " metaspace load %.2f)%n",
                                   name, telemetry.getCPULoad( ), telemetry.getCPUAvail( ),
                                   telemetry.getMemLoad( ), telemetry.getMemAvail( ),
                                   telemetry.getMetLoad( ) );
      }
   }
}
