/*
 * Base servlet that gates every request on a per-servlet enabled flag and offers static helpers
 * for response headers. service resolves the flag on the first request: when AuthCfg says checks
 * are on, it asks whether this servlet's context path is enabled, otherwise the servlet counts as
 * enabled. The context path comes from register, which joins the container path and the registered
 * relative path, or else falls back to the servlet name.
 */
package com.dalvelia.common.servlets;

import com.dalvelia.auth.AuthCfg;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Base class for all product servlet implementations. This 
 * class also checks whether the servlet is enabled before serving requests.
 * 
 **/

public class DalveliaHttpServlet extends HttpServlet
{
   /** Simple method call to standardize the default header applied to all outgoing responses. */
   public static void writeDefaultHeader( HttpServletResponse resp )
   {
      resp.setHeader( "Pragma", "no-cache" );
      resp.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
      resp.setHeader( "Access-Control-Allow-Origin", "*" );
   }

   /** Simple method call to standardize the header applied to responses for static content. */
   public static void writeStaticHeader( HttpServletResponse resp )
   {
      // Static content may be cached publicly for one year (31536000 seconds).
      resp.setHeader( "Cache-Control", "public, max-age=31536000" );
      resp.setHeader( "Access-Control-Allow-Origin", "*" );
   }

   /**
    * Null means not yet resolved, which is why this is a Boolean rather than a boolean.
    */
   protected Boolean enabled = null;
   protected String contextPath;

   @Override
   protected void service( HttpServletRequest req, HttpServletResponse res )
         throws ServletException, IOException
   {
      // The check runs once per instance, and later requests reuse the cached answer.
      if( enabled == null )
      {
         if( AuthCfg.getInstance( ).doServletEnabledCheck( ) )
         {
            enabled = AuthCfg.getInstance( ).isServletEnabled( getContextPath( ) );
         }
         else enabled = true;
      }
      if( !enabled )
      {
         // A disabled servlet answers 405 with no body, and no doXxx method runs.
         res.setStatus( HttpServletResponse.SC_METHOD_NOT_ALLOWED );
         return;
      }
      super.service( req, res );

   }

   public static void register( String path, Servlet servlet )
   {
      if( servlet instanceof DalveliaHttpServlet )
      {
         ( (DalveliaHttpServlet) servlet ).setRelativeContextPath( path );
      }
      else
      {
         System.out.println( "Warning! " + servlet + " registered to " + path +
                             " is not a DalveliaServlet" );
      }
   }

   protected void setRelativeContextPath( String relPath )
   {
      // For example, container path "/app" and relative path "api" give "/app/api".
      // getServletContext needs the servlet to be initialised already.
      contextPath = getServletContext( ).getContextPath( ) + "/" + relPath;
   }

   protected String getContextPath( )
   {
      // Without register, the servlet name becomes the path and is kept from then on.
      if( contextPath == null )
      {
         contextPath = getServletName( );
      }
      return contextPath;
   }

}
