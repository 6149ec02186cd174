// Stand-in for the platform: the Spring configuration of the encryption services (both encrypt
// with the host's settings' key).
package com.torneno.common.config;

import com.torneno.encryption.InternalEncryptionService;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class EncryptionSpringConfig {

  @Bean
  public InternalEncryptionService internalEncryptionService() {
    return new InternalEncryptionService();
  }

  @Bean
  public EncryptionService encryptionService() {
    return new EncryptionService();
  }
}
