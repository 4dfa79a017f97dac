/*
 * Serves operational endpoints: database readiness and update control, shutdown and restart,
 * connection status and history, manual uploads of analytics and usage data, manifest attributes
 * and the data-collection setting. Each method reads from or triggers one injected collaborator
 * and returns the outcome, mostly a boolean, either as text or wrapped in a SimpleResponseEntity.
 * Methods that build a Response always answer 202 Accepted whatever the outcome, so callers must
 * read the body to learn whether the action succeeded. All state lives in the collaborators; this
 * class holds only references to them.
 */
package com.dratetro.fncservice.rest.impl;

import com.dratetro.fncservice.common.FNCServiceConnectionEvent;
import com.dratetro.fncservice.common.FNCServiceConnectionEvent.ConnectionResult;
import com.dratetro.fncservice.common.dto.ManifestInfo;
import com.dratetro.fncservice.common.dto.SimpleResponseEntity;
import com.dratetro.fncservice.common.service.AnalyticInfoService;
import com.dratetro.fncservice.common.service.ApplicationResources;
import com.dratetro.fncservice.common.service.ScheduleBean;
import com.dratetro.fncservice.dao.FncSettingsDao;
import com.dratetro.fncservice.rest.FncServiceUtilsResource;
import com.dratetro.fncservice.service.ApplicationInformationCash;
import com.dratetro.fncservice.service.ManifestService;
import com.dratetro.jettyservice.JettyStarter;

import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FncServiceUtilsResourceImpl implements FncServiceUtilsResource {

  public static final Logger logger = LoggerFactory.getLogger(FncServiceUtilsResourceImpl.class);

  @Autowired
  private ManifestService manifestService;

  @Autowired
  ApplicationInformationCash informationCash;

  @Autowired
  ScheduleBean scheduleBean;

  @Autowired
  FncSettingsDao fncSettingsDao;

  @Autowired
  AnalyticInfoService analyticInfoService;

  @Autowired
  ApplicationResources applicationResources;

  /**
   * These setters let a collaborator be supplied directly instead of through field injection.
   */
  public void setAnalyticInfoService(AnalyticInfoService analyticInfoService) {
    this.analyticInfoService = analyticInfoService;
  }

  @Override
  public Response initialDatabaseIsPopulated() {
    Boolean result = false;
    // The body is "true" only when ScheduleBean reports the database ready, otherwise "false".
    if (scheduleBean.isDbReady()) {
      result = true;
    }

    return Response.status(Status.ACCEPTED)
        .entity(new SimpleResponseEntity(result.toString()))
        .build();
  }

  @Override
  public String shutDown() {

    // Shutdown runs on its own thread so this request can still return "true" before the server
    // and the JVM go down.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Scheduled work stops first, then the Jetty server, then a one-second pause before
        // System.exit ends the process.
        scheduleBean.stopService();
        JettyStarter.stopServer();
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        // Exit status 0 ends the JVM even if other non-daemon threads are still running.
        System.exit(0);
      }
    });
    t.start();
    return Boolean.TRUE.toString();
  }

  @Override
  public String lastConnectionStatus() {
    // With no recorded event the status defaults to "true"; otherwise it is "true" only when the
    // last event's result is SUCCESSFUL.
    String result = Boolean.TRUE.toString();

    FNCServiceConnectionEvent lastEvent = informationCash.getLastEvent();
    if (lastEvent != null) {
      result = Boolean
          .toString(lastEvent.getConnectionResult().equals(ConnectionResult.SUCCESSFUL));
    }

    return result;
  }

  @Override
  public Response connectionsHistory() {
    // For example, two events give the header "Connection events" followed by each event's
    // toString on its own line, while an empty list leaves the single text "no connection events".
    StringBuilder result = new StringBuilder("no connection events");

    List<FNCServiceConnectionEvent> events = informationCash.getEvents();
    if (!events.isEmpty()) {
      result = new StringBuilder("Connection events");
      for (FNCServiceConnectionEvent event : events) {
        result.append('\n');
        result.append(event.toString());
      }
    }
    return Response.status(Status.ACCEPTED).entity(new SimpleResponseEntity(result)).build();
  }

  @Override
  public String echo() {
    return "Fnc service works.";
  }

  public void setFncSettingsDao(FncSettingsDao fncSettingsDao) {
    this.fncSettingsDao = fncSettingsDao;
  }

  public void setScheduleBean(ScheduleBean scheduleBean) {
    this.scheduleBean = scheduleBean;
  }

  @Override
  public Response isDatabaseUpdating() {
    boolean result = scheduleBean.isDatabaseUpdating();
    return Response.status(Status.ACCEPTED).entity(new SimpleResponseEntity(result)).build();
  }

  @Override
  public Response forceUpdateDb() {
    // Triggers the database update through ScheduleBean and puts its boolean result in the body.
    boolean result = scheduleBean.updateDb();
    return Response.status(Status.ACCEPTED).entity(new SimpleResponseEntity(result)).build();
  }

  @Override
  public Response uploadAnalyticInfo() {
    boolean result = false;
    // Any exception from the upload is logged with its message only and reported as false, so the
    // endpoint still answers 202.
    try {
      result = analyticInfoService.uploadAnalyticInfoToServer();
    } catch (Exception e) {
      logger.error("uploadAnalyticInfoToServer: " + e.getMessage());
    }
    return Response.status(Status.ACCEPTED).entity(new SimpleResponseEntity(result)).build();
  }
  
  @Override
  public Response uploadLogTransaction() {
    // Unlike uploadAnalyticInfo, this method does not catch exceptions from the upload, so they
    // leave the method.
    boolean result = analyticInfoService.uploadUsageInfoToServer();
    return Response.status(Status.ACCEPTED).entity(new SimpleResponseEntity(result)).build();
  }

  @Override
  public Response restartService() {
    // The restart result goes into the body; the status code stays 202 either way.
    boolean result = scheduleBean.restartService();
    return Response.status(Status.ACCEPTED).entity(new SimpleResponseEntity(result)).build();
  }

  @Override
  public Response getManifestInfoAttributes() {
    ManifestInfo info = manifestService.getManifestInfo();
    return Response.status(Status.ACCEPTED).entity(info).build();
  }

  @Override
  public Response getManifestInfoAttributes(String attributeName, String attributeValue) {
    // Adds the attribute, then returns the whole manifest so the caller sees the effect of the
    // change.
    manifestService.addAttributeToManifest(attributeName, attributeValue);
    return Response.status(Status.ACCEPTED).entity(manifestService.getManifestInfo()).build();
  }

  @Override
  public Response getManifestInfoAttributes(String attributesGroup, String attributeName,
      String attributeValue) {
    // Works like the two-argument form, but places the attribute under the named group.
    manifestService.addAttributeToManifest(attributesGroup, attributeName, attributeValue);
    return Response.status(Status.ACCEPTED).entity(manifestService.getManifestInfo()).build();
  }

  public void setInformationCash(ApplicationInformationCash informationCash) {
    this.informationCash = informationCash;
  }

  public void setApplicationResources(ApplicationResources applicationResources) {
    this.applicationResources = applicationResources;
  }

  @Override
  public String allowCollectSystemAndUsageData() {
    // Returns the setting as its text form, "true" or "false".
    Boolean result =  applicationResources.isAllowCollectSystemAndUsageData();
    return result.toString();
  }
}
