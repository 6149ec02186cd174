// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.recordloaders;

import com.talsatra.data.client.Reservation;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.ReplicaSourceWriteOrigin;

/**
 * Why and on whose reservation a replica load runs.
 */
public final class ReplicaLoadContext {
    private final ReplicaLoadCause cause;
    private final ReplicaSourceWriteOrigin sourceWriteOrigin;
    private final Reservation reservation;

    ReplicaLoadContext(ReplicaLoadCause cause, ReplicaSourceWriteOrigin sourceWriteOrigin, Reservation reservation) {
        this.cause = cause;
        this.sourceWriteOrigin = sourceWriteOrigin;
        this.reservation = reservation;
    }

    public ReplicaLoadCause getCause() {
        return cause;
    }

    public ReplicaSourceWriteOrigin getSourceWriteOrigin() {
        return sourceWriteOrigin;
    }

    public Reservation getReservation() {
        return reservation;
    }

    public static final class Builder {
        private ReplicaLoadCause cause;
        private ReplicaSourceWriteOrigin sourceWriteOrigin;
        private Reservation reservation;

        public Builder cause(ReplicaLoadCause cause) {
            this.cause = cause;
            return this;
        }

        public Builder sourceWriteOrigin(ReplicaSourceWriteOrigin sourceWriteOrigin) {
            this.sourceWriteOrigin = sourceWriteOrigin;
            return this;
        }

        public Builder reservation(Reservation reservation) {
            this.reservation = reservation;
            return this;
        }

        public ReplicaLoadContext build() {
            return new ReplicaLoadContext(cause, sourceWriteOrigin, reservation);
        }
    }
}
