/*
 * Starts the docs service as a Spring Boot application, which scans this package and its
 * subpackages for components.
 */
package inc.yukawa.chain.modules.docs.service;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DocsServiceApplication {

    public static void main(String[] args) {
        SpringApplication.run(DocsServiceApplication.class, args);
    }
}
