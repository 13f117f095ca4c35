package com.lormetix.adn.attribution;

import android.content.Context;
import android.util.Pair;

import com.lormetix.adn.managers.localt.MMPProvider;

import java.lang.reflect.Method;

/**
 * AppsFlyer MMP SDK provider, accessed via reflection.
 *
 * <p>Reads the AppsFlyer UID through {@code getAppsFlyerUID}, trying the no-argument
 * overload first and then the {@code (Context)} overload.
 */
public class AppsFlyerProvider extends MMPProvider {

  @Override
  public Pair<String, Integer> resolveId() {
    try {
      Class<?> appsFlyerClass = Class.forName("com.appsflyer.AppsFlyerLib");
      Method getInstanceMethod = appsFlyerClass.getMethod("getInstance");
      Object instance = getInstanceMethod.invoke(null);
      // A null instance gives no id and no code, the same as an unexpected exception.
      if (instance == null) return new Pair<>(null, null);

      // Attempt 1: no args
      try {
        Method getAppsFlyerUIDMethod = appsFlyerClass.getMethod("getAppsFlyerUID");
        String appsflyerId = (String) getAppsFlyerUIDMethod.invoke(instance);
        return new Pair<>(appsflyerId, null);
      } catch (NoSuchMethodException e1) {
        // continue
      }

      // Attempt 2: Context argument, passed as null
      try {
        Method m = appsFlyerClass.getMethod("getAppsFlyerUID", Context.class);
        String appsflyerId = (String) m.invoke(instance, (Context) null);
        return new Pair<>(appsflyerId, null);
      } catch (NoSuchMethodException e2) {
        // Neither overload exists, reported as code 2, the same as a missing getInstance.
        return new Pair<>(null, 2);
      }

    } catch (ClassNotFoundException e) {
      return new Pair<>(null, 1);
    } catch (NoSuchMethodException e) {
      return new Pair<>(null, 2);
    } catch (Exception e) {
      // Exceptions from invoke and the cast to String land here and carry no code.
      return new Pair<>(null, null);
    }
  }

  @Override public String getName()       { return "AppsFlyerProvider"; }
  @Override public int    getProviderId() { return 1; }

  @Override public MMPResult createResult(String dimensionValue) {
    return new MMPResult(1, dimensionValue);
  }
}
