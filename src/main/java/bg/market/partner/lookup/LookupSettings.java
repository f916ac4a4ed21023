package bg.market.partner.lookup;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Properties;

/**
 * Настройката на връзката със сървъра на доставчика. Стойностите от файла с
 * настройки (презарежда се при промяна) имат предимство пред конфигурацията.
 */
public class LookupSettings {

    private final CompanyLookupProperties.Relay fallback;
    private final Path file;
    /**
     * Both fields are volatile, so a reload on one thread is seen by the others. Values is
     * replaced whole, never modified in place.
     */
    private volatile FileTime loadedAt;
    private volatile Properties values = new Properties();

    public LookupSettings(CompanyLookupProperties.Relay fallback, String settingsFile) {
        this.fallback = fallback;
        // A null or blank path means no file, and only the configuration values are used.
        file = settingsFile != null && !settingsFile.isBlank() ? Path.of(settingsFile.trim()) : null;
    }

    public String url() {
        return pick("server", fallback.getUrl()).replaceAll("/+$", "");
    }

    public String licenseKey() {
        return pick("licenseKey", fallback.getLicenseKey());
    }

    public String installationId() {
        return pick("installationId", fallback.getInstallationId());
    }

    /** Готово за справка ли е връзката (има сървър и лиценз). */
    public boolean configured() {
        // The installation id is not required for this.
        return !url().isBlank() && !licenseKey().isBlank();
    }

    /** Стойността от файла побеждава резервната от конфигурацията. */
    private String pick(String key, String fallbackValue) {
        String fromFile = current().getProperty(key);
        // A blank value in the file does not hide the configuration value.
        if (fromFile != null && !fromFile.isBlank()) {
            return fromFile.trim();
        }
        return fallbackValue == null ? "" : fallbackValue.trim();
    }

    /** Презарежда файла, ако времето му на промяна е друго; без файл - празни настройки. */
    private Properties current() {
        if (file == null) {
            return values;
        }
        try {
            // A reload happens only when the modification time changes, so an edit that keeps the
            // same timestamp is not picked up. A deleted file falls back to the configuration.
            FileTime modified = Files.exists(file) ? Files.getLastModifiedTime(file) : null;
            if (modified == null) {
                values = new Properties();
                loadedAt = null;
            } else if (!modified.equals(loadedAt)) {
                // The file is loaded into a new object and swapped in afterwards, so readers never
                // see a half-loaded file.
                Properties fresh = new Properties();
                try (InputStream in = Files.newInputStream(file)) {
                    fresh.load(in);
                }
                values = fresh;
                loadedAt = modified;
            }
        } catch (IOException e) {
            // остават последно заредените стойности
        }
        // After an I/O error, loadedAt is unchanged, so the next call tries the reload again.
        return values;
    }
}
