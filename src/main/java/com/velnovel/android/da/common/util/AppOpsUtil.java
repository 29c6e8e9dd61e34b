/*
 * Reports the app's app-op states and a few related platform capability checks. getAppOpStates
 * asks AppOpsManager for each operation through getOpMode on API 21 and above, and fills in fixed
 * defaults below that. The boolean helpers build on its result. The static fields are caches
 * filled lazily on first use. Nothing in this class resets them, and nothing synchronizes access
 * to them. isPostNotificationAllowed reaches hidden AppOpsManager members by reflection and treats
 * any caught failure as allowed.
 */
package com.velnovel.android.da.common.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import com.velnovel.android.da.common.sdk.entities.AppOpEnum;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates;
import com.velnovel.android.da.common.sdk.entities.AppOperationStates.Mode;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AppOpsUtil {
  /**
   * Fetched only on the pre-23 path of isAppOpsReliable, then reused on later calls.
   */
  private static ActivityManager activityManager = null;
  /**
   * Null means not computed yet. Once isAppOpsReliable sets it, the value holds for the rest of
   * the process.
   */
  private static Boolean usageStatsSupported = null;
  /**
   * Computed from the first PackageManager passed to isUsageAccessSettingsMissing and returned
   * unchanged after that.
   */
  private static Boolean usageSettingsMissing = null;

  /*
   * Op modes stored per operation; an entry is stored when checking the operation fails.
   */
  private static Map<AppOpEnum, Integer> opModeCache = new HashMap<AppOpEnum, Integer>();

  /**
   * Retrieves the application operation states.
   *
   * @param context Android Context
   *
   * @return An instance of {@link AppOperationStates}.
   */
  public static AppOperationStates getAppOpStates(Context context) {
    final AppOperationStates states = new AppOperationStates();

    AppOpsManager appOpsManager = null;

    // Below API 21 the manager stays null, so the fixed defaults in the else branch are used.
    if (Build.VERSION.SDK_INT >= 21) {
      appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    }

    if (appOpsManager != null) {
      // When app ops are not reliable on this device, GetUsageStats is reported Granted without
      // querying.
      states.setOpState(
          AppOpEnum.GetUsageStats,
          isAppOpsReliable(context)
              ? getOpMode(appOpsManager, AppOpEnum.GetUsageStats, context.getPackageName())
              : Mode.Granted.getCode());
      states.setOpState(
          AppOpEnum.UsageAccessPermission,
          getOpMode(appOpsManager, AppOpEnum.UsageAccessPermission, context.getPackageName()));

      states.setOpState(
          AppOpEnum.ReadPhoneState,
          getOpMode(appOpsManager, AppOpEnum.ReadPhoneState, context.getPackageName()));

      states.setOpState(
          AppOpEnum.CoarseLocation,
          getOpMode(appOpsManager, AppOpEnum.CoarseLocation, context.getPackageName()));

      states.setOpState(
          AppOpEnum.FineLocation,
          getOpMode(appOpsManager, AppOpEnum.FineLocation, context.getPackageName()));

      states.setOpState(
          AppOpEnum.ReadCallLog,
          getOpMode(appOpsManager, AppOpEnum.ReadCallLog, context.getPackageName()));
      states.setOpState(
          AppOpEnum.ReadSms,
          getOpMode(appOpsManager, AppOpEnum.ReadSms, context.getPackageName()));
    } else {
      // Without a manager, every op is Granted except UsageAccessPermission, which is NotGranted.
      // On these devices isUsageAccessDenied therefore returns true.
      states.setOpState(AppOpEnum.GetUsageStats, Mode.Granted);
      states.setOpState(AppOpEnum.ReadPhoneState, Mode.Granted);
      states.setOpState(AppOpEnum.CoarseLocation, Mode.Granted);
      states.setOpState(AppOpEnum.FineLocation, Mode.Granted);
      states.setOpState(AppOpEnum.ReadCallLog, Mode.Granted);
      states.setOpState(AppOpEnum.ReadSms, Mode.Granted);
      states.setOpState(AppOpEnum.UsageAccessPermission, Mode.NotGranted);
    }

    return states;
  }

  public static boolean isUsageAccessSettingsMissing(PackageManager packageManager) {
    if (usageSettingsMissing == null) {
      // Two routes are checked: the public usage-access settings action, and an explicit class
      // name in the system Settings package.
      Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
      List<ResolveInfo> resolveInfos =
          packageManager.queryIntentActivities(
              new Intent().setClassName("com.android.settings", "com.android.settings.Settings$UsageAccessSettingsActivity"),
              PackageManager.MATCH_DEFAULT_ONLY);
      // Settings count as missing only when neither route resolves. If either one resolves, the
      // result is false.
      usageSettingsMissing = intent.resolveActivity(packageManager) == null && resolveInfos.size() == 0;
    }

    return usageSettingsMissing;
  }

  public static boolean isAppOpsReliable(Context context) {
    if (usageStatsSupported == null) {
      // API 23 and above is always reliable. API 21–22 uses the process-count heuristic. API 20
      // and below is never reliable.
      if (Build.VERSION.SDK_INT > 22) {
        usageStatsSupported = true;
      } else if (Build.VERSION.SDK_INT > 20) {
        // Fewer than 10 visible running processes counts as reliable.
        if (activityManager == null) {
          activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        final List<ActivityManager.RunningAppProcessInfo> processes =
            activityManager.getRunningAppProcesses();
        // A null process list counts as zero processes, so it is treated as reliable.
        final int amount = processes == null ? 0 : processes.size();
        usageStatsSupported = amount < 10;
      } else {
        usageStatsSupported = false;
      }
    }

    return usageStatsSupported;
  }

  public static boolean isUsageAccessDenied(Context context) {
    // Any mode other than Granted counts as denied.
    return getAppOpStates(context).getOpState(AppOpEnum.UsageAccessPermission) != Mode.Granted;
  }

  public static boolean isUsageAccessBlocked(Context context) {
    // When app ops are not reliable, usage access is never reported as blocked, whatever its op
    // state.
    return isAppOpsReliable(context) ? isUsageAccessDenied(context) : false;
  }

  public static boolean isLocationDenied(Context context) {
    // Location counts as denied if either the coarse or the fine op is not Granted. Each side
    // builds a full state object, querying every op.
    return !getAppOpStates(context).getOpState(AppOpEnum.CoarseLocation).equals(Mode.Granted)
        || !getAppOpStates(context).getOpState(AppOpEnum.FineLocation).equals(Mode.Granted);
  }

  public static boolean isPostNotificationAllowed(Context context) {
    AppOpsManager appOpsManager = null;
    // The manager is requested only from API 19. Below that the method returns true.
    if (Build.VERSION.SDK_INT >= 19) {
      appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
    }

    if (appOpsManager != null) {
      ApplicationInfo appInfo = context.getApplicationInfo();
      String pkg = context.getPackageName();
      int uid = appInfo.uid;

      // Using reflection here because OP_POST_NOTIFICATION and the int based checkOpNoThrow are hidden
      try {
        // Looking up the class by its own name gives the same Class object as AppOpsManager.class.
        Class<?> appOpsClass = Class.forName(AppOpsManager.class.getName());
        Method checkOp =
            appOpsClass.getMethod(
                "checkOpNoThrow", new Class[] {Integer.TYPE, Integer.TYPE, String.class});

        int postNotificationValue;
        // The op number is read from a hidden static field. For a static field, Field.get ignores
        // its argument.
        Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
        postNotificationValue = (Integer) opPostNotificationValue.get(Integer.class);
        // Calls the hidden int-based checkOpNoThrow with the op number, the app's uid and its
        // package name.
        int value =
            (Integer)
                checkOp.invoke(appOpsManager, postNotificationValue, uid, pkg);
        // Only MODE_ALLOWED counts as allowed. Ignored, errored and default modes all return
        // false.
        return value == AppOpsManager.MODE_ALLOWED;
      } catch (ClassNotFoundException e) {
        Logger.errorWithException("AppOpsUtil", "Error during reflection: ", e);
      } catch (NoSuchMethodException e) {
        Logger.errorWithException("AppOpsUtil", "Error during reflection: ", e);
      } catch (NoSuchFieldException e) {
        Logger.errorWithException("AppOpsUtil", "Error during reflection: ", e);
      } catch (IllegalAccessException e) {
        Logger.errorWithException("AppOpsUtil", "Error during reflection: ", e);
      } catch (InvocationTargetException e) {
        Logger.errorWithException("AppOpsUtil", "Error during reflection: ", e);
      }
    }

    // Reached below API 19, when the service is unavailable, or after any caught reflection
    // failure. In each case notifications are reported as allowed.
    return true;
  }

  // //////////////////////////////////////////////////////////////////////////////
  // PRIVATE METHODS

  @SuppressLint("NewApi")
  private static int getOpMode(AppOpsManager appOpsManager, AppOpEnum appOp, String pkgName) {
    // The cache only holds entries stored after a failure. Successful checks are repeated on every
    // call, while a failed op keeps returning the stored value.
    Integer mode = opModeCache.get(appOp);

    if (mode == null) {
      try {
        // This is the string-op overload, checked against the app's own uid.
        mode = appOpsManager.checkOpNoThrow(appOp.getOpStr(), Process.myUid(), pkgName);
      } catch (IllegalArgumentException e) {
        Logger.error(
            "AppOpsUtil",
            "Caught an IllegalArgumentException when getting application operation states. e: "
                + e.getMessage());
        // 0 corresponds to AppOpsManager.MODE_ALLOWED.
        mode = 0;
        // Caching the fallback means this op is not checked again for the life of the process.
        opModeCache.put(appOp, mode);
      } catch (Exception e) {
        Logger.error(
            "AppOpsUtil",
            "Caught an exception when getting application operation states. e: " + e.getMessage());

        // 0 corresponds to AppOpsManager.MODE_ALLOWED.
        mode = 0;
        opModeCache.put(appOp, mode);
      }
    }

    return mode;
  }
}
