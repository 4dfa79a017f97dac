/*
 * Defines the string keys used for websocket notifications. Most notifications come as a pair: a
 * TYPE tag that labels the payload and a SUBJECT in dotted form. Several subjects share one value,
 * so for those a receiver can only tell the messages apart by their type. Interface fields are
 * implicitly public static final.
 */
package com.dratetro.fncservice.common.websocket;

public interface SocketNotificationConstants {
	
	public static final String AUTODOWNLOAD_TYPE = "autodownload";
	public static final String AUTOINSTALL_TYPE = "autoinstall";
	public static final String ENTITLEMENT_TYPE = "entitlements";
	/**
	 * Unlike the other subjects, the paired NOTYETDOWNLOADED_SUBJECT uses an "fnc." prefix rather
	 * than "avid.".
	 */
	public static final String NOTYETDOWNLOADED_TYPE = "NotYetDownloaded";
	public static final String TOKEN_TYPE = "token";
	public static final String STORED_DATA_TYPE = "stored_data";
	/**
	 * One type serves two subjects, DATABASE_UPDATE_STARTED_SUBJECT and
	 * DATABASE_UPDATE_DONE_SUBJECT, so the subject alone marks whether an update began or ended.
	 */
	public static final String DATABASE_UPDATED_TYPE = "database.update";
	public static final String PRODUCT_DETAIL_TYPE = "productDetails";
	public static final String KNOWN_PRODUCTLIST_TYPE = "known_productlist_info";
	public static final String SSO_CLIENT_CONNECTION_TYPE = "sso_client_connection";
	public static final String UPSTREAM_LINKS_TYPE = "uri";
	public static final String SILENT_INSTALL_TYPE = "silent_install";
	
	public static final String AUTODOWNLOAD_AVAILABLE_SUBJECT = "avid.autodownload_available";
	public static final String AUTOINSTALL_AVAILABLE_SUBJECT = "avid.autoinstall_available";
	public static final String ENTITLEMENT_SUBJECT = "avid.entitlement.update";
	public static final String NOTYETDOWNLOADED_SUBJECT = "fnc.product.NotYetDownloaded";
	public static final String TOKEN_SUBJECT = "avid.token.update";
	public static final String STORED_DATA_SUBJECT = "avid.stored_data";
	public static final String DATABASE_UPDATE_STARTED_SUBJECT = "avid.database.update.started";
	public static final String DATABASE_UPDATE_DONE_SUBJECT = "avid.database.update.done";
	public static final String PRODUCT_DETAIL_SUBJECT = "avid.productDetails.update";
	public static final String KNOWN_PRODUCTLIST_SUBJECT = "avid.knownProductListDetails.info";
	public static final String SSO_CONNECTION_PROBLEM_SUBJECT = "avid.ssoClientConnection.errors";
	public static final String UPSTREAM_LINKS_SUBJECT = "avid.uri.update";
	public static final String SILENT_INSTALL_SUBJECT = "avid.productDetails.silentInstall";
	/**
	 * Type and subject for the message that marks the end of the initial data send.
	 */
	public static final String SENDINITDATA_FINISHED_TYPE = "sendInitData";
	public static final String SENDINITDATA_FINISHED_SUBJECT = "avid.sendInitData.finished";
	public static final String EXTENDED_ERROR_SUBJECT = "avid.appmanager.error";
	public static final String EXTENDED_ERROR_TYPE = "appmanager_error";
	public static final String ENTITLEMENT_SERVICE_STATE_SUBJECT = "avid.appmanager.entitlementServiceState";
	public static final String ENTITLEMENT_SERVICE_STATE_TYPE = "appmanager_entitlementServiceState";
	
	/**
	 * Same string as NOTIFICATION_SUBJECT below, so chat messages, chat projects and
	 * unread-message counts all arrive on one subject and must be split by the three types.
	 */
	public static final String CHAT_NOTIFICATION_SUBJECT = "avid.appmanager.chatNotification";
	public static final String CHAT_MESSAGE_TYPE = "appmanager_chatMessage";
	public static final String CHAT_PROJECT_TYPE = "appmanager_chatProject";
	public static final String NOTIFICATION_TYPE = "appmanager_unreadMessages";
	public static final String NOTIFICATION_SUBJECT = "avid.appmanager.chatNotification";
	
	public static final String USERINFO_TYPE = "appmanager_userInfo";
	/**
	 * Same string as USER_AVATAR_SUBJECT, so user info and avatar messages share a subject and
	 * differ only by type.
	 */
	public static final String USERINFO_SUBJECT = "avid.appmanager.userInfo";
	public static final String CLOUDINFO_TYPE = "appmanager_cloudInfo";
	public static final String CLOUDINTO_SUBJECT = "avid.appmanager.cloudInfo";
	public static final String USER_AVATAR_TYPE = "appmanager_userAvatar";
	public static final String USER_AVATAR_SUBJECT = "avid.appmanager.userInfo";

}
