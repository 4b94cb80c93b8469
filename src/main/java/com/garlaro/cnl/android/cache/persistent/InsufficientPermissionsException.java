package com.garlaro.cnl.android.cache.persistent;

/**
 * If there are no permissions to read and write, cache cannot be used.
 */
public class InsufficientPermissionsException extends Exception
{

   /**
    * A fixed serialVersionUID keeps serialized instances readable across class changes. Changing
    * it breaks reading older serialized instances.
    */
   private static final long serialVersionUID = 535694973218503649L;

   public InsufficientPermissionsException()
   {
      super();
   }

   public InsufficientPermissionsException(String detailMessage)
   {
      super(detailMessage);
   }

   public InsufficientPermissionsException(String detailMessage, Throwable throwable)
   {
      super(detailMessage, throwable);
   }

   public InsufficientPermissionsException(Throwable throwable)
   {
      super(throwable);
   }

}
