package bg.market.replication;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Holds start-up tasks until the node may run them. This node runs standalone, so the gate opens
 * once the application has started; a task handed in after that runs at once.
 */
@Component
public class StartGate {

    private static final Logger log = LoggerFactory.getLogger(StartGate.class);

    private final Map<String, Runnable> waiting = new LinkedHashMap<>();
    private boolean open;

    public void whenOpen(String name, Runnable task) {
        synchronized (this) {
            if (!open) {
                waiting.put(name, task);
                return;
            }
        }
        run(name, task);
    }

    @EventListener(ApplicationReadyEvent.class)
    public void open() {
        Map<String, Runnable> due;
        synchronized (this) {
            open = true;
            due = new LinkedHashMap<>(waiting);
            waiting.clear();
        }
        due.forEach(this::run);
    }

    private void run(String name, Runnable task) {
        log.debug("Стартова задача {}", name);
        task.run();
    }
}
