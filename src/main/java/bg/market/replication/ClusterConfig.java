package bg.market.replication;

/**
 * STAND-IN: the market's cluster replication is not part of this service and is not rebuilt here.
 * Only the type that RegisterCompletionJob reads through an ObjectProvider is declared; no bean
 * of it is made, so this node runs standalone and completes supplier cards on its own.
 */
public interface ClusterConfig {

    /** The node's current place in the cluster. */
    State current();

    /** Whether the node has joined a cluster. */
    record State(boolean joined) {}
}
