package bg.market.partner.lookup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.assertj.core.api.Assertions.assertThat;

class LookupSettingsTest {

    @Test
    void theFileWinsOverTheConfigurationAndIsReloadedWhenItChanges(@TempDir Path dir) throws Exception {
        CompanyLookupProperties.Relay relay = new CompanyLookupProperties.Relay();
        relay.setUrl("http://configured.example/");
        relay.setInstallationId("till-1");
        Path file = dir.resolve("lookup.properties");
        LookupSettings settings = new LookupSettings(relay, file.toString());

        assertThat(settings.url()).isEqualTo("http://configured.example");
        assertThat(settings.configured()).isFalse();

        Files.writeString(file, "server=http://from-file.example//\ninstallationId=  \n");
        assertThat(settings.url()).isEqualTo("http://from-file.example");
        assertThat(settings.installationId()).isEqualTo("till-1");

        Files.writeString(file, "server=http://changed.example\n");
        Files.setLastModifiedTime(file, FileTime.from(Instant.now().plusSeconds(60)));
        assertThat(settings.url()).isEqualTo("http://changed.example");

        Files.delete(file);
        assertThat(settings.url()).isEqualTo("http://configured.example");
        assertThat(settings.licenseKey()).isEmpty();
    }
}
