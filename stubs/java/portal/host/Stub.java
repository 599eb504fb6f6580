/*
 * Wraps a Handler in a dynamic proxy. Methods that the handler leaves UNHANDLED are logged once
 * per type and method on stderr. Instead of throwing, they answer null, or zero or false for
 * primitive return types.
 */
package portal.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the portal stand-in: a proxy for a large portal interface that answers the methods its
 * handler knows and the type's empty value for the others, which it names once on the console.
 */
class Stub {

	static final Object UNHANDLED = new Object();

	private static final Set<String> reported = ConcurrentHashMap.newKeySet();

	interface Handler {
		Object call(String name, Object[] args) throws Throwable;
	}

	static <T> T of(Class<T> type, Handler handler, Class<?>... more) {
		Class<?>[] types = new Class<?>[more.length + 1];
		types[0] = type;
		System.arraycopy(more, 0, types, 1, more.length);
		InvocationHandler ih = new StubHandler(handler, type.getSimpleName());
		return type.cast(Proxy.newProxyInstance(Stub.class.getClassLoader(), types, ih));
	}

	static Handler handler(Object proxy) {
		Object h = Proxy.isProxyClass(proxy.getClass()) ? Proxy.getInvocationHandler(proxy) : null;
		return h instanceof StubHandler ? ((StubHandler) h).handler : null;
	}

	static class StubHandler implements InvocationHandler {

		final Handler handler;
		final String typeName;

		StubHandler(Handler handler, String typeName) {
			this.handler = handler;
			this.typeName = typeName;
		}

		@Override
		public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
			Object[] a = args == null ? new Object[0] : args;
			switch (method.getName()) {
				case "equals":
					if (a.length == 1 && method.getParameterTypes()[0] == Object.class) {
						return proxy == a[0];
					}
					break;
				case "hashCode":
					if (a.length == 0) {
						return System.identityHashCode(proxy);
					}
					break;
				default:
			}
			Object result = handler.call(method.getName(), a);
			if (result != UNHANDLED) {
				return result;
			}
			if (method.getName().equals("toString") && a.length == 0) {
				return typeName + "@" + Integer.toHexString(System.identityHashCode(proxy));
			}
			if (reported.add(typeName + "." + method.getName())) {
				System.err.println("[portal stand-in] not served: " + typeName + "." + method.getName());
			}
			Class<?> r = method.getReturnType();
			return r.isPrimitive() && r != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(r, 1), 0) : null;
		}

	}

}
