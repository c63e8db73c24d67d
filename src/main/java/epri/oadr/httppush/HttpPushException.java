/*
 * Carries the connection of a failed push, so a handler can read its status code and message
 * later.
 */
package epri.oadr.httppush;

import java.io.IOException;
import java.net.HttpURLConnection;

public class HttpPushException extends Exception
{
	private static final long serialVersionUID = 1L;
	
	private HttpURLConnection m_connection;
	
	/**
	 * Both getters query this connection, so it must not be null.
	 */
	public HttpPushException(HttpURLConnection connection)
	{
		 m_connection = connection;
	}
	
	public int getResponseCode() throws IOException
	{
		return m_connection.getResponseCode();
	}

	public String getResponseMessage() throws IOException
	{
		return m_connection.getResponseMessage();
	}	
	
	public HttpURLConnection getConnection()
	{
		return m_connection;
	}

}
