// Stand-in for the platform: the host's record replication service.
package com.torneno.record.data.recordloaders.ads.reservation;

import com.talsatra.data.client.Reservation;

/**
 * Hands out reservations of the data client.
 */
public interface DataClientReservationSupplier {
    Reservation claim(ReservationSource source);
}
