/*
 * Wires up the company lookups. One shared HttpClient (10-second connect timeout, normal
 * redirects) and the ObjectMapper go to all three lookups, each with a per-request timeout taken
 * from getTimeoutSeconds. A LookupSettings built from the relay section feeds the register relay
 * and the directory. The @Order values 1, 2 and 3 rank the register relay, VIES and the directory
 * when Spring injects the lookups as an ordered collection.
 */
package bg.market.partner.lookup;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpClient;
import java.time.Duration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

@Configuration
@EnableConfigurationProperties(CompanyLookupProperties.class)
public class LookupConfig {

    @Bean
    public HttpClient lookupHttpClient() {
        return HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    @Bean
    public LookupSettings lookupSettings(CompanyLookupProperties properties) {
        // The settings file path comes from the relay section. LookupSettings lets values in that
        // file override the relay defaults.
        return new LookupSettings(properties.getRelay(), properties.getRelay().getSettingsFile());
    }

    /** Търговски регистър (чрез сървъра на доставчика). */
    @Bean
    @Order(1)
    public RelayCompanyLookup relayCompanyLookup(CompanyLookupProperties properties,
                                                 LookupSettings lookupSettings,
                                                 HttpClient lookupHttpClient, ObjectMapper json) {
        // Shares the single LookupSettings bean, so the server URL and license key are read on
        // each lookup and pick up edits to the settings file.
        return new RelayCompanyLookup(lookupSettings, lookupHttpClient, json,
                Duration.ofSeconds(properties.getTimeoutSeconds()));
    }

    /** ДДС регистър (VIES). */
    @Bean
    @Order(2)
    public ViesCompanyLookup viesCompanyLookup(CompanyLookupProperties properties,
                                               HttpClient lookupHttpClient, ObjectMapper json) {
        // The VIES URL comes straight from the properties; a null or blank value makes the
        // constructor use DEFAULT_URL.
        return new ViesCompanyLookup(properties.getViesUrl(), lookupHttpClient, json,
                Duration.ofSeconds(properties.getTimeoutSeconds()));
    }

    /** Общият каталог - последен; включен, освен ако company-lookup.directory не е true. */
    @Bean
    @Order(3)
    @ConditionalOnProperty(prefix = "company-lookup", name = "directory", havingValue = "true", matchIfMissing = true)
    public DirectoryCompanyLookup directoryCompanyLookup(CompanyLookupProperties properties,
                                                         LookupSettings lookupSettings,
                                                         HttpClient lookupHttpClient, ObjectMapper json) {
        // This bean exists only when company-lookup.directory is absent or equal to true; any
        // other value leaves the directory lookup out.
        return new DirectoryCompanyLookup(lookupSettings, lookupHttpClient, json,
                Duration.ofSeconds(properties.getTimeoutSeconds()));
    }
}
