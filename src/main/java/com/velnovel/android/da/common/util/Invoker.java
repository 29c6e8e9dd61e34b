/*
 * Calls a static method by class and method name through reflection and returns its result. Every
 * reflection or invocation failure is logged through Logger and reported to the caller as a null
 * result.
 */
package com.velnovel.android.da.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class Invoker
{
    /********************************************************************
     * 
     * static methods
     * 
     ********************************************************************/
    public static final <T> Object invokeStatic(String methodName, String className, Class<?>[] methodParams, Object... params)
    {
        Object toReturn = null;

        try
        {
            Class<?> targetClass = Class.forName(className);
            // getDeclaredMethod finds only methods declared on that class itself, not inherited
            // ones, and methodParams must list the exact parameter types in order.
            Method targetMethod = targetClass.getDeclaredMethod(methodName, methodParams);
            // Makes private and package-private methods callable; without it, invoking them throws
            // IllegalAccessException.
            targetMethod.setAccessible(true);
            // For a static method Method.invoke ignores the receiver, so passing the Class object
            // has no effect. Primitive results come back boxed.
            toReturn = targetMethod.invoke(targetClass, params);
        }
        catch (ClassNotFoundException e)
        {
        	Logger.error("Invoker", "Caught a ClassNotFoundException. " + "e: " + e.getMessage());
        }
        catch (NoSuchMethodException e)
        {
            Logger.error("Invoker", "Caught a NoSuchMethodException. " + "e: " + e.getMessage());
        }
        catch (IllegalAccessException e)
        {
        	Logger.error("Invoker", "Caught an IllegalAccessException. " + "e: " + e.getMessage());
        }
        catch (InvocationTargetException e)
        {
        	Logger.error("Invoker", "Caught an InvocationTargetException. " + "e: " + e.getMessage());
        }
        catch (Exception e)
        {
        	Logger.error("Invoker", "Caught an Exception. " + "e: " + e.getMessage());
        }

        // Null means either a failure or a method that returned null or void; callers cannot tell
        // these apart.
        return toReturn;
    }

}
