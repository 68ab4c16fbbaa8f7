package unnamed;

/**
 * Told once by a Transfer: onComplete when its data can be read, or onError when it failed.
 */
public interface TransferListener {
   void onComplete();

   void onError(Exception e);
}
