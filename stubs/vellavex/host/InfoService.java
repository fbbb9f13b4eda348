// Stands in for the host program's info view (the IMDFInfoService service): shows, in the log, what it is
// given. Only the members this project calls; every other member throws UnsupportedOperationException.
package vellavex.host;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import vellavex.log.Log;
import vellavex.mdf.IMDFInfoService;

public final class InfoService implements InvocationHandler {

	private InfoService() {
	}

	public static IMDFInfoService create() {
		return (IMDFInfoService) Proxy.newProxyInstance(IMDFInfoService.class.getClassLoader(), new Class<?>[] { IMDFInfoService.class },
				new InfoService());
	}

	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) {
		switch (method.getName()) {
		case "postIntoInfoViewWithObject": // header, title, details, log level
			Log.printInfoText("[{3}] {0} / {1}: {2}", args); //$NON-NLS-1$
			return null;
		case "postConflictToInfoView": // title, conflicts
			Log.printInfoText("{0}: {1}", args); //$NON-NLS-1$
			return null;
		case "hashCode":
			return System.identityHashCode(proxy);
		case "equals":
			return proxy == args[0];
		case "toString":
			return "InfoService"; //$NON-NLS-1$
		default:
			throw new UnsupportedOperationException(method.getName());
		}
	}
}
