/*
 * Wraps the callback registered on a response future. When the call completes or fails, the
 * wrapper closes the segment and token that FutureAdapter stored in cachedObject, then hands over
 * to the caller's callback.
 */
package com.alibaba.dubbo.remoting.exchange;

import com.zenbevex.agent.plugin.dubbo20.CachedObject;
import com.tingyun.api.agent.inspect.Inspect;
import com.tingyun.api.agent.inspect.Inspecter;
import com.tingyun.api.agent.inspect.MatchType;
import com.tingyun.api.agent.inspect.NewField;

@Inspect(type = MatchType.Interface)
public class ResponseFuture {

	/**
	 * This field is added to each matched future. It stays null unless FutureAdapter filled it, so
	 * both callback paths check for that.
	 */
	@NewField
	public CachedObject cachedObject;

	public void setCallback(ResponseCallback callback) {

		final ResponseCallback originalCallback = callback;

		// Replace the callback so the async segment ends and the token expires when the response arrives
		callback = new ResponseCallback() {

			@Override
			public void done(Object response) {
				if (cachedObject != null) {
					if (cachedObject.segment != null) {
						cachedObject.segment.end();
					}
					if (cachedObject.token != null) {
						cachedObject.token.expire();
					}
				}
				// The caller's callback runs after the segment has ended, so its own work falls
				// outside that segment.
				originalCallback.done(response);
			}

			@Override
			public void caught(Throwable exception) {
				if (cachedObject != null) {
					if (cachedObject.segment != null) {
						cachedObject.segment.end();
					}
					if (cachedObject.token != null) {
						cachedObject.token.expire();
					}
				}
				originalCallback.caught(exception);
			}

		};

		Inspecter.callOriginal();

	}

}
