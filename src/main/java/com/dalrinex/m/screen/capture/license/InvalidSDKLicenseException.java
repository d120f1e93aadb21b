/*
 * Checked exception for a rejected SDK license. Its four constructors only forward an optional
 * message and cause to Exception, and add no fields or behavior.
 */
package com.dalrinex.m.screen.capture.license;

public class InvalidSDKLicenseException extends Exception
{
   private static final long serialVersionUID = 2171418808291863326L;

   public InvalidSDKLicenseException()
   {
   }

   public InvalidSDKLicenseException(String message)
   {
      super(message);
   }

   public InvalidSDKLicenseException(Throwable cause)
   {
      super(cause);
   }

   public InvalidSDKLicenseException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
