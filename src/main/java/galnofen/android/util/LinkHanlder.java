package galnofen.android.util;

import android.app.Activity;

import java.lang.ref.WeakReference;

import galnofen.android.GalnofenException;
import galnofen.android.core.callback.CallbackCenter;
import galnofen.android.core.method.MethodHandlerRegistry;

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
		 * @return true when the link was handled
		 */
		public boolean handle(String url, String host) throws GalnofenException {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class WebLinkHandler extends AbstractLinkHandler {

		public WebLinkHandler(AbstractLinkHandler next) {
			super(next);
		}
	}

	public static class HmiLinkHandler extends AbstractLinkHandler {

		public HmiLinkHandler(AbstractLinkHandler next, boolean handleWebLinks, boolean useMethodInvocation, String takeoverId,
				MethodHandlerRegistry methodHandlerRegistry) {
			super(next);
		}
	}

	public static class ExternalLinkHandler extends AbstractLinkHandler {

		public ExternalLinkHandler(AbstractLinkHandler next, Activity activity, String takeoverId, boolean clearHistory,
				WeakReference<CallbackCenter> callbackCenterRef) {
			super(next);
		}

		public boolean handleLink(String url, String host) throws GalnofenException {
			throw new UnsupportedOperationException("not written yet");
		}
	}
}
