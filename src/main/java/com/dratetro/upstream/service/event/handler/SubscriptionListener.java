/*
 * Reacts to each published TokenUpdatedEvent by opening a notifications web socket for the updated
 * token. The event's data is read as a Token. Its account id loads the Account through the cached
 * account DAO. The stored link address for the notifications service is then turned into the
 * socket URL and passed on with the token and account.
 */
package com.dratetro.upstream.service.event.handler;

import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.dao.UpstreamLinksDao;
import com.dratetro.fncservice.dao.entitie.UpstreamLinksEntity;
import com.dratetro.upstream.service.event.TokenUpdatedEvent;
import com.dratetro.upstream.service.websocket.WebSocketHandlerNotification;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class SubscriptionListener implements ApplicationListener<TokenUpdatedEvent>{

	public static final Logger logger = LoggerFactory.getLogger(SubscriptionListener.class);
	
	@Autowired
	private UpstreamLinksDao upstreamLinksDao;
	
	@Autowired
	private WebSocketHandlerNotification webSocketHandlerNotification;
	
	/**
	 * Chosen by bean name rather than by type, so this field gets the bean registered as
	 * accountDaoCached.
	 */
	@Resource(name="accountDaoCached")
	private AccountDao accountDao;
	
	@Override
	public void onApplicationEvent(TokenUpdatedEvent event) {
		// Any failure, such as a missing link or account, is logged and swallowed, so it never
		// reaches the event publisher.
		try {
			// The event data must be a Token; any other type throws ClassCastException, which the
			// catch below logs.
			Token token = (Token) event.getData();
			Account account = accountDao.findById(token.getAccountId());
			
			UpstreamLinksEntity upstreamLinksEntity = upstreamLinksDao.findByServiceName("avid:notifications");
			
			// Turns the template suffix into a literal query start, e.g. an address ending
			// "notify{?consumer}" becomes one ending "notify?consumer="; an address without the
			// suffix is used unchanged.
			String url = upstreamLinksEntity.getAddress().replace("{?consumer}", "?consumer=");
			
			webSocketHandlerNotification.openWebSocket(url, token, account, null);
		} catch (Exception e) {
			logger.error("Failed to open notifications web socket for updated token", e);
		}
	}
}
