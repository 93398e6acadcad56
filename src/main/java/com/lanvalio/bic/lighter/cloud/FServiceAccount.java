/*
 * Holds service-account fields named after snake_case JSON keys. They have no setters, so they are
 * set only by reflection such as Gson. The audience is a fixed static constant.
 */
package com.lanvalio.bic.lighter.cloud;

import com.google.common.base.MoreObjects;

import javax.annotation.Nonnull;

public class FServiceAccount {

	private static final transient String audience = "https://identitytoolkit.googleapis.com/google.identity.identitytoolkit.v1.IdentityToolkit";

	private String private_key = null;
	private String client_email = null;
	private String project_id = null;

	String getPrivateKey() {
		return private_key;
	}

	String getAccountEmail() {
		return client_email;
	}

	@Override
	@Nonnull
	public String toString() {
		return MoreObjects.toStringHelper(this)
		                  .add("project", project_id)
		                  .add("account", client_email)
		                  .toString();
	}

	String getAudience() {
		return audience;
	}
}
