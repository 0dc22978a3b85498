// Stand-in for the platform that loads the plug-in.
package com.elvevik.api.cache;

import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.springframework.stereotype.Component;

/**
 * Named JCache caches whose entries expire a given time after they are put.
 */
@Component
public class CacheService {

	private final CacheManager manager = Caching.getCachingProvider().getCacheManager();

	public synchronized <K, V> Cache<K, V> getCacheOrCreate(String name, Class<K> keyType, Class<V> valueType, long expiryMillis) {
		var cache = manager.getCache(name, keyType, valueType);
		return cache != null ? cache : manager.createCache(name, new MutableConfiguration<K, V>()
				.setTypes(keyType, valueType)
				.setStoreByValue(false)
				.setExpiryPolicyFactory(CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.MILLISECONDS, expiryMillis))));
	}
}
