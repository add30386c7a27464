/*
 * Starts the example server on a free port with the test product folder, adds a second
 * HelloServlet at /other and a probe servlet at /render, and drives them over HTTP with
 * HttpURLConnection. The helper send builds requests from header pairs, basic builds an
 * Authorization value and body reads a whole response. The tests cover BASIC login, session cookie
 * reuse, API-key headers, event-session caching, the servlet-enabled list, CORS preflight,
 * rendering-session ids, malformed phrases, the product location and telemetry. All tests share
 * one server, so state such as cached event-session users carries over between them.
 */
package com.dalvelia.common.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dalvelia.auth.Authentication;
import com.dalvelia.auth.UserInfo;
import com.dalvelia.common.servlets.telemetry.SystemTelemetry;
import com.dalvelia.example.ExampleServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Scanner;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The library's jobs, run through the example server in Jetty over HTTP.
 * 
 **/

public class ServletJobsTest
{
   /**
    * Product folder passed to the example server; productLocation expects Product to report this
    * same path.
    */
   static final String Location = "src/test/resources/product";
   /**
    * Credentials that the test settings accept and grant for the hello servlet, reused by several
    * tests.
    */
   static final String Alice = basic( "alice", "wonderland" );

   static Server server;
   static String base;

   /** Writes whether the rendering session check lets the request pass. **/
   public static class RenderServlet extends HttpServlet
   {
      @Override
      protected void doGet( HttpServletRequest req, HttpServletResponse resp )
            throws IOException
      {
         // The static header is written before the body; telemetry expects the Cache-Control value
         // it leaves on this response.
         DalveliaHttpServlet.writeStaticHeader( resp );
         // Prints the boolean result of checkAccess for the sId parameter, so renderingSession can
         // read which ids are refused.
         resp.getWriter( ).print( SecureServlet.checkAccess( req, resp, req.getHeader( "Authorization" ),
                                                             "read", req.getParameter( "sId" ) ) );
      }
   }

   @BeforeClass
   public static void start( ) throws Exception
   {
      // Port 0 lets the system choose a free port, and base is built later from the port actually
      // bound.
      server = ExampleServer.start( Location, 0 );
      ServletContextHandler context = (ServletContextHandler) server.getHandler( );
      ExampleServer.HelloServlet other = new ExampleServer.HelloServlet( );
      ServletHolder holder = new ServletHolder( "other", other );
      context.addServlet( holder, "/other" );
      holder.initialize( );
      // Registered under the name "other"; servletEnabledCheck expects requests to this servlet to
      // be answered with 405.
      DalveliaHttpServlet.register( "other", other );
      context.addServlet( RenderServlet.class, "/render" );
      // The first connector's local port is the port actually bound after starting on port 0.
      base = "http://localhost:" + ( (ServerConnector) server.getConnectors( )[0] ).getLocalPort( );
   }

   @AfterClass
   public static void stop( ) throws Exception
   {
      server.stop( );
   }

   /** Sends a request with the given header name and value pairs. */
   static HttpURLConnection send( String method, String path, String... headers )
         throws IOException
   {
      HttpURLConnection con = (HttpURLConnection) new URL( base + path ).openConnection( );
      con.setRequestMethod( method );
      // headers must hold an even number of strings, each name followed by its value.
      for( int i = 0; i < headers.length; i += 2 )
      {
         con.setRequestProperty( headers[i], headers[i + 1] );
      }
      // Reading the status code sends the request, so callers can read the status and headers at
      // once; an error status does not throw here.
      con.getResponseCode( );
      return con;
   }

   static String body( HttpURLConnection con ) throws IOException
   {
      // getInputStream throws for error statuses, so body is used only on successful responses.
      try( InputStream in = con.getInputStream( ); Scanner s = new Scanner( in, "UTF-8" ) )
      {
         // The \A delimiter matches only at the start of input, so next returns the whole stream
         // as one token; an empty body would throw NoSuchElementException.
         return s.useDelimiter( "\\A" ).next( );
      }
   }

   static String basic( String login, String password )
   {
      // Builds the same "Basic base64(login:password)" phrase that Authentication.allowAccess
      // decodes.
      return "Basic " + Base64.getEncoder( ).encodeToString(
            ( login + ":" + password ).getBytes( StandardCharsets.UTF_8 ) );
   }

