/*
 * Adapts the internal connected-system service to the contracts interface and returns
 * ConnectedSystemData instead of ConnectedSystem. Each lookup runs with admin rights through a
 * shared helper, which turns runtime failures into null. The result then goes through the data
 * mapper, and the public methods wrap it in an Optional.
 */
package com.torneno.connectedsystems.utils;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.contracts.ConnectedSystemService;
import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.mapping.ConnectedSystemDataMapper;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.content.ContentConstants;

import java.util.Optional;
import java.util.function.Supplier;

public class ConnectedSystemServiceAdapter implements ConnectedSystemService {
    private final com.torneno.connectedsystems.ConnectedSystemService connectedSystemService;
    private final ConnectedSystemDataMapper connectedSystemDataMapper;

    public ConnectedSystemServiceAdapter(final com.torneno.connectedsystems.ConnectedSystemService connectedSystemService,
        final ConnectedSystemDataMapper connectedSystemDataMapper) {
        this.connectedSystemService = connectedSystemService;
        this.connectedSystemDataMapper = connectedSystemDataMapper;
    }

    /**
     * runAsAdmin lets the lookup succeed whatever the caller's own permissions. A RuntimeException
     * from the supplier, such as an unknown id, becomes null instead of propagating. The result,
     * null included, is then mapped onto a new ConnectedSystemData.
     */
    private ConnectedSystemData getConnectedSystem(final Supplier<ConnectedSystem> connectedSystemSupplier) {
            final ConnectedSystem connectedSystem =  SpringSecurityContextHelper.runAsAdmin(() -> {
                try {
                    return connectedSystemSupplier.get();
                } catch (RuntimeException e) {
                    return null;
                }
            });
            return connectedSystemDataMapper.from(connectedSystem).ontoNew();
    }

    @Override
    public Optional<ConnectedSystemData> getConnectedSystemByUuid(String connectedSystemUuid) {
        // A null or empty UUID returns at once, without calling the service.
        if (Strings.isNullOrEmpty(connectedSystemUuid)) {
            return Optional.empty();
        }

        // Always asks for the current version, never a historical one.
        final ConnectedSystemData connectedSystem = getConnectedSystem(
            () -> connectedSystemService.getVersion(connectedSystemUuid, ContentConstants.VERSION_CURRENT));
        return Optional.ofNullable(connectedSystem);
    }

    public Optional<ConnectedSystemData> getConnectedSystemById(Long connectedSystemId) {
        final ConnectedSystemData connectedSystem = getConnectedSystem(
            () -> connectedSystemService.getVersion(connectedSystemId, ContentConstants.VERSION_CURRENT));
        return Optional.ofNullable(connectedSystem);
    }

    /**
     * Delegates directly, without the admin elevation the lookups use.
     */
    public boolean getHasAccessToConnectedSystem(Long userId) {
        return connectedSystemService.isUserViewer(userId);
    }
}
