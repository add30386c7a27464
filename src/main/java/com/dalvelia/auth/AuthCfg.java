/*
 * Loads key=value authentication settings once per process from auth.properties in the product
 * folder and answers lookups on them. getInstance builds the single instance lazily from the
 * location Product reports at that moment, so the file is read on first use and later edits are
 * not seen. A missing location or an unreadable file leaves the settings empty, so every lookup is
 * null and every list check is false. isListed splits a comma-separated value and compares trimmed
 * pieces; the servlet check here and the action grants in Authentication both rely on it.
 */
package com.dalvelia.auth;

import com.dalvelia.common.servlets.Product;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Singleton holding the authentication settings, read once from the file
 * auth.properties in the product location.
 * 
 **/

public class AuthCfg
{
   private final static Logger Log = LoggerFactory.getLogger( AuthCfg.class );

   public final static String FileName = "auth.properties";
   public final static String ServletsEnabled = "servlets.enabled";

   protected static AuthCfg instance;

   /**
    * Synchronized so that concurrent first calls build only one instance and read the file only
    * once.
    */
   public static synchronized AuthCfg getInstance( )
   {
      if( instance == null )
      {
         instance = new AuthCfg( Product.getInstance( ).getLocation( ) );
      }
      return instance;
   }

   protected Properties settings = new Properties( );

   protected AuthCfg( String location )
   {
      if( location == null )
      {
         // Without a location the settings stay empty, so doServletEnabledCheck is false and
         // getSetting returns null for every key.
         return;
      }
      try( InputStream in = new FileInputStream( new File( location, FileName ) ) )
      {
         settings.load( in );
      }
      catch( IOException e )
      {
         // A failed read is only logged and the object is still built, with any entries loaded
         // before the failure, and then cached for the life of the process.
         Log.warn( "No authentication settings read: " + e );
      }
   }

   /** Whether only the servlets listed in servlets.enabled may serve requests. */
   public boolean doServletEnabledCheck( )
   {
      // Only the presence of the key counts, so an empty value still turns the check on.
      return settings.containsKey( ServletsEnabled );
   }

   public boolean isServletEnabled( String contextPath )
   {
      return isListed( ServletsEnabled, contextPath );
   }

   public String getSetting( String key )
   {
      return settings.getProperty( key );
   }

   /** Whether the setting of that key lists the entry among its comma-separated entries. */
   protected boolean isListed( String key, String entry )
   {
      String list = getSetting( key );
      if( list == null )
      {
         return false;
      }
      // Example: for the value "hello, other " and the entry "other", the pieces are "hello" and "
      // other ", and the trimmed second piece matches; the entry itself is not trimmed and the
      // comparison is case-sensitive.
      for( String listed : list.split( "," ) )
      {
         if( listed.trim( ).equals( entry ) )
         {
            return true;
         }
      }
      return false;
   }
}