   @Test
   public void basicAuth( ) throws IOException
   {
      // With no credentials the server answers 401 with a WWW-Authenticate challenge; a wrong
      // password, or a login without a matching setting, gets 403 instead.
      HttpURLConnection none = send( "GET", "/hello" );
      assertEquals( 401, none.getResponseCode( ) );
      assertNotNull( none.getHeaderField( "WWW-Authenticate" ) );
      assertEquals( 403, send( "GET", "/hello", "Authorization", basic( "alice", "x" ) ).getResponseCode( ) );
      assertEquals( 403, send( "GET", "/hello", "Authorization", basic( "bob", "builder" ) ).getResponseCode( ) );
      HttpURLConnection ok = send( "GET", "/hello", "Authorization", Alice );
      assertEquals( 200, ok.getResponseCode( ) );
      assertTrue( body( ok ).startsWith( "Hello Alice Liddell (" ) );
      assertEquals( "no-cache", ok.getHeaderField( "Pragma" ) );
      // Only the name=value part of Set-Cookie is sent back; the follow-up request has no
      // Authorization header, so its 200 shows that the servlet session remembers the user.
      String cookie = ok.getHeaderField( "Set-Cookie" ).split( ";" )[0];
      HttpURLConnection again = send( "GET", "/hello", "Cookie", cookie );
      assertEquals( 200, again.getResponseCode( ) );
      assertTrue( body( again ).startsWith( "Hello Alice Liddell (" ) );
   }

   @Test
   public void apiKey( ) throws IOException
   {
      // The key and a display name travel in headers named api.key and api.name, and that name
      // appears in the greeting.
      HttpURLConnection ok = send( "GET", "/hello", "api.key", "k3y-0f-th3-3xampl3", "api.name", "robot" );
      assertEquals( 200, ok.getResponseCode( ) );
      assertTrue( body( ok ).startsWith( "Hello robot (" ) );
      // A key that does not match gets 401.
      assertEquals( 401, send( "GET", "/hello", "api.key", "wrong" ).getResponseCode( ) );
   }

   @Test
   public void eventSession( ) throws IOException
   {
      // The first request to event session R1 authenticates; the second sends no credentials and
      // no cookie, yet still greets the user cached in that event session.
      assertEquals( 200, send( "GET", "/hello?session=R1", "Authorization", Alice ).getResponseCode( ) );
      HttpURLConnection cached = send( "GET", "/hello?session=R1" );
      assertEquals( 200, cached.getResponseCode( ) );
      assertTrue( body( cached ).startsWith( "Hello Alice Liddell (" ) );
      // Unlike R1, the session ADMIN does not let a later request without credentials through.
      assertEquals( 200, send( "GET", "/hello?session=ADMIN", "Authorization", Alice ).getResponseCode( ) );
      assertEquals( 401, send( "GET", "/hello?session=ADMIN" ).getResponseCode( ) );
   }

   @Test
   public void servletEnabledCheck( ) throws IOException
   {
      // The servlet named "other" is mapped and registered, yet GET answers 405, which this test
      // takes as the servlet-enabled list refusing it.
      assertEquals( 405, send( "GET", "/other" ).getResponseCode( ) );
   }

   @Test
   public void corsPreflight( ) throws IOException
   {
      // A preflight needs no credentials and must list the allowed methods and headers.
      HttpURLConnection con = send( "OPTIONS", "/hello" );
      assertEquals( 200, con.getResponseCode( ) );
      assertNotNull( con.getHeaderField( "Allow" ) );
      assertNotNull( con.getHeaderField( "Access-Control-Allow-Headers" ) );
   }

   @Test
   public void renderingSession( ) throws IOException
   {
      // These ids make checkAccess report false even with valid credentials, while an ordinary id
      // such as R2 gives true.
      for( String sId : new String[] { "ADMIN", "QUERY", "TOKENS-1" } )
      {
         assertEquals( sId, "false", body( send( "GET", "/render?sId=" + sId, "Authorization", Alice ) ) );
      }
      assertEquals( "true", body( send( "GET", "/render?sId=R2", "Authorization", Alice ) ) );
   }

   @Test
   public void malformedPhrasesAreRefused( )
   {
      Authentication auth = new Authentication( );
      String noColon = Base64.getEncoder( ).encodeToString( "alice".getBytes( StandardCharsets.UTF_8 ) );
      // Covers each early refusal in allowAccess: null, a scheme other than Basic, text that is
      // not Base64, and a decoded value without a colon.
      for( String phrase : new String[] { null, "Bearer x", "Basic !!!", "Basic " + noColon } )
      {
         assertFalse( phrase, auth.allowAccess( phrase, "app", "read", new UserInfo( ) ) );
      }
   }

   @Test
   public void productLocation( )
   {
      // Expects Product to report the same folder that was passed to ExampleServer.start.
      assertEquals( Location, Product.getInstance( ).getLocation( ) );
   }

   @Test
   public void telemetry( ) throws IOException
   {
      SystemTelemetry telemetry = new SystemTelemetry( );
      // Expected bounds: at least one CPU, a memory load that is a fraction in (0,1], and positive
      // available memory.
      assertTrue( telemetry.getCPUAvail( ) >= 1 );
      assertTrue( telemetry.getMemLoad( ) > 0 && telemetry.getMemLoad( ) <= 1 );
      assertTrue( telemetry.getMemAvail( ) > 0 );
      // The /render response carries the header set by writeStaticHeader in RenderServlet: public,
      // with a max-age of 31536000 seconds, which is 365 days.
      String cache = send( "GET", "/render", "Authorization", Alice )
            .getHeaderField( "Cache-Control" );
      assertEquals( "public, max-age=31536000", cache );
   }
}
