/*
 * Decodes a BASIC AUTH header into a login and a password. It checks the password against the
 * setting user.<login> and the login against the comma list under <app>.<action>, and on success
 * it fills the caller's UserInfo. Every malformed step returns false instead of throwing, and usr
 * is written only when access is granted.
 */
package com.dalvelia.auth;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Checks BASIC AUTH credentials against the users and the action grants of
 * the authentication settings.
 * 
 **/

public class Authentication
{
   private final static String Basic = "Basic ";

   /** Whether the phrase "Basic base64(login:password)" names a user allowed
    * to run the action of the app; then fills usr with that user. */
   public boolean allowAccess( String phrase, String app, String action,
         UserInfo usr )
   {
      // The scheme word is matched without regard to case, so "basic " also passes.
      if( (phrase == null) || !phrase.regionMatches( true, 0, Basic, 0, Basic.length( ) ) )
      {
         return false;
      }
      String credentials;
      try
      {
         byte[] decoded =
               Base64.getDecoder( ).decode( phrase.substring( Basic.length( ) ).trim( ) );
         credentials = new String( decoded, StandardCharsets.UTF_8 );
      }
      catch( IllegalArgumentException e )
      {
         // Base64 text that cannot be decoded is refused here rather than thrown to the caller.
         return false;
      }
      // Splitting at the first colon lets the password contain colons: "a:b:c" gives the login "a"
      // and the password "b:c".
      int colon = credentials.indexOf( ':' );
      if( colon < 0 )
      {
         return false;
      }
      String login = credentials.substring( 0, colon );
      AuthCfg cfg = AuthCfg.getInstance( );
      // An unknown login gives a null setting, which never equals a password, so it is refused.
      // For the app "hello" and the action "read", the grant key is "hello.read".
      if( !credentials.substring( colon + 1 ).equals( cfg.getSetting( "user." + login ) ) ||
            !cfg.isListed( app + "." + action, login ) )
      {
         return false;
      }
      String name = cfg.getSetting( "user." + login + ".name" );
      usr.id = login;
      // Without a user.<login>.name setting, the login itself serves as the display name.
      usr.name = ( name != null ? name : login );
      return true;
   }
}
