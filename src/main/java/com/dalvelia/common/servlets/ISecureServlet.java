package com.dalvelia.common.servlets;

/** Interface used to mark each DalveLia Servlet as a ISecureServlet. 
 * 
 **/

public interface ISecureServlet
{
}
