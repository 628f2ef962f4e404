// Stand-in for cocos2d-x's Cocos2dxReflectionHelper (the game engine's Java side, not served):
// reads static constants and calls instance methods by reflection. A failure prints and gives null.
package org.cocos2dx.lib;

public class Cocos2dxReflectionHelper {
    public static Object getConstantValue(final Class<?> aClass, final String constantName) {
        try {
            return aClass.getDeclaredField(constantName).get(null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static Object invokeInstanceMethod(final Object instance, final String methodName,
                                             final Class<?>[] parameterTypes, final Object[] parameters) {
        try {
            return instance.getClass().getMethod(methodName, parameterTypes).invoke(instance, parameters);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
