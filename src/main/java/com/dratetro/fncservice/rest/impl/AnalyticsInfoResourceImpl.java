/*
 * Receives analytics and usage data for a product and profile, hands it to AnalyticsInfoService,
 * and answers with data read back from that service. The InfoContainer-returning puts write first
 * and then call getInfo, so the caller sees what the service holds rather than an echo of its own
 * request. The service's methods take the profile or group name before the product id, which is
 * the reverse of this class's parameter order.
 */
package com.dratetro.fncservice.rest.impl;

import com.dratetro.fncservice.common.dto.InfoArraysContainer;
import com.dratetro.fncservice.common.dto.InfoContainer;
import com.dratetro.fncservice.common.dto.SimpleAnalyticsInfoEntity;
import com.dratetro.fncservice.rest.AnalyticsInfoResource;
import com.dratetro.fncservice.service.AnalyticsInfoService;
import com.dratetro.fncservice.utils.ExtendedEscapeUtils;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AnalyticsInfoResourceImpl implements AnalyticsInfoResource {
  Logger logger = LoggerFactory.getLogger(AnalyticsInfoResourceImpl.class);

  @Autowired
  AnalyticsInfoService  analyticsInfoService;

  @Override

  public Response putJsonValue(String productId,
                               String profileName,
                               SimpleAnalyticsInfoEntity simpleAnalyticsInfoEntity) {
    // The symbol check runs on the incoming payload before anything is printed, changed or stored.
    ExtendedEscapeUtils.checkForUnacceptableSymbols(simpleAnalyticsInfoEntity);
    System.out.println("productId = [" + productId + "], profileName = [" + profileName
        + "], simpleAnalyticsInfoEntity = [" + simpleAnalyticsInfoEntity + "]");
    // The path values overwrite any product code and group name the body carried, so the stored
    // entity is keyed by the URL.
    simpleAnalyticsInfoEntity.setProductCode(productId.toString());
    simpleAnalyticsInfoEntity.setProductGroupName(profileName);
    analyticsInfoService.putAnalyticsInfo(simpleAnalyticsInfoEntity);
    // Answers 202 Accepted with the same entity object, which now carries the path values.
    return Response.status(Response.Status.ACCEPTED).entity(simpleAnalyticsInfoEntity).build();
  }

  @Override
  public InfoContainer putInfo(String productId, String profileName, InfoContainer infoContainer) {
    ExtendedEscapeUtils.checkForUnacceptableSymbols(infoContainer);
    logger.info("productId = [" + productId + "], profileName = [" + profileName
        + "], infoContainer = [" + infoContainer + "]");
    // Profile name goes before product id here, and the analytics and usage parts of the container
    // go to the service in one call.
    analyticsInfoService.putInfo(profileName, productId, infoContainer.getAnalyticsInfo(),
        infoContainer.getUsageInfo());
    // Reading back after the write makes the response show the stored state for this profile and
    // product, not the request body.
    InfoContainer infoContainerFromDb = analyticsInfoService.getInfo(profileName, productId);
    return infoContainerFromDb;
  }

  @Override
  public InfoContainer putArraysInfo(String productId, String profileName,
                                                InfoArraysContainer infoArraysContainer) {
    logger.info("productId = [" + productId + "], profileName = [" + profileName
        + "], infoArraysContainer = [" + infoArraysContainer + "]");
    analyticsInfoService.putInfoArrays(profileName, productId, infoArraysContainer);
    // Same write-then-read pattern as putInfo, with the arrays container passed to the service
    // whole.
    InfoContainer infoContainerFromDb = analyticsInfoService.getInfo(profileName, productId);
    return infoContainerFromDb;
  }

  @Override
  public InfoContainer getInfo(String productId, String productGroupName) {
    // The group name goes first to match the service's argument order.
    InfoContainer infoContainer = analyticsInfoService.getInfo(productGroupName, productId);
    return infoContainer;
  }
}
