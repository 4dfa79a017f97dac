/*
 * Holds a tree of access data. Access has optional Everywhere, Avid and Marketplace parts;
 * Everywhere holds an endpoints string and Tokens; Tokens holds an access token string and an
 * IamToken of plain string fields. All nested classes are inner, not static, so each instance is
 * tied to an enclosing object. The create methods build a child through that enclosing instance,
 * store it in the field and return it for filling in. Getters and setters pass references through
 * without copying.
 */
package com.dratetro.fncservice.common.websocket;

import java.util.HashMap;
import java.util.Map;

public class Access {
	private Everywhere everywhere;
	private Avid avid;
	private Marketplace marketplace;
	
	public Everywhere getEverywhere() {
		return everywhere;
	}
	public void setEverywhere(Everywhere everywhere) {
		this.everywhere = everywhere;
	}
	public Avid getAvid() {
		return avid;
	}
	public void setAvid(Avid avid) {
		this.avid = avid;
	}
	public Marketplace getMarketplace() {
		return marketplace;
	}
	public void setMarketplace(Marketplace marketplace) {
		this.marketplace = marketplace;
	}
	
	/**
	 * Each create method replaces any existing child, so a second call leaves this object pointing
	 * only at the new one.
	 */
	public Everywhere createEverywhere() {
		everywhere = new Everywhere();
		return everywhere;
	}
	
	public Avid createAvid() {
		avid = new Avid();
		return avid;
	}
	
	public Marketplace createMarketplace() {
		marketplace = new Marketplace();
		return marketplace;
	}
	
	/**
	 * Built through createEverywhere, or with access.new Everywhere(), because an inner class
	 * needs an enclosing Access instance.
	 */
	public class Everywhere {
		private String endpoints;
		private Tokens tokens;
		
		public String getEndpoints() {
			return endpoints;
		}
		public void setEndpoints(String endpoints) {
			this.endpoints = endpoints;
		}
		public Tokens getTokens() {
			return tokens;
		}
		public void setTokens(Tokens tokens) {
			this.tokens = tokens;
		}
		
		/**
		 * Same replace-and-return pattern one level down; the new Tokens is bound to this
		 * Everywhere.
		 */
		public Tokens createTokens() {
			tokens = new Tokens();
			return tokens;
		}
		
		public class Tokens {
			private String accessToken;
			private IamToken iamToken;

			public String getAccessToken() {
				return accessToken;
			}
			public void setAccessToken(String accessToken) {
				this.accessToken = accessToken;
			}
			public IamToken getIamToken() {
				return iamToken;
			}
			public void setIamToken(IamToken iamToken) {
				this.iamToken = iamToken;
			}
			
			public IamToken createIamToken() {
				iamToken = new IamToken();
				return iamToken;
			}
			
			/**
			 * Time values such as expiresAt and createdAt are kept as raw strings; nothing here
			 * parses or checks them.
			 */
			public class IamToken {
				private String identityId;
				private String identityMasterRegion;
				private String contextId;
				private String contextMasterRegion;
				private String expiresAt;
				private String createdAt;
				private String updatedAt;
				private String masterRegion;
				private String id;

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
				public String getExpiresAt() {
					return expiresAt;
				}
				public void setExpiresAt(String expiresAt) {
					this.expiresAt = expiresAt;
				}
				public String getCreatedAt() {
					return createdAt;
				}
				public void setCreatedAt(String createdAt) {
					this.createdAt = createdAt;
				}
				public String getUpdatedAt() {
					return updatedAt;
				}
				public void setUpdatedAt(String updatedAt) {
					this.updatedAt = updatedAt;
				}
				public String getMasterRegion() {
					return masterRegion;
				}
				public void setMasterRegion(String masterRegion) {
					this.masterRegion = masterRegion;
				}
				public String getId() {
					return id;
				}
				public void setId(String id) {
					this.id = id;
				}
			}
			
		}
		
	}
	
	/**
	 * Avid and Marketplace share one shape: a map from an outer key to an inner map of string
	 * pairs.
	 */
	public class Avid {
		private Map<String, Map<String, String>> cookies;

		public Map<String, Map<String, String>> getCookies() {
			return cookies;
		}

		public void setCookies(Map<String, Map<String, String>> cookies) {
			this.cookies = cookies;
		}
		
		/**
		 * Replaces any existing cookie map with a new empty HashMap and returns it, so callers
		 * fill it in place. The caller must create the inner maps.
		 */
		public Map<String, Map<String, String>> createCookies() {
			cookies = new HashMap<String, Map<String, String>>();
			return cookies;
		}
	}
	
	public class Marketplace {
		private Map<String, Map<String, String>> cookies;

		public Map<String, Map<String, String>> getCookies() {
			return cookies;
		}

		public void setCookies(Map<String, Map<String, String>> cookies) {
			this.cookies = cookies;
		}
		
		public Map<String, Map<String, String>> createCookies() {
			cookies = new HashMap<String, Map<String, String>>();
			return cookies;
		}
	}
}
