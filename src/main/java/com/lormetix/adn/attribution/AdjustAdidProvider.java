/*
 * Resolves the Adjust adid through reflection, so the code runs whether or not the Adjust SDK is
 * present. resolveId first calls the listener-based getAdid and waits for its callback. Only when
 * that API cannot be found does it fall back to the no-argument getter. Each outcome becomes a
 * Pair of id and integer code.
 */
package com.lormetix.adn.attribution;

import android.util.Pair;

import com.lormetix.adn.managers.localt.MMPProvider;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Adjust MMP SDK provider, accessed via reflection.
 *
 * Detection order:
 * 1. Callback-based — {@code Adjust.getAdid(OnAdidReadListener)}, awaited with a {@link CountDownLatch}.
 * 2. Simple getter — {@code Adjust.getAdid()}, used when the callback API is not available.
 */
public class AdjustAdidProvider extends MMPProvider {

  public enum Status { SUCCESS, TIMEOUT, ERROR, NOT_AVAILABLE }

  public static class AdidResult {
    public final Status  status;
    public final String adid;
    public AdidResult(Status status, String adid) { this.status = status; this.adid = adid; }
  }

  @Override
  public Pair<String, Integer> resolveId() {
    // Blocks the calling thread for up to ADID_TIMEOUT_MS while the callback is awaited.
    AdidResult result = fetchAdidViaCallback();

    switch (result.status) {
      case SUCCESS:   return new Pair<>(result.adid, null);
      // A timeout ends with code 4 and an error with code 2; neither falls back to the getter.
      case TIMEOUT:   return new Pair<>(null, 4);
      case ERROR:     return new Pair<>(null, 2);
      default:        return fetchAdidViaReflection();
    }
  }

  public final Pair<String, Integer> fetchAdidViaReflection() {
    try {
      Class<?> adjustClass = Class.forName("com.adjust.sdk.Adjust");
      Method   getAdidMethod = adjustClass.getMethod("getAdid");

      String adid = (String) getAdidMethod.invoke(null);
      return new Pair<>(adid, null);

    } catch (ClassNotFoundException e) {
      // Code 1 means the Adjust class is absent and code 2 means getAdid() is missing. Any other
      // failure, such as an exception from the invoked method, gives a null code.
      return new Pair<>(null, 1);
    } catch (NoSuchMethodException e) {
      return new Pair<>(null, 2);
    } catch (Exception e) {
      return new Pair<>(null, null);
    }
  }

  public final AdidResult fetchAdidViaCallback() {
    try {
      Class<?> adjustClass         = Class.forName("com.adjust.sdk.Adjust");
      Class<?> callbackInterface   = Class.forName("com.adjust.sdk.OnAdidReadListener");

      CountDownLatch countDownLatch = new CountDownLatch(1);
      AtomicReference<String> ref   = new AtomicReference<>();

      Object callback = Proxy.newProxyInstance(
          callbackInterface.getClassLoader(),
          new Class[]{ callbackInterface },
          (proxy, method, args) -> {
            // Calls to any other method, or with no arguments, return null without releasing the
            // latch.
            if ("onAdidRead".equals(method.getName()) && args != null && args.length > 0) {
              // The value is stored before countDown, so it is already set when await returns
              // true.
              ref.set((String) args[0]);
              countDownLatch.countDown();
            }
            return null;
          });

      Method getAdidMethod = adjustClass.getMethod("getAdid", callbackInterface);
      getAdidMethod.invoke(null, callback);

      boolean received = countDownLatch.await(ADID_TIMEOUT_MS, TimeUnit.MILLISECONDS);

      if (!received) return new AdidResult(Status.TIMEOUT, null);

      // SUCCESS can carry a null adid if the listener was called with null.
      return new AdidResult(Status.SUCCESS, ref.get());

    } catch (ClassNotFoundException | NoSuchMethodException e) {
      // A missing Adjust class, a missing listener interface or no getAdid(listener) overload all
      // count as not available.
      return new AdidResult(Status.NOT_AVAILABLE, null);
    } catch (InterruptedException e) {
      // The caller's interrupt is kept for it to see.
      Thread.currentThread().interrupt();
      return new AdidResult(Status.ERROR, null);
    } catch (Exception e) {
      return new AdidResult(Status.ERROR, null);
    }
  }

  @Override public String getName()       { return "AdjustProvider"; }
  @Override public int    getProviderId() { return 2; }

  @Override public MMPResult createResult(String dimensionValue) {
    return new MMPResult(2, dimensionValue);
  }
}
