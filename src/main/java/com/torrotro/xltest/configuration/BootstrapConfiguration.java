/*
 * Entry configuration that only scans this configuration package, picking up the @Configuration
 * classes in it.
 */
package com.torrotro.xltest.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan("com.torrotro.xltest.configuration")
public class BootstrapConfiguration {

}
