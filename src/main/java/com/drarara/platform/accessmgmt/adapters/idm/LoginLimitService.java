package com.drarara.platform.accessmgmt.adapters.idm;

import com.drarara.platform.accessmgmt.util.AccessMgmtConfigSupport;
import com.drarara.platform.config.ConfigurationSource;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

/**
 * Counts failed logins per IP address. An address is blocked once its count reaches the configured
 * maximum, while limiting is enabled; a count is forgotten some minutes after its last failure.
 */
public class LoginLimitService {

	private static final long FORGET_AFTER_MINUTES = 15;

	private final ConfigurationSource configSource;
	private final Cache<String, Integer> failures = CacheBuilder.newBuilder()
			.expireAfterWrite(FORGET_AFTER_MINUTES, TimeUnit.MINUTES)
			.build();

	public LoginLimitService(ConfigurationSource configSource) {
		this.configSource = Preconditions.checkNotNull(configSource);
	}

	public boolean isBlocked(String ipAddress) {
		if (!AccessMgmtConfigSupport.getLoginLimitEnabled(configSource)) {
			return false;
		}
		final Integer count = failures.getIfPresent(ipAddress);
		return count != null && count >= AccessMgmtConfigSupport.getLoginMaxAttempts(configSource);
	}

	public void loginFailed(String ipAddress) {
		failures.asMap().merge(ipAddress, 1, Integer::sum);
	}
}
