/*
 * Starts the application and checks through JDBC which Flyway migrations were applied.
 */
package bg.market.partner;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;

class StartTest extends ApiTestBase {

    @Autowired
    JdbcTemplate jdbc;

    @Test
    void startsWithEveryMigrationApplied() {
        // Lists the successful migrations in install order. The list must match exactly, so every
        // new migration has to be added here.
        assertThat(jdbc.queryForList("select version from flyway_schema_history where success order by installed_rank",
                String.class)).containsExactly("1", "2", "3", "4", "5", "6", "7");
    }
}
