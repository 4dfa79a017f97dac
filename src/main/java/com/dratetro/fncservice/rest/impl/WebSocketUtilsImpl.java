/*
 * Subscribes the currently authenticated account to update notifications and reports the outcome
 * over REST. subscribe() reads the account through the cached account DAO and takes its token
 * named "avidAccessToken". It hands that token to the subscribe-updates handler and wraps the
 * handler's result in a 202 Accepted response.
 */
package com.dratetro.fncservice.rest.impl;

import com.dratetro.fncservice.common.dto.SimpleResponseEntity;
import com.dratetro.fncservice.common.dto.responses.Account;
import com.dratetro.fncservice.common.dto.responses.Token;
import com.dratetro.fncservice.dao.AccountDao;
import com.dratetro.fncservice.rest.WebSocketUtils;
import com.dratetro.upstream.service.event.handler.SubscribeUpdatesHandler;

import javax.annotation.Resource;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WebSocketUtilsImpl implements WebSocketUtils {

	public static final Logger logger = LoggerFactory.getLogger(WebSocketUtilsImpl.class);

	@Resource(name = "accountDaoCached")
	private AccountDao accountDao;

	@Autowired
	private SubscribeUpdatesHandler subscribeUpdatesHandler;

	@Override
	public Response addNotificationToProductAboutUpdate(String updateProductCode){
		return null;
	}

	@Override
	public Response removeNotificationToProductAboutUpdate(String updateProductCode){
		return null;
	}

	@Override
	public Response notifyAllProducts(String message){
		return null;
	}

	@Override
	public Response isConnectionToProductAvailable(String productCode){
		return null;
	}

	@Override
	public Response registry(@PathParam("productCode") String productCode) {
		return null;
	}

	@Override
	public Response subscribe() {
		// Stays null when no authenticated account is found or when any exception is thrown, and
		// the response below then wraps null.
		String result = null;
		try {
			Account account = accountDao.findAuthenticated();
			if (account != null) {
				Token token = account.getTokenByName("avidAccessToken");
				result = subscribeUpdatesHandler.subscribe(token);
			} else {
				logger.error("Account is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// The status is ACCEPTED whether or not the subscription succeeded, so callers must
		// inspect the entity's result to tell success from failure.
		return Response.status(Response.Status.ACCEPTED).entity(new SimpleResponseEntity(result)).build();
	}
}
