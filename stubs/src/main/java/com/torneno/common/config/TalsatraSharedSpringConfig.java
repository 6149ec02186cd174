// Stand-in for the platform: shared services (service context, encryption, feature toggles).
package com.torneno.common.config;

import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({EncryptionSpringConfig.class, EngFeatureTogglesSpringConfig.class})
public class TalsatraSharedSpringConfig {
  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProvider();
  }

  /** The service that decrypts values saved with a user's key, falling back to the shared key. */
  @Bean
  public EncryptionService usernameAndFallbackEncryptionService() {
    return new EncryptionService();
  }
}
