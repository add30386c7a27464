/*
 * Holds the login and display name that Authentication.allowAccess writes into a caller-supplied
 * object on success.
 */
package com.dalvelia.auth;

/** Identity of a user that passed the authentication.
 * 
 **/

public class UserInfo
{
   public String id;
   public String name;
}
