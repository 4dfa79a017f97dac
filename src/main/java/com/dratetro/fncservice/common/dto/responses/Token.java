/*
 * Holds one session token with its metadata and checks it against a remote endpoint. The public
 * isTokenValid() turns down a null, empty or "0" value straight away. Otherwise it sends a GET to
 * urlCurrentToken with the cookie Name=Value and stores the HTTP status for getStatusCode(). On a
 * 200 it parses the body as an IamToken and copies its times, identity, context and region fields
 * into this object. updateTokenByProlongTokenResponse() refreshes only the three timestamps from a
 * JSON reply. The column constants are the XML element names of the annotated getters, so changing
 * one renames that element.
 */
package com.dratetro.fncservice.common.dto.responses;

import com.dratetro.fncservice.common.exceptions.ExceptionLogger;
import com.dratetro.fncservice.common.json.JSONHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.UnknownHostException;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Token {
	public static final Logger logger = LoggerFactory.getLogger(Token.class);
	public static final String ID_COLUMN = "id";
	public static final String NAME_COLUMN = "name";
	public static final String VALUE_COLUMN = "value";
	public static final String REFRESH_COLUMN = "refresh";
	public static final String CREATED_TIME_COLUMN = "created_time";
	public static final String EXPIRED_TIME_COLUMN = "expired_time";
	public static final String ACCOUNT_ID_COLUMN = "account_id";

	/**
	 * Endpoint queried by isTokenValid(); set it through the constructor or the setter before
	 * validating.
	 */
	private String urlCurrentToken;

	private JSONHandler jsonHandler = new JSONHandler();

	private Long id;
	private String Name;
	private String Value;
	private String Refresh;
	private Date createdTime;
	private Date expiredTime;
	private Date updateTime;
	private Long accountId;
	private String identityId;
	private String identityMasterRegion;
	private String iamTokenId;
	private String contextId;
	private String contextMasterRegion;
	private String masterRegion;
	/**
	 * Last HTTP status from the remote check. It stays 0 until a response arrives and keeps its
	 * old value when the host cannot be resolved.
	 */
	private int code;

	public Token() {
	}
	
	/**
	 * The id and the identity, context and region fields stay null here; they are filled later by
	 * a successful remote check or by setters.
	 */
	public Token(String name, String value, String refresh, Date createdTime, Date expiredTime, Date updateTime, String urlCurrentToken, Long accountId) {
		Name = name;
		Value = value;
		Refresh = refresh;
		this.createdTime = createdTime;
		this.expiredTime = expiredTime;
		this.updateTime = updateTime;
		this.accountId = accountId;
		this.urlCurrentToken = urlCurrentToken;
	}

	public String getUrlCurrentToken() {
		return urlCurrentToken;
	}

	public void setUrlCurrentToken(String urlCurrentToken) {
		this.urlCurrentToken = urlCurrentToken;
	}

	@XmlElement(name = ID_COLUMN)
	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	@XmlElement(name = NAME_COLUMN)
	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}

	@XmlElement(name = VALUE_COLUMN)
	public String getValue() {
		return Value;
	}

	public void setValue(String value) {
		Value = value;
	}

	@XmlElement(name = REFRESH_COLUMN)
	public String getRefresh() {
		return Refresh;
	}

	public void setRefresh(String refresh) {
		Refresh = refresh;
	}

	@XmlElement(name = CREATED_TIME_COLUMN)
	public Date getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(Date createdTime) {
		this.createdTime = createdTime;
	}

	@XmlElement(name = EXPIRED_TIME_COLUMN)
	public Date getExpiredTime() {
		return expiredTime;
	}

	public void setExpiredTime(Date expiredTime) {
		this.expiredTime = expiredTime;
	}

	public Date getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	@XmlElement(name = ACCOUNT_ID_COLUMN)
	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getIdentityId() {
		return identityId;
	}

	public void setIdentityId(String identityId) {
		this.identityId = identityId;
	}

	public String getIdentityMasterRegion() {
		return identityMasterRegion;
	}

	public void setIdentityMasterRegion(String identityMasterRegion) {
		this.identityMasterRegion = identityMasterRegion;
	}

	public String getIamTokenId() {
		return iamTokenId;
	}

	public void setIamTokenId(String iamTokenId) {
		this.iamTokenId = iamTokenId;
	}

	public String getContextId() {
		return contextId;
	}

	public void setContextId(String contextId) {
		this.contextId = contextId;
	}

	public String getContextMasterRegion() {
		return contextMasterRegion;
	}

	public void setContextMasterRegion(String contextMasterRegion) {
		this.contextMasterRegion = contextMasterRegion;
	}

	public String getMasterRegion() {
		return masterRegion;
	}

	public void setMasterRegion(String masterRegion) {
		this.masterRegion = masterRegion;
	}

	/**
	 * Returns false for any non-200 status and true for a 200 or an unresolvable host. A parse
	 * failure on a 200 body propagates.
	 */
	private boolean isTokenValid(String address, String cookieName, String cookieValue) throws Exception {
		
		CloseableHttpClient client = HttpClientBuilder.create().build();
		try {
			HttpGet get = new HttpGet(address);
			// The token is sent as a cookie named after Name, e.g. Name "session" and Value "abc"
			// give "Cookie: session=abc".
			get.addHeader("Cookie", cookieName + "=" + cookieValue);
	
			HttpResponse response = client.execute(get);
			this.code = response.getStatusLine().getStatusCode();
			if (code != HttpStatus.SC_OK) {
				// Consuming the unread body frees the connection before the client is closed.
				EntityUtils.consume(response.getEntity());
				return false;
			} else {
				BufferedReader rd = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent()));
				try {
		
					StringBuffer result = new StringBuffer();
					String line = "";
					// readLine drops line breaks, so a multi-line body is joined into one string
					// before it is parsed.
					while ((line = rd.readLine()) != null) {
						result.append(line);
					}
					// The fields are overwritten only after the whole body parses, so a bad body
					// leaves the earlier values in place.
					IamToken iamToken = IamToken.createIamTokenByJson(result.toString());
	
					this.setCreatedTime(iamToken.getCreatedAt());
					this.setExpiredTime(iamToken.getExpiresAt());
					this.setUpdateTime(iamToken.getUpdatedAt());
					this.setIdentityId(iamToken.getIdentityId());
					this.setIdentityMasterRegion(iamToken.getIdentityMasterRegion());
					this.setIamTokenId(iamToken.getId());
					this.setContextId(iamToken.getContextId());
					this.setContextMasterRegion(iamToken.getContextMasterRegion());
					this.setMasterRegion(iamToken.getMasterRegion());
				}catch(Exception ex) { 
					throw ex;
				}
				finally {
					rd.close();
				}
			}
			
		} catch (UnknownHostException e) {
			// A host that cannot be resolved counts as a valid token; code is not updated on this
			// path.
			return true;
		} finally {
			// The client is closed on every path, including returns and thrown exceptions.
			client.close();
		}
		return true;
	}

	/**
	 * Any failure is logged here and rethrown as a plain Exception that holds only a message, so
	 * the original cause is found in the log.
	 */
	public void updateTokenByProlongTokenResponse(String jsonString) throws Exception  {
		Date updateAt, createdAt, expiredAt;
		try {
			JSONParser jsonParser = new JSONParser();
			JSONObject jsonObject = (JSONObject) jsonParser.parse(jsonString);

			// The three dates are read from the nested "entity" object, not from the top level.
			JSONObject entity = (JSONObject) jsonObject.get("entity");

			createdAt = jsonHandler.readDateField(entity, "createdAt");
			updateAt = jsonHandler.readDateField(entity, "updatedAt");
			expiredAt = jsonHandler.readDateField(entity, "expiresAt");
			// The assignments come after all three reads, so a failure during parsing leaves every
			// timestamp unchanged.
			this.createdTime = createdAt;
			this.updateTime = updateAt;
			this.expiredTime = expiredAt;
		} catch (Exception e) {
			ExceptionLogger.logError(logger, e);
			throw new Exception("Error parsing jsonString in updateTokenByProlongTokenResponse() method");
		} 
	}

	public int getStatusCode() {
		return code;
	}

	public boolean isTokenValid() throws Exception {
		// No request is made for these values, and the status code is left as it was.
		if ((this.Value == null) || this.Value.equals("") || this.Value.equals("0")) {
			return false;
		}
		return isTokenValid(this.urlCurrentToken, this.Name, this.Value);
	}

}
