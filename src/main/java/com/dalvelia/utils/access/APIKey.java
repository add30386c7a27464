/*
 * Reads the API key kept as api.key in a folder and returns its UTF-8 content with surrounding
 * whitespace trimmed. It returns null when no folder is given or the file cannot be read.
 */
package com.dalvelia.utils.access;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Access to the API key kept in the file api.key of a folder.
 * 
 **/

public class APIKey
{
   public final static String FileName = "api.key";

   /** The trimmed content of api.key in the location, or null without one. */
   public static String getAPIKey( String location )
   {
      if( location == null )
      {
         return null;
      }
      try
      {
         // Trimming removes a trailing newline or spaces in the file, so the returned key holds
         // only the key text.
         return new String( Files.readAllBytes( Paths.get( location, FileName ) ),
                            StandardCharsets.UTF_8 ).trim( );
      }
      catch( IOException e )
      {
         return null;
      }
   }
}
