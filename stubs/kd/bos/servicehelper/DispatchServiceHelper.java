// Stand-in for the platform's micro-service dispatcher: calls the named service class in process (the real platform is not here).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.primitives.Primitives;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * invokeBizService(cloud, app, service, method, args) finds the class
 * {@code kd.<cloud>.<app>.mservice.<Service>Impl} (service name with its first letter upper-cased),
 * makes one instance of it (no-argument constructor, kept for later calls) and calls its public
 * method with that name and number of arguments (the first whose parameter types accept the
 * arguments). An exception thrown by the service reaches the caller unwrapped.
 */
public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        String className = "kd." + cloudId + "." + appId + ".mservice." + Character.toUpperCase(serviceName.charAt(0))
                + serviceName.substring(1) + "Impl";
        Object service = SERVICES.computeIfAbsent(className, DispatchServiceHelper::newService);
        Method method = findMethod(service.getClass(), methodName, args);
        try {
            return method.invoke(Modifier.isStatic(method.getModifiers()) ? null : service, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("invokeBizService", "Service " + className + "." + methodName
                    + " failed: " + cause));
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("invokeBizService", "Cannot call " + className + "." + methodName));
        }
    }

    private static Object newService(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDException(e, new ErrorCode("invokeBizService", "No service class " + className));
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("invokeBizService", "Cannot create service " + className));
        }
    }

    private static Method findMethod(Class<?> type, String methodName, Object[] args) {
        Method byCount = null;
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(methodName) || m.getParameterCount() != args.length) {
                continue;
            }
            if (byCount == null) {
                byCount = m;
            }
            if (accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        if (byCount == null) {
            throw new KDException(new ErrorCode("invokeBizService", "No public method " + methodName + " with "
                    + args.length + " argument(s) in " + type.getName()));
        }
        return byCount;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) {
                    return false;
                }
            } else if (!Primitives.wrap(t).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
