package bg.market.partner.service;

import java.sql.Timestamp;
import java.time.Instant;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * Моментът, от който важи печатът: <b>датата</b>, на която е приложена миграция V6
 * според историята на Flyway, а не текущото време.
 */
@Component
public class StampingSince {

    private static final Logger log = LoggerFactory.getLogger(StampingSince.class);

    /** Версията на миграцията, чиято дата на прилагане се търси. */
    static final String VERSION = "6";

    private final ObjectProvider<JdbcTemplate> jdbc;
    /**
     * Volatile so that a date cached by one thread is seen by the others; two first calls may both
     * query, which is harmless because they store the same value.
     */
    private volatile Instant known;

    public StampingSince(ObjectProvider<JdbcTemplate> jdbc) {
        this.jdbc = jdbc;
    }

    static StampingSince fixed(Instant at) {
        var s = new StampingSince(null);
        s.known = at;
        return s;
    }

    /** Instant.MAX, ако датата не е известна; прочетената дата се запомня. */
    public Instant get() {
        Instant k = known;
        if (k != null) return k;
        Instant read = read();
        // A failed or empty read is not cached, so the next call queries again; only a found date
        // is kept.
        if (read != null) known = read;
        return read != null ? read : Instant.MAX;
    }

    private Instant read() {
        var template = jdbc == null ? null : jdbc.getIfAvailable();
        if (template == null) return null;
        try {
            /* Най-ранното успешно прилагане на версията. */
            var at = template.queryForObject(
                "select min(installed_on) from flyway_schema_history "
              + "where version = ? and success = true", Timestamp.class, VERSION);
            // min() over no matching rows gives one null row rather than an exception.
            return at == null ? null : at.toInstant();
        } catch (RuntimeException e) {
            /* Грешка при четенето не се пропагира; датата остава неизвестна. */
            log.debug("Кога е въведена V{} не се прочете: {}", VERSION, e.toString());
            return null;
        }
    }
}
