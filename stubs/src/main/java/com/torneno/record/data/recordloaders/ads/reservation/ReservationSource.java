// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.recordloaders.ads.reservation;

/**
 * Who claims a data client reservation.
 */
public enum ReservationSource {
    SALESFORCE
}
