// Stand-in for the platform: the configuration of users and groups; 003 takes the user service
// from it.
package com.torneno.ag;

import com.torneno.suiteapi.personalization.UserService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AgSpringConfig {
  @Bean
  public UserService userService() {
    return new UserService();
  }
}
