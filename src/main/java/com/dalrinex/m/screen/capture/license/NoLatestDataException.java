/*
 * Checked exception for when no latest data is available. Its constructors only pass an optional
 * message and cause to Exception, and add nothing else.
 */
package com.dalrinex.m.screen.capture.license;

public class NoLatestDataException extends Exception
{
   private static final long serialVersionUID = 2171418808291863326L;

   public NoLatestDataException()
   {
   }

   public NoLatestDataException(String message)
   {
      super(message);
   }

   public NoLatestDataException(Throwable cause)
   {
      super(cause);
   }

   public NoLatestDataException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
