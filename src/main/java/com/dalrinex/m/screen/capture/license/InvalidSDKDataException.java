/*
 * Checked exception for rejected SDK data. Its four constructors only pass an optional message and
 * cause to Exception, and add no fields or behavior.
 */
package com.dalrinex.m.screen.capture.license;

public class InvalidSDKDataException extends Exception
{
   private static final long serialVersionUID = 2171418808291863326L;

   public InvalidSDKDataException()
   {
   }

   public InvalidSDKDataException(String message)
   {
      super(message);
   }

   public InvalidSDKDataException(Throwable cause)
   {
      super(cause);
   }

   public InvalidSDKDataException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
