/*
 * Runs one worker thread that sends queued form-encoded HTTP POST requests, one at a time, and
 * turns each line-based reply into a Hashtable. Callers enqueue messages from any thread, and
 * notify wakes the worker, which sends them in arrival order through sendRequest. For messages
 * flagged returnData, it stores the parsed reply in lastResult and calls the midlet's
 * notifyResponse, so the reply can be read with getLastResult. parseResponse checks the reply type
 * on the first line, and parseFields reads the remaining lines, recursing into nested lists and
 * objects.
 */
package game.network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class MessageThread extends Thread {
	/**
	 * Codes go in the "code" entry of locally built error tables, or at the start of exception
	 * messages joined by separator.
	 */
	private static int noResponseCode = 2001;
	public static int malformedCode = 2002;
	private static int unknownMessageCode = 2003;
	public static int unknownErrorCode = 2006;
	private static int connectionFailedCode = 2012;
	private static int sendFailedCode = 2013;
	public static int serverErrorCode = 5012;

	public static String separator = ";";

	private static String malformedMessage = "" + malformedCode + separator + "Response not formatted properly.";
	
	/**
	 * Pending requests, each a Hashtable with returnData, content, urlString and messageKey
	 * entries; index 0 is the oldest and is sent next.
	 */
	private Vector queue = new Vector();
	private boolean running = true;
	/**
	 * The worker writes this before each notifyResponse call for a returnData message: the parsed
	 * reply, or null when it failed to parse.
	 */
	private Hashtable lastResult = null;
	/**
	 * Holds the in-progress request's connection so closeConnection can close it; it is reset to
	 * null once each request finishes.
	 */
	private HttpConnection connection = null;

	private GLMIDlet midlet = null;

	/**
	 * Sent as the x-up-subno header on every request; it stays null until setSubscriberNumber is
	 * called.
	 */
	private String subscriberNumber =null;
	
	public MessageThread(GLMIDlet midlet) {
		this.midlet = midlet;
		running = true;
	}

	/**
	 * returnData decides whether the parsed response is kept in lastResult and the midlet is
	 * told.
	 */
	public final synchronized void enqueue(String methodKey, String content, String server, boolean returnData) {		
		Hashtable message = new Hashtable(); 
		message.put("returnData", new Boolean(returnData));
		message.put("content", content);
		message.put("urlString", server);
		message.put("messageKey", methodKey);
		queue.addElement(message);
		// Wakes the worker if it is blocked in run's wait; this works because the method holds
		// this object's monitor.
		notify();
	}

	public final void run() {
		while (this.running) {
			try {
				synchronized (this) {
					// The worker waits only while the queue is empty, so a message enqueued before it
					// waits is not left behind. It drains the whole queue before waiting again.
					if (running && queue.size() == 0) {
						wait();
					}
				}
			} catch (InterruptedException e) {
			} 

			// Rechecked after waking, because shutdown sets running false and notifies.
			if (running) {
				while (queue.size() > 0) {
					Hashtable message = (Hashtable) queue.elementAt(0);
					queue.removeElementAt(0);
					boolean returnData = ((Boolean) message.get("returnData")).booleanValue();

					try {
						if(returnData){
							// Network failures come back from sendRequest as error tables, but a
							// reply that fails to parse throws and is handled below.
							lastResult = sendRequest(message);
							midlet.notifyResponse();
						} else { 
							sendRequest(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The waiting caller is told even on failure, with no result, which it
						// reports as an unrecognized error.
						if(returnData){
							lastResult = null;
							midlet.notifyResponse();
						}						 
					} 
				}
			}
		}
	}

	protected final void closeConnection() throws IOException {
		// Drops pending messages, so once the worker finishes its current request it finds nothing
		// more to send.
		queue.removeAllElements();
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}

	protected final synchronized void shutdown() throws IOException {
		// get rid of any pending messages
		closeConnection();
		// Cleared while holding the monitor, then notify, so a worker blocked in wait wakes, sees
		// running false and leaves its loop.
		running = false;
		notify();
	}
	
	public final Hashtable getLastResult() {
		return lastResult;
	}

	/**
	 * Posts one message and returns its parsed reply. If opening, writing or reading fails, it
	 * returns an error table with connectionFailedCode and the exception text instead.
	 */
	private Hashtable sendRequest(Hashtable message) throws Exception {
		DataInputStream in = null;
		DataOutputStream out = null;
		StringBuffer response = new StringBuffer();
		StringBuffer body = new StringBuffer((String) message.get("content"));
		String urlString = (String) message.get("urlString");
		String messageKey = (String) message.get("messageKey");
		Boolean returnData = (Boolean) message.get("returnData");
		boolean clientData = false;


		try {
			connection = (HttpConnection)Connector.open(urlString, Connector.READ_WRITE);

			// Appends the midlet's class name and a version field, adding "&" only when the body
			// already has content; content "a=1" becomes "a=1&class=...&v=3.0".
			if(body.length()>0){
				body.append("&class=" + midlet.getClass().getName() + "&v=3.0");		
			}else {
				body.append("class=" + midlet.getClass().getName() + "&v=3.0");	
			}


			connection.setRequestMethod(HttpConnection.POST);
			connection.setRequestProperty("Content-Length", String.valueOf(body.length()));
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Connection", "close");

			connection.setRequestProperty("x-up-subno", this.subscriberNumber);

			out = connection.openDataOutputStream();
			

			out.write( body.toString().getBytes(),0, body.length());

			in = connection.openDataInputStream();

			int code =0;

			// Reads until end of stream, turning each byte directly into one char.
			while ( (code= in.read()) != -1) {
				response.append((char) code);
			}
		}catch (Exception e) {
			return errorResult(messageKey, String.valueOf(connectionFailedCode), e.toString());			
		} finally {
			try {
				if (in != null) {
					in.close();
				}

				if (out != null) {
					out.close();
				}

				if (connection != null) {
					connection.close();
					// Reset so a later closeConnection does not close a connection that has
					// already ended.
					connection = null;
				}
			} catch (Exception e) {
				//just try and continue to close the resources
				System.out.println("we could not close files..");
			}
		}

		if(!returnData.booleanValue()){
			// the caller does not use the response, so a malformed one is ignored
			try {
				return (parseResponse(response.toString(), clientData, messageKey));
			} catch (Exception e) {
				return null;
			}
		}
		// A malformed reply for a returnData message throws up to run instead of returning null.
		return (parseResponse(response.toString(),clientData, messageKey));
	} 
	
	/**
	 * Has the same shape as a parsed server error, so callers read code and description the same
	 * way for both.
	 */
	private static Hashtable errorResult(String methodKey, String code, String description) {
		Hashtable result = new Hashtable();
		result.put("methodKey", methodKey);
		result.put("msgType", "error");
		result.put("code", code);
		result.put("description", description);
		return result;
	}

	/**
	 * The first line must be "message" or "error", and parseFields must consume every remaining
	 * character. Example: in "message\nmethodKey=login\nscore:I=5\n", index is 7 and parseFields
	 * consumes 26 characters; 7 + 1 + 26 equals the length, 34, so the result holds methodKey
	 * "login", score as Integer 5 and msgType "message".
	 */
	private static Hashtable parseResponse(String response,boolean clientData, String messageKey)
		throws Exception
	{
		if (response == null)
			return errorResult(messageKey, String.valueOf(noResponseCode), "No response from server.");
		
		// An empty reply, or one with no line break, gives a malformed error table rather than an
		// exception.
		int index = response.indexOf('\n', 0);
		if (index == -1)
			return errorResult(messageKey, String.valueOf(malformedCode), "Response not formatted properly.");

		String msgType = response.substring(0, index);
		
		if (!"message".equals(msgType) && !"error".equals(msgType))
			return errorResult(messageKey, String.valueOf(unknownMessageCode), "Unknown server message.");

		
		 Hashtable result = new Hashtable();

		// Decode fields
		if (index + 1 + parseFields(response.substring(index + 1), result) != response.length())
		{
			// The response did not parse completely
			throw new Exception(malformedMessage);
		}

		// Both reply types must carry methodKey; unlike the other checks, a missing one throws.
		if (result.get("methodKey") == null)
		{
			throw new Exception("" + malformedCode + separator + "Unrecognized response from server");
		}

		// An error reply lacking code or description has its parsed fields discarded and is
		// replaced by a malformed error table.
		if ("error".equals(msgType))
		{
			// Get and set error properties
			if (result.get("code") != null && result.get("description") != null)
			{
				result.put("msgType", msgType);			
				return result;
			} else {
				return errorResult(messageKey, String.valueOf(malformedCode), "Unrecognized error from server.");
			}
		} else{
			result.put("msgType", msgType);
			return result;
		}
	}
  
    /**
     * Returns how many characters it consumed. It stops at a line beginning with ',', ')' or '}',
     * or when no line break remains, so the caller resumes right at that closing line. A line is
     * "key=value", "key:T=value", "key(" opening a list of objects, "key{" opening one object, or
     * blank.
     */
    private static int parseFields(String response, Hashtable result)
        throws Exception
    {
		int start = 0, r = 0;
		
		// Parse until end of fields
		while ((r = response.indexOf('\n', start)) != -1 &&
			!(response.charAt(start) == ',' || response.charAt(start) == ')' || response.charAt(start) == '}'))
		{
			// find '=' for value part
			int i;
			// '=' counts only if it is on the current line and is not its first character, so a
			// key is never empty.
			if (((i = response.indexOf('=', start)) > 0) && i < r)
			{
				// got a value
				String key = response.substring(start, i);
				StringBuffer value = new StringBuffer(response.substring(i + 1, r));
				
				// check for continuation of value
				start = r + 1;
				// A next line starting with a space continues the value: the space is dropped and
				// the text is joined with a newline, so "note=a\n b\n" stores "a\nb".
				while (start < response.length() && response.charAt(start) == ' ' && ((r = response.indexOf('\n', start)) != -1))
				{
					value.append("\n" + response.substring(start + 1, r));
					start = r + 1;
				}
				
				// Get object type, if specified
				int o = key.indexOf(':');
				if (o > 0 && o < key.length())
				{
					String type = key.substring(o + 1);
					
					// Store based on object type
					if ("Z".equals(type))
					{
						result.put(key.substring(0, o), new Boolean("true".equals(value.toString())));
					}
					else if ("S".equals(type))
					{
						result.put(key.substring(0, o), new Short(Short.parseShort(value.toString())));
					}
					else if ("J".equals(type))
					{
						result.put(key.substring(0, o), new Long(Long.parseLong(value.toString())));
					}
					else if ("B".equals(type))
					{
						result.put(key.substring(0, o), new Byte(Byte.parseByte(value.toString())));
					}
					else if ("I".equals(type))
					{
						result.put(key.substring(0, o), new Integer(Integer.parseInt(value.toString())));
					}
				}
				else
				{
					// Store as a string
					result.put(key, value.toString());
				}
			}
			else if (r > start && response.charAt(r - 1) == '(')
			{
				// Example "items(\nid=1\n,\nid=2\n)\n": each recursive call stops at the ',' or
				// ')' line, and start skips that character and its newline, so items maps to a
				// Vector of two tables. Elements with no fields are left out.
				String key = response.substring(start, r - 1);
				start = r + 1;
				
				int increment = 0;
				Vector list = new Vector();
				Hashtable o = null;
				while (true)
				{
					o = new Hashtable();
					increment = parseFields(response.substring(start), o);
					if (o.size() > 0)
					{
						list.addElement(o);
					}
					start += increment;
					if (response.charAt(start) != ',')
					{
						break;
					}
					// skip the separator and its line end
					start += 2;
				}
				
				// Check for end of array
				if (response.charAt(start) == ')')
				{
					start += 2;
					result.put(key, list);
				}
				else
				{
					throw new Exception(malformedMessage);
				}
			}
			else if (r > start && response.charAt(r - 1) == '{')
			{
				// The recursive call stops at the '}' line; it must follow, and start then skips
				// it and its newline.
				String key = response.substring(start, r - 1);
				start = r + 1;
				
				Hashtable o = new Hashtable();
				start += parseFields(response.substring(start), o);
				result.put(key, o);
				
				// Check for end of object
				if (response.charAt(start) == '}')
				{
					start += 2;
				}
				else
				{
					throw new Exception(malformedMessage);
				}
			}
			else if (r == start)
			{
				// If end of line, skip this
				start = r + 1;
			}
			else
			{
				// Malformed
				throw new Exception(malformedMessage);
			}
		}
		// The returned position is just past the last consumed line, or at the ',', ')' or '}'
		// that ended this level.
		return start;
	}

   protected final void setSubscriberNumber(String subscriberNumber){
    	this.subscriberNumber = subscriberNumber;
    }

}
