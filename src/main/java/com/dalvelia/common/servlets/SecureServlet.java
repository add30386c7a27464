/*
 * Servlet base that authorises each request for a named action and records the grant in the HTTP
 * session. The checkAccess overloads gather credentials: the Authorization header or its session
 * copies, plus the api.key and api.name headers. All of them end in the six-argument form, which
 * accepts either the product API key or a phrase that Authentication approves. Success stores the
 * user id and name in the session and adds the action to a Set under "auth", so later requests for
 * that action return early through getSessionToken. The ADMIN and QUERY session ids, and ids
 * starting "TOKENS-", are handled apart from user sessions.
 */
package com.dalvelia.common.servlets;

import com.dalvelia.auth.Authentication;
import com.dalvelia.auth.UserInfo;
import com.dalvelia.event.EventManager;
import com.dalvelia.utils.access.APIKey;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** HTTP Servlet implementing simple security. It identifies incoming requests
 * and prompts for user credential using basic authentication if no such has been 
 * provided previously.
 * 
 **/

public class SecureServlet extends DalveliaHttpServlet implements ISecureServlet
{
   private final static Logger Log =
         LoggerFactory.getLogger( SecureServlet.class );

   public final static String JSessionID = "JSESSIONID";
   public final static String AuthKey = "auth";
   public final static String UserId = "user.id";
   public final static String UserName = "user.name";
   public final static String HeaderAuth = "Authorization";
   public final static String HeaderApi = "api.key";
   public final static String HeaderUsr = "api.name";

   /**
    * Prefix for the session attribute "global.Authorization", which is read only when the plain
    * "Authorization" attribute is absent.
    */
   private final static String Global = "global.";

   /**
    * One Authentication object is shared by every request and every subclass.
    */
   protected static Authentication auth = new Authentication( );

   /** Helper function that allows to conditionally prompt for login using BASIC AUTH scheme. */
   public static boolean checkAccess( HttpServletRequest req,
         HttpServletResponse resp, String action )
   {
      return checkAccess( req, resp, action, null );
   }

   public static boolean checkAccess( HttpServletRequest req,
         HttpServletResponse resp, String action, EventManager man )
   {
      // getSession(true) creates a session when none exists, so there is always somewhere to store
      // the grant.
      HttpSession session = req.getSession( true );
      if( getSessionToken( session, action ) )
      {
         return true;
      }
      // A manager whose session cache holds "auth", as validateEventSession sets it, grants access
      // with no credential check.
      if( (man != null) && (man.getSessionCachedObject( AuthKey ) != null) )
      {
         return true;
      }
      if( Log.isTraceEnabled( ) )
      {
         dumpSessionInfo( req, session );
      }
      String headerAuth = req.getHeader( HeaderAuth );
      if( headerAuth == null )
      {
         if( Log.isDebugEnabled( ) )
         {
            Log.debug( resolveJSessionID( req ) + " " + session.getId( ) +
                        " No basic auth in header." );
         }
         // With no header, a phrase stored earlier in the session is reused.
         headerAuth = (String) session.getAttribute( HeaderAuth );
         if( headerAuth == null )
         {
            headerAuth = (String) session.getAttribute( Global + HeaderAuth );
         }
         if( Log.isDebugEnabled( ) )
         {
            Log.debug( resolveJSessionID( req ) + " " + session.getId( ) +
                        " Got basic auth from session: " +
                        ( headerAuth != null ? "yes" : "no" ) );
         }
      }
      return checkAccess( req, resp, action, session, headerAuth );
   }

   /**
    * Here phrase comes before action, and the two are passed on in swapped order to match the next
    * overload. Ids refused by validateRenderingSession return false at once, with no status or
    * header set.
    */
   public static boolean checkAccess( HttpServletRequest req,
         HttpServletResponse resp, String phrase, String action, String sId )
   {
      if( !validateRenderingSession( sId ) )
      {
         return false;
      }
      return checkAccess( req, resp, action, phrase, null, null );
   }

   protected static boolean checkAccess( HttpServletRequest req,
         HttpServletResponse resp, String action, String phrase, String apiKey,
         String apiUsr )
   {
      HttpSession session = req.getSession( true );
      if( getSessionToken( session, action ) )
      {
         return true;
      }
      // Explicit arguments take priority, and each missing value is filled from its request
      // header.
      if( phrase == null )
      {
         phrase = req.getHeader( HeaderAuth );
      }
      if( apiKey == null )
      {
         apiKey = req.getHeader( HeaderApi );
      }
      if( apiUsr == null )
      {
         apiUsr = req.getHeader( HeaderUsr );
      }
      return checkAccess( resp, action, session, phrase, apiKey, apiUsr );
   }

   protected static boolean checkAccess( HttpServletRequest req,
         HttpServletResponse resp, String action, HttpSession session,
         String phrase )
   {
      return checkAccess( resp,
                          action,
                          session,
                          phrase,
                          req.getHeader( HeaderApi ),
                          req.getHeader( HeaderUsr ) );
   }

