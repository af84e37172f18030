package com.mivorio.dev640835.app671516;

/**
 * What loads a screen's cache records; AudioCacheLoader does it as a service.
 */
public interface CacheLoader {
}
