package com.squareup.download;

/**
 * Makes file downloads. Bound to {@link DownloadFactoryImpl} in CoreModule; nothing in the app asks
 * it for a download yet, so it declares no methods.
 */
public interface DownloadFactory {
}
