/*
 * Subscribes an account to cloud notifications. It finds the token's account through the cached
 * AccountDao, reads the notifications address from the stored upstream links, and opens the
 * notifications web socket through WebSocketHandlerNotification. The event path runs the same
 * subscribe and logs a failure instead of throwing it.
 */
package com.dratetro.upstream.service.event.handler;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.upstream.service.event.SubscribeUpdatesEvent;
import com.dratetro.upstream.service.websocket.WebSocketHandlerNotification;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * Subscribes the token's account to the cloud notifications by opening the notifications web
 * socket, on demand or on a SubscribeUpdatesEvent carrying the token.
 */
@Component
public class SubscribeUpdatesHandler implements ApplicationListener<SubscribeUpdatesEvent>{

	public static final Logger logger = LoggerFactory.getLogger(SubscribeUpdatesHandler.class);

	@Autowired
	private UpstreamLinksDao upstreamLinksDao;

	@Autowired
	private WebSocketHandlerNotification webSocketHandlerNotification;

	@Resource(name="accountDaoCached")
	private AccountDao accountDao;

	@Override
	public void onApplicationEvent(SubscribeUpdatesEvent event) {
		try {
			// The event data must be a Token. Any other type throws ClassCastException, which is
			// caught and logged below.
			subscribe((Token) event.getData());
		} catch (Exception e) {
			logger.error("Could not subscribe to updates", e);
		}
	}

	/**
	 * Returns the uuid of the notifications connection.
	 */
	public String subscribe(Token token) throws Exception {
		Account account = accountDao.findById(token.getAccountId());

		// If this lookup returns null, the next line throws. subscribe passes that on, and the
		// event path logs it.
		UpstreamLinksEntity upstreamLinksEntity = upstreamLinksDao.findByServiceName("avid:notifications");

		// The address template's {?consumer} placeholder becomes a literal "?consumer=" with an
		// empty value.
		String url = upstreamLinksEntity.getAddress().replace("{?consumer}", "?consumer=");

		webSocketHandlerNotification.openWebSocket(url, token, account, null);
		// The uuid is read from the handler's state after openWebSocket returns.
		return webSocketHandlerNotification.getUuid().toString();
	}
}
