// Stand-in for the platform: the host's record replication beans that 007's execution pipeline
// takes (UpdateSyncedRecordsStep).
package com.torneno.record.config;

import com.torneno.record.data.recordloaders.ReplicaLoadContextBuilderFactory;
import com.torneno.record.data.recordloaders.ads.reservation.DataClientReservationSupplier;
import com.torneno.record.service.InMemoryRecordReplicas;

import java.util.concurrent.Semaphore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordReplicaSpringConfig {
    /**
     * How many replica loads may hold a data client reservation at once.
     */
    static final int DATA_CLIENT_PERMITS = 4;

    @Bean
    public InMemoryRecordReplicas recordReplicas() {
        return new InMemoryRecordReplicas();
    }

    @Bean
    public ReplicaLoadContextBuilderFactory replicaLoadContextBuilderFactory() {
        return new ReplicaLoadContextBuilderFactory();
    }

    /**
     * A reservation holds one permit until it is closed; a claim waits for a free permit.
     */
    @Bean
    public DataClientReservationSupplier dataClientReservationSupplier() {
        Semaphore permits = new Semaphore(DATA_CLIENT_PERMITS);
        return source -> {
            permits.acquireUninterruptibly();
            return permits::release;
        };
    }
}
