/*
 * Starts the Spring Boot service with scheduling switched on, so @Scheduled methods in the scanned
 * packages run on Spring's task scheduler.
 */
package bg.market;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/** The partner service: scans bg.market.partner and bg.market.replication. */
@SpringBootApplication
@EnableScheduling
public class PartnerApplication {

    public static void main(String[] args) {
        SpringApplication.run(PartnerApplication.class, args);
    }
}
