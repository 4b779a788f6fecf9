package com.squareup.download;

/** The {@link DownloadFactory} bound in CoreModule. */
public class DownloadFactoryImpl implements DownloadFactory {
}
