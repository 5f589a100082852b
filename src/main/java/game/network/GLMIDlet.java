package game.network;

import java.io.IOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public abstract class GLMIDlet extends MIDlet {
   private String  playerName          = null;
   private boolean playerRegChecked    = false;
   private String  baseUrl;
   private MessageThread link;
   private Date    startTime = null;
   private Date    endTime   = null;

   public GLMIDlet() {
      link = new MessageThread(this);
      link.start();
      
      // Figure out the subscriber number based on the method used by the OEM
      if( getAppProperty( "CarrierDeviceId" ) != null ) {
         link.setSubscriberNumber( getAppProperty( "CarrierDeviceId" ));
      } else {
         link.setSubscriberNumber( getAppProperty( "x-up-subno" ));
      }
      // The server path is M7-URI followed directly by M7-API. No separator is added here.
      baseUrl = getAppProperty( "M7-URI" ) + getAppProperty( "M7-API" );
   }

   protected void startApp() {
      Hashtable result;
      try {
         // The call only blocks when the name is still unknown. When it does not block, result is
         // null and the name is left alone.
         result = sendRequest( "sta", 
                               "code=" + getAppProperty( "M7-Game-Code" ), playerName == null );
         
         // Pick up player name during session start if we have it
         if( result != null ) {
            if( playerName == null ) {
               playerName = (String) result.get("name");
            }
         }
      } catch( Exception e ) {
         String errMsg = e.getMessage();
         int index = errMsg.indexOf( MessageThread.separator );
         // A server error code at session start marks a new user. isPlayerRegistered then skips
         // its server query and returns false.
         if( index != -1 && Integer.parseInt( errMsg.substring( 0, index )) == MessageThread.serverErrorCode ) {
            playerRegChecked = true; // this is a new user
            System.out.println("playerregchecked: " + playerRegChecked);
         }
      }
   }
   
   protected void destroyApp(boolean unconditional) {
      try {
         // Blocks for the reply before the link is terminated, so the stop message is sent while
         // the thread still runs. The link is shut down even when the stop message fails.
         try {
            sendRequest( "spa", "code=" + getGameCode(), true );
         } finally {
            link.shutdown();
         }
         
      } catch( Exception e ) {
         e.printStackTrace();
      }
      
   }


   /**
    * Check to see whether a cell phone is a registered user of the game.
    * @return true if player registered to the game with a cell phone
    */
   public final boolean isPlayerRegistered() {
      boolean result = false;
      if( playerName != null ) {
         result = true;
      } else if( !playerRegChecked ) { // lazy-load player name
         try {
            getPlayerName( true ); // read name from server
            result = true;
         } catch( Exception e ) {
            String errMsg = e.getMessage();
            int index = errMsg.indexOf( MessageThread.separator);
            if( index == -1 || Integer.parseInt( errMsg.substring( 0, index )) != MessageThread.serverErrorCode ) {
               throw e;
            }
         }
      } 
      return result;
   }

   /**
    * Return the player name for the user of this cell phone and game (assume a player is registered)
    * @param force Force refresh by reading player name from server
    * @return The name for the player of this game on this phone
    */
   public final String getPlayerName( boolean force ) {
      // The name is cached, so the server is only contacted on force or before the first
      // successful lookup.
      if( force || playerName == null ) {
         playerName = (String) sendRequest( "getPN", "", true ).get( "name" );
      }
      return playerName;
   }

   
   /**
    * Create a new web player.
    * @param playerName A string identifying the player's name
    * @param phoneNumber The player's phone number
    * @param waitForReply Unused; the call always blocks until the reply arrives
    */
   public final void createUser( final String playerName, final long phoneNumber, final boolean waitForReply ) {
      sendRequest( "cnu", 
                   "name=" + encode( playerName ) + "&phone=" + phoneNumber, true);
   }

   /**
    * Register player to the provided game on the current cell phone
    * @param waitForReply Unused; the call always blocks until the reply arrives
    */
   public final void registerToGame( boolean waitForReply ) {
      sendRequest( "rtg", "code=" + getGameCode(), true );
   }
   
   /**
    * Post a score for the current game
    * @param altName Alternate name to be used for leaderboard
    * @param score The actual score
    * @param waitForReply Unused; the call always blocks until the reply arrives
    * @param custParms Unused
    * @param sgcode Post score for a pre-defined subgame or null to post primary game score
    * @return Name of the player
    */
   public final String postScore( String altName, long score, boolean waitForReply, Hashtable custParms, Integer sgcode ) {
      StringBuffer sb = new StringBuffer();

      sb.append( "code=" + getGameCode());  // e.g., "code=1"
      // Times are epoch milliseconds, and 0 when never marked. With code 1, altName "A" and score
      // 500, the content starts "code=1&altName=A&b=0&e=0&score=500".
      sb.append( "&altName=" + encode( altName ) + "&b=" + ( startTime != null ? startTime.getTime() : 0L ) + "&e=" + ( endTime != null ? endTime.getTime() : 0L ) + "&score=" + score );

      if( sgcode != null ) {
         sb.append( "&sgcode=" + sgcode );
      }

      Hashtable result = sendRequest( "ptsc", sb.toString(), true );
      // Overwrites the cached name with whatever the server returns for this post.
      playerName = (String) result.get( "name" );  // resave player name 
      return playerName;
   }

   /** 
    * Get the top ten leaders (returned in a vector of objects as defined
    * by the remote server)
    * @param waitForReply Unused; the call always blocks until the reply arrives
    * @param sgcode Return leaderboard for a pre-defined subgame or null if primary game needs to be returned
    * @return The top-10 leaderboard
    */
   public final Vector getTopLeaders( boolean waitForReply, Integer sgcode ) {
      Hashtable result = sendRequest( "vt10", 
                                      "code=" + getGameCode() + ( sgcode != null ? "&sgcode=" + sgcode : "" ), true );
      if( result == null ) return null;
      return (Vector) result.get("leaders");
   }

   /** 
    * Get summary statistics for the game and user
    * @param sgcode Return user stats (if they exist) for a pre-defined subgame or null if primary game needs to be returned
    * @param waitForReply Unused; the call always blocks until the reply arrives
    * @return The Hashtable that represents the summary statistics for this user of this game
    */
   public final Hashtable getUserStats( boolean waitForReply, Integer sgcode ) {
      return sendRequest( "vus", 
                   "code=" + getGameCode() + ( sgcode != null ? "&sgcode=" + sgcode : "" ), true );
   }
   
   /** 
    * Rate the game between 1-5 stars.
    *
    * @param rating Bewteen 1-5
    * @param waitForReply Unused; the call always blocks until the reply arrives
    * @return true if operation successful
    */
   public final boolean rateGame( short rating, boolean waitForReply ) {
      // Always returns true. A failed request surfaces as an exception instead.
      sendRequest( "rg", "code=" + getGameCode() + "&rating=" + rating, true );
      return true;
   }

   /**
    * Close the link's connection
    */
   public final void stopLink() {
      try {
         link.closeConnection();
      } catch( IOException e ) {
         e.printStackTrace();
      }
   }

   /** 
    * Mark the time when the user started playing a game.
    * If this is never called, the start time is sent as 0.
    * 
    * @see #markEndTime()
    */
   public final void markStartTime() {
      startTime = new Date(); 
   }
   
   /**
    * Mark the time when the user stopped playing a game. 
    */
   public final void markEndTime() {
      endTime = new Date();
   }

   /**
    * Retrieve the numeric game code from the JAD file
    * @return the numeric game code.
    */
   private int getGameCode() {
      int result;
      
      String code = getAppProperty( "M7-Game-Code" );
      if( code == null ) {
         // Uses unknownErrorCode so the message has the same "code + separator" form as server
         // errors.
         throw throwUnchecked( new Exception( MessageThread.unknownErrorCode + MessageThread.separator + "Game code not specified in JAD file." ));
      } else {
         // A non-numeric M7-Game-Code throws NumberFormatException here.
         result = Integer.parseInt( code );
      }
      return result;
   }
   
   /**
    * Send a request to the server through the link.
    *
    * @param msgType Type of message to send
    * @param content Content associated with the message
    * @param waitForReply Blocks the caller until the reply is available
    * @return Hashtable containing name-value pairs 
    */
   private synchronized Hashtable sendRequest( String msgType, String content, boolean waitForReply ) {
      Hashtable result = null;
      // The endpoint is baseUrl + "/" + msgType, e.g. baseUrl + "/ptsc".
      link.enqueue( msgType, content, baseUrl + "/" + msgType, waitForReply );

      if( waitForReply ) {
         try {
            // Sleeps until notifyResponse is called once the link has stored the reply.
            this.wait(); // wait for response
         } catch( InterruptedException e ) {
            throw throwUnchecked( e );
         }
      
         result = link.getLastResult();
         
         // A missing result is turned into an error reply, so the caller gets an exception rather
         // than null.
         if( result == null ) {
            // create blank response to notify caller of the error
            result = new Hashtable();
            result.put( "msgType", "error" );
         }
         
         String msgTyp = ((String)result.get( "msgType" ));
         if( "error".equals( msgTyp )) {
            //-------------------------------------------------------------------
            // throw the error code and error description to the caller of API
            //-------------------------------------------------------------------
            Object errCode = result.get( "code" );
            Object errDesc = result.get( "description"  );
            // Without a server code and description, malformedCode is used so the message keeps
            // the parsable "code + separator" form.
            if( errCode == null || errDesc == null ) {
            throw throwUnchecked( new Exception( MessageThread.malformedCode + MessageThread.separator + "Unrecognized error from server" ));
            } else {
               throw throwUnchecked( new Exception( errCode + MessageThread.separator + errDesc ));
            }
         }
      }
      return result;
   }
   
   /**
    * Wakes the thread waiting in sendRequest once the server reply is available.
    */
   protected final synchronized void notifyResponse(  ) {
      this.notify();
   }

   /**
    * Form-encodes text that the player typed: UTF-8, with each byte other than a letter or digit
    * written as %XX, so that a space, '&' or '=' stays within its value.
    */
   private static String encode( String text ) {
      StringBuffer sb = new StringBuffer();
      try {
         byte[] bytes = String.valueOf( text ).getBytes( "UTF-8" );
         for( int i = 0; i < bytes.length; i++ ) {
            int b = bytes[i] & 0xff;
            boolean plain = ( b >= '0' && b <= '9' ) || ( b >= 'A' && b <= 'Z' ) || ( b >= 'a' && b <= 'z' );
            sb.append( plain ? String.valueOf( (char) b ) : "%" + Integer.toHexString( 0x100 | b ).substring( 1 ));
         }
      } catch( java.io.UnsupportedEncodingException e ) {
         throw throwUnchecked( e );
      }
      return sb.toString();
   }

   /**
    * Throws the given exception without requiring it to be declared.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException throwUnchecked( Throwable thrown ) throws T {
      throw (T) thrown;
   }

}
