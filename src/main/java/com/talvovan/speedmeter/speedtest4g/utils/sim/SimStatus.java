/*
 * Lazily builds one cached record of the device's SIM state: a device ID per slot and whether each
 * slot's SIM is ready. Slot-specific TelephonyManager methods are reached by reflection. The
 * "Gemini" variants are tried first, then getDeviceId and getSimState with an int argument. When
 * both fail, the single-SIM values from the plain calls remain. Everything is computed on the
 * first getInstance call, and every later call returns the same object without checking again.
 */
package com.talvovan.speedmeter.speedtest4g.utils.sim;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

public final class SimStatus {
    private boolean simOneReady;
    private boolean simTwoReady;
    private String deviceIdOne;
    private String deviceIdTwo;

    public boolean isSimOneReady() {
        return this.simOneReady;
    }

    public boolean isSimTwoReady() {
        return this.simTwoReady;
    }

    /**
     * deviceIdTwo stays null when both reflective lookups throw, or when slot 1's method returns
     * null.
     */
    public boolean isDualSim() {
        return this.deviceIdTwo != null;
    }

    private static SimStatus instance = null;

    private SimStatus() {
    }

    public static SimStatus getInstance(Context context) {
        // Only the first call's context is used; later contexts are ignored.
        if (instance == null) {
            instance = new SimStatus();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            instance.deviceIdOne = telephonyManager.getDeviceId();
            instance.deviceIdTwo = null;

            // for dual sim device
            try {
                // If slot 0 succeeds but slot 1 throws, deviceIdOne keeps the reflected value
                // unless the fallback pair replaces it.
                instance.deviceIdOne = getStringBySlot(context, "getDeviceIdGemini", 0);
                instance.deviceIdTwo = getStringBySlot(context, "getDeviceIdGemini", 1);
            } catch (ReflectionException re1) {
                re1.printStackTrace();
                try {
                    // When this pair also throws, the values from whichever earlier calls
                    // succeeded stay, including the plain getDeviceId result for slot one.
                    instance.deviceIdOne = getStringBySlot(context, "getDeviceId", 0);
                    instance.deviceIdTwo = getStringBySlot(context, "getDeviceId", 1);
                } catch (ReflectionException re2) {
                    re2.printStackTrace();
                }
            }

            // true only when the default SIM is ready
            instance.simOneReady = telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
            // Slot two counts as not ready unless a reflective call below says otherwise.
            instance.simTwoReady = false;

            try {
                // Uses the same fallback order as the device IDs: the Gemini method first, then
                // getSimState(int).
                instance.simOneReady = isSimReadyBySlot(context, "getSimStateGemini", 0);
                instance.simTwoReady = isSimReadyBySlot(context, "getSimStateGemini", 1);
            } catch (ReflectionException re1) {
                re1.printStackTrace();
                try {
                    instance.simOneReady = isSimReadyBySlot(context, "getSimState", 0);
                    instance.simTwoReady = isSimReadyBySlot(context, "getSimState", 1);
                } catch (ReflectionException re2) {
                    re2.printStackTrace();
                }
            }
        }
        return instance;
    }

    /**
     * Calls methodName(int) on TelephonyManager's runtime class with slotID and returns the
     * result's toString, or null when the result is null. Any failure, from a missing method to an
     * exception inside the call, becomes a ReflectionException that carries methodName.
     */
    private static String getStringBySlot(Context context, String methodName, int slotID) throws ReflectionException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getMethod(methodName, int.class);
            Object result = method.invoke(telephonyManager, slotID);
            if (result != null) {
                return result.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReflectionException(methodName);
        }
        return null;
    }

    /**
     * Like getStringBySlot, but it parses the result's text as an int and returns true only for
     * SIM_STATE_READY. A null result gives false, and a non-numeric result throws
     * ReflectionException because the parse failure is caught with the rest.
     */
    private static boolean isSimReadyBySlot(Context context, String methodName, int slotID) throws ReflectionException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
            Method method = telephonyClass.getMethod(methodName, int.class);
            Object result = method.invoke(telephonyManager, slotID);
            if (result != null) {
                int simState = Integer.parseInt(result.toString());
                if (simState == TelephonyManager.SIM_STATE_READY) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReflectionException(methodName);
        }
        return false;
    }

    /**
     * Checked wrapper whose message is the failing method's name; throwing it is what makes
     * getInstance move on to the fallback method pair.
     */
    private static class ReflectionException extends Exception {
        public ReflectionException(String methodName) {
            super(methodName);
        }
    }
}
