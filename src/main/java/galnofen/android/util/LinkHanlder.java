package galnofen.android.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.method.MethodHandlerRegistry;
import galnofen.android.core.method.MethodRouter;

/**
 * The handlers of the links clicked in a takeover, chained: each handles a link or hands it to
 * the next.
 */
public class LinkHanlder {

	public abstract static class AbstractLinkHandler {
		protected final AbstractLinkHandler next;

		protected AbstractLinkHandler(AbstractLinkHandler next) {
			this.next = next;
		}

		/**
		 * @param url the link
		 * @param host the host of the page the link is in, or null
		 * @return true when the link was taken away from the view it is in
		 */
		public boolean handle(String url, String host) throws GalnofenException {
			return next != null && next.handle(url, host);
		}
	}

	/**
	 * Leaves web links to the web view they are in.
	 */
	public static class WebLinkHandler extends AbstractLinkHandler {

		public WebLinkHandler(AbstractLinkHandler next) {
			super(next);
		}

		@Override
		public boolean handle(String url, String host) throws GalnofenException {
			String scheme = Uri.parse(url).getScheme();
			if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
				return false;
			}
			return super.handle(url, host);
		}
	}

	/**
	 * Hands method links (<code>galnofen://method?args</code>) to the {@link MethodRouter} when
	 * method invocation is on.
	 */
	public static class HmiLinkHandler extends AbstractLinkHandler {
		private final boolean useMethodInvocation;
		private final MethodHandlerRegistry methodHandlerRegistry;

		public HmiLinkHandler(AbstractLinkHandler next, boolean inWebView, boolean useMethodInvocation, String takeoverId,
				MethodHandlerRegistry methodHandlerRegistry) {
			super(next);
			this.useMethodInvocation = useMethodInvocation;
			this.methodHandlerRegistry = methodHandlerRegistry;
		}

		@Override
		public boolean handle(String url, String host) throws GalnofenException {
			Uri uri = Uri.parse(url);
			if (useMethodInvocation && "galnofen".equals(uri.getScheme())) {
				MethodRouter.routePmi(uri, methodHandlerRegistry);
				return true;
			}
			return super.handle(url, host);
		}
	}

	/**
	 * Opens links in the external browser (or the application that shows them).
	 */
	public static class ExternalLinkHandler extends AbstractLinkHandler {
		private final Activity activity;
		private final boolean clearHistory;

		public ExternalLinkHandler(AbstractLinkHandler next, Activity activity, String takeoverId, boolean clearHistory,
				WeakReference<CallbackCenter> callbackCenterRef) {
			super(next);
			this.activity = activity;
			this.clearHistory = clearHistory;
		}

		@Override
		public boolean handle(String url, String host) throws GalnofenException {
			return handleLink(url, host);
		}

		public boolean handleLink(String url, String host) throws GalnofenException {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			if (clearHistory) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				throw new GalnofenException("no application opens " + url, e);
			}
			return true;
		}
	}
}
