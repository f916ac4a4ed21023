/*
 * Holds the company lookup settings, which Spring Boot binds from the company-lookup.* keys
 * through the setters; each field initializer is the default for a key left unset. The nested
 * Relay group binds from company-lookup.relay.*.
 */
package bg.market.partner.lookup;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the company lookup, read from {@code company-lookup.*}.
 */
@ConfigurationProperties(prefix = "company-lookup")
public class CompanyLookupProperties {

    private boolean enabled = true;

    /** EC VIES REST endpoint. */
    private String viesUrl = "https://ec.europa.eu/taxation_customs/vies/rest-api";

    /**
     * Defaults to 30; nothing here checks the range, so a zero or negative value reaches callers
     * unchanged.
     */
    private int cacheDays = 30;

    /**
     * Defaults to 15 and, like cacheDays, is passed on unvalidated.
     */
    private int timeoutSeconds = 15;

    /**
     * Starts as a ready instance, so getRelay returns non-null unless setRelay(null) is called.
     */
    private Relay relay = new Relay();

    public static class Relay {
        /**
         * Each relay setting defaults to an empty string rather than null, so an unset key reads
         * as "".
         */
        private String url = "";
        private String licenseKey = "";
        private String installationId = "";
        private String settingsFile = "";

        public String getUrl() { return url; }
        public void setUrl(String url) { this.url = url; }
        public String getLicenseKey() { return licenseKey; }
        public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
        public String getInstallationId() { return installationId; }
        public void setInstallationId(String installationId) { this.installationId = installationId; }
        public String getSettingsFile() { return settingsFile; }
        public void setSettingsFile(String settingsFile) { this.settingsFile = settingsFile; }
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public String getViesUrl() { return viesUrl; }
    public void setViesUrl(String viesUrl) { this.viesUrl = viesUrl; }
    public int getCacheDays() { return cacheDays; }
    public void setCacheDays(int cacheDays) { this.cacheDays = cacheDays; }
    public int getTimeoutSeconds() { return timeoutSeconds; }
    public void setTimeoutSeconds(int timeoutSeconds) { this.timeoutSeconds = timeoutSeconds; }
    public Relay getRelay() { return relay; }
    public void setRelay(Relay relay) { this.relay = relay; }
}
