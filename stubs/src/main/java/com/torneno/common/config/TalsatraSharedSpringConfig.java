// Stand-in for the platform: shared services (service context, encryption, feature toggles).
package com.torneno.common.config;

import com.torneno.encryption.InternalEncryptionService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class TalsatraSharedSpringConfig {
  @Bean
  public ServiceContextProvider serviceContextProvider() {
    return new ServiceContextProvider();
  }

  @Bean
  public InternalEncryptionService internalEncryptionService() {
    return new InternalEncryptionService();
  }

  @Bean
  @Primary
  public EncryptionService encryptionService() {
    return new EncryptionService();
  }

  @Bean
  public EncryptionService usernameAndFallbackEncryptionService() {
    return new EncryptionService();
  }

  @Bean
  public FeatureToggleClient featureToggleClient() {
    return new FeatureToggleClient();
  }
}