   protected static boolean checkAccess( HttpServletResponse resp,
         String action, HttpSession session, String phrase, String apiKey,
         String apiUsr )
   {
      // A key equal to the one APIKey derives from the product location skips the phrase check
      // entirely.
      if( (apiKey != null) &&
            apiKey.equals( APIKey.getAPIKey( Product.getInstance( ).getLocation( ) ) ) )
      {
         if( apiUsr == null )
         {
            // Without api.name, this fixed placeholder is stored as both the user id and the user
            // name.
            apiUsr = "unknown.api-key";
         }
         session.setAttribute( UserId, apiUsr );
         session.setAttribute( UserName, apiUsr );
         setSessionToken( session, action );
         return true;
      }
      UserInfo usr = new UserInfo( );
      // allowAccess receives the realm "app" and the action, and fills in usr when it grants
      // access.
      if( auth.allowAccess( phrase, "app", action, usr ) )
      {
         session.setAttribute( UserId, usr.id );
         session.setAttribute( UserName, usr.name );
         setSessionToken( session, action );
         return true;
      }
      // On failure the client is asked for Basic credentials, and the thread then waits one
      // second, so every failed check takes at least that long.
      resp.setHeader( "WWW-Authenticate", "Basic realm=\"User Visible Realm\"" );
      try
      {
         Thread.sleep( 1000 );
      }
      catch( Throwable e )
      {
      }
      // A missing phrase gives 401 so the client can prompt the user; a rejected phrase gives 403.
      if( phrase == null )
      {
         resp.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
      }
      else resp.setStatus( HttpServletResponse.SC_FORBIDDEN );
      return false;
   }

   @SuppressWarnings("unchecked")
   protected static boolean getSessionToken( HttpSession session, String action )
   {
      // Grants are per action: a session holding {"read"} still fails a check for "write".
      Set < String > actions =
            (Set < String >) session.getAttribute( AuthKey );
      if( actions == null )
      {
         return false;
      }
      return actions.contains( action );
   }

   @SuppressWarnings("unchecked")
   protected static void setSessionToken( HttpSession session, String action )
   {
      Set < String > actions =
            (Set < String >) session.getAttribute( AuthKey );
      if( actions == null )
      {
         // The new Set is stored in the session before the add, so the add changes the object the
         // session holds.
         session.setAttribute( AuthKey, actions = new HashSet < String > ( ) );
      }
      actions.add( action );
   }

   protected static void validateEventSession( EventManager man,
         HttpSession session )
   {
      String sId = man.getSessionId( );
      // The internal ids get nothing cached. For other ids, the session's user id and name are
      // copied when present, and the "auth" marker is always set, so checkAccess with this manager
      // succeeds from then on.
      if( "ADMIN".equals( sId ) || "QUERY".equals( sId ) )
      {
         return;
      }
      if( sId.startsWith( "TOKENS-" ) )
      {
         return;
      }
      if( session != null )
      {
         String userId = (String) session.getAttribute( UserId );
         if( userId != null )
         {
            man.putSessionCachedObject( UserId, userId );
         }
         String userName = (String) session.getAttribute( UserName );
         if( userName != null )
         {
            man.putSessionCachedObject( UserName, userName );
         }
      }
      man.putSessionCachedObject( AuthKey, AuthKey );
   }

   protected static boolean validateRenderingSession( String sId )
   {
      // A null id is allowed. The internal ids are refused, which makes the five-argument
      // checkAccess return false.
      if( sId == null )
      {
         return true;
      }
      if( "ADMIN".equals( sId ) || "QUERY".equals( sId ) )
      {
         return false;
      }
      if( sId.startsWith( "TOKENS-" ) )
      {
         return false;
      }
      return true;
   }

   protected void doOptions( HttpServletRequest req, HttpServletResponse resp )
         throws ServletException, IOException
   {
      writeDefaultHeader( resp );
      // This preflight answer lists the allowed methods and permits the credential headers read
      // above for cross-origin requests.
      resp.setHeader( "Allow", "GET, POST, HEAD, TRACE, OPTIONS" );
      resp.setHeader( "Access-Control-Allow-Headers",
                      "If-Match, content-type, Authorization, api.key, api.name" );
      resp.setContentLength( 0 );
      resp.setStatus( HttpServletResponse.SC_OK );
   }

   protected static String resolveJSessionID( HttpServletRequest httpRequest )
   {
      if( httpRequest == null )
      {
         // Returns null when there is no request or no cookies. Returns "UNKNOWN" when there are
         // cookies but none named JSESSIONID, compared ignoring case. The result is used only in
         // log lines.
         return null;
      }
      Cookie cookies[] = httpRequest.getCookies( );
      if( cookies == null )
      {
         return null;
      }
      for( Cookie cookie : cookies )
      {
         if( JSessionID.equalsIgnoreCase( cookie.getName( ) ) )
         {
            return cookie.getValue( );
         }
      }
      return "UNKNOWN";
   }

   protected static void dumpSessionInfo( HttpServletRequest req,
         HttpSession session )
   {
      String jsId = resolveJSessionID( req );
      Log.trace( jsId + " Request headers:" );
      Enumeration < String > h = req.getHeaderNames( );
      while( h.hasMoreElements( ) )
      {
         String s = h.nextElement( );
         // credentials are masked
         Object value = HeaderAuth.equalsIgnoreCase( s ) || HeaderApi.equalsIgnoreCase( s )
               ? "***" : req.getHeader( s );
         Log.trace( jsId + "   " + s + ":  " + value );
      }
      Log.trace( jsId + " Session attributes (" + session.getId( ) + ")" );
      Enumeration < String > e = session.getAttributeNames( );
      while( e.hasMoreElements( ) )
      {
         String s = e.nextElement( );
         // Any attribute whose name ends in "Authorization", including "global.Authorization", is
         // masked.
         Object value = s.endsWith( HeaderAuth ) ? "***" : session.getAttribute( s );
         Log.trace( jsId + "   " + s + ":  " + value );
      }
   }
}
