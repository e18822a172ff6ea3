/*
 * Wraps a billing response code together with a readable message built from IabHelper's
 * description of that code. Only code 0 counts as success.
 */
package de.zallarex.video.tv.cast.browser.dlna.iab;

public class IabResult 
{
   int response;
   String message;
   
   public IabResult( int _response, String _message )
   {
	   response = _response;
	   
       // A null, empty or whitespace-only message uses the description alone. Any other message
       // gets the description appended, so "Timeout" becomes "Timeout (response: " plus the
       // description plus ")".
       if ( _message == null || _message.trim().length() == 0 )
           message = IabHelper.getResponseDesc(_response);
       else
           message = _message + " (response: " + IabHelper.getResponseDesc(_response) + ")";   
   }
   
   public int getResponse( )
   {
	   return response;
   }

   public String getMessage( )
   {
	   return message;
   }
   
   public boolean isSuccess( )
   {
       return response == 0;
   }
   
   public boolean isFailure( )
   {
       return !isSuccess();
   }   
   
   @Override
   public String toString( )
   {
	   return "IabResult: " + getMessage();
   }
}
