/*
 * Guice module that supplies a HoptoadNotifier. When built with Properties it binds a
 * HoptoadConfig read from them; the provider method builds a HoptoadNotifierImpl from the
 * application name, environment and config, or returns null when no API key is set.
 */
package com.squareup.hoptoad;

import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.squareup.config.ConfigKeys;
import com.squareup.config.ConfigValue;

import java.util.Properties;

import javax.annotation.Nullable;

public class HoptoadNotifierModule extends AbstractModule {
  private static final String APPLICATION_CONFIG_KEY = "application";
  private static final String ENVIRONMENT_CONFIG_KEY = "environment";
  private static final String HOPTOAD_CONFIG_KEY = "hoptoad";

  private final Properties properties;

  public HoptoadNotifierModule() {
    this(null);
  }

  public HoptoadNotifierModule(@Nullable Properties properties) {
    this.properties = properties;
  }

  @Override protected void configure() {
    // With the no-argument constructor, properties is null and no HoptoadConfig binding is made
    // here.
    if (properties != null) {
      bind(HoptoadConfig.class).annotatedWith(ConfigKeys.forPath(HOPTOAD_CONFIG_KEY))
                               .toInstance(new HoptoadConfig(properties));
    }
  }

  @Provides @Nullable HoptoadNotifier hoptoadNotifier(@ConfigValue(APPLICATION_CONFIG_KEY)
  String application, @ConfigValue(ENVIRONMENT_CONFIG_KEY) String environment,
      @ConfigValue(HOPTOAD_CONFIG_KEY) HoptoadConfig config) {
    // @Nullable allows the null result, which HoptoadAppender treats as disabled; a set key with
    // an empty url fails validate() inside the HoptoadNotifierImpl constructor.
    return !config.enabled() ? null : new HoptoadNotifierImpl(application, environment, config);
  }
}
