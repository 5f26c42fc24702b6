package com.mivorio.dev627071.app635327;

/**
 * A download that a screen holds back until the cache service is bound.
 */
final class CacheRequest {
}
