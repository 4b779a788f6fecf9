/*
 * Log entry carrying an error report as XML. The report is built once in the constructor from a
 * message, a throwable, the app version and an environment, and is written out on demand. Its
 * Factory is the injected way to make one, supplying the version name and a fresh XML serializer
 * per entry.
 */
package com.squareup.log;

import android.util.Xml;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.squareup.VersionName;
import com.squareup.hoptoad.HoptoadXml;

import java.io.IOException;
import java.io.OutputStream;

import org.xmlpull.v1.XmlSerializer;

public class HoptoadEntry implements Entry {
  private HoptoadXml hoptoadXml;

  public HoptoadEntry(XmlSerializer serializer, String message, Throwable error,
      String appVersion, String environment) {
    this.hoptoadXml = new HoptoadXml.Builder()
        .setMessage(message)
        .setError(error)
        .setSerializer(serializer)
        .setAppVersion(appVersion)
        .setEnvironment(environment)
        .setServerNameLogging(false)
        .setClientName("Example Android Client")
        .setApiKey("${HOPTOAD_API_KEY}")
        .build();
  }

  @Override public void writeTo(OutputStream destination) throws IOException {
    hoptoadXml.writeTo(destination);
  }

  @Override public String getCategory() {
    return "error";
  }

  @Override public String getContentType() {
    return "application/xml; charset=UTF-8";
  }

  @Override public boolean shouldLimit() {
    return true;
  }

  @Singleton public static class Factory {
    private final String appVersion;
    
    @Inject Factory(@VersionName String appVersion) {
      this.appVersion = appVersion;
    }

    public Entry create(String message, Throwable error) {
      // Each entry gets its own serializer, and the environment is always PRODUCTION for entries
      // made here.
      return new HoptoadEntry(Xml.newSerializer(), message, error,
          appVersion, "PRODUCTION");
    }
  }
}
